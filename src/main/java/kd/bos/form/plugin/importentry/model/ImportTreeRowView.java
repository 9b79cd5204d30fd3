/*
 * Describes how each row of an import tree maps onto the entities and properties of a main entity
 * type, and routes row numbers into per-key store maps. ImportTreeRowView only holds a map from
 * row number to RowView. Each RowView resolves its EntityType and property from a MainEntityType.
 * functionToConditionTreeRowType picks or creates the store map for the row by its
 * ImportTreeRowTypeEnum, then hands that map and the row number to a callback. Store maps are
 * keyed by the main entity number joined with a dot to an entity or property number, and new
 * stores link to their parent through the parent's id.
 */
package kd.bos.form.plugin.importentry.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

/**
 * 导入时，树形节点信息
 */
public class ImportTreeRowView {
    /**
     * Keys written into store maps: id names a store and pid holds the parent store's id. Every
     * store created here gets isimport false and isnew true, and a non-null isnew on a parent
     * forces its children to get fresh stores.
     */
    protected static final String FIELD_ID = "id";
    protected static final String FIELD_PID = "pid";
    protected static final String FIELD_ISIMPORT = "isimport";
    protected static final String FIELD_ISNEW = "isnew";

    /**
     * 保存Row对应的结构
     */
    private final Map<Integer, RowView> treeRowInfosAtRow;

    /**
     * 导入时，树形节点信息
     */
    public ImportTreeRowView(Map<Integer, RowView> treeRowInfosAtRow) {
        // The map is kept as passed, so later changes the caller makes to it show through this
        // view.
        this.treeRowInfosAtRow = treeRowInfosAtRow;
    }

    /**
     * 返回Row对应的结构
     */
    public Map<Integer, RowView> getTreeRowInfosAtRow() {
        return treeRowInfosAtRow;
    }

    /**
     * 每一行如何展示
     */
    public static class RowView {
        /**
         * parentRow is only held here and exposed through its accessors; the lookup and store
         * methods below do not read it.
         */
        private int parentRow;
        private int row;
        private String mainEntityNumber;
        private String entryEntityNumber;
        /**
         * Selects the branch taken in getEntityType, getProperty and
         * functionToConditionTreeRowType.
         */
        private ImportTreeRowTypeEnum treeRowTypeEnum;
        /**
         * Entity key looked up in getAllEntities and joined to mainEntityNumber to form store
         * keys.
         */
        private String entityNumber;
        /**
         * Dotted property path; for primary-key rows outside the head, getProperty drops the part
         * before the first dot.
         */
        private String propertyNumber;
        private boolean isPKFieldProp;
        private boolean isBaseDataProp;
        private String refPropertyNumber;
        /**
         * refPropertyNumber, refRow and ref4Rows are only held here and exposed through accessors;
         * ref4Rows starts as an empty list rather than null.
         */
        private int refRow;
        private List<Integer> ref4Rows = new ArrayList<>();

        public RowView(int parentRow, int row, String mainEntityNumber, ImportTreeRowTypeEnum treeRowTypeEnum, String entityNumber) {
            this.parentRow = parentRow;
            this.row = row;
            this.mainEntityNumber = mainEntityNumber;
            this.treeRowTypeEnum = treeRowTypeEnum;
            this.entityNumber = entityNumber;
        }

        /**
         * Used for property rows; entryEntityNumber and isBaseDataProp keep their defaults until
         * their setters run.
         */
        public RowView(int parentRow, int row, String mainEntityNumber, ImportTreeRowTypeEnum treeRowTypeEnum, String entityNumber, String propertyNumber, boolean isPKFieldProp) {
            this(parentRow, row, mainEntityNumber, treeRowTypeEnum, entityNumber);
            this.propertyNumber = propertyNumber;
            this.isPKFieldProp = isPKFieldProp;
        }

        /**
         * Leaves every field at its default, so the setters must fill it before the lookup and
         * store methods are used.
         */
        public RowView() {
        }

        //根据EntityNumber 获取实体类型
        public EntityType getEntityType(MainEntityType mainEntityType) {
            // HEAD rows use the main entity type itself; every other type is looked up by
            // entityNumber, and the result is null when the key is absent.
            if (getTreeRowTypeEnum() == ImportTreeRowTypeEnum.HEAD) {
                return mainEntityType;
            } else {
                Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
                return allEntities.get(getEntityNumber());
            }
        }

        public IDataEntityProperty getProperty(MainEntityType mainEntityType) {
            EntityType entityType = getEntityType(mainEntityType);
            String propertyNumberLocal = getPropertyNumber();
            // Primary-key paths carry a prefix, so entry.billno becomes billno; with no dot,
            // indexOf gives -1 and the whole string is kept.
            if (isPKFieldProp && getTreeRowTypeEnum() != ImportTreeRowTypeEnum.HEAD_PROPERTY) {
                propertyNumberLocal = propertyNumberLocal.substring(propertyNumberLocal.indexOf(".") + 1);
            }

            // getEntityType must have found an entity, since getProperty is called on its result.
            return entityType.getProperty(propertyNumberLocal);
        }

        /**
         * 根据类型对应到数据存储对象
         *
         * @param storeDatas 数据存到这里
         * @param function   for  循环写数据
         */
        public void functionToConditionTreeRowType(Map<String, Map<String, Object>> storeDatas, BiConsumer<Map<String, Object>, Integer> function) {
            // MAINENTITY rows use the store under the bare main entity number as it is and never
            // create one.
            if (getTreeRowTypeEnum() == ImportTreeRowTypeEnum.MAINENTITY) {
                Map<String, Object> storeData = storeDatas.get(getMainEntityNumber());
                function.accept(storeData, getRow());
            } else if (getTreeRowTypeEnum() == ImportTreeRowTypeEnum.HEAD ||
                    (getTreeRowTypeEnum() == ImportTreeRowTypeEnum.ENTITY) ||
                    (getTreeRowTypeEnum() == ImportTreeRowTypeEnum.SUBENTITY)) {
                // For HEAD, ENTITY and SUBENTITY rows the store key is main.entity, e.g.
                // bill.entry; a SUBENTITY's parent is main.entryEntity, while the others use the
                // main store as parent.
                Map<String, Object> storeData = storeDatas.get(getMainEntityNumber() + "." + getEntityNumber());
                //获取父的对象
                Map<String, Object> parentStoreData = null;
                if (getTreeRowTypeEnum() == ImportTreeRowTypeEnum.SUBENTITY) {
                    parentStoreData = storeDatas.get(getMainEntityNumber() + "." + getEntryEntityNumber());
                } else {
                    parentStoreData = storeDatas.get(getMainEntityNumber());
                }

                // 无存储对象或父对象为新建时，新建存储对象
                if (null == storeData || null != parentStoreData.get(FIELD_ISNEW)) {
                    // When the store is missing, the parent is not read; without a parent store,
                    // createEntityStore returns null and the callback receives null. When the
                    // store exists, the parent must be present because its isnew is read, and a
                    // parent marked isnew gives the child a fresh store.
                    storeData = createEntityStore(storeDatas, parentStoreData);
                }

                function.accept(storeData, getRow());
            } else if (getTreeRowTypeEnum() == ImportTreeRowTypeEnum.HEAD_PROPERTY ||
                    (getTreeRowTypeEnum() == ImportTreeRowTypeEnum.ENTITY_PROPERTY) ||
                    (getTreeRowTypeEnum() == ImportTreeRowTypeEnum.SUBENTITY_PROPERTY)) {
                //存的时候 保存的全名称  主实体.列  主实体的列  主实体.单据体.列  主实体.单据体.子单据体。列 子单据体.id
                Map<String, Object> storeData = storeDatas.get(getMainEntityNumber() + "." + getPropertyNumber());
                //父节点的
                Map<String, Object> parentStoreData = storeDatas.get(getMainEntityNumber() + "." + getEntityNumber());

                // The property store key is main.property, while the parent key is main.entity.
                if (storeData == null) {
                    if (StringUtils.isNotEmpty(getPropertyNumber()) && getPropertyNumber().endsWith(".id")) {
                        // A missing id column falls back to a match-id key, e.g. entry.material.id
                        // is looked up as bill.entry.material.$matchid$.
                        String idPropertyName = this.getPropertyNumber().replace(".id", ".$matchid$");
                        storeData = storeDatas.get(getMainEntityNumber() + "." + idPropertyName);
                    }
                }
                if (null == storeData || null != parentStoreData.get(FIELD_ISNEW)) {
                    // Unlike entity stores, a new property store is not put into storeDatas, so
                    // later rows with the same key do not find it.
                    storeData = createPropStore(storeDatas, parentStoreData);
                }
                function.accept(storeData, getRow());
            }
        }

        /**
         * Builds the child store, links it by copying the parent's id into pid, and registers it
         * under main.entity. Later rows of that entity reuse it until their parent is again marked
         * isnew, and the method returns null when there is no parent.
         */
        private Map<String, Object> createEntityStore(Map<String, Map<String, Object>> storeDatas, Map<String, Object> parentStoreData) {
            Map<String, Object> storeData = null;
            if (parentStoreData != null) {
                // 父的id 存到自己的pid上面
                storeData = new HashMap<>();
                storeData.put(FIELD_PID, parentStoreData.get(FIELD_ID));
                storeData.put(FIELD_ISIMPORT, false);
                storeData.put(FIELD_ISNEW, true);
                storeDatas.put(this.getMainEntityNumber() + "." + this.getEntityNumber(), storeData);
            }
            return storeData;
        }

        /**
         * Sets the same fields as createEntityStore, but the map is only returned to the caller.
         */
        private Map<String, Object> createPropStore(Map<String, Map<String, Object>> storeDatas, Map<String, Object> parentStoreData) {
            Map<String, Object> storeData = null;
            if (parentStoreData != null) {
                // 父的id 存到自己的pid上面
                storeData = new HashMap<>();
                storeData.put(FIELD_PID, parentStoreData.get(FIELD_ID));
                storeData.put(FIELD_ISIMPORT, false);
                storeData.put(FIELD_ISNEW, true);

            }

            return storeData;
        }

        public int getRow() {
            return row;
        }

        public ImportTreeRowTypeEnum getTreeRowTypeEnum() {
            return treeRowTypeEnum;
        }

        public void setRow(int row) {
            this.row = row;
        }

        public void setTreeRowTypeEnum(ImportTreeRowTypeEnum treeRowTypeEnum) {
            this.treeRowTypeEnum = treeRowTypeEnum;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public void setEntityNumber(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        public String getPropertyNumber() {
            return propertyNumber;
        }

        public void setPropertyNumber(String propertyNumber) {
            this.propertyNumber = propertyNumber;
        }

        public int getParentRow() {
            return parentRow;
        }

        public void setParentRow(int parentRow) {
            this.parentRow = parentRow;
        }

        public boolean isPKFieldProp() {
            return isPKFieldProp;
        }

        public void setPKFieldProp(boolean PKFieldProp) {
            isPKFieldProp = PKFieldProp;
        }

        public String getMainEntityNumber() {
            return mainEntityNumber;
        }

        public void setMainEntityNumber(String mainEntityNumber) {
            this.mainEntityNumber = mainEntityNumber;
        }

        public String getRefPropertyNumber() {
            return refPropertyNumber;
        }

        public void setRefPropertyNumber(String refPropertyNumber) {
            this.refPropertyNumber = refPropertyNumber;
        }

        public int getRefRow() {
            return refRow;
        }

        public void setRefRow(int refRow) {
            this.refRow = refRow;
        }

        /**
         * Returns the live list, so callers can change ref4Rows through it.
         */
        public List getRef4Rows() {
            return ref4Rows;
        }

        public void setRef4Rows(List ref4Rows) {
            this.ref4Rows = ref4Rows;
        }

        public String getEntryEntityNumber() {
            return entryEntityNumber;
        }

        public void setEntryEntityNumber(String entryEntityNumber) {
            this.entryEntityNumber = entryEntityNumber;
        }

        public boolean isBaseDataProp() {
            return isBaseDataProp;
        }

        public void setBaseDataProp(boolean baseDataProp) {
            isBaseDataProp = baseDataProp;
        }
    }


}
