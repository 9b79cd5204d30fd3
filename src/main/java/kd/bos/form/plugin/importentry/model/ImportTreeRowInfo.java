/*
 * Holds the import field tree as nested RowInfo nodes and reshapes it in place.
 * comparatorTreeRowInfo sorts each list of rows that CollectStategy.iterateLevel yields, by rank
 * and then by a seq read from the stored settings map. pruneAboutHead drops head and head field
 * rows from those lists in the same way. Each RowInfo picks its key into that map from its row
 * type and copies itself into a flat RowView for display.
 */
package kd.bos.form.plugin.importentry.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.form.plugin.importentry.strategy.ImportTreeRowIteratorStategy;

import org.apache.commons.collections4.CollectionUtils;

public class ImportTreeRowInfo {

    private RowInfo rootRowInfo;

    public ImportTreeRowInfo(ImportTreeRowInfo.RowInfo rootRowInfo) {
        this.rootRowInfo = rootRowInfo;
    }

    /**
     * Leaves the root null, so setRootRowInfo must be called before the tree methods.
     */
    @Deprecated
    public ImportTreeRowInfo() {
    }

    /**
     * 比较导入信息集合中的顺序
     */
    public void comparatorTreeRowInfo(Map<String, Map<String, Object>> storeDatas) {
        // Keys of storeDatas follow functionToConditionTreeRowType, e.g. bill.entryentity, and
        // each value is read for an Integer under seq.
        new ImportTreeRowIteratorStategy.CollectStategy().iterateLevel(rootRowInfo, rowInfos -> {
            comparatorRowInfosFunction(storeDatas, rowInfos);
        });
    }

    /**
     * Sorts the given list in place, so the order changes in whatever list iterateLevel passes.
     */
    private void comparatorRowInfosFunction(Map<String, Map<String, Object>> storeDatas, List<ImportTreeRowInfo.RowInfo> rowInfos) {
        if (CollectionUtils.isEmpty(rowInfos)) {
            return;
        }
        // Rows are ordered by group first, then by seq within the same group.
        rowInfos.sort((first, second) -> {
            int firstSeq = getRowInfoSeq(storeDatas, first);
            int secondSeq = getRowInfoSeq(storeDatas, second);
            // 主键字段排在前面，子单体排在后面，其余按seq排序
            int firstRank = getRowInfoRank(first);
            int secondRank = getRowInfoRank(second);
            // Rank decides first: a key field with seq 9 still precedes a plain field with seq 1,
            // and a sub-entity with seq 0 follows both.
            if (firstRank != secondRank) {
                return Integer.compare(firstRank, secondRank);
            }
            return Integer.compare(firstSeq, secondSeq);
        });
    }

    /**
     * Rank is 0 for key fields, 2 for sub-entity nodes and 1 for everything else, including entity
     * nodes and plain fields.
     */
    private int getRowInfoRank(ImportTreeRowInfo.RowInfo rowInfo) {
        if (rowInfo.treeRowTypeEnum == ImportTreeRowTypeEnum.SUBENTITY) {
            return 2;
        }
        return rowInfo.isPKFieldProp ? 0 : 1;
    }

    private int getRowInfoSeq(Map<String, Map<String, Object>> storeDatas, ImportTreeRowInfo.RowInfo rowInfo) {
        // A one-element array is used because the lambda can only write through a captured
        // effectively final reference. A node with no row type never invokes the callback, so its
        // seq stays 0.
        int[] originalRow = new int[1];
        rowInfo.functionToConditionTreeRowType(storeDatas, (storeData, rowInfoTmp) -> {
            // 这里默认加载不到的就放到最下面
            originalRow[0] = Integer.MAX_VALUE;
            if (storeData != null) {
                // A stored map without an Integer under seq makes this assignment unbox null and
                // throw NullPointerException.
                originalRow[0] = (Integer) storeData.get("seq");
            }
        });
        return originalRow[0];
    }

    public void pruneAboutHead() {
        new ImportTreeRowIteratorStategy.CollectStategy().iterateLevel(rootRowInfo, rowInfos -> {
            // Removing a HEAD node from a level list also removes its field rows from the tree,
            // since they hang only under that node.
            rowInfos.removeIf(next -> next.treeRowTypeEnum == ImportTreeRowTypeEnum.HEAD || next.treeRowTypeEnum == ImportTreeRowTypeEnum.HEAD_PROPERTY);
        });
    }

    public RowInfo getRootRowInfo() {
        return rootRowInfo;
    }

    public void setRootRowInfo(RowInfo rootRowInfo) {
        this.rootRowInfo = rootRowInfo;
    }

    /**
     * One tree node, either an entity (main, head, entry or sub-entry) or one of its fields, with
     * children kept in insertion order.
     */
    public static class RowInfo {
        // 实体number
        private String mainEntityNumber;
        // 子单体所属单体的number
        private String entryEntityNumber;

        private ImportTreeRowTypeEnum treeRowTypeEnum;

        /**
         * 单体number
         */
        private String entityNumber;
        /**
         * 属性number
         */
        private String propertyNumber;

        /**
         * 是否为主键字段属性
         */
        private boolean isPKFieldProp;

        /**
         * Set to true for basedata and multi-basedata fields by ImportTreeRowFactory.
         */
        private boolean isBaseDataProp;

        /**
         * 关联属性number（ItemClassProp的类型属性或FlexProp的基础属性）
         */
        private String RefPropNumber;

        /**
         * Stays null until the first child is added; callers check it with
         * CollectionUtils.isEmpty.
         */
        private List<RowInfo> childTreeRows;

        /**
         * Used for entity nodes: the property number is null and both flags are false.
         */
        public RowInfo(String mainEntityNumber, ImportTreeRowTypeEnum treeRowTypeEnum, String entityNumber) {
            this(mainEntityNumber, treeRowTypeEnum, entityNumber, null, false, false);
        }

        public RowInfo(String mainEntityNumber, ImportTreeRowTypeEnum treeRowTypeEnum, String entityNumber, String propertyNumber, boolean isPKFieldProp, boolean isBaseDataProp) {
            this.mainEntityNumber = mainEntityNumber;
            this.treeRowTypeEnum = treeRowTypeEnum;
            this.entityNumber = entityNumber;
            this.propertyNumber = propertyNumber;
            this.isPKFieldProp = isPKFieldProp;
            this.isBaseDataProp = isBaseDataProp;
        }

        public RowInfo() {
        }

        /**
         * Copies the scalar fields only; children are not copied, and the row and parent row
         * numbers are set by ImportTreeRowFactory.
         */
        public ImportTreeRowView.RowView convertToView() {
            ImportTreeRowView.RowView rowView = new ImportTreeRowView.RowView();
            rowView.setMainEntityNumber(this.mainEntityNumber);
            rowView.setTreeRowTypeEnum(this.treeRowTypeEnum);
            rowView.setEntityNumber(this.entityNumber);
            rowView.setPropertyNumber(this.propertyNumber);
            rowView.setPKFieldProp(this.isPKFieldProp);
            rowView.setRefPropertyNumber(getRefPropNumber());
            rowView.setEntryEntityNumber(getEntryEntityNumber());
            rowView.setBaseDataProp(isBaseDataProp());
            return rowView;
        }


        public void addChildRowInfo(RowInfo childRowInfo) {
            // Also replaces an empty list given through setChildTreeRows with a new one.
            if (CollectionUtils.isEmpty(this.childTreeRows)) {
                this.childTreeRows = new ArrayList<>();
            }
            this.childTreeRows.add(childRowInfo);
        }

        /**
         * Picks the key by row type. The main entity uses its own number, entity nodes use
         * main.entity such as bill.billhead, and field nodes use main.property such as
         * bill.entryentity.id. A head field and an entry field with the same bare name therefore
         * share one key. A null row type invokes nothing.
         */
        public void functionToConditionTreeRowType(Map<String, Map<String, Object>> storeDatas, BiConsumer<Map<String, Object>, ImportTreeRowInfo.RowInfo> function) {
            if (treeRowTypeEnum == ImportTreeRowTypeEnum.MAINENTITY) {
                Map<String, Object> storeData = storeDatas.get(mainEntityNumber);
                function.accept(storeData, this);
            } else if (treeRowTypeEnum == ImportTreeRowTypeEnum.HEAD
                    || treeRowTypeEnum == ImportTreeRowTypeEnum.ENTITY
                    || treeRowTypeEnum == ImportTreeRowTypeEnum.SUBENTITY) {
                Map<String, Object> storeData = storeDatas.get(mainEntityNumber + "." + entityNumber);
                function.accept(storeData, this);
            } else if (treeRowTypeEnum == ImportTreeRowTypeEnum.HEAD_PROPERTY
                    || treeRowTypeEnum == ImportTreeRowTypeEnum.ENTITY_PROPERTY
                    || treeRowTypeEnum == ImportTreeRowTypeEnum.SUBENTITY_PROPERTY) {
                Map<String, Object> storeData = storeDatas.get(mainEntityNumber + "." + propertyNumber);
                function.accept(storeData, this);
            }
        }

        public List<RowInfo> getChildTreeRows() {
            return childTreeRows;
        }

        public String getMainEntityNumber() {
            return mainEntityNumber;
        }


        public ImportTreeRowTypeEnum getTreeRowTypeEnum() {
            return treeRowTypeEnum;
        }


        public String getEntityNumber() {
            return entityNumber;
        }

        public String getPropertyNumber() {
            return propertyNumber;
        }

        public boolean isPKFieldProp() {
            return isPKFieldProp;
        }

        public void setMainEntityNumber(String mainEntityNumber) {
            this.mainEntityNumber = mainEntityNumber;
        }

        public void setTreeRowTypeEnum(ImportTreeRowTypeEnum treeRowTypeEnum) {
            this.treeRowTypeEnum = treeRowTypeEnum;
        }

        public void setEntityNumber(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        public void setPropertyNumber(String propertyNumber) {
            this.propertyNumber = propertyNumber;
        }

        public void setPKFieldProp(boolean PKFieldProp) {
            isPKFieldProp = PKFieldProp;
        }

        public void setChildTreeRows(List<RowInfo> childTreeRows) {
            this.childTreeRows = childTreeRows;
        }

        public String getRefPropNumber() {
            return RefPropNumber;
        }

        public void setRefPropNumber(String refPropNumber) {
            RefPropNumber = refPropNumber;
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
