/*
 * Drives the read-only result bill of a multi-entity import. After binding, it replaces stored
 * JSON identifiers of the bills and entities with localized names, adds a details link to each
 * tree row that has failures, and expands the grid. Clicking that link collects the row's subentry
 * failures, sorted by row, and opens a modal detail form with them. The continue-import toolbar
 * item returns to the import start page that opened this form, or opens a new one if that page is
 * gone. The item is hidden unless that start form is the parent.
 */
package kd.bos.mulimport.result.plugin;

import java.util.Comparator;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/* @Description 多单据导入结果
*/
public class MulImportResultPlugin extends AbstractFormPlugin implements HyperLinkClickListener, IConfirmCallBack {

    /**
     * Subentry field that holds each failed row's reason.
     */
    private static final String FAILREASON = "failreason_tag";
    private static final String BAR_CONTINUEIMPORT = "continueimport";
    private static final String TREE_ENTRY_ID = "multi_import_result_tree";
    /**
     * Field that holds the details link text. It is filled only on rows with failures, and
     * hyperLinkClick reacts only to it.
     */
    private static final String FAILEDREASONLINK = "failedreasonlink";
    private static final String BOS_MUL_IMP_RESULT_DETAIL = "bos_mul_imp_result_detail";
    /**
     * Same key as TREE_ENTRY_ID, because the grid control and its entry collection share one key.
     */
    private static final String ENTRY = "multi_import_result_tree";
    private static final String SUB_ENTRY = "multi_import_res_subtree";
    private static final String BOS_IMPORT = "bos-import";
    private static final String OBJ_NAME = "objname";
    private static final String NAME = "name";

    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getControl(TREE_ENTRY_ID);
        entryGrid.addHyperClickListener(this);
        // Toolbar clicks arrive in itemClick, where only the continue-import item is acted on.
        addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (!StringUtils.equals(BAR_CONTINUEIMPORT, itemKey)) {
            return;
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String importStartPageId = formShowParameter.getParentPageId();
        // The parent page is looked up by id. A null result means the start page is no longer
        // open, so a fresh one is shown instead.
        IFormView importStartView = getView().getView(importStartPageId);
        if (importStartView == null) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bos_multi_importstart");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
            return;
        }
        // Reusing the open start page means switching its guide to the first tab, activating the
        // page and sending its queued actions to the client.
        Tab tab = importStartView.getControl("guidecontent");
        tab.activeTab("tabpageap");
        importStartView.activate();
        getView().sendFormAction(importStartView);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String parentFormId = formShowParameter.getParentFormId();
        // Continue import is offered only when the result was opened from the import start form.
        if (!StringUtils.equals(parentFormId, "bos_multi_importstart")) {
            getView().setVisible(false, BAR_CONTINUEIMPORT);
        }

        // Objects.toString maps a null field to an empty string, so an empty objname skips the
        // renaming.
        String objName = Objects.toString(getView().getModel().getValue(OBJ_NAME), "");
        if (StringUtils.isNotBlank(objName)) {
            Set<String> billNumbers = SerializationUtils.fromJsonString(objName, Set.class);
            StringBuilder showBillName = new StringBuilder();
            for (String billNumber : billNumbers) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
                String billNameLocaleValue = dataEntityType.getDisplayName().getLocaleValue();
                showBillName.append(billNameLocaleValue).append("、");
            }
            // Removes the trailing separator, so bills A and B display as A、B.
            showBillName.deleteCharAt(showBillName.length()-1);
            getView().getModel().setValue(OBJ_NAME, showBillName.toString());
        }

        TreeEntryGrid entryGrid = this.getControl(TREE_ENTRY_ID);
        entryGrid.setCollapse(false);
        // The loop visits top-level tree rows only. Their subentry rows are read later, when a
        // link is clicked.
        DynamicObjectCollection entryCollection = getModel().getDataEntity().getDynamicObjectCollection(ENTRY);
        for (int rowIndex = 0; rowIndex < entryCollection.size(); rowIndex++) {
            int failedNumber = (int)getView().getModel().getValue("failednumber", rowIndex);

            // Only rows with at least one failure get the view-details text, so no link appears on
            // the other rows.
            if (failedNumber > 0) {
                getView().getModel().setValue(FAILEDREASONLINK, ResManager.loadKDString("查看详情", "MulImportResultPlugin_0", BOS_IMPORT), rowIndex);
            }


            DynamicObject dynamicObject = (DynamicObject)entryCollection.get(rowIndex);
            // The name field stores JSON holding the main entity number and an entity number. It
            // is replaced in place by the display name of that entity, looked up among the main
            // entity's entities.
            String entityNumberStr = dynamicObject.getString(NAME);
            if (StringUtils.isNotBlank(entityNumberStr)) {
                Map<String, String> nameMap = SerializationUtils.fromJsonString(entityNumberStr, Map.class);
                String mainEntityNumber = nameMap.get("mainEntityNumber");
                String entityNumber = nameMap.get("entityNumber");
                EntityType entityType = EntityMetadataCache.getDataEntityType(mainEntityNumber).getAllEntities().get(entityNumber);
                getView().getModel().setValue(NAME, entityType.getDisplayName().getLocaleValue(), rowIndex);
            }
        }
        // Values were set on the model after binding, so the grid is refreshed and the
        // data-changed flag is cleared. This keeps these display-only edits from counting as user
        // changes.
        getView().updateView(TREE_ENTRY_ID);
        getModel().setDataChanged(false);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        if (e.getFieldName().equals(FAILEDREASONLINK)) {
            int rowIndex = e.getRowIndex();
            // Takes the clicked top-level row and its subentry rows, one per failed data row.
            DynamicObjectCollection entryCollection = (DynamicObjectCollection)getView().getModel().getDataEntity(true).get(ENTRY);
            DynamicObject entryDym = (DynamicObject)entryCollection.get(rowIndex);
            DynamicObjectCollection subEntryCollection = (DynamicObjectCollection)entryDym.get(SUB_ENTRY);

            Map<Integer, String> map = new LinkedHashMap<>();
            Comparator<DynamicObject> rowIndexComparator = Comparator.comparing(dym -> dym.getInt("row"));
            // Sorts the model's subentry collection in place by stored row, so failures enter the
            // insertion-ordered map in ascending order.
            subEntryCollection.sort(rowIndexComparator);
            for(DynamicObject rowInfo : subEntryCollection){
                // The row shown is the stored row plus one, so stored row 4 appears as row 5. If a
                // row repeats, only its last reason is kept.
                Integer row = rowInfo.getInt("row") + 1;
                String failReason = rowInfo.getString(FAILREASON);
                map.put(row, failReason);
            }

            showEndForm(map);
        }
    }

    /**
     * 失败、忽略导入结果
     */
    private void showEndForm(Map<Integer, String> rowInfo) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(BOS_MUL_IMP_RESULT_DETAIL);
        // Opens modally with this page as parent. The map goes as JSON in the rowInfo parameter
        // that the detail form reads.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(getView().getPageId());
        showParameter.setCustomParam("rowInfo", SerializationUtils.toJsonString(rowInfo));
        getView().showForm(showParameter);
    }
}
