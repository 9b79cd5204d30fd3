/*
 * Reads an import worksheet into JSON, one ImportDataReader per entity of a bill, linked by parse
 * into a tree so each reader knows its child entities. Row 0 holds entity headers and row 2 holds
 * field headers, both written as caption # key. init removes blank rows and finds each entity's
 * starting column; an entity's columns run until the next non-blank entity header. read then fills
 * a JSONObject for one record, recursing into child readers to build arrays of child rows split by
 * endRow. It converts cell text to values shaped for each field's property type.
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
import kd.bos.servicehelper.util.ExcelHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * @Description: 用于读取excel文件
 */
public class ImportDataReader {

    /**
     * 实体名称
     */
    private final String name;
    /**
     * 当前实体开始值所在列
     */
    private int col = -1;
    /**
     * Readers of the entities whose parent is this entity, filled by parse.
     */
    private final List<ImportDataReader> next = new ArrayList<>();

    private final EntityType entityType;
    /**
     * Cache from administrative division name to id, filled by getAdminDivisionValue for the
     * reader's lifetime so that a repeated name is looked up once.
     */
    private final Map<String, Object> adminDivision = new HashMap<>();

    /**
     * @Description: 初始化
     *
     * @param entityType 实体信息
     * @param name 实体名称
     */
    public ImportDataReader(EntityType entityType, String name) {
        this.name = name;
        this.entityType = entityType;
    }

    /**
     * @Description: 获取当前实体数据的结束行
     *
     * @param sheet excel
     * @param rowStart 开始行
     * @param rowEnd 结束行
     * @return int
     */
    public int endRow(XSSFSheet sheet, int rowStart, int rowEnd) {
        int i;
        // Row 2 holds the field headers whose count bounds this entity's columns.
        XSSFRow nameRow = sheet.getRow(2);
        Row row = sheet.getRow(rowStart);
        // A blank starting row counts as a one-row record, so the caller's loop still advances.
        if (isRowEmpty(sheet, nameRow, row)) {// NOSONAR
            return rowStart + 1;
        }

        // The record runs up to, but not including, the next row with a value in this entity's
        // columns; e.g. rowStart 3 with row 6 the next filled row returns 6, covering rows 3 to 5.
        for (i = rowStart + 1; i <= rowEnd; i++) {// NOSONAR
            row = sheet.getRow(i);
            if (!isRowEmpty(sheet, nameRow, row)) {
                return i;
            }
        }

        // No later non-empty row within rowEnd, so the record runs to rowEnd.
        return rowEnd;
    }

    /**
     * @Description: 判断行是否为空
     *
     * @param sheet excel
     * @param nameRow 字段行
     * @param row 当前需要判断的行
     * @return boolean
     */
    private boolean isRowEmpty(XSSFSheet sheet, Row nameRow, Row row) {
        if (row == null) {
            return true;
        }
        boolean isEmpty = true;
        // Only this entity's own columns count, from col up to the next entity header in row 0, so
        // values of other entities on the same row do not end a record.
        for (int j = col, last = getLastCellNum(sheet, j + 1, nameRow.getLastCellNum()); j < last; j++) {
            if (StringUtils.isNotBlank(getValue(row, j, true))) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * @Description: 解析entityType，构建实体树
     *
     * @param mainEntityType 单据头信息
     * @return kd.bos.mvc.export.ImportDataReader
     */
    public static ImportDataReader parse(MainEntityType mainEntityType) {
        // Two passes are used because every reader must exist before children are attached to
        // their parent's reader; an entity whose parent has no reader is left unattached.
        Map<String, ImportDataReader> importTree = new HashMap<>(16);
        for (Map.Entry<String, EntityType> entry : mainEntityType.getAllEntities().entrySet()) {
            importTree.put(entry.getKey(), new ImportDataReader(entry.getValue(), entry.getKey()));
        }
        for (Map.Entry<String, EntityType> entry : mainEntityType.getAllEntities().entrySet()) {
            IDataEntityType parentType = entry.getValue().getParent();
            if (parentType != null) {
                ImportDataReader wr = importTree.get(parentType.getName());
                if (wr != null) {
                    wr.next.add(importTree.get(entry.getKey()));
                }
            }
        }
        // The root is the reader keyed by the main entity's own name.
        return importTree.get(mainEntityType.getName());
    }

    /**
     * @Description: 开始初始化读取
     *
     * @param sheet excel
     * @param isFirst 是否为根实体
     */
    public void init(XSSFSheet sheet, boolean isFirst) {
        // 移除空白行
        int i = sheet.getLastRowNum();
        // Walks upward from the second-to-last row; a row with no non-blank cell is removed by
        // shifting every row below it up by one, so records are not separated by blank rows.
        while (i > 0) {// NOSONAR
            i--;
            Row tempRow = sheet.getRow(i);
            boolean isEmptyRow = true;
            if (tempRow != null) {
                for (int j = tempRow.getFirstCellNum(); j < tempRow.getLastCellNum(); j++) {
                    if (StringUtils.isNotBlank(getValue(tempRow, j, true))) {
                        isEmptyRow = false;
                        break;
                    }
                }
            }
            if (isEmptyRow) {
                sheet.shiftRows(i + 1, sheet.getLastRowNum(), -1);
            }
        }

        Row entityRow = sheet.getRow(0);

        // The entity key is the part after " # " of a row-0 header, matched ignoring case. For the
        // root, any header cell before the match raises the template mismatch error, so the root's
        // header must be in the first cell of row 0.
        for (i = entityRow.getFirstCellNum(); i < entityRow.getLastCellNum(); i++) {// NOSONAR
            Cell cell = entityRow.getCell(i);
            String entityName = cell != null ? cell.getStringCellValue() : null;
            if (StringUtils.isNotBlank(entityName) && this.name != null
                    && this.name.equalsIgnoreCase(entityName.split(" # ")[1])) {
                this.col = i;
                break;
            }
            if (isFirst) {
                throw new KDBizException(
                        ResManager.loadKDString("数据模板与单据不匹配，导入失败。", "ImportDataReader_0", "bos-import"));
            }
        }
        // Children are initialised without that check; a child with no matching header keeps col
        // at -1, and read skips it.
        next.forEach(r -> r.init(sheet, false));
    }

    /**
     * 读取当前实体及其子实体的数据；返回读取到的字段数，缺少必填值时为负数
     */
    public int read(XSSFSheet sheet, int rowStart, int rowEnd, JSONObject parent) {

        // Cleared when a required field (header starting with *) is blank, or when a child record
        // reports a missing required value.
        boolean valid = true;
        XSSFRow entityRow = sheet.getRow(0);

        if (!next.isEmpty()) {
            for (ImportDataReader r : next) {
                if (r.col < 0) {
                    continue;
                }
                JSONArray arr = new JSONArray();
                int end;
                // Splits rows rowStart to rowEnd-1 into child records, each ending where endRow
                // finds the next filled row; a record yielding no fields ends collection for that
                // child.
                for (int i = rowStart; i < rowEnd; i = end) {// NOSONAR
                    JSONObject subRow = new JSONObject();
                    end = r.endRow(sheet, i, rowEnd);
                    int offset = r.read(sheet, i, end, subRow);
                    // A negative offset marks a child record with a missing required value; a zero
                    // offset is accepted only when the child's row-0 header is not marked with *.
                    valid = valid && (offset > 0
                            || offset == 0 && !((String)getValue(entityRow, r.col, true)).startsWith("*"));
                    if (offset == 0) {
                        break;
                    }
                    arr.add(subRow);
                }
                // A child with no records adds no key to parent.
                if (!arr.isEmpty()) {
                    parent.put(r.name, arr);
                }
            }
        }

        XSSFRow nameRow = sheet.getRow(2);
        int rowColCount = 0;
        Row row = sheet.getRow(rowStart);
        Set<String> flexColumn = new HashSet<>();
        // Reads field columns from col until the next entity header or the first blank field
        // header, taking values only from the record's first row.
        for (int i = col, last = getLastCellNum(sheet, i + 1, nameRow.getLastCellNum()); i < last && row != null; i++) {
            String tempName = (String)getValue(nameRow, i, false);
            if (StringUtils.isBlank(tempName)) {
                break;
            }
            // Later columns of a flex field already gathered by getFlexValue are skipped.
            if (flexColumn.contains(tempName.split(" # ")[1].split("\\.")[0])) {
                continue;
            }
            Object value = getValue(nameRow, row, i, last, flexColumn);
            if (StringUtils.isBlank(value)) {
                if (valid && tempName.startsWith("*")) {
                    valid = false;
                }
                continue;
            }
            // The key is the property name without any dotted suffix; e.g. a header key of
            // customer.number stores under customer.
            parent.put(tempName.split(" # ")[1].split("\\.")[0], value);
            rowColCount++;
        }
        // E.g. 4 fields read with a required field blank returns -4; if nothing was read the
        // result is 0, even when invalid.
        return !valid && rowColCount > 0 ? -rowColCount : rowColCount;
    }

    /**
     * Returns the index of the next non-blank row-0 header from col on, or last if there is none,
     * giving the exclusive end of an entity's columns.
     */
    private int getLastCellNum(XSSFSheet sheet, int col, int last) {
        for (int i = col; i < last; i++) {
            if (StringUtils.isNotBlank(getValue(sheet.getRow(0), i, true))) {
                return i;
            }
        }
        return last;
    }

    private Object getValue(Row row, int column, boolean trim) {
        return getValue(row, column, null, trim);
    }

    /**
     * Turns a cell into a value shaped by prop. For string cells, Boolean props map the localized
     * yes and no words and otherwise parse the text, and Combo props keep the part after " # ".
     */
    private Object getValue(Row row, int column, DynamicProperty prop, boolean trim) {
        XSSFCell cell = (XSSFCell)row.getCell(column);
        if (cell == null) {
            return null;
        }
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Object cellValue = null;

        if (ExcelHelper.cellEqual(cell.getCellType(), CellType.STRING)) {
            String val = cell.getStringCellValue();
            if (val != null && trim) {
                val = val.trim();
            }
            if (prop instanceof BooleanProp) {
                cellValue = ResManager.loadKDString("是", "ImportDataReader_1", "bos-form-mvc").equals(val) ? true
                    : ResManager.loadKDString("否", "ImportDataReader_2", "bos-form-mvc").equals(val) ? false
                        : Boolean.parseBoolean(val);
            }
            else if (prop instanceof ComboProp && val != null && val.indexOf(" # ") != -1) {
                cellValue = val.split(" # ", -1)[1];
            }
            else {
                cellValue = val;
            }
        }
        else if (ExcelHelper.cellEqual(cell.getCellType(), CellType.NUMERIC)) {
            cellValue = cell.getNumericCellValue();
            // Date-formatted numbers, and any number under a Date or DateTime prop, become
            // yyyy-MM-dd HH:mm:ss text.
            if (DateUtil.isCellDateFormatted(cell)) {
                Date dt = DateUtil.getJavaDate((double)cellValue);
                cellValue = sFormat.format(dt);
            }
            else if (prop instanceof DateProp || prop instanceof DateTimeProp) {
                cell.setCellType(CellType.NUMERIC);
                Date dt = DateUtil.getJavaDate((double)cellValue);
                cellValue = sFormat.format(dt);
            }
            else if (prop instanceof DecimalProp) {
                // do nothing
            }
            else {
                // Other numbers become text without trailing decimal zeros, so 5 reads as 5 rather
                // than 5.0; Decimal props skip this and keep the Double.
                cellValue = trimZero(NumberToTextConverter.toText((double)cellValue));
            }
        }
        else if (ExcelHelper.cellEqual(cell.getCellType(), CellType.BLANK)) {
            // Blank cells, like error cells below, read as empty text.
            cellValue = "";

        }
        else if (ExcelHelper.cellEqual(cell.getCellType(), CellType.BOOLEAN)) {
            cellValue = cell.getBooleanCellValue();

        }
        else if (ExcelHelper.cellEqual(cell.getCellType(), CellType.ERROR)) {
            cellValue = "";

        }
        else if (ExcelHelper.cellEqual(cell.getCellType(), CellType.FORMULA)) {
            // The formula itself is returned, not its computed result.
            cellValue = cell.getCellFormula();
        }
        return cellValue;
    }

    /**
     * Strips trailing zeros after a decimal point, and the point itself when nothing else remains:
     * 12.500 becomes 12.5, 3.000 becomes 3, and 40, having no point, is unchanged.
     */
    private String trimZero(String valStr) {
        if (StringUtils.isNotBlank(valStr)) {
            StringBuilder sb = new StringBuilder(valStr);
            int i = sb.indexOf("."), j = sb.length() - 1;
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
     * Converts the cell under one field header into the value stored for that field, choosing the
     * conversion by the entity's property for the header key before any dot.
     */
    private Object getValue(XSSFRow nameRow, Row row, int column, int lastColumn, Set<String> flexColumn) {
        Object cellValue = null;

        String fullName = (String)getValue(nameRow, column, false);
        if (StringUtils.isNotBlank(fullName) && fullName.contains(" # ")) {
            String propertyName = fullName.split(" # ")[1];
            String[] propertyNameSplit = propertyName.split("\\.");
            DynamicProperty prop = entityType.getProperty(propertyNameSplit[0]);

            // The first column of a flex field gathers all of that field's columns at once.
            if (prop instanceof FlexProp && !flexColumn.contains(propertyNameSplit[0])) {
                // 处理多个关联多个属性的子表
                cellValue = getFlexValue(nameRow, row, column, lastColumn, flexColumn, prop, propertyNameSplit);
            }
            else {
                cellValue = getValue(row, column, prop, true);

                if (StringUtils.isNotBlank(cellValue)) {

                    if (prop instanceof AdminDivisionProp) {
                        cellValue = getAdminDivisionValue(cellValue.toString());
                    }
                    else if (prop instanceof BasedataProp) {
                        JSONObject jsonData = new JSONObject();
                        // Base data is sent as a JSON object keyed name when the header key ends
                        // in .name, otherwise keyed number; e.g. key x.name with value A gives
                        // {name: A}.
                        jsonData.put(propertyNameSplit.length > 1 && "name".equalsIgnoreCase(propertyNameSplit[1])
                            ? "name" : "number", cellValue);
                        return jsonData;
                    }
                    else if (prop instanceof ComboProp) {
                        List<ValueMapItem> items = ((ComboProp)prop).getComboItems();
                        if (items != null && !items.isEmpty()) {
                            // Display names are mapped to stored values: multi-select combos match
                            // each comma-separated name, single combos the whole text. Names with
                            // no match are dropped, so a value matching nothing becomes empty text
                            // and read treats it as blank.
                            List<String> cellValueSplit = Arrays.asList(cellValue.toString().split(","));
                            List<String> values = new ArrayList<>();
                            for (ValueMapItem item : items) {
                                if (prop instanceof MulComboProp ? cellValueSplit.contains(item.getName().toString())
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

    /**
     * Marks the flex field as handled, then collects each column sharing its property key into a
     * map. The map is keyed by the caption part after the dot and holds the sub-property name and
     * the cell text; collection stops at the first blank header.
     */
    private Object getFlexValue(XSSFRow nameRow, Row row, int column, int lastColumn, Set<String> flexColumn,
                                DynamicProperty prop, String[] propertyNameSplit) {
        flexColumn.add(propertyNameSplit[0]);
        Map<String, String[]> flexVal = new HashMap<>();
        for (int i = column; i < lastColumn; i++) {
            String tempName = (String)getValue(nameRow, i, false);
            if (StringUtils.isBlank(tempName)) {
                break;
            }
            String[] tempPropertyNameSplit = tempName.split(" # ")[1].split("\\.");
            if (propertyNameSplit[0].equals(tempPropertyNameSplit[0])) {
                String propertyCaption = tempName.split(" # ")[0];
                Object v = getValue(row, i, true);
                if (StringUtils.isNotBlank(v)) {
                    flexVal.put(propertyCaption.split("\\.")[1], new String[] {tempPropertyNameSplit[1], v.toString()});
                }
            }
        }
        // Null lets read treat a flex field with no values as blank.
        if (flexVal.isEmpty()) {
            return null;
        }
        else {
            return flexVal;
        }
    }

    /**
     * Looks up an administrative division id by name, with '/' replaced by '_', caching only
     * successful lookups; an unknown name throws KDBizException naming it.
     */
    private Object getAdminDivisionValue(String cellValue) {
        // 行政区划
        if (adminDivision.containsKey(cellValue)) {
            return adminDivision.get(cellValue);
        }
        Object adminId = ORMUtil.getAdminDivisionByName(cellValue.replace('/', '_'));
        if (StringUtils.isNotBlank(adminId)) {
            adminDivision.put(cellValue, adminId);
            return adminId;
        }
        else {
            throw new KDBizException(
                String.format(
                    ResManager.loadKDString("行政区划“%s”不存在", "ImportEntityDataReader_3", "bos-import", new Object[0]),
                    cellValue));
        }
    }
}
