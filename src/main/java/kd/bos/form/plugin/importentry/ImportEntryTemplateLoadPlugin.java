/*
 * Keeps the import-template entry tree in step with the chosen business object and the entry
 * selection in "mulcombo". Loading, copying and a "mulcombo" change all lead to buildEntryTree,
 * which clears "treeentryentity" and rebuilds it from the cached row info merged with the stored
 * server data. Each path then calls setDataChanged(false), so the rebuild does not leave the form
 * marked as edited.
 */
package kd.bos.form.plugin.importentry;

import java.util.EventObject;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.plugin.importentry.model.ImportTreeRowInfo;
import kd.bos.form.plugin.importentry.model.ImportTreeRowView;

/**
 * 导入模板表单 - 加载插件
 **/
public class ImportEntryTemplateLoadPlugin extends ImportEntryTemplateVerifySavePlugin {

	@Override
	public void afterLoadData(EventObject e) {
		// A blank business object id leaves the form as loaded, with no entry selection and no
		// tree.
		String entityId = (String) getModel().getValue("bizobject_Id");
		if (StringUtils.isBlank(entityId)) {
			return;
		}
		// "bizobject" is locked and set from the stored id only when the form was not opened with
		// customTemplate set to Boolean.TRUE; a missing parameter counts as not custom.
		Object customTemplate = getView().getFormShowParameter().getCustomParam("customTemplate");
		if (!Boolean.TRUE.equals(customTemplate)) {
			//业务对象不可手动修改
			getView().setEnable(Boolean.FALSE, new String[]{"bizobject"});
			getModel().setValue("bizobject", entityId);
		}

		getView().setEnable(Boolean.TRUE, new String[]{"mulcombo"});
		String uniquetid = (String) (this.getModel().getValue("mulcombo"));
		// The entry selection is initialised before buildEntryTree, which reads "mulcombo" back
		// from the model to decide whether to build anything.
		initEntryMulCombo(entityId, uniquetid);
		// 构建分录树
		buildEntryTree(entityId, false);
		// 加载完成后标记为未修改
		getModel().setDataChanged(false);
	}

	public void afterCopyData(EventObject e) {
		String entityId = (String) getModel().getValue("bizobject_Id");
		// A copied template gets a default number first; the tree is then built with copyornew
		// true, so stored primary-key info is not carried over to the copy.
		setDefaultNumber(entityId);
		String uniquetid = (String) (this.getModel().getValue("mulcombo"));
		initEntryMulCombo(entityId, uniquetid);
		buildEntryTree(entityId, true);
		// 加载完成后标记为未修改
		getModel().setDataChanged(false);

	}


	/**
	 * 构建分录树
	 *
	 * @param importtemplatesn 业务对象编码
	 * @param copyornew 是否复制之后的加载
	 */
	private void buildEntryTree(String importtemplatesn, boolean copyornew) {
		// Every exit path calls endInit before returning. The early exit on missing stored data
		// skips updateView and leaves the existing rows as they are.
		getModel().beginInit();
		//get mulcombo
		String uniquetid = (String) (this.getModel().getValue("mulcombo"));
		if (StringUtils.isBlank(uniquetid)) {
			//未选择分录时删除所有分录行
			functionWhenInitModel((v) -> getModel().deleteEntryData("treeentryentity"));
			getModel().endInit();
			getView().updateView("treeentryentity");
			return;
		}
		Optional<Map<String, Map<String, Object>>> importTreeInfosOfServerOpt = loadDataEntiy();
		if (!importTreeInfosOfServerOpt.isPresent()) {
			getModel().endInit();
			return;
		}

		// Old rows are removed only after stored data is confirmed, and the tree is rebuilt from
		// scratch.
		functionWhenInitModel((v) -> getModel().deleteEntryData("treeentryentity"));

		MainEntityType importTemplateType = EntityMetadataCache.getDataEntityType(importtemplatesn);

		ImportTreeRowInfo importTreeRowInfo = getCacheOfImportTreeRowInfo(importTemplateType, true);

		// Merges the stored server info into the cached row info before the cache is refreshed and
		// the view is derived from it.
		importTreeRowInfo.comparatorTreeRowInfo(importTreeInfosOfServerOpt.get());

		refreshCacheOfImportEntryTreeInfo(importTreeRowInfo);

		ImportTreeRowView importTreeRowView = treeRowFactory.convertInfoToView(importTreeRowInfo);
		createEntryRow(importTemplateType, importTreeRowView);

		// Primary keys are restored only on a normal load or a selection change; import flags are
		// restored on every path.
		if (!copyornew) {
			restoreTreeRowPkIdInfosFromStore(importTreeRowView, importTreeInfosOfServerOpt.get());
		}

		restoreTreeRowImportInfosFromStore(importTreeRowView, importTreeInfosOfServerOpt.get());

		resetTreeRowImportInfos(importTreeRowView);

		getModel().endInit();
		getView().updateView("treeentryentity");
		// 设置树形展开
		TreeEntryGrid grid = getControl("treeentryentity");
		grid.setCollapse(false);


	}

	//存在未勾选导入的行时，取消其父行及根行的导入勾选
	private void resetTreeRowImportInfos(ImportTreeRowView importTreeRowView) {
		boolean opened = false;
		Map<Integer, ImportTreeRowView.RowView> importTreeInfosOfServer = importTreeRowView.getTreeRowInfosAtRow();
		// For example, if row 2 is unchecked and its parent is row 1, row 1 is cleared and then
		// root row 0. Only the direct parent of each unchecked row is cleared here.
		for (ImportTreeRowView.RowView rowView : importTreeInfosOfServer.values()) {
			int currentRow = rowView.getRow();
			Object value = getModel().getValue("isimport", currentRow);
			if (value == null || !(Boolean) value) {
				int parentRow = rowView.getParentRow();
				getModel().beginInit();
				getModel().setValue("isimport", false, parentRow);
				getModel().endInit();
				opened = true;
			}
		}

		// Row 0 is treated as the root. It is cleared once if any row was unchecked.
		if (opened) {
			getModel().beginInit();
			getModel().setValue("isimport", false, 0);
			getModel().endInit();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
		IDataModel model = getModel();
		String name = e.getProperty().getName();
		// Reads the first entry of the change set, so the event must carry at least one change.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		if ("mulcombo".equalsIgnoreCase(name)) {
			DynamicObject obj = (DynamicObject) model.getValue("bizobject");
			if (obj == null) {
				return;
			}
			//标识
			String importtemplatesn = obj.getString(((BasedataEntityType) obj.getDataEntityType()).getNumberProperty());
			if (StringUtils.isBlank(importtemplatesn)) {
				return;
			}
			buildEntryTree(importtemplatesn, false);
			getModel().setDataChanged(false);
		}
	}


}
