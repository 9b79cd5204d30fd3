/*
 * Holds one parsed import record: the entity's DynamicObject, its contact value, the Excel row it
 * came from, a success flag, and the child records attached to it. Child records are grouped by
 * entity number and then by contact value. addEntryData fills that two-level map, and
 * getEntryCollection reads it back. getEntryCollection returns an entry's DynamicObjectCollection
 * in one of two ways. For a sub-entry type it takes the collection from a stored child record's
 * data. For any other type it takes it from this record's own data, but only when the contact
 * value matches.
 */
package kd.bos.mulimport.resolve.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.SubEntryType;

import org.apache.commons.collections4.MapUtils;

/**
 * 多数据项解析单条数据模型
 */
public class MulImportConvertData {

    // 当前单据体标识 如果是单据头为单据头编码 否则为单据体标识
    private String entityNumber;
    // 联系人(单据头主键值)
    private String contactValue;
    /**
     * Excel row the record was read from, as given to the constructor or setExcelRow.
     */
    private int excelRow;
    // 对应单据DynamicObject
    private DynamicObject data;
    // 子单据体数据
    private Map<String, Map<String,MulImportConvertData>> entryContactData;
    // 是否解析成功
    boolean success = true;

    /**
     * The child map is a LinkedHashMap, so child groups iterate in the order they were first
     * added; 1000 is only its initial capacity.
     */
    public MulImportConvertData(String entityNumber, String contactValue, DynamicObject data ,int excelRow) {
        this.entityNumber = entityNumber;
        this.contactValue = contactValue;
        this.data = data;
        this.excelRow = excelRow;
        this.entryContactData = new LinkedHashMap<>(1000);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getContactValue() {
        return contactValue;
    }

    public void setContactValue(String contactValue) {
        this.contactValue = contactValue;
    }

    public DynamicObject getData() {
        return data;
    }

    public void setData(DynamicObject data) {
        this.data = data;
    }

    public Map<String, Map<String, MulImportConvertData>> getEntryContactData() {
        return entryContactData;
    }

    public void setEntryContactData(Map<String, Map<String, MulImportConvertData>> entryContactData) {
        this.entryContactData = entryContactData;
    }

    /**
     * Files a child record under its entity number, then under its contact value, creating the
     * inner map on first use. The null check is there because setEntryContactData can replace the
     * map with null.
     */
    public void addEntryData(MulImportConvertData entryRow) {
        if (this.entryContactData == null) {
            this.entryContactData = new LinkedHashMap<>();
        }
        // putIfAbsent keeps the first record per key. Adding two rows with entity "e1" and contact
        // "C1" leaves only the first under e1 → C1; the second is silently dropped.
        this.entryContactData.computeIfAbsent(entryRow.getEntityNumber(), d->new LinkedHashMap<>()).putIfAbsent(entryRow.getContactValue(), entryRow);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getExcelRow() {
        return excelRow;
    }

    public void setExcelRow(int excelRow) {
        this.excelRow = excelRow;
    }

    /**
     * Returns null whenever no matching data is found, so callers must handle a missing
     * collection. The collection is looked up by the entity type's own name on the data that is
     * found.
     */
    public DynamicObjectCollection getEntryCollection(EntityType entityType, String contactValue) {
        DynamicObject parentData = null;

        if (entityType instanceof SubEntryType) {
            // 获取子单据体数据
            Map<String, Map<String, MulImportConvertData>> entryContactData = getEntryContactData();
            // Sub-entry rows hang off entry rows, so the lookup uses the parent entity's name, not
            // the sub-entry's own name.
            Map<String, MulImportConvertData> convertDataMap = entryContactData.get(entityType.getParent().getName());
            // A missing or empty group for that parent entity means no collection.
            if (MapUtils.isEmpty(convertDataMap)) {
                return null;
            }
            MulImportConvertData mulImportConvertData = convertDataMap.get(contactValue);
            if (mulImportConvertData != null) {
                parentData = mulImportConvertData.getData();
            }
        } else {
            // For head or entry types the collection can come only from this record, and only when
            // the caller's contact value equals its own.
            parentData = StringUtils.equals(contactValue,getContactValue()) ? this.data:null;
        }

        return parentData == null ? null : parentData.getDynamicObjectCollection(entityType.getName());

    }
}
