/*
 * Wraps one imported source row, held as a field-name-to-value map, together with the
 * DynamicObject it fills, an optional parent mapper and the row's index. Lookups fall through in
 * order: the exact key in the row, then a case-insensitive match on the row's keys, then the
 * target object's own properties, then the parent mapper. A numeric "rowNum" entry in the row is
 * kept as the spreadsheet row index.
 */
package kd.bos.form.operate.imptapi;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

@SdkPublic(scriptName = "导入流程JSON数据转换动态对象类")
public class RowMapper extends kd.bos.form.operate.webapi.RowMapper {
    private final Map<String, Object> sourceObj;
    private Map<String, String> sourceKeys;
    private final DynamicObject targetObj;
    private final RowMapper parent;
    private final int rowIndex;
    private int excelRowIndex;

    public RowMapper(Map<String, Object> sourceObj, DynamicObject targetObj, RowMapper parent, int rowIndex) {
        // The superclass is given a null parent, and getParent is overridden to return this
        // class's typed parent instead.
        super(sourceObj, targetObj, null, rowIndex);
        // When "rowNum" is absent, excelRowIndex keeps its default of 0; a present value must be
        // an Integer or the cast fails.
        if (sourceObj.containsKey("rowNum")) {
            this.excelRowIndex = (Integer)sourceObj.get("rowNum");
        }
        this.sourceObj = sourceObj;
        this.targetObj = targetObj;
        this.parent = parent;
        this.rowIndex = rowIndex;
    }

    public Map<String, Object> getSourceObj() {
        return this.sourceObj;
    }

    public Object getValueFromSourceObj(String propName, boolean searchTargetObj) {
        boolean exist = getSourceObj().containsKey(propName);
        if (exist)
            return getSourceObj().get(propName);
        // The case-insensitive index is built on first use and rebuilt whenever its size no longer
        // matches the row's, so added keys get picked up; e.g. a lookup of "Name" on a row keyed
        // "name" resolves here.
        if (this.sourceKeys == null || this.sourceKeys.size() != getSourceObj().size()) {
            this.sourceKeys = new CaseInsensitiveMap(getSourceObj().size());
            for (String key : getSourceObj().keySet())
                this.sourceKeys.put(key, key);
        }
        exist = this.sourceKeys.containsKey(propName);
        if (exist) {
            String sourceKey = this.sourceKeys.get(propName);
            return getSourceObj().get(sourceKey);
        }
        // If the target declares the property, the parent is never consulted: the target's value
        // is returned when searchTargetObj is true, and null otherwise.
        exist = (getTargetObj() != null && getTargetObj().getDataEntityType().getProperties().containsKey(propName));
        if (exist) {
            if (searchTargetObj)
                return getTargetObj().get(propName);
        } else if (getParent() != null) {
            return getParent().getValueFromSourceObj(propName, searchTargetObj);
        }
        return null;
    }

    public DynamicObject getTargetObj() {
        return this.targetObj;
    }

    @Override
    public RowMapper getParent() {
        return this.parent;
    }

    public int getRowIndex() {
        return this.rowIndex;
    }

    public int getExcelRowIndex() {
        return this.excelRowIndex;
    }
}
