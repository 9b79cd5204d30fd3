/*
 * Edits an entry-import template. When a template is created by hand rather than by import, the
 * entity comes from the bindEntityId param. A default number is set, and the business object is
 * locked unless customTemplate is true. The entry multi-select is then filled and the field tree
 * built from it. Changing bizobject later rebuilds all of this, or clears the tree and selection
 * when the object is removed. The tree is built with model events suspended, and each mandatory
 * field row has its isimport and ismustinput flags switched on through the linkage helpers.
 */
package kd.bos.form.plugin.importentry;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.plugin.importentry.model.ImportTreeRowInfo;
import kd.bos.form.plugin.importentry.model.ImportTreeRowTypeEnum;
import kd.bos.form.plugin.importentry.model.ImportTreeRowView;
import kd.bos.isv.ISVService;

public class ImportEntryTemplateCreatePlugin extends AbstractImportEntryTemplatePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        // Templates loaded from an import file keep their own values and skip every default below.
        if (((IBillModel)model).isFromImport()){
            return;
        }
        String entityId = (String)this.getView().getFormShowParameter().getCustomParam("bindEntityId");
        // Without a bound entity there are no entries to choose, so the entry selector is
        // disabled.
        if (StringUtils.isBlank(entityId)){
            this.getView().setEnable(Boolean.FALSE,"mulcombo");
            return;
        }
        this.setDefaultNumber(entityId);
        //单据体不允许修改，模板针对其创建
        if (!Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam("customTemplate"))) {
            this.getView().setEnable(Boolean.FALSE,"bizobject");
            this.getModel().setValue("bizobject", entityId);
        }
        this.getView().setEnable(Boolean.TRUE,"mulcombo");
        // initEntryMulCombo must fill mulcombo before buildEntryTree reads it, because a blank
        // mulcombo leaves the tree empty.
        this.initEntryMulCombo(entityId,null);
        this.buildEntryTree(entityId);

    }

    protected void setDefaultNumber(String entityId) {
        if (StringUtils.isNotBlank(entityId)){
            // For an entity id X the number becomes "X_IMPT_ENTRY", with "_S" appended when the
            // current ISV id equals the literal checked below.
            String billno = entityId + "_IMPT_ENTRY";
            String currentIsv = ISVService.getISVInfo().getId();
            if ("kingdee".equals(currentIsv)){
                billno = billno +"_S";
            }
            this.getModel().setValue("number",billno);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if ("bizobject".equalsIgnoreCase(propertyName)){
            // Uses the first change's new value; null means the business object was cleared.
            DynamicObject bizObj = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if (bizObj == null){
                // Clearing removes all tree rows and the entry selection so nothing refers to the
                // old entity.
                this.functionWhenInitModel(v -> this.getModel().deleteEntryData("treeentryentity"));
                this.getView().updateView("treeentryentity");
                this.getModel().setValue("mulcombo", null);
                this.getView().updateView("mulcombo");
                return;
            }
            // The entity id is the value of the basedata object's number property.
            String entityId = bizObj.getString(((BasedataEntityType) bizObj.getDataEntityType()).getNumberProperty());
            if (StringUtils.isBlank(entityId)){
                return;
            }
            this.setDefaultNumber(entityId);
            this.initEntryMulCombo(entityId,null);
            this.buildEntryTree(entityId);
            this.getView().setEnable(Boolean.TRUE,"mulcombo");
            this.getView().updateView("treeentryentity");
        }
        // Runs for every property except the bizobject cases that return early (cleared object or
        // blank number), which skip the base handling.
        super.propertyChanged(e);
    }

    /**
     * Rebuilds the field tree for entity number. beginInit suspends model events while rows are
     * deleted and recreated, and both exits call endInit so the model is never left suspended. Old
     * rows are removed before the mulcombo check, so a blank selection yields an empty tree.
     */
    private void buildEntryTree(String number){
        //挂起
        this.getModel().beginInit();
        this.functionWhenInitModel(v -> this.getModel().deleteEntryData("treeentryentity"));
        String value = (String)this.getModel().getValue("mulcombo");
        if (StringUtils.isBlank(value)){
            this.getModel().endInit();
            this.getView().updateView("treeentryentity");
            return;
        }
        //创建树
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(number);
        // The cached tree info is converted to a view twice: once to create the rows and once to
        // drive the linkage over them.
        ImportTreeRowInfo importTreeRowInfo = this.getCacheOfImportTreeRowInfo(mainType, true);
        this.createEntryRow(mainType, this.treeRowFactory.convertInfoToView(importTreeRowInfo));
        this.triggerLinkage(mainType,this.treeRowFactory.convertInfoToView(importTreeRowInfo));
        //重激活
        this.getModel().endInit();
        this.getView().updateView("treeentryentity");
        TreeEntryGrid grid = (TreeEntryGrid) this.getControl("treeentryentity");
        // Expands the tree so every generated field row is visible.
        grid.setCollapse(false);
    }

    /**
     * 存在m个必填项，调用m次isimport和ismustinput
     * @param mainEntityType
     * @param importTreeRowView
     */
    private void triggerLinkage(MainEntityType mainEntityType, ImportTreeRowView importTreeRowView) {
        // Only head, entry and subentry property rows qualify, and only when their property is a
        // mandatory FieldProp, BasedataProp or MulBasedataProp.
        for (Map.Entry<Integer, ImportTreeRowView.RowView> entry : importTreeRowView.getTreeRowInfosAtRow().entrySet()) {
            ImportTreeRowView.RowView treeRowInfo = entry.getValue();
            IDataEntityProperty property = treeRowInfo.getProperty(mainEntityType);
            if (
                    (treeRowInfo.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.HEAD_PROPERTY
                            || treeRowInfo.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.ENTITY_PROPERTY
                            || treeRowInfo.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.SUBENTITY_PROPERTY)
                            && ((property instanceof FieldProp && ((FieldProp) property).isMustInput()) || (property instanceof BasedataProp && ((BasedataProp) property).isMustInput()) || (property instanceof MulBasedataProp && ((MulBasedataProp) property).isMustInput()))){
                // isimport is set before ismustinput, so each mandatory field gets both flags set
                // to true through the same linkage.
                this.triggerLinkageFromProperty(importTreeRowView,treeRowInfo,true,"isimport");
                this.triggerLinkageFromProperty(importTreeRowView,treeRowInfo,true,"ismustinput");
            }
        }
    }

}
