/*
 * Builds a tree of column mappings from a template's header rows, mirroring the bill header and
 * its entries, then turns each parsed Excel row into the nested JSON data package described above.
 * The create methods read either the old one-row header or the new key and name rows. Each cell
 * goes through addColumn, which finds the owning entity with findOwner and records the column in a
 * ColInfo; removeUnused then drops entries without columns. push folds rows in through the
 * recursive fillRow, which reuses the last entry row or starts a new one, and collects conversion
 * errors instead of throwing.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.impt.SheetHandler.ParsedRow;

/**
 * 引入模板的列与实体字段的对应关系：一个实体（单据头、分录或子分录）一份，分录的映射挂在上级下。
 * 列标识形如 字段、字段.属性（基础资料的 number/name）或 字段.项目.属性（弹性域），
 * 分录内码列为 分录标识_id。列名以 * 开头的为必录。
 * 解析出的数据包：字段 -> 文本；基础资料 -> {属性: 文本, importprop: 属性}；
 * 分录 -> 行数组，每行带 rowNum（Excel 行号）；单据头也带 rowNum。
 */
public class ImportEntityMapping {

	private static final String BOS_IMPORT = "bos-import";
	private static final String KEY_SEPARATOR = " # ";
	private static final String MUST_INPUT_MARK = "*";
	private static final String ID_SUFFIX = "_id";
	private static final String ID = "id";
	private static final String ROW_NUM = "rowNum";
	private static final String IMPORT_PROP = "importprop";

	private final EntityType entityType;
	// 字段标识 -> 列信息
	private final Map<String, ColInfo> cols = new LinkedHashMap<>();
	// 分录标识 -> 分录的映射
	private final Map<String, ImportEntityMapping> entries = new LinkedHashMap<>();

	/**
	 * The full entry tree is built before any column is known, so findOwner can resolve keys at
	 * any depth; removeUnused prunes it afterwards.
	 */
	private ImportEntityMapping(EntityType entityType) {
		this.entityType = entityType;
		for (IDataEntityProperty prop : entityType.getProperties()) {
			if (prop instanceof EntryProp && ((EntryProp) prop).getItemType() instanceof EntityType) {
				entries.put(prop.getName(), new ImportEntityMapping((EntityType) ((EntryProp) prop).getItemType()));
			}
		}
	}

	/**
	 * 旧模板：字段行每格为 “名称 # 标识”
	 */
	public static ImportEntityMapping create(MainEntityType entityType, Map<Integer, String> nameRow) {
		ImportEntityMapping mapping = new ImportEntityMapping(entityType);
		for (Map.Entry<Integer, String> cell : nameRow.entrySet()) {
			String text = cell.getValue();
			if (StringUtils.isBlank(text) || !text.contains(KEY_SEPARATOR)) {
				continue;
			}
			// Example: Material # material.number splits into title Material and key
			// material.number. The limit of -1 keeps trailing empty parts.
			String[] split = text.split(KEY_SEPARATOR, -1);
			mapping.addColumn(cell.getKey(), split[1].trim(), split[0].trim());
		}
		mapping.removeUnused();
		return mapping;
	}

	/**
	 * 新模板：一行为字段标识，另一行为字段名称
	 */
	public static ImportEntityMapping create(MainEntityType entityType, Map<Integer, String> keyRow,
			Map<Integer, String> nameRow) {
		ImportEntityMapping mapping = new ImportEntityMapping(entityType);
		for (Map.Entry<Integer, String> cell : keyRow.entrySet()) {
			String key = cell.getValue();
			String name = nameRow.get(cell.getKey());
			// 以能对应到字段的一行作标识行
			if (!mapping.isFieldKey(key) && mapping.isFieldKey(name)) {
				String temp = key;
				key = name;
				name = temp;
			}
			if (StringUtils.isNotBlank(key)) {
				// A missing name cell leaves the key as the title; blank keys are skipped.
				mapping.addColumn(cell.getKey(), key.trim(), name == null ? key.trim() : name.trim());
			}
		}
		mapping.removeUnused();
		return mapping;
	}

	/**
	 * option 为引入选项，列映射与之无关
	 */
	public static ImportEntityMapping create(MainEntityType entityType, Map<Integer, String> keyRow,
			Map<Integer, String> nameRow, Map<String, Object> option) {
		return create(entityType, keyRow, nameRow);
	}

	public EntityType getEntityType() {
		return entityType;
	}

	public Map<String, ColInfo> getCols() {
		return cols;
	}

	public Map<String, ImportEntityMapping> getEntries() {
		return entries;
	}

	/**
	 * 本实体自己的列（不含分录）在该行是否全空
	 */
	public boolean isEntityEmpty(Map<Integer, String> rowData) {
		return ColInfo.isAllEmpty(cols.values(), rowData);
	}

	/**
	 * 单据头列为空的行是上一行单据的分录行
	 */
	public boolean isEntryRow(ParsedRow prevRow, ParsedRow row) {
		// The first row of a sheet has no previous row, so it always starts a bill.
		return prevRow != null && isEntityEmpty(row.getData());
	}

	/**
	 * 把一行的值放入单据数据包，返回该行的错误信息
	 */
	public List<String> push(ParsedRow row, JSONObject data) {
		return push(null, row, data);
	}

	/**
	 * 同上；分录列的值与上一行相同且本行有子分录值时，子分录行挂在上一分录行下
	 */
	public List<String> push(ParsedRow prevRow, ParsedRow row, JSONObject data) {
		List<String> errors = new ArrayList<>();
		Map<Integer, String> prevData = prevRow == null ? null : prevRow.getData();
		fillRow(prevData, row.getData(), row.getRowNum(), data, errors);
		return errors;
	}

	private void fillRow(Map<Integer, String> prevData, Map<Integer, String> rowData, int rowNum, JSONObject data,
			List<String> errors) {
		if (!isEntityEmpty(rowData)) {
			// 单据头也记下起始的 Excel 行号，转换错误按它归到行
			data.putIfAbsent(ROW_NUM, rowNum);
			fillCols(rowData, data, errors);
		}
		for (Map.Entry<String, ImportEntityMapping> entry : entries.entrySet()) {
			ImportEntityMapping entryMapping = entry.getValue();
			// An entry is skipped only when it and every entry below it are blank on this row, so
			// a row with only sub-entry values still reaches the entry's last row.
			if (entryMapping.isAllEmpty(rowData)) {
				continue;
			}
			JSONArray rows = data.getJSONArray(entry.getKey());
			if (rows == null) {
				rows = new JSONArray();
				data.put(entry.getKey(), rows);
			}
			// 分录列有值时开始新的分录行；分录列为空，或与上一行相同且本行带子分录值时，
			// 本行只是上一分录行的子分录行
			boolean sameAsPrev = prevData != null && entryMapping.hasEntryValues(rowData)
					&& entryMapping.isSameCols(prevData, rowData);
			JSONObject entryRow;
			// Worked case, with row 3 holding entry value A and sub value x. Row 4 with A and y
			// reuses row 3's entry row and adds a sub row. Row 4 with B starts a new entry row.
			// Row 4 with empty entry columns reuses the last row. Row 4 with A and no sub values
			// starts a second entry row with the same values.
			if (rows.isEmpty() || (!entryMapping.isEntityEmpty(rowData) && !sameAsPrev)) {
				entryRow = new JSONObject();
				entryRow.put(ROW_NUM, rowNum);
				rows.add(entryRow);
			} else {
				entryRow = rows.getJSONObject(rows.size() - 1);
			}
			// Recursing on the chosen row lets a reused row take this row's sub-entry values. Its
			// own fields are rewritten only when this row has entry values.
			entryMapping.fillRow(prevData, rowData, rowNum, entryRow, errors);
		}
	}

	private void fillCols(Map<Integer, String> rowData, JSONObject data, List<String> errors) {
		for (Map.Entry<String, ColInfo> col : cols.entrySet()) {
			ColInfo colInfo = col.getValue();
			Object value = colInfo.getValue(rowData);
			if (value == null) {
				// #SetNULL reads a "NULL" cell as null: the field is sent as null so that it is cleared
				Integer column = colInfo.columns.get("");
				if (column != null && rowData.containsKey(column) && rowData.get(column) == null) {
					data.put(col.getKey(), null);
				}
				continue;
			}
			// Only single-column text is checked. Commas are dropped first, so 1,234.5 passes and
			// 12abc is reported. A failing value is not put, and the row goes on to the next
			// field.
			if (colInfo.getProperty() instanceof DecimalProp && value instanceof String
					&& !NumberUtils.isCreatable(((String) value).replace(",", ""))) {
				errors.add(String.format(ResManager.loadKDString("“%1$s”的值“%2$s”不是数字", "ImportEntityMapping_0",
						BOS_IMPORT), colInfo.getDisplayName(), value));
				continue;
			}
			data.put(col.getKey(), value);
		}
	}

	private boolean isAllEmpty(Map<Integer, String> rowData) {
		if (!isEntityEmpty(rowData)) {
			return false;
		}
		for (ImportEntityMapping entryMapping : entries.values()) {
			if (!entryMapping.isAllEmpty(rowData)) {
				return false;
			}
		}
		return true;
	}

	private boolean hasEntryValues(Map<Integer, String> rowData) {
		for (ImportEntityMapping entryMapping : entries.values()) {
			if (!entryMapping.isAllEmpty(rowData)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares only this entity's own columns after trimming; entry columns are not part of the
	 * test.
	 */
	private boolean isSameCols(Map<Integer, String> prevData, Map<Integer, String> rowData) {
		return ColInfo.isSame(cols.values(), prevData, rowData);
	}

	private boolean isFieldKey(String key) {
		// Only the part before the first dot must resolve to a field in this entity tree.
		return StringUtils.isNotBlank(key) && findOwner(fieldName(key.trim())) != null;
	}

	private void addColumn(int column, String key, String title) {
		String field = fieldName(key);
		ImportEntityMapping owner = findOwner(field);
		if (owner == null) {
			return;
		}
		// The path is everything after the first dot: material.number gives number,
		// flex.item.number gives item.number, and qty gives the empty path.
		String path = key.contains(".") ? key.substring(key.indexOf('.') + 1) : "";
		// An entry_id key that is no real property of its owner becomes that entry's id column, so
		// entryentity_id lands under id in the entryentity mapping.
		if (field.endsWith(ID_SUFFIX) && owner.entityType.getProperties().get(field) == null) {
			field = ID;
		}
		boolean mustInput = title.startsWith(MUST_INPUT_MARK);
		String displayName = mustInput ? title.substring(MUST_INPUT_MARK.length()).trim() : title;
		// The display name and property come from the field's first column. Later columns of the
		// same field only add their path and can switch must-input on.
		ColInfo colInfo = owner.cols.get(field);
		if (colInfo == null) {
			colInfo = new ColInfo(owner.entityType.getProperties().get(field), displayName, mustInput);
			owner.cols.put(field, colInfo);
		}
		colInfo.addColumn(path, column, mustInput);
	}

	/**
	 * 字段所在实体的映射：先本实体，再逐个分录；分录标识_id 指分录的内码
	 */
	private ImportEntityMapping findOwner(String field) {
		// An entry's own key is excluded, so a column named after an entry is looked up in the
		// child mappings instead.
		if (entityType.getProperties().get(field) != null && !entries.containsKey(field)) {
			return this;
		}
		if (field.endsWith(ID_SUFFIX) && entries.containsKey(field.substring(0, field.length() - ID_SUFFIX.length()))) {
			return entries.get(field.substring(0, field.length() - ID_SUFFIX.length()));
		}
		// The first match wins, and each child's whole subtree is searched before the next child.
		for (ImportEntityMapping entryMapping : entries.values()) {
			ImportEntityMapping owner = entryMapping.findOwner(field);
			if (owner != null) {
				return owner;
			}
		}
		return null;
	}

	private static String fieldName(String key) {
		int dot = key.indexOf('.');
		return dot < 0 ? key : key.substring(0, dot);
	}

	/**
	 * 模板中没有列的分录不参与解析
	 */
	private void removeUnused() {
		// Children are pruned first, so an entry stays only when it or a remaining entry below it
		// has columns. The root mapping is never removed.
		entries.values().forEach(ImportEntityMapping::removeUnused);
		entries.values().removeIf(m -> m.cols.isEmpty() && m.entries.isEmpty());
	}

	private static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/**
	 * 一个字段的列：属性路径（空串表示字段本身）-> 列号。单据体引入的映射也用它（ImportEntryEntityMapping.ColInfo）
	 */
	public static class ColInfo {

		private final IDataEntityProperty property;
		private final String displayName;
		private boolean mustInput;
		/**
		 * Maps path to column in the order the columns were added. A second column with the same
		 * path replaces the first.
		 */
		private final Map<String, Integer> columns = new LinkedHashMap<>();

		protected ColInfo(IDataEntityProperty property, String displayName, boolean mustInput) {
			this.property = property;
			this.displayName = displayName;
			this.mustInput = mustInput;
		}

		public IDataEntityProperty getProperty() {
			return property;
		}

		public String getDisplayName() {
			return displayName;
		}

		public boolean isMustInput() {
			return mustInput;
		}

		public Map<String, Integer> getColumns() {
			return columns;
		}

		/**
		 * 记下属性路径所在的列；有一列必录时本字段必录
		 */
		public void addColumn(String path, int column, boolean mustInput) {
			if (mustInput) {
				this.mustInput = true;
			}
			columns.put(path, column);
		}

		public boolean isEmpty(Map<Integer, String> rowData) {
			for (Integer column : columns.values()) {
				// Absent, null and whitespace-only cells all count as blank, and a field with no
				// columns is empty.
				if (StringUtils.isNotBlank(rowData.get(column))) {
					return false;
				}
			}
			return true;
		}

		/**
		 * 该行的值：单列为文本；多列为按属性路径嵌套的 Map，全空时为 null
		 */
		public Object getValue(Map<Integer, String> rowData) {
			if (isEmpty(rowData)) {
				return null;
			}
			if (columns.size() == 1 && columns.containsKey("")) {
				return rowData.get(columns.get("")).trim();
			}
			JSONObject value = new JSONObject();
			for (Map.Entry<String, Integer> column : columns.entrySet()) {
				String cell = rowData.get(column.getValue());
				String path = column.getKey();
				if (path.isEmpty()) {
					if (StringUtils.isNotBlank(cell)) {
						value.put(ID, cell.trim());
					}
					continue;
				}
				String[] names = path.split("\\.");
				JSONObject target = value;
				// Intermediate objects are created even when the cell is blank, so a blank flex
				// column still leaves an empty nested object.
				for (int i = 0; i < names.length - 1; i++) {
					JSONObject child = target.getJSONObject(names[i]);
					if (child == null) {
						child = new JSONObject();
						target.put(names[i], child);
					}
					target = child;
				}
				if (StringUtils.isNotBlank(cell)) {
					target.put(names[names.length - 1], cell.trim());
					// 基础资料记下按哪个属性引入
					if (names.length == 1 && !(property instanceof FlexProp) && !target.containsKey(IMPORT_PROP)) {
						target.put(IMPORT_PROP, names[0]);
					}
				}
			}
			return value;
		}

		/**
		 * 这些字段的列在该行是否全空
		 */
		public static boolean isAllEmpty(Collection<? extends ColInfo> cols, Map<Integer, String> rowData) {
			for (ColInfo colInfo : cols) {
				if (!colInfo.isEmpty(rowData)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * 这些字段的列在两行的值（去掉首尾空白）是否都相同
		 */
		public static boolean isSame(Collection<? extends ColInfo> cols, Map<Integer, String> prevData,
				Map<Integer, String> rowData) {
			// Every column of every field must match after trimming; one difference makes the rows
			// unequal.
			for (ColInfo colInfo : cols) {
				for (Integer column : colInfo.columns.values()) {
					if (!Objects.equals(trim(prevData.get(column)), trim(rowData.get(column)))) {
						return false;
					}
				}
			}
			return true;
		}
	}
}
