/*
 * Maps the columns of an entry-import template to the fields of one entry and, nested below it,
 * its sub-entries, then folds parsed Excel rows into one JSON record per entry row.
 * getEntityPropertyNames first groups the header cells by field, and createMapping attaches each
 * group to the entity that owns the field. isSameEntryRow tells whether a row still belongs to the
 * current record, and push adds the row's values to that record. The constructor builds the whole
 * sub-entry tree, which createMapping then prunes.
 */
package kd.bos.form.plugin.importentry.resolving;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.impt.SheetHandler.ParsedRow;

/**
 * 单据体引入模板的列与分录字段的对应关系：一个分录一份，子分录的映射挂在分录下。
 * 列标识形如 字段、字段.属性（基础资料的 number/name）或 字段.项目.属性（弹性域），
 * 分录内码列为 分录标识_id（或 分录标识.$matchid$），其值记为 $matchid$；列名以 * 开头的为必录。
 * 一条记录是一个分录行（带 rowNum），其下的子分录行放在子分录标识的数组中。
 */
public class ImportEntryEntityMapping {

	private static final String MUST_INPUT_MARK = "*";
	private static final String ID_SUFFIX = "_id";
	private static final String ID = "id";
	// 分录（子分录）内码列的值在记录中的键，覆盖引入按它找到要更新的行
	private static final String MATCH_ID = "$matchid$";
	private static final String ROW_NUM = "rowNum";

	private final EntityType entityType;
	// 字段标识 -> 列信息
	private final Map<String, ColInfo> cols = new LinkedHashMap<>();
	// 子分录标识 -> 子分录的映射
	private final Map<String, ImportEntryEntityMapping> subEntries = new LinkedHashMap<>();

	/**
	 * A child mapping is created for every entry property whose item type is an entity type, and
	 * the children do the same, so findOwner can reach any nesting depth before columns are
	 * attached.
	 */
	private ImportEntryEntityMapping(EntityType entityType) {
		this.entityType = entityType;
		for (IDataEntityProperty prop : entityType.getProperties()) {
			if (prop instanceof EntryProp && ((EntryProp) prop).getItemType() instanceof EntityType) {
				subEntries.put(prop.getName(),
						new ImportEntryEntityMapping((EntityType) ((EntryProp) prop).getItemType()));
			}
		}
	}

	/**
	 * 由字段名称行与字段标识行取各列：字段标识 -> 列信息（尚未对应到属性）
	 */
	public static Map<String, ColInfo> getEntityPropertyNames(Map<Integer, String> nameRow, Map<Integer, String> keyRow) {
		Map<String, ColInfo> names = new LinkedHashMap<>();
		if (keyRow == null) {
			return names;
		}
		for (Map.Entry<Integer, String> cell : keyRow.entrySet()) {
			String key = trim(cell.getValue());
			if (StringUtils.isBlank(key)) {
				continue;
			}
			// 下载的模板中内码列写作 分录标识.$matchid$
			if (key.endsWith("." + MATCH_ID)) {
				// For example, entryentity.$matchid$ becomes entryentity_id, the same key as the
				// other id-column form.
				key = key.substring(0, key.length() - MATCH_ID.length() - 1) + ID_SUFFIX;
			}
			// Without a name cell the key itself is the title. A field's display name comes from
			// its first column, and a later starred column can only switch must-input on through
			// addColumn.
			String title = nameRow == null || nameRow.get(cell.getKey()) == null ? key : nameRow.get(cell.getKey()).trim();
			boolean mustInput = title.startsWith(MUST_INPUT_MARK);
			String displayName = mustInput ? title.substring(MUST_INPUT_MARK.length()).trim() : title;
			// Only the first dot splits the key: material.number gives field material and path
			// number, flex.item.number gives path item.number, and qty gives the empty path.
			int dot = key.indexOf('.');
			String field = dot < 0 ? key : key.substring(0, dot);
			String path = dot < 0 ? "" : key.substring(dot + 1);
			ColInfo colInfo = names.get(field);
			if (colInfo == null) {
				colInfo = new ColInfo(null, displayName, mustInput);
				names.put(field, colInfo);
			}
			colInfo.addColumn(path, cell.getKey(), mustInput);
		}
		return names;
	}

	/**
	 * 把各列对应到分录及其子分录的字段，对应不上的列不引入
	 */
	public static ImportEntryEntityMapping createMapping(EntryType entryType, Map<String, ColInfo> names,
			Map<String, Object> option) {
		ImportEntryEntityMapping mapping = new ImportEntryEntityMapping(entryType);
		for (Map.Entry<String, ColInfo> name : names.entrySet()) {
			String field = name.getKey();
			ImportEntryEntityMapping owner = mapping.findOwner(field);
			if (owner == null) {
				continue;
			}
			IDataEntityProperty property = owner.entityType.getProperties().get(field);
			// A field ending in _id that is no property of its owner is the owner's id column. It
			// is stored under $matchid$ so the row can be matched; findOwner has already routed
			// entry_id to that entry's own mapping.
			if (property == null && field.endsWith(ID_SUFFIX)) {
				field = MATCH_ID;
				property = owner.entityType.getProperties().get(ID);
			}
			ColInfo source = name.getValue();
			ColInfo colInfo = new ColInfo(property, source.getDisplayName(), source.isMustInput());
			colInfo.getColumns().putAll(source.getColumns());
			owner.cols.put(field, colInfo);
		}
		// Only the direct sub-entries are pruned here; deeper sub-entry mappings stay even when
		// they got no column.
		mapping.subEntries.values().removeIf(m -> m.cols.isEmpty());
		return mapping;
	}

	public Map<String, ColInfo> getCols() {
		return cols;
	}

	public Map<String, ImportEntryEntityMapping> getSubEntries() {
		return subEntries;
	}

	/**
	 * 本行是否仍属当前分录行：分录字段列为空（只有子分录的值），
	 * 或带子分录值且分录字段与上一行相同
	 */
	public boolean isSameEntryRow(ParsedRow prevRow, Map<Integer, String> rowData, int rowNum) {
		// Example: row 5 has entry value A and sub value x, and row 6 has A and y, so row 6 joins
		// row 5's record as a second sub-entry row. If row 6 had A and no sub values, it would
		// start a new record.
		if (isColsEmpty(rowData)) {
			return true;
		}
		return prevRow != null && prevRow.getRowNum() < rowNum && hasSubEntryValues(rowData)
				&& isSameCols(prevRow.getData(), rowData);
	}

	private boolean hasSubEntryValues(Map<Integer, String> rowData) {
		for (ImportEntryEntityMapping subMapping : subEntries.values()) {
			if (!subMapping.isColsEmpty(rowData)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 把一行的值放入当前记录：分录字段列有值且记录还没有分录行时填分录字段，
	 * 子分录列有值时加一个子分录行。值按单元格文本放入，由转换时校验（错误随行计入失败）。
	 */
	public void push(ParsedRow prevRow, Map<Integer, String> rowData, JSONObject data, int rowNum,
			ImportLogger logger) {
		// Because of the rowNum guard, only the first row of a record sets the entry fields. Later
		// rows of the same record add sub-entry rows only.
		if (!isColsEmpty(rowData) && !data.containsKey(ROW_NUM)) {
			data.put(ROW_NUM, rowNum);
			fillCols(rowData, data);
		}
		for (Map.Entry<String, ImportEntryEntityMapping> subEntry : subEntries.entrySet()) {
			ImportEntryEntityMapping subMapping = subEntry.getValue();
			if (subMapping.isColsEmpty(rowData)) {
				continue;
			}
			JSONArray rows = data.getJSONArray(subEntry.getKey());
			if (rows == null) {
				rows = new JSONArray();
				data.put(subEntry.getKey(), rows);
			}
			// Every row with sub values becomes a new sub-entry row carrying its own Excel row
			// number, even when its values repeat the previous row.
			JSONObject subRow = new JSONObject();
			subRow.put(ROW_NUM, rowNum);
			subMapping.fillCols(rowData, subRow);
			rows.add(subRow);
		}
	}

	private void fillCols(Map<Integer, String> rowData, JSONObject data) {
		for (Map.Entry<String, ColInfo> col : cols.entrySet()) {
			ColInfo colInfo = col.getValue();
			Object value = colInfo.getValue(rowData);
			// A field whose columns are all blank is left out of the record rather than set to
			// null.
			if (value == null) {
				continue;
			}
			data.put(col.getKey(), value);
		}
	}

	private boolean isColsEmpty(Map<Integer, String> rowData) {
		return ColInfo.isAllEmpty(cols.values(), rowData);
	}

	private boolean isSameCols(Map<Integer, String> prevData, Map<Integer, String> rowData) {
		return ColInfo.isSame(cols.values(), prevData, rowData);
	}

	/**
	 * 字段所在的映射：先分录本身，再子分录；子分录标识_id 指子分录的内码
	 */
	private ImportEntryEntityMapping findOwner(String field) {
		// A key equal to a sub-entry's name is not owned here even though it is a property, so it
		// falls through to the search below.
		if (entityType.getProperties().get(field) != null && !subEntries.containsKey(field)) {
			return this;
		}
		if (field.endsWith(ID_SUFFIX)) {
			String entryKey = field.substring(0, field.length() - ID_SUFFIX.length());
			if (subEntries.containsKey(entryKey)) {
				return subEntries.get(entryKey);
			}
			// The entry's own id column, named after this entity, belongs to this mapping.
			if (entryKey.equals(entityType.getName())) {
				return this;
			}
		}
		// The search is depth-first in declaration order, and the first sub-entry that owns the
		// field wins.
		for (ImportEntryEntityMapping subMapping : subEntries.values()) {
			ImportEntryEntityMapping owner = subMapping.findOwner(field);
			if (owner != null) {
				return owner;
			}
		}
		return null;
	}

	private static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/**
	 * 一个字段的列，与单据引入的相同
	 */
	public static class ColInfo extends ImportEntityMapping.ColInfo {

		ColInfo(IDataEntityProperty property, String displayName, boolean mustInput) {
			super(property, displayName, mustInput);
		}
	}
}
