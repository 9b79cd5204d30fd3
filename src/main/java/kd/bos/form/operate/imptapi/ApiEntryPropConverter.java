/*
 * Maps a list of source row maps onto the rows of an entry or sub-entry in the import data model,
 * then hands each row's field values to that entry's field converters. Row matching runs twice.
 * beginParseValue binds rows with row creation enabled and lets field converters parse, and
 * setValue (through execSetValue) binds again without creating and writes values into the target
 * rows. How source rows meet target rows depends on the context: position clears and rebuilds,
 * primary-key or sequence matching uses "id", and only-entry matching uses "$matchid$" against the
 * current entry list. Primary-key and only-entry matching rely on state the first pass leaves
 * behind ("rk" keys in source rows, rows appended at the end), so the second pass must see the
 * same source list.
 */
package kd.bos.form.operate.imptapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.plugin.importentry.model.ImportEntryTypeEnum;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * The value this converter handles must be a List of Map rows, which may carry the keys "id",
 * "rk", "rowNum" and "$matchid$".
 */
class ApiEntryPropConverter extends ApiPropConverter {
    private static final String KEY_ENTRYID = "id";
    /**
     * Key under which a source row records the index of the target entry row created for it, so a
     * later pass reuses that row instead of creating another.
     */
    private static final String KEY_ENTRYROWINDEX = "rk";
    private static final String BOS_IMPORT = "bos-import";

    ApiEntryPropConverter() {
    }

    public EntryProp getEntryProp() {
        return (EntryProp)super.getProp();
    }

    public EntryType getEntryType() {
        return (EntryType) this.getEntryProp().getItemType();
    }

    public int getConvertSeq() {
        return ApiPropConvertSeq.EntryProp.getValue();
    }

    /**
     * A null value leaves the entry untouched. Without field write permission, an error is logged
     * against the row's Excel index and nothing is set.
     */
    public void setValue(RowMapper rowMapper, DynamicObject activeRow, Object value) {
        if (value == null) {
            return;
        }

        if (!this.hasFieldWriteControl()) {
            this.getContext().addErrorInfo(rowMapper.getExcelRowIndex(), String.format(ResManager.loadKDString("“%s”无字段导入权限。", "ApiPropConverter_0", "bos-import", new Object[0]), this.getProp().getDisplayName().toString()));
            return;
        }

        this.execSetValue(rowMapper, activeRow, value);
    }

    /**
     * First pass: rows are matched or created, then every field converter parses its value against
     * the bound sub-row. Nothing is written here.
     */
    public void beginParseValue(RowMapper rowMapper, Object value) {
        Boolean isCreateRow = Boolean.TRUE;
        // Creation enabled: only-entry matching appends its rows during this pass.
        List<RowMapper> mappers = this.buildSubRowMapper(rowMapper, value, isCreateRow);
        if (mappers != null && !mappers.isEmpty()) {
            Iterator mapperIterator = mappers.iterator();

            while (mapperIterator.hasNext()) {
                RowMapper subRowMapper = (RowMapper) mapperIterator.next();
                // Makes the mapped row current, so the model resolves field access and nested
                // sub-entries to this row while its fields are handled.
                this.getContext().getModel().setEntryCurrentRowIndex(this.getProp().getName(), subRowMapper.getRowIndex());
                List<ApiPropConvertItem> fieldItems = this.getContext().sortPropConverters(this.getEntryType(), subRowMapper.getSourceObj());
                Iterator itemIterator = fieldItems.iterator();

                while (itemIterator.hasNext()) {
                    ApiPropConvertItem fieldItem = (ApiPropConvertItem) itemIterator.next();
                    fieldItem.getPropConverter().beginParseValue(subRowMapper, fieldItem.getValue());
                }
            }

        }
    }

    protected void execSetValue(RowMapper rowMapper, DynamicObject activeRow, Object value) {
        // Creation disabled: only-entry matching assumes the rows appended by beginParseValue are
        // the last ones in the entry.
        Boolean isCreateRow = Boolean.FALSE;
        List<RowMapper> mappers = this.buildSubRowMapper(rowMapper, value, isCreateRow);
        // A null list means a key error was already reported, so no field of this entry is set.
        if (mappers != null && !mappers.isEmpty()) {
            Iterator mapperIterator = mappers.iterator();

            while (mapperIterator.hasNext()) {
                RowMapper subRowMapper = (RowMapper) mapperIterator.next();
                this.getContext().getModel().setEntryCurrentRowIndex(this.getProp().getName(), subRowMapper.getRowIndex());
                List<ApiPropConvertItem> fieldItems = this.getContext().sortPropConverters(this.getEntryType(), subRowMapper.getSourceObj());
                Iterator itemIterator = fieldItems.iterator();

                while (itemIterator.hasNext()) {
                    ApiPropConvertItem fieldItem = (ApiPropConvertItem) itemIterator.next();
                    fieldItem.getPropConverter().setValue(subRowMapper, subRowMapper.getTargetObj(), fieldItem.getValue());
                }
            }

        }
    }

    /**
     * Row-matching strategy: a new record, or position matching, always rebuilds the entry by
     * position. Only a modify import uses primary-key, only-entry or (default) sequence matching.
     * May return null on key errors.
     */
    private List<RowMapper> buildSubRowMapper(RowMapper rowMapper, Object value, Boolean isCreateRow) {
        List<RowMapper> mappers = new ArrayList();
        List<Map<String, Object>> sourceRows = (List) value;
        EntryType entity = this.getEntryType();
        if (this.getContext().isModify() && this.getContext().getEntyRowMatchStyle() != EntyRowMatchStyle.Postion) {
            if (this.getContext().getEntyRowMatchStyle() == EntyRowMatchStyle.PrimaryKey) {
                mappers = this.getEntryRowMapByPrimaryKey(entity, sourceRows, rowMapper);
            } else if (this.getContext().getEntyRowMatchStyle() == EntyRowMatchStyle.OnlyEntry) {
                mappers = this.getEntryRowMapForOnlyEntry(entity, sourceRows, rowMapper, isCreateRow);
            } else {
                mappers = this.getEntryRowMapBySeq(entity, sourceRows, rowMapper);
            }
        } else {
            mappers = this.getEntryRowMapByPostion(entity, sourceRows, rowMapper);
        }

        return mappers;
    }

    private List<RowMapper> getEntryRowMapByPrimaryKey(EntryType entity, List<Map<String, Object>> sourceRows, RowMapper parent) {
        IDataModel model = this.getContext().getModel();
        // Selects the parent's row in its own entry first, so that getEntryEntity returns the
        // child rows under that parent, which matters for sub-entries.
        model.setEntryCurrentRowIndex(parent.getTargetObj().getDataEntityType().getName(), parent.getRowIndex());
        DynamicObjectCollection targetRows = model.getEntryEntity(entity.getName());
        Map<String, DynamicObject> entryRows = new HashMap();
        Map<String, Integer> entryRowIndex = new HashMap();
        Object parentPk = parent.getTargetObj().getPkValue();
        // The parent counts as unsaved when its key is a Long 0 or blank. Its existing rows are
        // then not indexed, so every source row without "rk" becomes a new row.
        boolean isNullParentPk = parentPk instanceof Long ? 0L == (Long) parentPk : StringUtils.isBlank(parentPk);
        if (!isNullParentPk) {
            DynamicObject row = null;

            int size = targetRows.size();
            for (int i = 0; i < size; ++i) {
                row = (DynamicObject) targetRows.get(i);
                entryRows.put(row.get("id").toString(), row);
                entryRowIndex.put(row.get("id").toString(), i);
            }
        }

        boolean errorOccur = false;
        List<RowMapper> mappers = new ArrayList(sourceRows.size());
        List<Integer> newRowIndexes = new ArrayList();
        Map<Object, Object> pkSet = new HashMap();

        for (int i = 0; i < sourceRows.size(); ++i) {
            Map<String, Object> row = (Map) sourceRows.get(i);
            Object pk = row.get("id");
            // "rk" is set by an earlier pass (see below), so the same target row is reused rather
            // than matched or created again.
            if (row.containsKey("rk")) {
                int rk = (Integer) row.get("rk");
                mappers.add(new RowMapper(row, (DynamicObject) targetRows.get(rk), parent, rk));
            } else if (!StringUtils.isBlank(pk) && !isNullParentPk) {
                // A non-blank "id" that is not among the parent's current rows is an error. The
                // row is neither updated nor created.
                if (entryRowIndex.get(pk.toString()) == null) {
                    this.addPkNotExistError(parent, entity, row, pk, i);
                    errorOccur = true;
                } else {
                    // Row index is the collection position plus the collection's start row index.
                    mappers.add(new RowMapper(sourceRows.get(i), entryRows.get(pk.toString()), parent, entryRowIndex.get(pk.toString()) + targetRows.getStartRowIndex()));
                }
            } else {
                newRowIndexes.add(i);
            }

            // Duplicate check across the whole source list. The stored value is the 1-based row
            // number shown in the message: rowNum+1 if present, else i+1. For example, a second
            // row without rowNum stores 2.
            if (StringUtils.isNotBlank(pk)) {
                Object r = pkSet.get(pk);
                if (r != null) {
                    this.addPkRepeatError(parent, entity, row, pk, r, i);
                    errorOccur = true;
                }

                pkSet.put(pk, (Integer) row.getOrDefault("rowNum", i) + 1);
            }
        }

        // Any missing or repeated key fails the whole entry: no rows are created and callers skip
        // it.
        if (errorOccur) {
            return null;
        } else {
            if (!newRowIndexes.isEmpty()) {
                // For an unsaved parent, existing child rows were never indexed, so they are
                // cleared before new rows are added.
                if (isNullParentPk) {
                    model.deleteEntryData(entity.getName());
                }

                int[] newRows = model.batchCreateNewEntryRow(entity.getName(), newRowIndexes.size());
                // New rows are appended at the end of the same collection. For example, with 3
                // existing rows and 2 new ones the size becomes 5, so targetStartRk = 3 and the
                // rows get rk 3 and 4.
                int targetStartRk = targetRows.size() - newRowIndexes.size();

                for (int i = 0; i < newRowIndexes.size(); ++i) {
                    Map<String, Object> row = (Map) sourceRows.get(newRowIndexes.get(i));
                    // Written back into the source map so the second pass finds the row through
                    // the "rk" branch instead of creating it twice.
                    row.put("rk", targetStartRk + i);
                    mappers.add(new RowMapper(row, (DynamicObject) targetRows.get(targetStartRk + i), parent, newRows[i]));
                }
            }

            return mappers;
        }
    }

    /**
     * Reports a repeated "id". With rowNum the error is tied to that Excel row. Otherwise the
     * message locates the row by its 1-based position, prefixed by the parent entry and row for
     * sub-entries.
     */
    private void addPkRepeatError(RowMapper parent, EntryType entity, Map<String, Object> row, Object pk, Object r, int i) {
        if (row.containsKey("rowNum")) {
            this.getContext().addErrorInfo((Integer) row.get("rowNum"), String.format(ResManager.loadKDString("分录%1$s的内码与第%2$s行重复：id=%3$s", "ApiEntryPropConverter_3", "bos-import", new Object[0]), entity.getDisplayName(), r, pk));
        } else {
            String entryMsg = ResManager.loadKDString("分录%1$s的第%2$s行的", "ApiEntryPropConverter_5", "bos-import", new Object[0]);
            String subentryMsg = ResManager.loadKDString("子分录%1$s的第%2$s行的", "ApiEntryPropConverter_6", "bos-import", new Object[0]);
            String msg = String.format(ResManager.loadKDString("内码与第%1$s行重复：id=%2$s", "ApiEntryPropConverter_1", "bos-import", new Object[0]), r, pk);
            if (this.getEntryProp() instanceof SubEntryProp) {
                msg = String.format(entryMsg, entity.getParent().getDisplayName(), parent.getRowIndex()) + String.format(subentryMsg, entity.getDisplayName(), i + 1) + msg;
            } else {
                msg = String.format(entryMsg, entity.getDisplayName(), i + 1) + msg;
            }

            this.getContext().addErrorInfo(msg);
        }

    }

    /**
     * Same message layout as addPkRepeatError, for an "id" with no matching existing row.
     */
    private void addPkNotExistError(RowMapper parent, EntryType entity, Map<String, Object> row, Object pk, int i) {
        if (row.containsKey("rowNum")) {
            this.getContext().addErrorInfo((Integer) row.get("rowNum"), String.format(ResManager.loadKDString("分录%1$s的内码在系统中不存在：id=%2$s", "ApiEntryPropConverter_4", "bos-import", new Object[0]), entity.getDisplayName(), pk));
        } else {
            String entryMsg = ResManager.loadKDString("分录%1$s的第%2$s行的", "ApiEntryPropConverter_5", "bos-import", new Object[0]);
            String subentryMsg = ResManager.loadKDString("子分录%1$s的第%2$s行的", "ApiEntryPropConverter_6", "bos-import", new Object[0]);
            String msg = String.format(ResManager.loadKDString("内码在系统中不存在：id=%s", "ApiEntryPropConverter_0", "bos-import", new Object[0]), pk);
            if (this.getEntryProp() instanceof SubEntryProp) {
                msg = String.format(entryMsg, entity.getParent().getDisplayName(), parent.getRowIndex()) + String.format(subentryMsg, entity.getDisplayName(), i + 1) + msg;
            } else {
                msg = String.format(entryMsg, entity.getDisplayName(), i + 1) + msg;
            }

            this.getContext().addErrorInfo(msg);
        }

    }

    /**
     * Sequence matching currently behaves exactly like primary-key matching.
     */
    private List<RowMapper> getEntryRowMapBySeq(EntryType entity, List<Map<String, Object>> sourceRows, RowMapper parent) {
        return this.getEntryRowMapByPrimaryKey(entity, sourceRows, parent);
    }

    /**
     * Discards every existing row and creates one row per source row, so source row i always binds
     * to target row i. This runs on both passes, so each call rebuilds the entry.
     */
    private List<RowMapper> getEntryRowMapByPostion(EntryType entity, List<Map<String, Object>> sourceRows, RowMapper parent) {
        this.getContext().getModel().deleteEntryData(entity.getName());
        if (sourceRows.size() > 0) {
            // Creates one extra row and removes the first. For example, 3 source rows create 4,
            // and deleting row 0 leaves 3.
            this.getContext().getModel().batchCreateNewEntryRow(entity.getName(), sourceRows.size() + 1);
            this.getContext().getModel().deleteEntryRow(entity.getName(), 0);
        }

        DynamicObjectCollection targetRows = this.getContext().getModel().getEntryEntity(entity.getName());
        List<RowMapper> mappers = new ArrayList(sourceRows.size());

        for (int i = 0; i < sourceRows.size(); ++i) {
            RowMapper rowMapper = new RowMapper(sourceRows.get(i), (DynamicObject) targetRows.get(i), parent, i + targetRows.getStartRowIndex());
            mappers.add(rowMapper);
        }

        return mappers;
    }

    /**
     * Only-entry matching: source rows are split into inserts (new rows) and updates (existing
     * rows found by "$matchid$"). Mappers list inserts first, then updates, in consecutive row
     * indexes starting at startEntryRow.
     */
    private List<RowMapper> getEntryRowMapForOnlyEntry(EntryType entity, List<Map<String, Object>> sourceRows, RowMapper parent, Boolean isCreateRow) {
        List<Map<String, Object>> insertRows = new ArrayList(sourceRows);
        List<Map<String, Object>> updateRows = new ArrayList();
        Map<Object, DynamicObject> updateData = new HashMap();
        // Moves matched rows from insertRows into updateRows. Unmatched rows that needed a match
        // are dropped with an error.
        this.divideSourceRows(entity, sourceRows, parent, insertRows, updateRows, updateData);
        int startEntryRow = 0;
        int totalRowSize = insertRows.size() + updateRows.size();
        if (totalRowSize > 0) {
            // Only the first pass creates rows. They are appended after the current rows, one per
            // insert and update.
            if (isCreateRow) {
                IDataModel model = this.getContext().getModel();
                startEntryRow = model.getEntryEntity(entity.getName()).size();
                // Creation is wrapped in beginInit/endInit, and one row more than needed is
                // created, then its first created row is deleted.
                model.beginInit();
                int[] ints = model.batchCreateNewEntryRow(entity.getName(), totalRowSize + 1);
                model.deleteEntryRow(entity.getName(), ints[0]);
                model.endInit();
                // Top-level entries only: each created row index is mapped to its source Excel
                // rowNum and registered with the context.
                if (!(entity instanceof SubEntryType)) {
                    BidiMap<Integer, Integer> entryRowMappingExcel = new DualHashBidiMap();

                    int i;
                    for (i = 0; i < insertRows.size(); ++i) {
                        entryRowMappingExcel.put(ints[i], (Integer) ((Map) insertRows.get(i)).get("rowNum"));
                    }

                    this.getContext().addEntryRowMappingExcelRowNum(entity.getName(), entryRowMappingExcel);
                    DynamicObjectCollection entryEntity = model.getEntryEntity(entity.getName());

                    for (i = 0; i < updateRows.size(); ++i) {
                        Map<String, Object> updateRowMap = (Map) updateRows.get(i);
                        entryRowMappingExcel.put(ints[i + insertRows.size()], (Integer) updateRowMap.get("rowNum"));
                        // The created slot for an update row is replaced by the existing row
                        // object, so the update writes into that existing data.
                        entryEntity.set(startEntryRow + i + insertRows.size(), updateData.get(updateRowMap.get("$matchid$")));
                    }
                }
            } else {
                // Second pass: the rows appended earlier are taken to be the last totalRowSize
                // rows. For example, size 5 and 2 rows give a start of 3.
                startEntryRow = this.getContext().getModel().getEntryEntity(entity.getName()).size() - totalRowSize;
            }
        }

        DynamicObjectCollection targetRows = this.getContext().getModel().getEntryEntity(entity.getName());
        List<RowMapper> mappers = new ArrayList(sourceRows.size());

        for (int i = 0; i < insertRows.size(); ++i) {
            RowMapper rowMapper = new RowMapper((Map) insertRows.get(i), (DynamicObject) targetRows.get(i + startEntryRow), parent, i + startEntryRow);
            mappers.add(rowMapper);
        }

        for (int i = 0; i < updateRows.size(); ++i) {
            Map<String, Object> updateRow = (Map) updateRows.get(i);
            DynamicObject dynamicObject = updateData.get(updateRow.get("$matchid$"));
            // Update rows bind to the existing object from updateData rather than to the
            // collection slot.
            RowMapper rowMapper = new RowMapper(updateRow, dynamicObject, parent, i + startEntryRow + insertRows.size());
            mappers.add(rowMapper);
        }

        return mappers;
    }

    /**
     * Splitting applies only to a non-empty source under OVERRIDE or OVERRIDE_AND_NEW. Under any
     * other import type every row stays an insert. updateData is keyed by the "$matchid$" value.
     */
    private void divideSourceRows(EntryType entity, List<Map<String, Object>> sourceRows, RowMapper parent, List<Map<String, Object>> insertRows, List<Map<String, Object>> updateRows, Map<Object, DynamicObject> updateData) {
        ImportEntryTypeEnum importEntryType = this.getContext().getImportEntryType();
        if (CollectionUtils.isNotEmpty(sourceRows) && (ImportEntryTypeEnum.OVERRIDE == importEntryType || ImportEntryTypeEnum.OVERRIDE_AND_NEW == importEntryType)) {
            DynamicObjectCollection currentEntryList = this.getContext().getCurrentEntryList();
            Iterator iterator = insertRows.iterator();

            int index = 0;
            while(iterator.hasNext()) {
                ++index;
                Map<String, Object> row = (Map)iterator.next();
                Object id = row.get("$matchid$");
                // OVERRIDE_AND_NEW keeps rows with a blank match id as inserts. OVERRIDE requires
                // every row to match.
                if (ImportEntryTypeEnum.OVERRIDE_AND_NEW == importEntryType && StringUtils.isBlank(id)) {
                    continue;
                }

                DynamicObject existRow = this.getRowDynamicObject(id, currentEntryList, parent, entity);
                // A row with no match is reported and removed entirely, so it is neither updated
                // nor inserted.
                if (existRow == null) {
                    this.addUnableToUpdateError(parent, entity, row, id, index);
                    iterator.remove();
                } else {
                    updateRows.add(row);
                    updateData.put(id, existRow);
                    iterator.remove();
                }
            }

        }
    }

    /**
     * Chooses between a blank-id message and a no-match message. With rowNum the error is tied to
     * that Excel row. Otherwise the text locates the row, including parent entry and row for
     * sub-entries.
     */
    private void addUnableToUpdateError(RowMapper parent, EntryType entity, Map<String, Object> row, Object id, int index) {
        if (row.containsKey("rowNum")) {
            if (entity instanceof SubEntryType) {
                String msg = String.format(ResManager.loadKDString("子分录%1$s的匹配id为空", "ApiEntryPropConverter_7", "bos-import", new Object[0]), entity.getDisplayName().toString());
                if (StringUtils.isNotBlank(id)) {
                    msg = String.format(ResManager.loadKDString("子分录%1$s的匹配id：%2$s无法匹配到数据", "ApiEntryPropConverter_8", "bos-import", new Object[0]), entity.getDisplayName().toString(), id);
                }

                this.getContext().addErrorInfo((Integer) row.get("rowNum"), msg);
            } else {
                String msg = String.format(ResManager.loadKDString("分录%1$s的匹配id为空", "ApiEntryPropConverter_9", "bos-import", new Object[0]), entity.getDisplayName().toString());
                if (StringUtils.isNotBlank(id)) {
                    msg = String.format(ResManager.loadKDString("分录%1$s的匹配id：%2$s无法匹配到数据", "ApiEntryPropConverter_10", "bos-import", new Object[0]), entity.getDisplayName().toString(), id);
                }

                this.getContext().addErrorInfo((Integer) row.get("rowNum"), msg);
            }
        } else if (entity instanceof SubEntryType) {
            String subEntryMsg = String.format(ResManager.loadKDString("分录%1$s第%2$s行的子分录%3$s第%4$s行的匹配id为空", "ApiEntryPropConverter_11", "bos-import", new Object[0]), entity.getParent().getDisplayName().toString(), parent.getRowIndex(), entity.getDisplayName().toString(), index + 1);
            if (StringUtils.isNotBlank(id)) {
                subEntryMsg = String.format(ResManager.loadKDString("分录%1$s第%2$s行的子分录%3$s第%4$s行的匹配id：%5$s无法匹配到数据", "ApiEntryPropConverter_12", "bos-import", new Object[0]), entity.getParent().getDisplayName().toString(), parent.getRowIndex(), entity.getDisplayName().toString(), index + 1, id);
            }

            this.getContext().addErrorInfo(subEntryMsg);
        } else {
            String entryMsg = String.format(ResManager.loadKDString("分录%1$s第%2$s行的匹配id为空", "ApiEntryPropConverter_13", "bos-import", new Object[0]), entity.getDisplayName().toString(), index + 1);
            if (StringUtils.isNotBlank(id)) {
                entryMsg = String.format(ResManager.loadKDString("分录%1$s第%2$s行的匹配id：%3$s无法匹配到数据", "ApiEntryPropConverter_14", "bos-import", new Object[0]), entity.getDisplayName().toString(), index + 1, id);
            }

            this.getContext().addErrorInfo(entryMsg);
        }

    }

    /**
     * A blank or "0" match id, or an empty list, never matches. For a sub-entry, only the list row
     * that is the same instance as the parent's target is searched, inside its sub-entry
     * collection.
     */
    private DynamicObject getRowDynamicObject(Object matchId, DynamicObjectCollection collection, RowMapper parent, EntryType entity) {
        if (!StringUtils.isBlank(matchId) && !StringUtils.equals(matchId.toString(), "0") && !CollectionUtils.isEmpty(collection)) {
            Iterator rowIterator = collection.iterator();

            while(rowIterator.hasNext()) {
                DynamicObject dynamicObject = (DynamicObject)rowIterator.next();
                if (entity instanceof SubEntryType) {
                    if (parent.getTargetObj() != null && dynamicObject == parent.getTargetObj()) {
                        DynamicObjectCollection subEntryCollection = dynamicObject.getDynamicObjectCollection(entity.getName());
                        Iterator subRowIterator = subEntryCollection.iterator();

                        while(subRowIterator.hasNext()) {
                            DynamicObject subRow = (DynamicObject)subRowIterator.next();
                            if (this.valueEquals(matchId.toString(), subRow)) {
                                return subRow;
                            }
                        }
                    }
                } else if (this.valueEquals(matchId.toString(), dynamicObject)) {
                    return dynamicObject;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    // A row matches by its non-zero primary key or by its in-memory instance id.
    private boolean valueEquals(String matchId, DynamicObject dynamicObject) {
        String pkValue = String.valueOf(dynamicObject.getPkValue());
        long instanceId = dynamicObject.getDataEntityState().getInstanceId();
        // && binds tighter than ||, so a row whose key is "0" can still match through its instance
        // id.
        return !StringUtils.equals(pkValue, "0") && StringUtils.equals(matchId, pkValue) || StringUtils.equals(matchId, Long.toString(instanceId));
    }
}
