/*
 * Builds the import field tree for one main entity and flattens it into numbered rows. newInstance
 * creates a root node and attaches the head and each requested entry, with sub-entries under their
 * parent entry. Under every entity node it attaches the importable fields, primary key first.
 * convertInfoToView then numbers the nodes depth first from 0 and records each row's parent row. A
 * second pass links each row whose field refers to another field with that field's row, in both
 * directions. ReferenceInteger carries the running row number through the recursion.
 */
package kd.bos.form.plugin.importentry.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.property.AttachmentCountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.util.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ImportTreeRowFactory {

    public ImportTreeRowInfo newInstance(MainEntityType mainEntityType, List<String> needShowEntity) {
        // 顶级节点的创建
        ImportTreeRowInfo.RowInfo rootRowInfo = new ImportTreeRowInfo.RowInfo(mainEntityType.getName(),
                ImportTreeRowTypeEnum.MAINENTITY, mainEntityType.getName());
        createEntity(mainEntityType, rootRowInfo, needShowEntity);
        return new ImportTreeRowInfo(rootRowInfo);
    }

    private void createEntity(MainEntityType mainEntityType, ImportTreeRowInfo.RowInfo parentRowInfo,
                              List<String> needShowEntity) {
        // Entity nodes indexed by entity type, used by sub-entries to find the node of their
        // parent entry.
        Map<IDataEntityType, ImportTreeRowInfo.RowInfo> rowInfoAtEntityType = new HashMap<>();
        // 保留根节点，单体挂载时使用
        ImportTreeRowInfo.RowInfo rootRowInfo = parentRowInfo;
        // Each pass reassigns parentRowInfo: a sub-entry gets its parent entry's node and an entry
        // gets the root. The head matches neither branch and goes under parentRowInfo as the
        // previous pass left it, which is the root when the head comes first. Each node is then
        // indexed (the first one per type is kept), attached and filled with its fields.
        for (Map.Entry<String, EntityType> entry : mainEntityType.getAllEntities().entrySet()) {
            EntityType currentEntityType = entry.getValue();
            if (currentEntityType instanceof LinkEntryType || currentEntityType instanceof QueryEntityType) {
                // 排除LinkEntryType和QueryEntityType
                continue;
            }
            // 只处理需要显示的单体和单据头
            if (!(needShowEntity.contains(entry.getValue().getName()) || currentEntityType instanceof MainEntityType)) {
                continue;
            }
            // The head gets type HEAD and number billhead; an entry gets ENTITY and a sub-entry
            // SUBENTITY, each numbered by its own name.
            ImportTreeRowInfo.RowInfo currentRowInfo = new ImportTreeRowInfo.RowInfo(mainEntityType.getName(),
                    ImportTreeRowTypeEnum.getTreeRowEntityEnum(currentEntityType),
                    getEntityNodeNumberInMainEntity(currentEntityType));
            // 如果是子单体构建，那么就找一下要挂载的root
            if (currentEntityType instanceof SubEntryType) {
                // The parent entry must be shown and visited earlier in the iteration; otherwise
                // the lookup gives null and getEntityNumber throws NullPointerException.
                parentRowInfo = rowInfoAtEntityType.get(currentEntityType.getParent());
                // A sub-entry node also records the entity number of its parent entry's node.
                currentRowInfo.setEntryEntityNumber(parentRowInfo.getEntityNumber());
            } else if (currentEntityType instanceof EntryType) {
                // 如果是单体构建，挂载到root（head）上
                parentRowInfo = rootRowInfo;
            }
            // 这里为了单体的子单体找到单体做个索引
            // 只添加第一次创建的，后面再出现同ID单体的时候不替换掉
            rowInfoAtEntityType.putIfAbsent(currentEntityType, currentRowInfo);
            // 挂载到上级节点
            parentRowInfo.addChildRowInfo(currentRowInfo);
            // 创建当前单体的属性
            createEntityProp(mainEntityType, currentEntityType, currentRowInfo);
        }
        // 还原parentRowInfo
        parentRowInfo = rootRowInfo;
    }

    /**
     * The result becomes the node's entityNumber, which functionToConditionTreeRowType later uses
     * to build the settings key.
     */
    private String getEntityNodeNumberInMainEntity(EntityType currentEntityType) {
        String entityNumber = currentEntityType.getName();
        if (currentEntityType instanceof MainEntityType) {
            // 单据头的单体number
            entityNumber = "billhead";
        }
        return entityNumber;
    }

    private void createEntityProp(MainEntityType mainEntityType, EntityType parentEntityType, ImportTreeRowInfo.RowInfo parentRowInfo) {
        // Works on a copy of the field values, so the key and pid can be prepended without
        // touching the entity's own field map.
        List<IDataEntityProperty> properties = new ArrayList<>(parentEntityType.getFields().values());
        // 手动添加PkId
        appendPkIdProperty(parentEntityType, properties);
        for (IDataEntityProperty property : properties) {
            boolean isPKFieldProp = property instanceof PKFieldProp;
            // The primary key is kept even when it is not importable. Every field must implement
            // IFieldHandle, or the cast throws ClassCastException.
            boolean isImportable = ((IFieldHandle) property).isImportable() || isPKFieldProp;
            // 不可导入的,排除
            // 排除附件
            if (!isImportable
                    || property instanceof AttachmentProp
                    || property instanceof AttachmentCountProp) {
                continue;
            }
            // Uses the qualified number for an entry key or a tree pid; see
            // getSpecialPropertyNumber.
            String propertyNumber = getSpecialPropertyNumber(property);
            boolean isBaseDataProp = property instanceof BasedataProp || property instanceof MulBasedataProp;
            ImportTreeRowInfo.RowInfo currentRowInfo = new ImportTreeRowInfo.RowInfo(mainEntityType.getName(),
                    ImportTreeRowTypeEnum.getTreeRowPropertyEnum(parentEntityType),
                    parentEntityType.getName(), propertyNumber, isPKFieldProp, isBaseDataProp);
            // An ItemClassProp points at its type field and a FlexProp at its base field;
            // addRefRow later resolves this number to a row.
            if (property instanceof ItemClassProp) {
                currentRowInfo.setRefPropNumber(((ItemClassProp) property).getTypePropName());
            }
            if (property instanceof FlexProp) {
                currentRowInfo.setRefPropNumber(((FlexProp) property).getBasePropertyKey());
            }
            parentRowInfo.addChildRowInfo(currentRowInfo);
        }
    }

    /**
     * 对特殊属性做特殊处理
     * 特殊属性，如：分录PkId 树形分录pid
     */
    private String getSpecialPropertyNumber(IDataEntityProperty property) {

        // Identity check against the entity's own key. An entry's key is qualified, e.g. entry
        // entryentity with key id gives entryentity.id; the key of any other entity, such as the
        // head, keeps its bare name.
        if (property == property.getParent().getPrimaryKey()) {
            if (property.getParent() instanceof EntryType) {
                return property.getParent().getName() + "." + property.getName();
            }
        } else if (property.getName().equals("pid") && property.getParent() instanceof TreeEntryType) {
            return property.getParent().getName() + "." + property.getName();
        }

        return property.getName();
    }

    /**
     * 给单体添加标示符属性ID、pid(树形分录)
     */
    private void appendPkIdProperty(EntityType currentEntityType, List<IDataEntityProperty> properties) {
        // 只给树形分录添加pid
        if (currentEntityType instanceof TreeEntryType) {
            // Both inserts go to index 0 with pid first, so the final order is key, pid, then the
            // remaining fields.
            properties.add(0, currentEntityType.getProperty("pid"));
        }
        properties.add(0, currentEntityType.getPrimaryKey());
    }


    /**
     * The root becomes row 0 with parent row 0, and its descendants follow in depth-first preorder
     * from 1. For example: root 0, head 1, head fields 2 to 4, an entry 5, and its fields from 6
     * on.
     */
    public ImportTreeRowView convertInfoToView(ImportTreeRowInfo treeRowInfo) {
        // Sorted by row number, so the view and addRefRow walk the rows in ascending order.
        Map<Integer, ImportTreeRowView.RowView> treeRowInfosAtRow = new TreeMap<>(Comparator.comparingInt(key -> key));
        int parentRowIndex = 0;
        ReferenceInteger referenceInteger = new ReferenceInteger(0);
        ImportTreeRowView.RowView rootRowView = treeRowInfo.getRootRowInfo().convertToView();
        rootRowView.setParentRow(parentRowIndex);
        rootRowView.setRow(referenceInteger.getValue());
        treeRowInfosAtRow.put(rootRowView.getRow(), rootRowView);
        convertToChildView(treeRowInfosAtRow, treeRowInfo.getRootRowInfo(), referenceInteger, rootRowView.getRow());
        // 添加数据的关联行
        addRefRow(treeRowInfosAtRow);
        return new ImportTreeRowView(treeRowInfosAtRow);
    }

    private void addRefRow(Map<Integer, ImportTreeRowView.RowView> treeRowInfosAtRow) {
        // k:属性 v:行
        Map<String, Integer> rowNumberAndProperty = new TreeMap<>();
        // If two rows share a property number, the later row in ascending order wins, so a
        // reference resolves to the highest such row.
        treeRowInfosAtRow.forEach((rowNum, rowView) -> {
            if (StringUtils.isNotEmpty(rowView.getPropertyNumber())) {
                rowNumberAndProperty.put(rowView.getPropertyNumber(), rowNum);
            }
        });
        // Each resolved reference is stored both ways: the referring row gets refRow, and the
        // referenced row lists the referring row in ref4Rows. An unresolved number leaves both
        // unchanged.
        treeRowInfosAtRow.forEach((key, value) -> {
            if (StringUtils.isNotEmpty(value.getRefPropertyNumber())) {
                Integer refRow = rowNumberAndProperty.get(value.getRefPropertyNumber());

                if (null != refRow) {
                    value.setRefRow(refRow);
                    treeRowInfosAtRow.get(refRow).getRef4Rows().add(key);
                }
            }
        });
    }

    /**
     * Recursive preorder: each child takes the next number from the shared counter before its own
     * children are numbered, so numbering continues across subtrees.
     */
    private void convertToChildView(Map<Integer, ImportTreeRowView.RowView> treeRowInfosAtRow, ImportTreeRowInfo.RowInfo parentRowInfo, ReferenceInteger currentRowIndex, int parentRowIndex) {
        List<ImportTreeRowInfo.RowInfo> childTreeRows = parentRowInfo.getChildTreeRows();
        if (CollectionUtils.isEmpty(childTreeRows)) {
            return;
        }
        for (ImportTreeRowInfo.RowInfo childRowInfo : childTreeRows) {
            ImportTreeRowView.RowView rowView = childRowInfo.convertToView();
            rowView.setParentRow(parentRowIndex);
            rowView.setRow(currentRowIndex.increase());
            treeRowInfosAtRow.put(rowView.getRow(), rowView);
            convertToChildView(treeRowInfosAtRow, childRowInfo, currentRowIndex, rowView.getRow());
        }

    }


    @SuppressWarnings("all")
    static class ReferenceInteger {
        Integer value;

        public ReferenceInteger(Integer value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }

        public void setValue(Integer value) {
            this.value = value;
        }

        /**
         * Increments and returns the new value, like a prefix ++; starting from 0, the first call
         * gives 1.
         */
        public Integer increase() {
            Integer value = this.value;
            this.value++;
            return this.value;
        }
    }


}
