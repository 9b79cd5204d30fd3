// Stand-in for the host platform's class kd.bos.entity.datamodel.AbstractFormDataModel.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * A data model held in memory: one data entity of the entity type, with its entry rows as
 * collections on their parent object. An entry of an entry (sub-entry) is read on the current row
 * of its parent entry. Value changes outside beginInit/endInit go to the plug-ins as
 * propertyChanged.
 */
public abstract class AbstractFormDataModel implements IDataModel {

	private final MainEntityType dataEntityType;
	private final ModelEventProxy eventProxy;
	private DynamicObject dataEntity;
	private final Map<String, Integer> entryCurrentRows = new HashMap<>();
	private final Map<String, Object> contextVariables = new HashMap<>();
	private int initLevel;
	private boolean dataChanged;

	protected AbstractFormDataModel(MainEntityType dataEntityType, ModelEventProxy eventProxy) {
		this.dataEntityType = dataEntityType;
		this.eventProxy = eventProxy;
		this.dataEntity = new DynamicObject(dataEntityType);
	}

	@Override
	public MainEntityType getDataEntityType() {
		return dataEntityType;
	}

	@Override
	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	/**
	 * The entries are always part of the data entity here.
	 */
	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return dataEntity;
	}

	protected void setDataEntity(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
		entryCurrentRows.clear();
		dataChanged = false;
	}

	protected Object getContextVariable(String key) {
		return contextVariables.get(key);
	}

	@Override
	public IDataEntityProperty getProperty(String key) {
		return dataEntityType.findProperty(key);
	}

	@Override
	public Object getValue(String key) {
		IDataEntityProperty property = getField(key);
		DynamicObject row = getRowObject(property, -1);
		return row == null ? null : row.get(property);
	}

	@Override
	public Object getValue(String key, int rowIndex) {
		IDataEntityProperty property = getField(key);
		DynamicObject row = getRowObject(property, rowIndex);
		return row == null ? null : row.get(property);
	}

	@Override
	public void setValue(String key, Object value) {
		setValue(key, value, -1);
	}

	@Override
	public void setValue(String key, Object value, int rowIndex) {
		IDataEntityProperty property = getField(key);
		DynamicObject row = getRowObject(property, rowIndex);
		if (row == null) {
			throw new IndexOutOfBoundsException("No row " + rowIndex + " for field " + key);
		}
		Object oldValue = row.get(property);
		if (oldValue instanceof MulBasedataDynamicObjectCollection) {
			// the items chosen before, as a collection of their own (the field's one is refilled)
			DynamicObjectCollection before = new MulBasedataDynamicObjectCollection(((DynamicObjectCollection) oldValue).getDynamicObjectType(), row);
			before.addAll((DynamicObjectCollection) oldValue);
			oldValue = before;
		}
		// a combo keeps its value as text, as the client sends it
		setRowValue(property, row, property instanceof ComboProp && value instanceof Number ? value.toString() : value);
		dataChanged = true;
		if (initLevel == 0 && eventProxy != null) {
			int changedRow = property.getParent() == dataEntityType ? -1 : rowIndexOf(property, row);
			ChangeData change = new ChangeData(changedRow, oldValue, row.get(property));
			eventProxy.firePropertyChanged(new PropertyChangedArgs(property, new ChangeData[] { change }));
		}
	}

	/** Sets the value, turned from its JSON form (text, number) into the property's type. */
	@Override
	public void setFieldValueForWebApi(IDataEntityProperty property, DynamicObject row, Object value,
			boolean checkImportable) {
		setRowValue(property, row, toPropertyType(property, value));
		dataChanged = true;
	}

	/** A new request of the user: an init left open by the last request doesn't last into it. */
	public void beginRequest() {
		initLevel = 0;
	}

	@Override
	public void beginInit() {
		initLevel++;
	}

	@Override
	public void endInit() {
		if (initLevel > 0) {
			initLevel--;
		}
	}

	@Override
	public void createNewData() {
		setDataEntity(new DynamicObject(dataEntityType));
	}

	@Override
	public void createNewData(DynamicObject dataEntity) {
		setDataEntity(dataEntity != null ? dataEntity : new DynamicObject(dataEntityType));
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		EntityType entryType = getEntryType(entryKey);
		return getEntryRows(entryType);
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		return rows == null || rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
	}

	/**
	 * The row of a tree entry, or null past its last row.
	 */
	public DynamicObject getTreeEntryEntityRow(EntryProp entryProp, int rowIndex) {
		return getEntryRowEntity(entryProp.getName(), rowIndex);
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		return rows == null ? 0 : rows.size();
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		Integer row = entryCurrentRows.get(entryKey);
		return row == null ? 0 : row;
	}

	@Override
	public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
		entryCurrentRows.put(entryKey, rowIndex);
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		return batchCreateNewEntryRow(entryKey, 1)[0];
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
		EntityType entryType = getEntryType(entryKey);
		DynamicObjectCollection rows = getEntryRows(entryType);
		int[] indexes = new int[rowCount];
		for (int i = 0; i < rowCount; i++) {
			DynamicObject row = newRow(entryType);
			rows.add(row);
			indexes[i] = rows.size() - 1;
		}
		if (rowCount > 0) {
			numberRows(rows);
			setEntryCurrentRowIndex(entryKey, indexes[rowCount - 1]);
			dataChanged = true;
		}
		return indexes;
	}

	/**
	 * In a tree entry the new row becomes the last child of the given row (placed after the rows
	 * below that row); in other entries it is put at the given index.
	 */
	@Override
	public int insertEntryRow(String entryKey, int rowIndex) {
		EntityType entryType = getEntryType(entryKey);
		DynamicObjectCollection rows = getEntryRows(entryType);
		DynamicObject row = newRow(entryType);
		int index;
		if (entryType instanceof TreeEntryType && rowIndex >= 0 && rowIndex < rows.size()) {
			DynamicObject parent = rows.get(rowIndex);
			row.set("pid", parent.getPkValue());
			index = rowIndex + 1;
			while (index < rows.size() && isBelow(rows, rows.get(index), parent)) {
				index++;
			}
		} else {
			index = Math.max(0, Math.min(rowIndex, rows.size()));
		}
		rows.add(index, row);
		numberRows(rows);
		setEntryCurrentRowIndex(entryKey, index);
		dataChanged = true;
		return index;
	}

	@Override
	public void deleteEntryRow(String entryKey, int rowIndex) {
		deleteEntryRows(entryKey, new int[] { rowIndex });
	}

	@Override
	public void deleteEntryRows(String entryKey, int[] rowIndexs) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		int[] sorted = rowIndexs.clone();
		Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; i--) {
			if (sorted[i] >= 0 && sorted[i] < rows.size()) {
				rows.remove(sorted[i]);
			}
		}
		if (sorted.length > 0) {
			numberRows(rows);
			dataChanged = true;
		}
	}

	@Override
	public void deleteEntryData(String entryKey) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		if (rows != null && !rows.isEmpty()) {
			rows.clear();
			dataChanged = true;
		}
		entryCurrentRows.remove(entryKey);
	}

	@Override
	public void clearNoDataRow() {
		clearNoDataRow(dataEntity);
	}

	/**
	 * The entry rows are the collections themselves, so there is no cache to update.
	 */
	@Override
	public void updateEntryCache(DynamicObjectCollection entryEntity) {
	}

	/**
	 * Entry rows are not loaded in pages here.
	 */
	@Override
	public int getEntryPageSize() {
		return Integer.MAX_VALUE;
	}

	@Override
	public void putContextVariable(String key, Object value) {
		contextVariables.put(key, value);
	}

	@Override
	public void removeContextVariable(String key) {
		contextVariables.remove(key);
	}

	/**
	 * The event proxy of the model, else the service of that kind.
	 */
	@Override
	public <T> T getService(Class<T> serviceClass) {
		if (serviceClass == ModelEventProxy.class) {
			return serviceClass.cast(eventProxy);
		}
		return serviceClass.cast(ServiceFactory.getService(serviceClass));
	}

	@Override
	public boolean getDataChanged() {
		return dataChanged;
	}

	@Override
	public void setDataChanged(boolean dataChanged) {
		this.dataChanged = dataChanged;
	}

	private IDataEntityProperty getField(String key) {
		IDataEntityProperty property = getProperty(key);
		if (property == null) {
			throw new IllegalArgumentException("No field " + key + " in " + dataEntityType.getName());
		}
		return property;
	}

	private EntityType getEntryType(String entryKey) {
		EntityType entryType = dataEntityType.getAllEntities().get(entryKey);
		if (entryType == null || entryType == dataEntityType) {
			throw new IllegalArgumentException("No entry " + entryKey + " in " + dataEntityType.getName());
		}
		return entryType;
	}

	/**
	 * The object holding the field: the data entity for a header field, else the entry row (the
	 * current row when rowIndex is negative); null when there is no such row.
	 */
	private DynamicObject getRowObject(IDataEntityProperty property, int rowIndex) {
		if (property.getParent() == dataEntityType || !(property.getParent() instanceof EntityType)) {
			return dataEntity;
		}
		EntityType entryType = (EntityType) property.getParent();
		DynamicObjectCollection rows = getEntryRows(entryType);
		int row = rowIndex < 0 ? getEntryCurrentRowIndex(entryType.getName()) : rowIndex;
		return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row);
	}

	private int rowIndexOf(IDataEntityProperty property, DynamicObject row) {
		DynamicObjectCollection rows = getEntryRows((EntityType) property.getParent());
		return rows == null ? -1 : rows.indexOf(row);
	}

	/**
	 * The rows of an entry: on the data entity, or for a sub-entry on the current row of its
	 * parent entry; null when that parent row is missing.
	 */
	private DynamicObjectCollection getEntryRows(EntityType entryType) {
		EntityType parentType = getParentType(entryType);
		DynamicObject parent;
		if (parentType == dataEntityType) {
			parent = dataEntity;
		} else {
			DynamicObjectCollection parentRows = getEntryRows(parentType);
			int row = getEntryCurrentRowIndex(parentType.getName());
			parent = parentRows == null || row < 0 || row >= parentRows.size() ? null : parentRows.get(row);
		}
		if (parent == null) {
			return null;
		}
		return parent.getDynamicObjectCollection(getEntryProp(parentType, entryType));
	}

	/**
	 * The entity whose entry holds the rows of the given entry type.
	 */
	private EntityType getParentType(EntityType entryType) {
		for (EntityType type : dataEntityType.getAllEntities().values()) {
			for (IDataEntityProperty p : type.getProperties()) {
				if (p instanceof EntryProp && ((EntryProp) p).getItemType() == entryType) {
					return type;
				}
			}
		}
		throw new IllegalArgumentException("No entry " + entryType.getName() + " in " + dataEntityType.getName());
	}

	private static EntryProp getEntryProp(EntityType parentType, EntityType entryType) {
		for (IDataEntityProperty p : parentType.getProperties()) {
			if (p instanceof EntryProp && ((EntryProp) p).getItemType() == entryType) {
				return (EntryProp) p;
			}
		}
		throw new IllegalArgumentException("No entry " + entryType.getName() + " in " + parentType.getName());
	}

	/** Numbers the rows of an entry 1..n in their "seq", as the platform keeps it. */
	private static void numberRows(DynamicObjectCollection rows) {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).getDynamicObjectType().getProperties().containsKey("seq")) {
				rows.get(i).set("seq", i + 1);
			}
		}
	}

	/**
	 * A new row with its own id, so that rows of a tree entry can point to it.
	 */
	private static DynamicObject newRow(EntityType entryType) {
		DynamicObject row = new DynamicObject(entryType);
		if (entryType.getPrimaryKey() != null) {
			row.set(entryType.getPrimaryKey(), DBServiceHelper.genGlobalLongId());
		}
		return row;
	}

	private static boolean isBelow(DynamicObjectCollection rows, DynamicObject row, DynamicObject ancestor) {
		Object pid = row.get("pid");
		while (pid != null) {
			if (pid.equals(ancestor.getPkValue())) {
				return true;
			}
			DynamicObject parent = null;
			for (DynamicObject r : rows) {
				if (pid.equals(r.getPkValue())) {
					parent = r;
					break;
				}
			}
			pid = parent == null ? null : parent.get("pid");
		}
		return false;
	}

	/**
	 * Writes a value; base data fields take the base data object, loaded when a pk is given.
	 */
	private static void setRowValue(IDataEntityProperty property, DynamicObject row, Object value) {
		if (property instanceof MulBasedataProp && !(value instanceof DynamicObjectCollection)) {
			MulBasedataProp mulProp = (MulBasedataProp) property;
			DynamicObjectCollection items = row.getDynamicObjectCollection(mulProp);
			items.clear();
			if (value != null) {
				Iterable<?> pks = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Iterable<?>) value;
				for (Object pk : pks) {
					DynamicObject item = items.addNew();
					item.set(mulProp.getRefBaseProp(), toBasedata(mulProp.getBaseEntityId(), pk));
				}
			}
			return;
		}
		if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
			value = toBasedata(((BasedataProp) property).getBaseEntityId(), value);
		}
		row.set(property, value);
	}

	/**
	 * A JSON value as the type of a simple property: text or epoch millis to Date, "H:mm:ss" to
	 * seconds for a time field, "v1,v2" to ",v1,v2," for a multi combo, text or number to BigDecimal, Integer, Long or Boolean, number to
	 * text. Other values are kept.
	 */
	private static Object toPropertyType(IDataEntityProperty property, Object value) {
		if (property instanceof MulComboProp && value instanceof String && !((String) value).trim().isEmpty()) {
			String text = (String) value;
			return (text.startsWith(",") ? "" : ",") + text + (text.endsWith(",") ? "" : ",");
		}
		Class<?> type = property.getPropertyType();
		if (value == null || type == null || type.isInstance(value) || value instanceof DynamicObject
				|| value instanceof DynamicObjectCollection) {
			return value;
		}
		String text = value.toString().trim();
		if (property instanceof TimeProp && value instanceof String) {
			int seconds = TimeProp.timeToSecond(text, property.getName());
			return seconds < 0 ? null : seconds;
		}
		if (text.isEmpty() && type != String.class) {
			return null;
		}
		if (type == Date.class) {
			if (value instanceof Number) {
				return new Date(((Number) value).longValue());
			}
			for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd" }) {
				try {
					SimpleDateFormat format = new SimpleDateFormat(pattern);
					format.setLenient(false);
					return format.parse(text);
				} catch (ParseException e) {
					// next pattern
				}
			}
			throw new IllegalArgumentException("Not a date for " + property.getName() + ": " + text);
		} else if (type == BigDecimal.class) {
			return new BigDecimal(text);
		} else if (type == Integer.class) {
			return new BigDecimal(text).intValueExact();
		} else if (type == Long.class) {
			return new BigDecimal(text).longValueExact();
		} else if (type == Boolean.class) {
			return "true".equalsIgnoreCase(text) || "1".equals(text);
		} else if (type == String.class && (value instanceof Number || value instanceof Boolean)) {
			return value.toString();
		}
		return value;
	}

	private static Object toBasedata(String entityId, Object value) {
		if (value == null || value instanceof DynamicObject) {
			return value;
		}
		return BusinessDataServiceHelper.loadSingle(value, entityId);
	}

	private static void clearNoDataRow(DynamicObject obj) {
		DynamicObjectType type = obj.getDynamicObjectType();
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(p);
				rows.removeIf(r -> !hasData(r));
				for (DynamicObject r : rows) {
					clearNoDataRow(r);
				}
			}
		}
	}

	/**
	 * A row has data when a field other than its id and seq holds a value other than empty text,
	 * false or zero, or a sub-entry has rows.
	 */
	private static boolean hasData(DynamicObject row) {
		DynamicObjectType type = row.getDynamicObjectType();
		for (IDataEntityProperty p : type.getProperties()) {
			if (p == type.getPrimaryKey() || "seq".equals(p.getName())) {
				continue;
			}
			Object value = row.get(p);
			if (value instanceof DynamicObjectCollection) {
				if (!((DynamicObjectCollection) value).isEmpty()) {
					return true;
				}
			} else if (value instanceof String) {
				if (!((String) value).trim().isEmpty()) {
					return true;
				}
			} else if (value instanceof Boolean) {
				if ((Boolean) value) {
					return true;
				}
			} else if (value instanceof Number) {
				if (((Number) value).doubleValue() != 0) {
					return true;
				}
			} else if (value != null) {
				return true;
			}
		}
		return false;
	}
}
