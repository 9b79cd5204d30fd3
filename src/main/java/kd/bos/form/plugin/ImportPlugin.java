/*
 * Lets the user pick Excel files and hands them to the parent list view for import. upload and
 * remove keep the picked files as a Base64-serialized list of maps in the page cache. The OK
 * button reads that list back, copies each file from the temp file cache to the attachment service
 * and passes the new URLs on. Files preset through the PreInsFiles parameter appear as grid rows,
 * and a row click imports that single file at once. Both paths end in importData(List), which
 * calls AbstractListView.importData on the parent view, sends the parent its actions and closes
 * this form.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.service.attachment.FileSource;
import kd.bos.svc.util.FileServerUtil;

@Deprecated
public class ImportPlugin extends AbstractFormPlugin implements UploadListener, RowClickEventListener {
	private final static String BILLFORMID = "BillFormId";
	private final static String EXTENDDATA ="ExtendData";//插件扩展参数
	/**
	 * Page-cache key for the serialized list of uploaded file maps, which upload, remove and
	 * importData() share.
	 */
	private final static String KEY_FILELIST = "_file_list_";

	@Override
	public void initialize() {
		// The buttons and the grid are wired here, so click and entryRowClick fire only for these
		// keys.
		this.addClickListeners(new String[] { "btnok", "btndownload" });
		AttachmentPanel attach = (AttachmentPanel) this.getControl("attachmentpanelap");
		attach.addUploadListener(this);

		AbstractGrid grid = (AbstractGrid) this.getControl("entryentity");
		grid.addRowClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> preInsFiles = (List<Map<String, Object>>) this.getView().getFormShowParameter()
				.getCustomParam("PreInsFiles");
		if (preInsFiles != null) {
			IDataModel model = this.getModel();
			// Creates one entry row per preset file up front, then fills the rows by the returned
			// indexes; each map must carry a url.
			int[] rows = model.batchCreateNewEntryRow("entryentity", preInsFiles.size());
			for (int i = 0; i < preInsFiles.size(); i++) {
				String url = (String) preInsFiles.get(i).get("url");
				model.setValue("preinsfile", url, rows[i]);
				// The file name is the text after the last '/': "a/b/c.xlsx" gives "c.xlsx", and a
				// URL with no slash gives the whole string, since -1 + 1 = 0.
				model.setValue("filename", url.substring(url.lastIndexOf('/') + 1), rows[i]);
			}
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Only rows filled from PreInsFiles have a preinsfile value, so clicking any other row
		// does nothing.
		String preinsfile = (String) getModel().getValue("preinsfile", evt.getRow());
		if (StringUtils.isNotBlank(preinsfile)) {
			// A preset file is already a usable URL, so it skips the upload step that importData()
			// performs.
			importData(Collections.singletonList(preinsfile));
		}
	}

	@Override
	public void click(java.util.EventObject evt) {
		final String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "btnok":
			this.importData();
			break;
		case "btndownload":
			String billFormId = (String)this.getView().getFormShowParameter().getCustomParam(BILLFORMID);
			String importPlugin = (String)this.getView().getFormShowParameter().getCustomParam("ImportPlugin");
			// Without a bill form id there is no template to offer, so the template form is not
			// opened.
			if(StringUtils.isBlank(billFormId)){
				getView().showMessage(ResManager.loadKDString("不支持的类型", "ImportPlugin_0", "bos-form-business", new Object[0]));
				return;
			}
			
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bos_downloadtemplate");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam(BILLFORMID, billFormId);
			showParameter.setCustomParam("ImportPlugin", importPlugin);
			showParameter.setCustomParam(EXTENDDATA, this.getView().getFormShowParameter().getCustomParam(EXTENDDATA));
			// 不关闭,直接弹出下载模板界面
			this.getView().showForm(showParameter);
			break;
		}
	}

	private void importData() {
		// A blank cache means nothing was uploaded, or uploads are still in progress.
		String cacheUrls = this.getPageCache().get(KEY_FILELIST);
		if (StringUtils.isBlank(cacheUrls)) {
			this.getView().showMessage(
					ResManager.loadKDString("请上传文件或者等待文件上传完成！", "ImportPlugin_1", "bos-form-business", new Object[0]));
			return;
		}
		List<Map<String, Object>> filelist = (List<Map<String, Object>>) SerializationUtils
				.deSerializeFromBase64(cacheUrls);
		List<String> urls = new ArrayList<>(4);
		/* 上传到 附件服务器 */
		FileService service = FileServiceFactory.getAttachmentFileService();
		TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
		// Each OK click gets a fresh UUID folder under the account's import path, so files with
		// the same name from different imports do not overwrite each other.
		String path = "/public/attachment/" + CacheKeyUtil.getAcctId() + "/import/" + UUID.randomUUID() + "/";
		for (Map<String, Object> file : filelist) {
			String url = (String) file.get("url");
			String fileName = (String) file.get("name");
			// The cached url is a temp-file cache key. Its stream is re-uploaded to the attachment
			// service, and the returned attachment URL replaces it.
			url = service.upload(FileServerUtil.createFileItem(fileName, path + fileName,
					tempFile.getInputStream(url), FileSource.EXCEL_IMPORT));
			urls.add(url);
		}

		importData(urls);
	}

	@SuppressWarnings("unchecked")
	private void importData(List<String> filelist) {
		IFormView parent = this.getView().getParentView();
		FormShowParameter showParam = this.getView().getFormShowParameter();
		// Only plugin entries whose Enabled value is Boolean.TRUE pass their ClassName on. A
		// string "true" or a missing flag leaves the plugin out, and a null list yields no
		// plugins.
		List<Map<String, Object>> plugins = (List<Map<String, Object>>) showParam.getCustomParam("plugins");
		List<String> pluginClasses = new ArrayList<>(8);
		if (plugins != null) {
			for (Map<String, Object> p : plugins) {
				if (Boolean.TRUE.equals(p.get("Enabled"))) {
					pluginClasses.add((String) p.get("ClassName"));
				}
			}
		}
		// The import itself runs against the parent view. The import type comes from this form's
		// importtype field, and the bill form id and extend data are forwarded unchanged.
		AbstractListView.importData(parent, filelist, (String) this.getModel().getValue("importtype"), pluginClasses,
				(String) showParam.getCustomParam(BILLFORMID),(String) showParam.getCustomParam(EXTENDDATA));
		/* 向父页面发送指令、关闭窗口 */
		this.getView().sendFormAction(parent);
		// The actions are sent to the parent before this form closes.
		this.getView().close();
	}

	@Override
	public void remove(UploadEvent evt) {
		String cacheUrls = this.getPageCache().get(KEY_FILELIST);
		List<Map<String, Object>> filelist = StringUtils.isBlank(cacheUrls) ? new ArrayList<>(4)
				: (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheUrls);
		for (Object url : evt.getUrls()) {
			// Entries are matched by their uid value, so every cached map needs a uid or removeIf
			// throws.
			filelist.removeIf(f -> f.get("uid").equals(((Map<String, Object>) url).get("uid")));
		}
		this.getPageCache().put(KEY_FILELIST, SerializationUtils.serializeToBase64(filelist));
	}

	@Override
	public void upload(UploadEvent evt) {
		String cacheUrls = this.getPageCache().get(KEY_FILELIST);
		List<Map<String, Object>> filelist = StringUtils.isBlank(cacheUrls) ? new ArrayList<>(4)
				: (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheUrls);
		for (Object url : evt.getUrls()) {
			// New file maps are appended without a duplicate check, and the whole list is
			// serialized back under the same key.
			filelist.add((Map<String, Object>) url);
		}
		this.getPageCache().put(KEY_FILELIST, SerializationUtils.serializeToBase64(filelist));
	}
}
