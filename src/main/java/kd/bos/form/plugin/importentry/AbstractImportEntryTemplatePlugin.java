/*
 * Backs a form that edits an import template for a chosen business object. The object's structure
 * is shown as a tree grid of rows: main entity, head, entries, sub-entries and their properties.
 * ImportTreeRowFactory builds the structure, which is kept as JSON in the page cache and turned
 * into a row-indexed ImportTreeRowView whenever rows are created or a checkbox changes.
 * propertyChanged sends ismustinput and isimport edits through triggerLinkage, which pushes the
 * new value down to children and recomputes parents and the main row. Saved row settings are
 * grouped into a map keyed by root number plus entity number and cached. They are later written
 * back onto freshly built rows by the restore methods. A multi-select combo limits which entries
 * appear, and a modal dialog picks script plugins whose JSON is stored in the plugin field.
 */
package kd.bos.form.plugin.importentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.importentry.model.ImportTreeRowFactory;
import kd.bos.form.plugin.importentry.model.ImportTreeRowInfo;
import kd.bos.form.plugin.importentry.model.ImportTreeRowTypeEnum;
import kd.bos.form.plugin.importentry.model.ImportTreeRowView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <pre>
 *     一般导入模板插件基类
 * </pre>
 */
public class AbstractImportEntryTemplatePlugin extends AbstractBillPlugIn {
    /**
     * Resource project id passed to every ResManager.loadKDString call in this class.
     */
    public static final String BOS_IMPORT = "bos-import";
    /**
     * Key of the tree entry grid. It names the entry for row creation, row lookup, getControl and
     * updateView.
     */
    protected static final String TREEENTRYENTITY = "treeentryentity";
    protected static final String TOOLBAR = "advcontoolbarap";
    protected static final String TOOLBAR_TBMAIN = "tbmain";
    protected static final String FIELD_BIZOBJ = "bizobject";
    protected static final String FIELD_ISMUSTINPUT = "ismustinput";
    protected static final String FIELD_ISIMPORT = "isimport";
    protected static final String FIELD_IMPORTPROP = "importprop";
    protected static final String FIELD_BIZOBJ_ID = "bizobject_Id";
    protected static final String BTN_MOVEUP = "advconbaritemap";
    protected static final String BTN_MOVEDOWN = "advconbaritemap1";
    protected static final String FIELD_ENTITYNAME = "entityname";
    protected static final String FIELD_ENTITYNUMBER = "entitynumber";
    protected static final String FIELD_ISBASEDATA = "isbasedata";
    protected static final String ENTITY_TEMP_LATEDESCKEY = "entitydescription";
    protected static final String FIELD_SEQ = "seq";
    protected static final String FIELD_NUMBER = "number";
    protected static final String FIELD_ID = "id";
    protected static final String FIELD_PID = "pid";
    protected static final String PARAM_BINDENTITYID = "bindEntityId";
    protected static final String PARAM_CUSTOMTEMPLATE = "customTemplate";
    protected static final String FILEPATH = "filepath";
    protected static final String FILENAME = "filename";
    protected static final String BTN_OK = "btnok";//确定
    protected static final String EXPORTALL = "exportall";
    protected static final String FLEXPANELAPRESULT = "flexpanelapresult";
    protected static final String BTN_DOWNLOAD = "btndownload";
    protected static final String IMPORTENTRYPLUGIN = "ImportEntryPlugin";
    protected static final String OPTION_SETNULL = "SetNULL";
    protected static final String OPTION_SPLITSUBENTRIES = "SplitSubEntries";
    protected static final String MULCOMBO = "mulcombo";
    protected static final String FIELD_ISNEW = "isnew";
    /**
     * These localized labels are instance fields, so they are loaded once per plugin instance when
     * it is constructed.
     */
    protected final String RES_IF_IMPORT = ResManager.loadKDString("是否导入", "ImportTemplatePlugin_1", BOS_IMPORT);
    protected final String RES_BILLHEAD_NAME = ResManager.loadKDString("单据头", "ImportTemplatePlugin_3", BOS_IMPORT);
    protected final String RES_ID_NAME = ResManager.loadKDString("匹配id", "ImportEntryTemplatePlugin_4", BOS_IMPORT);
    /**
     * 缓存"初始化树形实体外观对象"的时候使用
     * 返回值类型{@link ImportTreeRowInfo}
     * 使用方需要先反序列化
     */
    private static final String PAGECACHE_KEY_IMPORTENTRYTREEINFO = "PAGECACHE_KEY_IMPORTENTRYTREEINFO";

    /**
     * 缓存导入结构树详细信息
     * 返回值类型 {@code Map<String, Map<String, Object>>}
     * 使用需要先反序列化
     */
    protected static final String PAGECACHE_KEY_IMPORTSTOREDATA = "PAGECACHE_KEY_IMPORTSTOREDATA";

    /**
     * One key serves three roles: the field that holds the plugin JSON, the clickable control, and
     * the action id of the dialog's close callback.
     */
    protected static final String PLUGIN = "plugin";
    /**
     * 树形"实体结构"构造工厂类
     */
    protected ImportTreeRowFactory treeRowFactory = new ImportTreeRowFactory();


    private static final Log log = LogFactory.getLog(AbstractImportEntryTemplatePlugin.class);

    /**
     * Registers item-click listeners on both toolbars, and click listeners on the isimport and
     * plugin controls. The click handler below reacts only to plugin.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{TOOLBAR});
        this.addItemClickListeners(new String[]{TOOLBAR_TBMAIN});
        this.addClickListeners("isimport","plugin");
    }

    /**
     * Only the first entry of the change set is read, so each event is treated as a single-row
     * edit.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // 勾选必录时,联动勾选是否导入
        if (FIELD_ISMUSTINPUT.equalsIgnoreCase(propertyName)) {
            int currentRow = e.getChangeSet()[0].getRowIndex();
            Boolean currentValue = (Boolean) e.getChangeSet()[0].getNewValue();
            triggerLinkage(e, FIELD_ISMUSTINPUT);
            // Checking must-input also checks isimport on the same row. Unchecking it leaves
            // isimport untouched. This write happens after triggerLinkage has already ended init
            // mode.
            if (currentValue) {
                getModel().setValue(FIELD_ISIMPORT, true, currentRow);
            }
        }
        // An isimport change runs the same tree linkage, with isimport as the field being
        // propagated.
        if (FIELD_ISIMPORT.equalsIgnoreCase(propertyName)) {
            // 复杂的变化,根据树形结构对内连锁变化
            triggerLinkage(e, FIELD_ISIMPORT);
        }
    }

    /**
     * All cascading writes happen between beginInit and endInit. The grid is then refreshed once
     * through updateView, not row by row.
     */
    private void triggerLinkage(PropertyChangedArgs e, String changeKey) {
        this.getModel().beginInit();
        //获取选择的单据
        DynamicObject bizDataEntity = (DynamicObject) getModel().getValue(FIELD_BIZOBJ);
        // 业务对象的主实体类型
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizDataEntity.getPkValue().toString());
        // 获取树节点缓存
        ImportTreeRowInfo importEntryTreeInfo = getCacheOfImportTreeRowInfo(dataEntityType, false);
        int currentRow = e.getChangeSet()[0].getRowIndex();
        Boolean currentValue = (Boolean) e.getChangeSet()[0].getNewValue();
        // 把树节点缓存转换为按行索引的外观结构
        ImportTreeRowView importTreeRowView = treeRowFactory.convertInfoToView(importEntryTreeInfo);
        // The change set's row index is used directly as the key into the view's row map, so grid
        // row numbers and view row numbers must agree.
        ImportTreeRowView.RowView rowView = importTreeRowView.getTreeRowInfosAtRow().get(currentRow);
        // 当变化行是 主实体 时
        if (rowView.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.MAINENTITY) {
            triggerLinkageFromMainEntity(importTreeRowView, currentValue, changeKey);
        }
        // 当参与方是 实体节点 时
        if (rowView.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.HEAD
                || rowView.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.ENTITY
                || rowView.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.SUBENTITY) {
            triggerLinkageFromEntity(importTreeRowView, rowView, currentValue, changeKey);
        }
        // 当参与方是 实体属性 时
        if (rowView.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.HEAD_PROPERTY
                || rowView.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.ENTITY_PROPERTY
                || rowView.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.SUBENTITY_PROPERTY) {
            triggerLinkageFromProperty(importTreeRowView, rowView, currentValue, changeKey);
        }
        // 重新锁定非基础资料行的导入属性字段
        resetLock(importTreeRowView);
        this.getModel().endInit();
        this.getView().updateView(TREEENTRYENTITY);
    }

    /**
     * 对非基础资料的行,锁定导入属性字段
     */
    private void resetLock(ImportTreeRowView importTreeRowView) {
        // Walks every row in the view. isBaseDataProp decides whether the row is skipped.
        Collection<ImportTreeRowView.RowView> rowViews = importTreeRowView.getTreeRowInfosAtRow().values();
        for (ImportTreeRowView.RowView rowView : rowViews) {
            if (rowView.isBaseDataProp()) {
                continue;
            }
            this.getView().setEnable(Boolean.FALSE, rowView.getRow(), new String[]{FIELD_IMPORTPROP});
        }
    }

    /**
     * Copies the main row's new value onto every row key in the view, including row 0 itself.
     */
    private void triggerLinkageFromMainEntity(ImportTreeRowView importTreeRowView, Boolean currentValue, String changeKey) {
        Set<Integer> rows = importTreeRowView.getTreeRowInfosAtRow().keySet();
        for (Integer row : rows) {
            getModel().setValue(changeKey, currentValue, row);
        }
    }

    /**
     * 当树形带过来的赋值源头是 "实体选择" 时
     *
     * @param importEntryTreeInfo 树节点
     * @param rowView             赋值的源头位置
     * @param currentValue        当前值
     * @param changeKey           赋值字段
     */
    private void triggerLinkageFromEntity(ImportTreeRowView importEntryTreeInfo, ImportTreeRowView.RowView rowView,
                                          Boolean currentValue, String changeKey) {
        // Unchecking an entity row also clears its parent row. Checking it never sets the parent
        // directly; parents are recomputed afterwards from their children.
        int parentRow = rowView.getParentRow();
        int currRow = rowView.getRow();
        if (!currentValue) {
            getModel().setValue(changeKey, false, parentRow);
        }
        // 遍历实体下挂属性
        triggerFromEntity(importEntryTreeInfo, currentValue, currRow, changeKey);
        // 当赋值源头是子实体时,处理相同级别的子实体
        if (rowView.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.SUBENTITY) {
            // 查询子实体标记的上级实体行
            int entryRow = rowView.getParentRow();
            if (currentValue) {
                triggerChangeWithSameLevelRows(importEntryTreeInfo, entryRow, changeKey);
            } else {
                // 当赋值源头是子实体并取消选择时,取消上级实体
                getModel().setValue(changeKey, false, entryRow);
            }
        }
        // 如果所有主实体下级实体都已选择,主实体也选择
        setMainEntityButton(importEntryTreeInfo, changeKey);
    }

    /**
     * 将当前值赋给实体的所有下级行,子实体递归处理
     */
    private void triggerFromEntity(ImportTreeRowView importEntryTreeInfo, Boolean currentValue, int currRow, String changeKey) {
        // Finds children by scanning all rows for parentRow equal to currRow. Every child receives
        // the value, but only SUBENTITY children are descended into. Example: entry at row 3 with
        // property rows 4–5 and sub-entity row 6 holding rows 7–8. Unchecking row 3 writes false
        // to 4, 5 and 6, then to 7 and 8 through the recursion on 6.
        List<ImportTreeRowView.RowView> childViews = importEntryTreeInfo.getTreeRowInfosAtRow()
                .values()
                .stream()
                .filter(val -> val.getParentRow() == currRow)
                .collect(Collectors.toList());
        for (ImportTreeRowView.RowView view : childViews) {
            this.getModel().setValue(changeKey, currentValue, view.getRow());
            if (view.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.SUBENTITY) {
                triggerFromEntity(importEntryTreeInfo, currentValue, view.getRow(), changeKey);
            }
        }
    }

    /**
     * 如果所有主实体下级实体都已选择,主实体也选择,否则取消主实体选择
     */
    private void setMainEntityButton(ImportTreeRowView importEntryTreeInfo, String changeKey) {
        // The direct children of the main entity are taken as rows whose parent is 0, excluding
        // row 0 itself. This assumes the main entity sits at row 0. Their current values are read
        // from the model, and findAny looks for any false one.
        Optional<Object> anyNotChoose = importEntryTreeInfo.getTreeRowInfosAtRow().values()
                .stream()
                .filter(val -> val.getParentRow() == 0 && val.getRow() != 0)
                .map(ImportTreeRowView.RowView::getRow)
                .map(i -> getModel().getValue(changeKey, i))
                .collect(Collectors.toList())
                .stream()
                .filter(value -> !(Boolean) value)
                .findAny();
        // If no child is unchecked, row 0 is set to true. That includes the case where there are
        // no children at all. Any unchecked child sets row 0 to false.
        if (!anyNotChoose.isPresent()) {
            getModel().setValue(changeKey, true, 0);
        } else {//有个没选中就取消主单据选择
            getModel().setValue(changeKey, false, 0);
        }
    }

    /**
     * 当树形带过来的赋值源头是 "属性"
     * <ul>
     *     <li>有关联性质的主属性, 如果参与方赋值成功,联动源头赋值成功</li>
     *     <li>有关联性质的主属性, 参与方取消赋值,联动源头赋值失败</li>
     *     <li>源头赋值成功,如果上方实体也赋值成功,那么实体赋值成功</li>
     *     <li>源头赋值成功,如果上方实体赋值成功,并且主实体也赋值成功,那么主实体成功</li>
     *     <li>子实体属性发生赋值变化,联动子实体单据内同级别属性</li>
     * </ul>
     *
     * @param importEntryTreeInfo 树节点
     * @param treeRowInfo         赋值的源头位置
     * @param currentValue        当前值
     * @param changeKey           赋值字段
     */
    protected void triggerLinkageFromProperty(ImportTreeRowView importEntryTreeInfo, ImportTreeRowView.RowView treeRowInfo,
                                              Boolean currentValue, String changeKey) {
        // refRow of 0 means the property refers to no other row, since row 0 is always the main
        // entity. ref4Rows lists the rows that refer to this one.
        int refRow = treeRowInfo.getRefRow();
        List<Integer> ref4Rows = treeRowInfo.getRef4Rows();
        // Checking a property also checks the row it refers to. Unchecking it clears every row
        // that refers to it.
        if (0 != refRow && currentValue) {
            getModel().setValue(changeKey, true, treeRowInfo.getRefRow());
        }
        // 当赋值参与方取消了配置值时,关联的属性也需要取消赋值
        if (!currentValue && ref4Rows != null && ref4Rows.size() > 0) {
            for (Integer ref4Row : ref4Rows) {
                getModel().setValue(changeKey, false, ref4Row);
            }
        }
        // The parent is cleared unconditionally here. triggerChangeWithSameLevelRows then sets it
        // back to true only if all siblings are checked, so the parent ends up equal to "every
        // sibling checked".
        getModel().setValue(changeKey, false, treeRowInfo.getParentRow());

        // An unchecked property clears its parent and also row 0. setMainEntityButton at the end
        // recomputes row 0 anyway.
        if (!currentValue) {
            getModel().setValue(changeKey, false, treeRowInfo.getParentRow());
            getModel().setValue(changeKey, false, 0);
        }
        // 处理相同级别的字段
        int parentRow = treeRowInfo.getParentRow();
        triggerChangeWithSameLevelRows(importEntryTreeInfo, parentRow, changeKey);

        // For a sub-entity property, the grandparent entry row is looked up through the sub-entity
        // row. It is recomputed from its children when the value is checked, and cleared when it
        // is unchecked.
        if (treeRowInfo.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.SUBENTITY_PROPERTY) {
            // 查询子实体标记的上级实体行
            ImportTreeRowView.RowView subEntityRowInfo = importEntryTreeInfo.getTreeRowInfosAtRow().get(treeRowInfo.getParentRow());
            int entryRow = subEntityRowInfo.getParentRow();
            if (currentValue) {
                triggerChangeWithSameLevelRows(importEntryTreeInfo, entryRow, changeKey);
            } else {
                getModel().setValue(changeKey, false, entryRow);
            }
        }

        // 如果所有主实体下级实体都已选择,主实体也选择
        setMainEntityButton(importEntryTreeInfo, changeKey);

    }

    /**
     * 赋值机制
     * 如果同级别属性全部都已赋值,那么父级实体赋值
     */
    private void triggerChangeWithSameLevelRows(ImportTreeRowView importEntryTreeInfo, int entryRow, String changeKey) {
        // Collects the rows whose parent is entryRow, then looks for any whose value is null or
        // false.
        List<Integer> childRows = importEntryTreeInfo.getTreeRowInfosAtRow().values()
                .stream()
                .filter(val -> val.getParentRow() == entryRow)
                .map(ImportTreeRowView.RowView::getRow)
                .collect(Collectors.toList());
        Optional<Integer> disableSubEntry = childRows
                .stream()
                .filter(row -> {
                    Object value = getModel().getValue(changeKey, row);
                    // A null value counts as unchecked, so a row never set keeps the parent from
                    // being checked.
                    if (value == null || !(Boolean) value) {
                        return true;
                    }
                    return false;
                }).findAny();
        // This only ever sets the parent to true, never to false; callers clear the parent
        // beforehand when that is needed. An empty child list also sets the parent to true.
        if (!disableSubEntry.isPresent()) {
            // 代表同级赋值已经结束,那么赋值父级行
            getModel().setValue(changeKey, true, entryRow);
        }
    }

    /**
     * Runs the consumer with a null argument while the model is in init mode. createEntryRow uses
     * it to wrap each row creation.
     */
    protected void functionWhenInitModel(Consumer<Void> consumer) {
        this.getModel().beginInit();
        consumer.accept(null);
        this.getModel().endInit();
    }

    /**
     * 从cache中反序列化导入实体树信息,如果为空,重新生成并序列化存储
     *
     * @param mainEntityType 业务标记源头类型
     * @param refresh        刷新
     * @return 导入实体树信息结构
     */
    protected ImportTreeRowInfo getCacheOfImportTreeRowInfo(MainEntityType mainEntityType, Boolean refresh) {
        // A blank cache entry, or refresh set to true, rebuilds the tree from mainEntityType and
        // the entries currently picked in the combo, and caches it. Otherwise the cached JSON is
        // returned and mainEntityType is ignored, so callers must pass refresh=true after changing
        // the business object or the entry selection.
        String json = this.getPageCache().get(PAGECACHE_KEY_IMPORTENTRYTREEINFO);
        if (StringUtils.isBlank(json) || refresh) {
            ImportTreeRowInfo importTreeRowInfo = createImportEntryTreeInfo(mainEntityType, getNeedShowEntity());
            refreshCacheOfImportEntryTreeInfo(importTreeRowInfo);
            return importTreeRowInfo;
        }
        return SerializationUtils.fromJsonString(json, ImportTreeRowInfo.class);
    }

    /**
     * 刷新cache中的导入实体树信息,重新序列化
     *
     * @param importTreeRowInfo 导入实体树信息结构
     */
    protected void refreshCacheOfImportEntryTreeInfo(ImportTreeRowInfo importTreeRowInfo) {
        // Stored as a JSON string under a private key. getCacheOfImportTreeRowInfo is the only
        // reader.
        this.getPageCache().put(PAGECACHE_KEY_IMPORTENTRYTREEINFO, SerializationUtils.toJsonString(importTreeRowInfo));
    }

    /**
     * 根据数据模型创建一个树形导入实体结构
     *
     * @param mainType       数据模型
     * @param needShowEntity 需要被显示的子实体
     * @return 树形导入实体结构
     */
    private ImportTreeRowInfo createImportEntryTreeInfo(MainEntityType mainType, List<String> needShowEntity) {
        // needShowEntity comes from getNeedShowEntity, so the tree includes only the entries
        // chosen in the combo.
        ImportTreeRowInfo importTreeRowInfo = treeRowFactory.newInstance(mainType, needShowEntity);
        importTreeRowInfo.pruneAboutHead();
        return importTreeRowInfo;
    }

    /**
     * 清理导入字段(导入字段,是否基础资料,是否导入)
     *
     * @param row 行
     */
    protected void clearImportInfo(int row) {
        // Resets importprop to null and isbasedata and isimport to false. ismustinput is left as
        // it was.
        getModel().setValue(FIELD_IMPORTPROP, null, row);
        getModel().setValue(FIELD_ISBASEDATA, Boolean.FALSE, row);
        getModel().setValue(FIELD_ISIMPORT, Boolean.FALSE, row);
    }

    // region fill树投影数据

    /**
     * 填充实体行信息(实体编码, 实体名称)
     *
     * @param currentEntityType 数据实体信息
     * @param row               行
     */
    protected void fillTreeRowInfoAboutEntity(EntityType currentEntityType, int row) {
        // Entity rows get their number and name, and importprop and the description field are
        // locked, since neither applies to an entity node.
        String entityNumber = getEntityNodeNumberInMainEntity(currentEntityType);
        String entityName = getEntityNodeNameInMainEntity(currentEntityType);
        getModel().setValue(FIELD_ENTITYNAME, entityName, row);
        getModel().setValue(FIELD_ENTITYNUMBER, entityNumber, row);
        getView().setEnable(Boolean.FALSE, row, new String[]{FIELD_IMPORTPROP});
        getView().setEnable(Boolean.FALSE, row, new String[]{ENTITY_TEMP_LATEDESCKEY});

    }

    /**
     * 获取主实体中的实体节点的编码
     *
     * @param currentEntityType 当前实体
     * @return 主实体为 billhead,否则为实体的 getName()
     */
    protected String getEntityNodeNumberInMainEntity(EntityType currentEntityType) {
        // Any MainEntityType is reported as billhead. Every other entity type uses its own name.
        String entityNumber = currentEntityType.getName();
        if (currentEntityType instanceof MainEntityType) {
            entityNumber = "billhead";
        }
        return entityNumber;
    }

    /**
     * 获取主实体中的实体节点的名字
     *
     * @param currentEntityType 当前实体
     * @return 主实体为单据头名称,否则为实体的显示名称(为空时返回空串)
     */
    protected String getEntityNodeNameInMainEntity(EntityType currentEntityType) {
        // Uses the entity's display name, or an empty string when it is null. A MainEntityType
        // always gets the localized bill head label instead.
        String entityName = currentEntityType.getDisplayName() != null ? currentEntityType.getDisplayName().toString() : "";
        if (currentEntityType instanceof MainEntityType) {
            entityName = RES_BILLHEAD_NAME;
        }
        return entityName;
    }

    /**
     * 填充属性行信息(属性编码, 属性名称)
     *
     * @param property 属性
     * @param row      行
     */
    protected void fillTreeRowInfoAboutEntityProp(DynamicProperty property, int row) {
        // The label falls back to the property's name when it has no display name.
        String propertyName = property.getDisplayName() == null ? property.getName() : property.getDisplayName().toString();
        String propertyNumber = property.getName();
        // 主属性的id设置为 "匹配id"
        if (property instanceof PKFieldProp && property == property.getParent().getPrimaryKey()) {
            propertyName = RES_ID_NAME;
            // 子实体的pk的编码,以  实体编码.$matchid$的形式出现
            if (property.getParent() instanceof EntryType) {
                propertyNumber = property.getParent().getName() + ".$matchid$";
            }
            // 树形分录的上级内码,编码以 实体编码.pid 的形式出现
        } else if (property.getName().equals(FIELD_PID) && property.getParent() instanceof TreeEntryType) {
            propertyName = ResManager.loadKDString("上级内码", "ImportTemplatePlugin_13", BOS_IMPORT);
            propertyNumber = property.getParent().getName() + "." + property.getName();
        }
        // 当前字段必录属性
        if (property instanceof FieldProp && ((FieldProp) property).isMustInput() ||
                property instanceof BasedataProp && ((BasedataProp) property).isMustInput() ||
                property instanceof MulBasedataProp && ((MulBasedataProp) property).isMustInput()) {
            propertyName = propertyName + "*";
        }
        getModel().setValue(FIELD_ENTITYNAME, propertyName, row);
        getModel().setValue(FIELD_ENTITYNUMBER, propertyNumber, row);
    }

    /**
     * 填充是否基础资料
     * 基础资料(不含辅助属性)导入的匹配属性默认为编号
     *
     * @param property EntityProp
     * @param row      行
     */
    protected void fillTreeImportPropAboutEntityProp(IDataEntityProperty property, int row) {
        // A base-data field that is not a flex field is marked as base data, with "number" as its
        // default match property. All other properties have importprop disabled.
        boolean isbasedata = (property instanceof IBasedataField) && !(property instanceof FlexProp);
        if (isbasedata) {
            getModel().setValue(FIELD_IMPORTPROP, FIELD_NUMBER, row);
            getModel().setValue(FIELD_ISBASEDATA, Boolean.TRUE, row);
        } else {
            getView().setEnable(Boolean.FALSE, row, new String[]{FIELD_IMPORTPROP});
        }
    }

    /**
     * 必录属性默认勾选是否导入和是否必录
     *
     * @param property 属性
     * @param row      行
     */
    protected void fillTreeIsImportAndIsMustInputAboutEntityProp(IDataEntityProperty property, int row) {
        // The same must-input test as the label logic. Such properties start with both isimport
        // and ismustinput checked, and other properties keep the values clearImportInfo left.
        if (property instanceof FieldProp && ((FieldProp) property).isMustInput() ||
                property instanceof BasedataProp && ((BasedataProp) property).isMustInput() ||
                property instanceof MulBasedataProp && ((MulBasedataProp) property).isMustInput()) {
            getModel().setValue(FIELD_ISIMPORT, Boolean.TRUE, row);
            getModel().setValue(FIELD_ISMUSTINPUT, Boolean.TRUE, row);
        }
    }
    // endregion

    /**
     * 将结构数据转换为model树
     *
     * @param importTreeRowView 树形导入实体显示外观
     * @param mainEntityType    数据实体
     */
    protected void createEntryRow(MainEntityType mainEntityType, ImportTreeRowView importTreeRowView) {
        // 按行依次生成树形分录
        for (Map.Entry<Integer, ImportTreeRowView.RowView> entry : importTreeRowView.getTreeRowInfosAtRow().entrySet()) {
            // Each row's values are written to treeRowInfo.getRow(), not to the index the create
            // or insert call returns. This relies on the map yielding rows in an order where both
            // are equal.
            ImportTreeRowView.RowView treeRowInfo = entry.getValue();
            if (treeRowInfo.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.MAINENTITY) {
                // The main row is appended with createNewEntryRow. Every other row is inserted
                // under its parent row with insertEntryRow, which is what nests it in the tree.
                functionWhenInitModel(v -> {
                    int newEntryRow = getModel().createNewEntryRow(TREEENTRYENTITY);
                    log.debug(String.format("生成%s行, 主实体", newEntryRow));
                });
                // The main row is filled directly from the business object's display name and
                // name. fillTreeRowInfoAboutEntity is not used here, since it would turn a
                // MainEntityType into billhead.
                getModel().setValue(FIELD_ENTITYNAME, mainEntityType.getDisplayName().toString(), treeRowInfo.getRow());
                getModel().setValue(FIELD_ENTITYNUMBER, mainEntityType.getName(), treeRowInfo.getRow());
                getView().setEnable(Boolean.FALSE, treeRowInfo.getRow(), new String[]{FIELD_IMPORTPROP});
                getView().setEnable(Boolean.FALSE, treeRowInfo.getRow(), new String[]{ENTITY_TEMP_LATEDESCKEY});
            } else if (treeRowInfo.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.HEAD
                    || treeRowInfo.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.ENTITY
                    || treeRowInfo.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.SUBENTITY) {
                functionWhenInitModel(v -> {
                    int newEntryRow = getModel().insertEntryRow(TREEENTRYENTITY, treeRowInfo.getParentRow());
                    log.info(String.format("生成%s行, 实体类型%s, 实体编码%s, 上级行%s",
                            newEntryRow, treeRowInfo.getTreeRowTypeEnum().getDesc(), treeRowInfo.getEntityNumber()
                            , treeRowInfo.getParentRow()));
                });
                // Head, entry and sub-entry rows take their name and number from the entity type
                // that the view resolves against mainEntityType.
                fillTreeRowInfoAboutEntity(treeRowInfo.getEntityType(mainEntityType), treeRowInfo.getRow());
            } else if (treeRowInfo.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.HEAD_PROPERTY
                    || treeRowInfo.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.ENTITY_PROPERTY
                    || treeRowInfo.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.SUBENTITY_PROPERTY) {
                functionWhenInitModel(v -> {
                    int newEntryRow = getModel().insertEntryRow(TREEENTRYENTITY, treeRowInfo.getParentRow());
                    log.debug(String.format("生成%s行, 实体类型%s, 属性编码%s, 上级行%s",
                            newEntryRow, treeRowInfo.getTreeRowTypeEnum().getDesc(), treeRowInfo.getPropertyNumber()
                            , treeRowInfo.getParentRow()));
                });
                // Clearing must come before the fill calls below. Done in the other order, it
                // would wipe the "number" default and the must-input checks they set.
                clearImportInfo(treeRowInfo.getRow());
                IDataEntityProperty property = treeRowInfo.getProperty(mainEntityType);
                // The property is cast to DynamicProperty, which fillTreeRowInfoAboutEntityProp
                // needs in order to reach getParent and getPrimaryKey.
                fillTreeRowInfoAboutEntityProp((DynamicProperty) property, treeRowInfo.getRow());
                fillTreeImportPropAboutEntityProp(property, treeRowInfo.getRow());
                fillTreeIsImportAndIsMustInputAboutEntityProp(property, treeRowInfo.getRow());
            }
        }
    }

    /**
     * 加载数据实体信息,用于恢复之前选择的数据结构
     *
     * @return 数据实体信息
     */
    protected Optional<Map<String, Map<String, Object>>> loadDataEntiy() {
        // A cached map is Base64-deserialized and returned at once; on that path the isimport
        // header is not renamed.
        String mapJson = this.getPageCache().get(PAGECACHE_KEY_IMPORTSTOREDATA);
        if (StringUtils.isNotBlank(mapJson)) {
            Map<String, Map<String, Object>> s = (Map<String, Map<String, Object>>) SerializationUtils.deSerializeFromBase64(mapJson);
            return Optional.of(s);
        }
        EntryGrid grid = (EntryGrid) this.getControl(TREEENTRYENTITY);
        //是否导入字段改名
        grid.setColumnProperty(FIELD_ISIMPORT, "header", new LocaleString(RES_IF_IMPORT));
        // Without a business object there is nothing to restore, so Optional.empty is returned and
        // nothing is cached.
        String bizEntityId = (String) this.getModel().getValue(FIELD_BIZOBJ_ID);
        if (StringUtils.isNotBlank(bizEntityId)) {
            //获取主表单
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(
                    "bos_importentry_template",
                    new QFilter("id", "=", getModel().getValue("id")).toArray()
            );
            boolean isNullDyn = dynamicObject == null;
            //获取主表单分录值
            DynamicObjectCollection dynColl = isNullDyn ? new DynamicObjectCollection() : dynamicObject.getDynamicObjectCollection(TREEENTRYENTITY);
            //获取对应分录信息，并且将其分组
            Optional<Map<String, Map<String, Object>>> storeDatas = getStoreDatas(dynColl);
            // get() cannot fail here, because getStoreDatas always returns a present Optional.
            getPageCache().put(PAGECACHE_KEY_IMPORTSTOREDATA, SerializationUtils.serializeToBase64(storeDatas.get()));
            return storeDatas;
        }
        return Optional.empty();
    }

    /**
     * Builds the same grouped map as loadDataEntiy, but from the rows currently in the model, and
     * without reading or writing the page cache.
     */
    protected Optional<Map<String, Map<String, Object>>> loadDataEntiyFromModel() {
        EntryGrid grid = (EntryGrid) this.getControl(TREEENTRYENTITY);
        //是否导入字段改名
        grid.setColumnProperty(FIELD_ISIMPORT, "header", new LocaleString(RES_IF_IMPORT));
        String bizEntityId = (String) this.getModel().getValue(FIELD_BIZOBJ_ID);
        if (StringUtils.isNotBlank(bizEntityId)) {
            //获取主表单分录值
            DynamicObjectCollection dynColl = getModel().getEntryEntity(TREEENTRYENTITY);
            return getStoreDatas(dynColl);
        }
        return Optional.empty();
    }

    /**
     * A row with pid 0 starts a new root, and its entity number becomes the root key. Each later
     * row is keyed "<root>.<entitynumber>". Example: root "r" followed by a row numbered
     * "e1.$matchid$" gives keys "r" and "r.e1.$matchid$". Rows before any root get keys beginning
     * with ".", and a repeated key overwrites the earlier data while keeping its first position.
     */
    private Optional<Map<String, Map<String, Object>>> getStoreDatas(DynamicObjectCollection dynColl) {
        Map<String, Map<String, Object>> storeDatas = new LinkedHashMap<>();
        String root = "";
        for (DynamicObject dyn : dynColl) {
            long pid = dyn.getLong(FIELD_PID);
            // Each value map holds id, pid, ismustinput, isimport, importprop, isbasedata, seq and
            // the description. The restore methods read these keys.
            Map<String, Object> data = new HashMap<String, Object>();
            data.put(FIELD_ID, dyn.getPkValue());
            data.put(FIELD_PID, pid);
            data.put(FIELD_ISMUSTINPUT, dyn.getBoolean(FIELD_ISMUSTINPUT));
            data.put(FIELD_ISIMPORT, dyn.getBoolean(FIELD_ISIMPORT));
            data.put(FIELD_IMPORTPROP, dyn.getString(FIELD_IMPORTPROP));
            data.put(FIELD_ISBASEDATA, dyn.getBoolean(FIELD_ISBASEDATA));
            data.put(FIELD_SEQ, dyn.getInt(FIELD_SEQ));
            data.put(ENTITY_TEMP_LATEDESCKEY, dyn.getLocaleString(ENTITY_TEMP_LATEDESCKEY));
            // pid为0的行为根节点,其编码作为后续行键的前缀
            if (pid == 0) {
                root = dyn.getString(FIELD_ENTITYNUMBER);
                storeDatas.put(root, data);
                continue;
            }
            storeDatas.put(root + "." + dyn.getString(FIELD_ENTITYNUMBER), data);
        }
        return Optional.of(storeDatas);
    }

    /**
     * 获取可导出的实体集合
     *
     * @return 集合
     */
    protected List<String> getNeedShowEntity() {
        // The combo value is a comma-separated list of entity keys. A blank value returns an empty
        // list, which leaves the tree without entries.
        List<String> needShowEntity = new ArrayList<>();
        String value = (String) this.getModel().getValue(MULCOMBO);
        if (StringUtils.isBlank(value)) {
            return needShowEntity;
        }
        List<String> collect = Arrays.stream(value.split(",")).collect(Collectors.toList());
        DynamicObject bizObj = (DynamicObject) this.getModel().getValue(FIELD_BIZOBJ);
        // The form id is read from the selected business object's number property. The metadata is
        // cloned before its entities are iterated.
        String billFormId = bizObj.getString(((BasedataEntityType) bizObj.getDataEntityType()).getNumberProperty());
        MainEntityType mainType = null;
        try {
            mainType = (MainEntityType) EntityMetadataCache.getDataEntityType(billFormId).clone();
        } catch (CloneNotSupportedException e) {
            // If cloning fails, the error is logged and the empty list is returned.
            log.error(e);
        }
        if (mainType == null) {
            return needShowEntity;
        }
        // Only selected plain entries and tree entries count; sub-entry types are skipped. Each
        // selected entry adds its sub-entry property names first, then its own key. Example: "e1"
        // owning sub-entry "s1" gives ["s1","e1"].
        mainType.getAllEntities().entrySet().forEach(entry -> {
            if (collect.contains(entry.getKey())
                    && entry.getValue() instanceof EntryType
                    && !(entry.getValue() instanceof SubEntryType)) {
                for (IDataEntityProperty property : ((EntityType) entry.getValue()).getProperties()) {
                    if (property instanceof SubEntryProp) {
                        needShowEntity.add(property.getName());
                    }
                }
                needShowEntity.add(entry.getKey());
            }
        });
        return needShowEntity;
    }

    /**
     * Offers one combo item per entity whose class is exactly EntryType, so subclasses such as
     * SubEntryType and TreeEntryType are left out.
     */
    protected void initEntryMulCombo(String entityId, String mulComboValue) {
        MulComboEdit mulCombo = this.getView().getControl(MULCOMBO);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityId);
        List<EntityType> entryEntity = mainType.getAllEntities().values().stream().filter(i -> i.getClass().equals(EntryType.class)).collect(Collectors.toList());
        List<ComboItem> keyfieldItems = new ArrayList<>(10);
        for (EntityType entityType : entryEntity) {
            keyfieldItems.add(new ComboItem(entityType.getDisplayName(), entityType.getName()));
            for (IDataEntityProperty property : entityType.getProperties()) {
                if (property instanceof SubEntryType) {
                    property.getName();
                }
            }
        }
        mulCombo.setComboItems(keyfieldItems);
        // mulValue lists every offered entry followed by a comma, for example "a,b,". It is empty
        // when there are none.
        StringBuilder mulValueBuilder = new StringBuilder();
        for (EntityType entityType : entryEntity) {
            mulValueBuilder.append(entityType.getName()).append(",");
        }
        String mulValue = mulValueBuilder.toString();
        // 获取定义实体
        List<String> mulValues = new ArrayList<>();
        List<String> mulComboValues = new ArrayList<>();
        if (StringUtils.isNotBlank(mulValue)) {
            mulValues = Arrays.asList(mulValue.split(","));
        }
        if (StringUtils.isNotBlank(mulComboValue)) {
            mulComboValues = Arrays.asList(mulComboValue.split(","));
        }
        // Keeps only the saved selections that still exist as entries. With entries a and b and a
        // saved value of "b,c", the result is "b".
        Collection<String> mulIntersection = CollectionUtils.intersection(mulValues, mulComboValues);
        String entryValues = String.join(",", mulIntersection);
        // 如果为空的话,使用最新
        if (StringUtils.isBlank(entryValues)) {
            entryValues = mulValue;
        }
        getModel().setValue(MULCOMBO, StringUtils.isBlank(entryValues) ? null : entryValues);
        getView().updateView(MULCOMBO);
    }

    /**
     * Only the plugin control is handled. Clicks on other registered controls pass through
     * unchanged.
     */
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals(PLUGIN)) {
            showPlugin();
        }
    }

    //显示脚本插件拦截器选择参数回传界面
    private void showPlugin() {
        // The current JSON from the plugin field is parsed into a list of maps and passed to the
        // dialog as its initial value.
        Object value = getModel().getValue(PLUGIN);
        String formId = getView().getFormShowParameter().getFormId();
        List<?> plugins = getPluginsArray(value);
        FormShowParameter formShowParameter = buildShowParams(formId, plugins, new CloseCallBack(this, PLUGIN));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Null or empty input gives an empty list, not a parse.
     */
    private List<?> getPluginsArray(Object val) {
        List<?> plugins = new ArrayList<>();
        if (val != null && StringUtils.isNotEmpty(val.toString())) {
            plugins = SerializationUtils.fromJsonStringToList(val.toString(), Map.class);
        }
        return plugins;
    }

    /**
     * Opens ide_plugins modally with the current plugin list, this form's id and a fixed script
     * filter type. The callback brings the result back under the plugin action id.
     */
    private FormShowParameter buildShowParams(String formId, List<?> plugins, CloseCallBack callback) {
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("ide_plugins");
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setCustomParam("value", plugins);
        showParam.setCustomParam("formId", formId);
        showParam.setCustomParam("scriptfiltertype", "importEntryTemplatePlugin");
        showParam.setCloseCallBack(callback);
        return showParam;
    }

    /**
     * Acts only on the plugin action, and only when the return data is a map whose "value" entry
     * is a List. A cancelled or malformed result leaves the field unchanged.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getActionId().equals(PLUGIN)) {
            Object returnData = closedCallBackEvent.getReturnData();
            Map<String, Object> value = (Map<String, Object>) returnData;
            if (value != null && value.get("value") != null) {
                if (value.get("value") instanceof List) {
                    List<Map<String, Object>> plugins = (List<Map<String, Object>>) value.get("value");
                    callBackPlugin(PLUGIN, plugins);
                }
            }
        }
    }

    /**
     * An empty list returns early, so the field keeps its previous plugin JSON. Otherwise the list
     * is serialized back into the plugin field.
     */
    private void callBackPlugin(String actionId, List<Map<String, Object>> plugins) {
        if (plugins.isEmpty()) {
            return;
        }
        if (!CollectionUtils.isEmpty(plugins)) {
            getModel().setValue(actionId, SerializationUtils.toJsonString(plugins));
        }
    }

    /**
     * 从缓存旧数据中填充节点id，pid等数据
     *
     * @param importTreeRowView 树结构信息
     * @param storeDatas        缓存数据map
     */
    protected void restoreTreeRowPkIdInfosFromStore(ImportTreeRowView importTreeRowView, Map<String, Map<String, Object>> storeDatas) {
        // For each row, functionToConditionTreeRowType is given the stored map and a callback that
        // receives that row's stored data and row number.
        for (Map.Entry<Integer, ImportTreeRowView.RowView> entry : importTreeRowView.getTreeRowInfosAtRow().entrySet()) {
            ImportTreeRowView.RowView treeRowInfo = entry.getValue();
            treeRowInfo.functionToConditionTreeRowType(storeDatas, this::restoreTreeRowPkIdInfo);
        }
    }

    /**
     * A null storeData means the row has no saved counterpart and is left as built.
     */
    private void restoreTreeRowPkIdInfo(Map<String, Object> storeData, int row) {
        DynamicObject rowObj = getModel().getEntryRowEntity(TREEENTRYENTITY, row);
        if (storeData == null) {
            return;
        }
        // 更新pk与pid为旧数据,旧数据无pk时记录当前行的pk
        if (storeData.get(FIELD_ID) != null) {
            rowObj.set(FIELD_ID, storeData.get(FIELD_ID));
        } else {
            storeData.put(FIELD_ID, rowObj.get(FIELD_ID));
        }
        // pid is always overwritten from the store. It becomes null if the entry has no pid.
        rowObj.set(FIELD_PID, storeData.get(FIELD_PID));
    }

    /**
     * 从缓存旧数据中导入信息(必录性,是否导入等)
     *
     * @param importTreeRowView 树结构信息
     * @param storeDatas        缓存数据map
     */
    protected void restoreTreeRowImportInfosFromStore(ImportTreeRowView importTreeRowView, Map<String, Map<String
            , Object>> storeDatas) {
        for (Map.Entry<Integer, ImportTreeRowView.RowView> entry : importTreeRowView.getTreeRowInfosAtRow().entrySet()) {
            ImportTreeRowView.RowView treeRowInfo = entry.getValue();
            treeRowInfo.functionToConditionTreeRowType(storeDatas, this::restoreTreeRowImportInfo);
        }
    }

    /**
     * Rows whose stored data carries an isnew marker keep the defaults createEntryRow gave them.
     * Rows with no stored data are skipped.
     */
    private void restoreTreeRowImportInfo(Map<String, Object> storeData, int row) {
        DynamicObject rowObj = getModel().getEntryRowEntity(TREEENTRYENTITY, row);
        if (storeData == null) {
            return;
        }
        // clearImportInfo first resets the row through the model. The stored values are then
        // written straight onto the row's DynamicObject, so a stored null importprop stays null.
        if (storeData.get(FIELD_ISNEW) == null) {
            // 清理所有导入数据
            clearImportInfo(row);
            // 更新是否导入为旧数据
            rowObj.set(FIELD_ISMUSTINPUT, storeData.get(FIELD_ISMUSTINPUT));
            rowObj.set(FIELD_ISIMPORT, storeData.get(FIELD_ISIMPORT));
            rowObj.set(FIELD_IMPORTPROP, storeData.get(FIELD_IMPORTPROP));
            rowObj.set(FIELD_ISBASEDATA, storeData.get(FIELD_ISBASEDATA));
            rowObj.set(ENTITY_TEMP_LATEDESCKEY, storeData.get(ENTITY_TEMP_LATEDESCKEY));
        }
    }
}
