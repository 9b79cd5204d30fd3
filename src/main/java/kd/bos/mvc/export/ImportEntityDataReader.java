/*
 * Turns a parsed import sheet, held as a JSON array of rows, into nested JSON records for a main
 * entity and its child entities. create builds a tree of readers, one per entity. init must then
 * run on the root so that each reader finds its column span from the entity header row (row 0).
 * read walks the tree recursively: each reader collects its children's rows first, then reads its
 * own columns from the field header row (row 2), converting each cell by its property type. Each
 * reader keeps its own cache of admin-division lookups for the sheet.
 */
package kd.bos.mvc.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ORMUtil;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDBizException;

import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.NumberToTextConverter;

class ImportEntityDataReader {
	private static final String BOS_FORM_MVC = "bos-form-mvc";

	private final String entityName;
	private final EntityType entityType;

	/**
	 * Column span of this entity: beginCol is where its entity header sits, and nextBeginCol is
	 * the next non-blank entity header or the end of the field header row. Both are -1 until init
	 * runs, and beginCol stays -1 when the entity has no header in the sheet.
	 */
	private int beginCol = -1;
	private int nextBeginCol = -1;

	/**
	 * Readers of the child entities, filled in by create.
	 */
	private final List<ImportEntityDataReader> next = new ArrayList<>();

	// 行政区划；同一个sheet页行政区划解析重复较多，放在具体sheet页中进行数据缓存
	private final Map<String, Object> adminDivision = new HashMap<>();

	public ImportEntityDataReader(EntityType entityType) {
		this.entityName = entityType.getName();
		this.entityType = entityType;
	}

	/**
	 * 创建实体树
	 */
	public static ImportEntityDataReader create(MainEntityType mainEntityType) {
		// Readers are made for every entity first, so the second pass can link each one to its
		// parent's reader by name; an entity whose parent has no reader is left unlinked.
		Map<String, ImportEntityDataReader> importTree = new HashMap<>(16);
		for (Map.Entry<String, EntityType> entry : mainEntityType.getAllEntities().entrySet()) {
			importTree.put(entry.getKey(), new ImportEntityDataReader(entry.getValue()));
		}

		for (Map.Entry<String, EntityType> entry : mainEntityType.getAllEntities().entrySet()) {
			IDataEntityType parentType = entry.getValue().getParent();
			if (parentType != null) {
				ImportEntityDataReader parentReader = importTree.get(parentType.getName());
				if (parentReader != null) {
					parentReader.next.add(importTree.get(entry.getKey()));
				}
			}
		}
		return importTree.get(mainEntityType.getName());
	}

	/**
	 * 实体初始化
	 */
	public void init(JSONArray jsonSheet, boolean isFirst) {
		// Entity header cells read "caption # entityName", and the part after " # " is compared
		// without regard to case.
		JSONArray entityRow = (JSONArray) jsonSheet.get(0);
		for (int i = 0; i < entityRow.size(); i++) {
			Object cellValue = entityRow.get(i);
			String strValue = cellValue instanceof String ? (String) cellValue : null;
			if (!StringUtils.isNotBlank(strValue) || entityName == null
					|| !entityName.equalsIgnoreCase(strValue.split(" # ")[1])) {
				// For the root, the first cell that does not match already fails, so the sheet
				// must start with the root entity's header in its first column.
				if (isFirst) {
					throw new KDBizException(
							ResManager.loadKDString("数据模板与单据不匹配，导入失败。", "ImportDataReader_0", "bos-import"));
				}
				continue;
			}
			this.beginCol = i;
			break;
		}

		JSONArray nameRow = (JSONArray) jsonSheet.get(2);
		// Example: entity headers at columns 0 and 5 on a field header row of 9 cells give the
		// root the span [0,5) and the child the span [5,9).
		this.nextBeginCol = getLastCellNum(jsonSheet, this.beginCol + 1, nameRow.size());
		this.next.forEach(r -> r.init(jsonSheet, false));
	}

	/**
	 * 获取下一个行
	 */
	public int getNextBeginRow(JSONArray jsonSheet, int rowStart, int rowEnd) {
		// Finds where the record starting at rowStart ends, judged only on this entity's columns.
		// An empty start row ends after one row; otherwise the record runs until the next row with
		// data in the span, or the end of the sheet.
		JSONArray nameRow = (JSONArray) jsonSheet.get(2);
		JSONArray row = (JSONArray) jsonSheet.get(rowStart);
		if (isRowEmpty(jsonSheet, nameRow, row)) {
			return rowStart + 1;
		}
		int i = rowStart + 1;
		for (; i <= rowEnd; i++) {
			if (i >= jsonSheet.size()) {
				return i;
			}
			row = (JSONArray) jsonSheet.get(i);
			if (!isRowEmpty(jsonSheet, nameRow, row)) {
				return i;
			}
		}
		// Running past rowEnd without finding data ends the record at rowEnd.
		return rowEnd;
	}

	/**
	 * A row counts as empty when it is null or when every cell in the span is blank after
	 * trimming.
	 */
	private boolean isRowEmpty(JSONArray jsonSheet, JSONArray nameRow, JSONArray row) {
		if (row == null) {
			return true;
		}
		boolean isEmpty = true;
		for (int j = this.beginCol; j < this.nextBeginCol; j++) {
			if (!StringUtils.isNotBlank(getValue(row, j, true))) {
				continue;
			}
			isEmpty = false;
			break;
		}
		return isEmpty;
	}

	/**
	 * 读取实体数据
	 */
	public int read(JSONArray jsonSheet, int rowStart, int rowEnd, JSONObject parent) {
		// Returns the number of this entity's own cells read. The count is negated when a required
		// column (header starting with "*") was blank or a required child was missing, and 0 means
		// the record holds no data.
		int endNext;
		boolean valid = true;
		JSONArray entityRow = (JSONArray) jsonSheet.get(0);
		if (!this.next.isEmpty()) {
			for (ImportEntityDataReader r : this.next) {
				// Children whose entity has no header in the sheet are skipped.
				if (r.beginCol < 0) {
					continue;
				}
				JSONArray arr = new JSONArray();
				int i = rowStart;
				// Each pass reads one child record and moves on to the row where the next one
				// begins; a record with no cells in the child's span stops the loop.
				while (i < rowEnd) {
					JSONObject subRow = new JSONObject();
					endNext = r.getNextBeginRow(jsonSheet, i, rowEnd);
					int offset = r.read(jsonSheet, i, endNext, subRow);
					Object value = getValue(entityRow, r.beginCol, true);
					// A required child entity, marked by "*" on its entity header, that has no
					// rows makes this record invalid, and so does any child record that returned a
					// negative count.
					valid = valid && (offset > 0
							|| offset == 0 && (StringUtils.isBlank(value) || !((String) value).startsWith("*")));
					if (offset == 0) {
						break;
					}
					arr.add(subRow);
					i = endNext;
				}
				if (arr.isEmpty()) {
					continue;
				}
				parent.put(r.entityName, arr);
			}
		}

		JSONArray nameRow = (JSONArray) jsonSheet.get(2);
		String tempName;
		int rowColCount = 0;
		JSONArray row = (JSONArray) jsonSheet.get(rowStart);
		Set<String> flexColumn = new HashSet<>();
		// Only row rowStart is read for this entity's own fields; a blank field header ends the
		// span early.
		for (int i = beginCol; i < this.nextBeginCol && row != null; i++) {
			tempName = (String) getValue(nameRow, i, false);
			if (StringUtils.isBlank(tempName)) {
				break;
			}
			// Columns of a flex property that getFlexValue has already gathered are skipped.
			if (flexColumn.contains(tempName.split(" # ")[1].split("\\.")[0])) {
				continue;
			}
			Object value = getValue(nameRow, row, i, this.nextBeginCol, flexColumn);
			if (StringUtils.isBlank(value)) {
				// Only the first blank required column flips valid; other blank cells are simply
				// left out.
				if (!valid || !tempName.startsWith("*")) {
					continue;
				}
				valid = false;
				continue;
			}
			// The key is the property name before any ".", so columns for the number and the name
			// of one property write the same key, and the later column wins.
			parent.put(tempName.split(" # ")[1].split("\\.")[0], value);
			rowColCount++;
		}
		// Example: 3 cells read with one blank required column gives -3; no cells read gives 0
		// even when the record is invalid.
		return !valid && rowColCount > 0 ? -rowColCount : rowColCount;
	}

	/**
	 * Returns the first column from col up to last that has a non-blank entity header, or last if
	 * there is none.
	 */
	private int getLastCellNum(JSONArray jsonSheet, int col, int last) {
		while (col < last) {
			if (StringUtils.isNotBlank(getValue((JSONArray) jsonSheet.get(0), col, true))) {
				return col;
			}
			++col;
		}
		return last;
	}

	private Object getValue(JSONArray row, int column, boolean trim) {
		return getValue(row, column, null, trim);
	}

	/**
	 * Converts a raw cell according to its property; with no property, strings are only trimmed
	 * and numbers become text.
	 */
	private Object getValue(JSONArray row, int column, DynamicProperty prop, boolean trim) {
		Object cellValue = column >= row.size() ? null : row.get(column);
		if (cellValue == null) {
			return null;
		}
		SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (cellValue instanceof String) {
			String val = (String) cellValue;
			if (val != null && trim) {
				val = val.trim();
			}
			// Boolean: the localized "是" gives true and "否" gives false; any other text goes
			// through Boolean.parseBoolean, so "TRUE" is true and "1" is false.
			if (prop instanceof BooleanProp) {
				cellValue = ResManager.loadKDString("是", "ImportEntityDataReader_1", BOS_FORM_MVC)
						.equals(val)
						|| !ResManager.loadKDString("否", "ImportEntityDataReader_2", BOS_FORM_MVC).equals(val)
						&& Boolean.parseBoolean(val);
			} else if (prop instanceof ComboProp && val != null && val.indexOf(" # ") != -1) {
				// Combo cells of the form "caption # value" keep only the part after " # ".
				cellValue = val.split(" # ", -1)[1];
			} else if (prop instanceof DateProp || prop instanceof DateTimeProp) {
				if (StringUtils.isNotBlank(cellValue)) {
					Pattern pattern = Pattern.compile("^[-\\+]?(\\d+\\.?\\d*|\\.\\d+)$");
					// Text that is a plain decimal number, optionally signed, is taken as an Excel
					// serial date and formatted as "yyyy-MM-dd HH:mm:ss". Any other text passes
					// through as typed.
					if (pattern.matcher(String.valueOf(cellValue)).matches()) {
						cellValue = sFormat.format(DateUtil.getJavaDate(Double.parseDouble(val)));
					} else {
						cellValue = val;
					}
				} else {
					cellValue = val;
				}
			} else {
				cellValue = val;
			}
		} else if (cellValue instanceof Double) {
			if (prop instanceof DateProp || prop instanceof DateTimeProp) {
				Date dt = DateUtil.getJavaDate(((Double) cellValue).doubleValue());
				cellValue = sFormat.format(dt);
			} else if (!(prop instanceof DecimalProp)) {
				cellValue = trimZero(NumberToTextConverter.toText((Double) cellValue));
			}
		}
		return cellValue;
	}

	/**
	 * Strips trailing fractional zeros and a bare point, so "12.500" gives "12.5" and "3.000"
	 * gives "3"; text with no point is returned unchanged.
	 */
	private String trimZero(String valStr) {
		if (StringUtils.isNotBlank(valStr)) {
			StringBuilder sb = new StringBuilder(valStr);
			int i = sb.indexOf(".");
			int j = sb.length() - 1;
			if (i >= 0) {
				for (; j > i; j--) {
					if (sb.charAt(j) != '0') {
						sb.setLength(j + 1);
						return sb.toString();
					}
				}
				valStr = sb.substring(0, i);
			}
		}
		return valStr;
	}

	/**
	 * 处理单元格数据赋值
	 */
	private Object getValue(JSONArray nameRow, JSONArray row, int column, int lastColumn, Set<String> flexColumn) {
		// Reads one field column as its import value, looking up the property by the header text
		// after " # " and before the first ".".
		Object cellValue = null;
		String fullName = (String) getValue(nameRow, column, false);
		if (StringUtils.isNotBlank(fullName) && fullName.contains(" # ")) {
			String propertyName = fullName.split(" # ")[1];
			String[] propertyNameSplit = propertyName.split("\\.");
			DynamicProperty prop = this.entityType.getProperty(propertyNameSplit[0]);
			// The first column of a flex property reads all of that property's columns at once.
			if (prop instanceof FlexProp && !flexColumn.contains(propertyNameSplit[0])) {
				cellValue = getFlexValue(nameRow, row, column, lastColumn, flexColumn, prop, propertyNameSplit);
			} else {
				cellValue = getValue(row, column, prop, true);
				// 单元格不为空，根据需求对导入数据进行处理
				if (StringUtils.isNotBlank(cellValue)) {
					if (prop instanceof AdminDivisionProp) {
						cellValue = getAdminDivisionValue(cellValue.toString());
					} else if (prop instanceof BasedataProp) {
						JSONObject jsonData = new JSONObject();
						// Basedata values are sent as a lookup key: "name" when the header names
						// the name sub-field, and "number" otherwise.
						jsonData.put(
								propertyNameSplit.length > 1 && "name".equalsIgnoreCase(propertyNameSplit[1]) ? "name"
										: "number",
								cellValue);
						return jsonData;
					} else if (prop instanceof ComboProp) {
						// Combo captions are mapped to stored values; multi-select cells are split
						// on commas and match every item they name. Example: "Red,Blue" with items
						// Red=1 and Blue=2 gives "1,2". A caption that matches no item yields "",
						// which read treats as a blank cell.
						List<ValueMapItem> items = ((ComboProp) prop).getComboItems();
						if (items != null && !items.isEmpty()) {
							List<String> cellValueSplit = Arrays.asList(cellValue.toString().split(","));
							List<String> values = new ArrayList<>();
							for (ValueMapItem item : items) {
								if (prop instanceof MulComboProp
										? cellValueSplit.contains(item.getName().toString())
										: item.getName().toString().equals(cellValue)) {
									values.add(item.getValue());
								}
							}
							cellValue = String.join(",", values);
						}
					}
				}
			}
		}
		return cellValue;
	}

	private Object getFlexValue(JSONArray nameRow, JSONArray row, int column, int lastColumn, Set<String> flexColumn,
			DynamicProperty prop, String[] propertyNameSplit) {
		// Registering the property first makes read skip its remaining columns.
		flexColumn.add(propertyNameSplit[0]);
		Map<String, Object> flexVal = new HashMap<>();
		for (int i = column; i < lastColumn; i++) {
			String tempName = (String) getValue(nameRow, i, false);
			if (StringUtils.isBlank(tempName)) {
				break;
			}
			String[] tempPropertyNameSplit = tempName.split(" # ")[1].split("\\.");
			if (!propertyNameSplit[0].equals(tempPropertyNameSplit[0])) {
				continue;
			}
			// Each matching column adds an entry keyed by the caption segment after its first ".",
			// which maps the sub-field name to the cell text. For example, header "Aux.Size #
			// flex.number" holding "L" adds "Size" → {"number": "L"}. Blank cells are left out,
			// and null is returned when no cell has data.
			String propertyCaption = tempName.split(" # ")[0];
			Object v = getValue(row, i, true);
			if (!StringUtils.isNotBlank(v)) {
				continue;
			}
			Map<String, String> flexItem = new HashMap<>();
			flexItem.put(tempPropertyNameSplit[1], v.toString());
			flexVal.put(propertyCaption.split("\\.")[1], flexItem);
		}
		if (flexVal.isEmpty()) {
			return null;
		}
		return flexVal;
	}

	/**
	 * 处理本sheet页行政区划数据
	 */
	private Object getAdminDivisionValue(String cellValue) {
		// Lookups are cached by cell text, and '/' in the path is replaced by '_' before the
		// lookup. A name that is not found throws, and failed lookups are not cached.
		if (this.adminDivision.containsKey(cellValue)) {
			return this.adminDivision.get(cellValue);
		}
		Object adminId = ORMUtil.getAdminDivisionByName(cellValue.replace('/', '_'));
		if (StringUtils.isNotBlank(adminId)) {
			this.adminDivision.put(cellValue, adminId);
			return adminId;
		}
		throw new KDBizException(String.format(
				ResManager.loadKDString("行政区划“%s”不存在", "ImportEntityDataReader_3", "bos-import"), cellValue));
	}
}
