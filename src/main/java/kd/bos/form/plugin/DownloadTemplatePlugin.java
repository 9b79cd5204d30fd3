/*
 * Drives a dialog that lists the import templates for one bound entity and lets the user download
 * them as Excel files or open them. After new data is created, a query filter is built from the
 * custom parameters the caller passed (entity id, template type, bill type id, current form id)
 * and handed to the list. The replacement data provider adds a placeholder row with id 0 whenever
 * a page comes back empty. Clicking OK checks export permission, the selection count and plugin
 * instantiation, then emits one download URL per selected template. Hyperlinks open a template for
 * editing or download its sample attachments, and every child-form close clears and refreshes the
 * list.
 */
package kd.bos.form.plugin;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.dto.ExportPermissionParam;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.mservice.ExportPermissionService;
import kd.bos.imp.ImportPluginUtils;
import kd.bos.imp.events.TemplateFilterArgs;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ProjectInitializerManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.svc.util.EncryptUtils;
import kd.bos.svc.util.permission.datarule.DataRulePermissionUtil;
import kd.bos.url.UrlService;
import kd.bos.web.actions.utils.FilePremissionUtil;
import kd.sdk.kingscript.host.ScriptProxyFactory;

/**
 * Registered both as the hyperlink listener and as the list data provider listener, so one
 * instance handles row link clicks and also supplies the list's data provider.
 */
public class DownloadTemplatePlugin extends AbstractFormPlugin implements HyperLinkClickListener, CreateListDataProviderListener {
	
	private static final Log log = LogFactory.getLog(DownloadTemplatePlugin.class);
	
	private static final String BILLLISTAP = "billlistap";

	private static final String ENTRY_IMPORTTPL = "importtpl";

	private static final String BOS_BILLTYPE = "bos_billtype";

	private static final String BOS_IMPORT_TEMPLATE = "bos_importtemplate";
	
	private static final String BOS_IMPORT = "bos-import";
	
	private static final String FIELD_TEMPORARYFIELD = "temporaryfield";
	
	private static final String FIELD_ATTACHMENTFIELD = "attachmentfield";

	private static final String FIELD_BIZOBJ_NUMBER = "bizobject.number";

	private static final String FIELD_BASEDATA_ID = "fbasedataid";

	private static final String FIELD_BASEDATA_ID_ID = "fbasedataid_id";

	private static final String FIELD_ID = "id";

	private static final String FIELD_NAME = "name";

	private static final String FIELD_URL = "url";
	
	private static final String FIELD_COMMENT = "comment";

	private static final String PLUGIN = "plugin";
	
	//多组织表单布局
	private static final String APPLY_LAYOUT = "applylayout";

	private static final String BTN_OK = "btnok";

	private static final String BTN_NEWTEMPLATE = "newtemplate";

	private static final String PARAM_BINDENTITYID = "BillFormId";

	private static final String PARAM_TEMPLATETYPE = "TemplateType";

	private static final String PARAM_BILLTYPEID = "BillTypeId";
	
	/**
	 * The resource strings are loaded once per plugin instance, when it is constructed, not on
	 * each use.
	 */
	private final String RES_TEMPLATE_PREFIX = ResManager.loadKDString("数据模板_", "DownloadTemplatePlugin_0", BOS_IMPORT, new Object[0]);
	
	private final String RES_TYPE_NOT_SUPPORT = ResManager.loadKDString("不支持的类型", "DownloadTemplatePlugin_1", BOS_IMPORT, new Object[0]);
	
	private final String RES_FULL_TEMPLATE_NOT_EDITABLE = ResManager.loadKDString("动态生成的全量模板不支持编辑", "DownloadTemplatePlugin_2", BOS_IMPORT, new Object[0]);
	
	private final String RES_SAMPLE = ResManager.loadKDString("示例", "DownloadTemplatePlugin_3", BOS_IMPORT, new Object[0]);
	
	private final String RES_FULL_TEMPLATE = ResManager.loadKDString("全量模板", "DownloadTemplatePlugin_4", BOS_IMPORT, new Object[0]);
	
	@Override
	public void initialize() {
		super.initialize();
		BillList list = (BillList) this.getControl(BILLLISTAP);
		// For the temporaryfield column only, the cell shows the sample caption when the row's
		// attachment collection is not empty; other columns, and rows with no attachments, keep
		// their default formatting.
		list.addPackageDataListener(pkg -> {
			if (FIELD_TEMPORARYFIELD.equalsIgnoreCase(((AbstractColumnDesc) pkg.getSource()).getKey())) {
				DynamicObjectCollection attchs = pkg.getRowData().getDynamicObjectCollection(FIELD_ATTACHMENTFIELD);
				if (!attchs.isEmpty()) {
					pkg.setFormatValue(RES_SAMPLE);
				}
			}
		});
		// Lets createListDataProvider swap in the provider that adds the full-template placeholder
		// row.
		list.addCreateListDataProviderListener(this);
	}

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(BTN_OK, BTN_NEWTEMPLATE);
		BillList list = (BillList) this.getControl(BILLLISTAP);
		list.addHyperClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 处理查询过滤条件
		BillList list = (BillList) this.getControl(BILLLISTAP);
		String entityId = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_BINDENTITYID);
		// Without a bound entity id no filter is set, and the list keeps its default query.
		if (!StringUtils.isBlank(entityId)) {
			//获取导入外层传入参数
			FormShowParameter showParameter = this.getView().getFormShowParameter();
			FilterParameter filterParameter = new FilterParameter();
			String templateType = (String) showParameter.getCustomParam(PARAM_TEMPLATETYPE);
			// The caller must pass this as a Long or leave it unset; any other type fails the
			// cast.
			Long billTypeId = (Long) showParameter.getCustomParam(PARAM_BILLTYPEID);
			String curFormId = (String) showParameter.getCustomParam("CurFormIdImport");
			//构建过滤器
			QFilter filter = this.buildQFilter(entityId, templateType, billTypeId, curFormId);
			
			filterParameter.setFilter(filter);
			list.setQueryFilterParameter(filterParameter);
		}
	}
	
	/**
	 * Joins the conditions with AND. The template's bizobject number must equal entityId, its
	 * TemplateType must equal templateType or be null, it must be enabled, and it must be visible
	 * to the current user. Bill type, data rule, layout and plugin conditions can narrow the
	 * result further.
	 */
	private QFilter buildQFilter(String entityId, String templateType, Long billTypeId, String curFormId) {
		//1.过滤插件应用类型
		QFilter equalTemplateType = new QFilter(PARAM_TEMPLATETYPE, "=", templateType)
				.or(new QFilter(PARAM_TEMPLATETYPE, "is null",null));
		//2.过滤适用范围
		Long userId = Long.parseLong(RequestContext.getOrCreate().getUserId());
		// A template is visible when its scope is "0", when the current user created it, or when
		// its scope is "1" and the user is in its users collection.
		QFilter validScope = new QFilter("applyscope", "=", "0").or("creator", "=", userId)
				.or(new QFilter("applyscope", "=", "1").and("users.fbasedataid.id", "in", userId));
		
		QFilter availableTemplate = new QFilter("enable", "=", "1");
		
		//3.绑定到单据类型
		QFilter filter  = new QFilter(FIELD_BIZOBJ_NUMBER, "=", entityId)
				.and(equalTemplateType)
				.and(validScope)
				.and(availableTemplate);
		// A null or zero bill type id skips this step. If the bill type lists import templates,
		// only those ids pass; an empty list adds no bill type restriction.
		if (billTypeId != null && !billTypeId.equals(0L)) {
			DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache(billTypeId, BOS_BILLTYPE);
			if(billType!=null) {
				DynamicObjectCollection coll = billType.getDynamicObjectCollection(ENTRY_IMPORTTPL);
				List<Long> ids = new ArrayList<Long>();
				for (DynamicObject obj : coll) {
					ids.add((Long) obj.get(FIELD_BASEDATA_ID_ID));
				}
				if (!ids.isEmpty()) {
					filter = filter.and(new QFilter(FIELD_ID, "in", ids));
				}
			}
		}
		//4.数据权限
		String formAppId = this.getModel().getDataEntityType().getAppId();
		QFilter dataRule = DataRulePermissionUtil.getDataRule(RequestContext.get().getCurrUserId(), formAppId,BOS_IMPORT_TEMPLATE);
		if (dataRule != null) {
			filter.and(dataRule);
		}
		//5.增加多组织过滤条件
		QFilter applyLayoutFilter = new QFilter(APPLY_LAYOUT, "=", curFormId).or(APPLY_LAYOUT, "=", "");
		filter.and(applyLayoutFilter);
		//6.过滤插件处理逻辑
		QFilter customFilter = ImportPluginUtils.fireGetTemplateCustomFilter(new TemplateFilterArgs(entityId,curFormId), entityId);
		if (customFilter != null) {
			filter.and(customFilter);
		}
		return filter;
	}
	
	@Override
	public void afterBindData(EventObject e) {
		// 默认选中页面上第一行
		BillList list = (BillList) this.getControl(BILLLISTAP);
		// Preselecting the first row lets OK download it without a manual pick.
		list.selectRows(0, true);
	}
	
	@Override
	public void click(EventObject evt) {
		switch (((Control) evt.getSource()).getKey()) {
		case BTN_OK:
			try {
				this.pushBillTempalte();
			} catch (IOException e) {
				// click cannot declare a checked exception, so the IOException is rethrown as a
				// business exception that carries its message.
				throw new KDBizException(e, new ErrorCode("", e.getMessage()));
			}
			break;
		case BTN_NEWTEMPLATE:
			BillList list = (BillList) this.getControl(BILLLISTAP);
			// Opens the template entity's add-new form as a modal and passes the bound entity id
			// as bindEntityId. On close, the callback key routes control back to closedCallBack.
			FormShowParameter parameter = new BillShowParameter();
			parameter.setFormId(list.getEntityId());
			parameter.setCustomParam("bindEntityId", getView().getFormShowParameter().getCustomParam(PARAM_BINDENTITYID));
			parameter.setStatus(OperationStatus.ADDNEW);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCloseCallBack(new CloseCallBack(this, BTN_NEWTEMPLATE));
			this.getView().showForm(parameter);
			break;
		default:
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		BillList list = (BillList) this.getControl(BILLLISTAP);

		// The action id is not checked, so closing either the new-template form or the edit form
		// lands here. Clearing the selection before the refresh drops selections that may point at
		// rows the child form changed.
		list.clearSelection();

		list.refreshData();
	}

	/**
	 * Each selected template id becomes one export.do download URL. The plugin class, plugin type,
	 * extend data and service app id come from the caller's show parameters.
	 */
	private void pushBillTempalte() throws IOException {
		String billFormId = (String) getView().getFormShowParameter().getCustomParam(PARAM_BINDENTITYID);

		//校验权限
		if(!checkPermission(billFormId))
			return;
		
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		String importPlugin = (String)formShowParameter.getCustomParam("ImportPlugin");
		String importPluginType = (String)formShowParameter.getCustomParam("ImportPlugin_type");
		String extendData = (String)formShowParameter.getCustomParam("ExtendData");
		BillList billList = (BillList) getView().getControl(BILLLISTAP);
		Object[] templateIds = billList.getSelectedRows().getPrimaryKeyValues();
		if (templateIds != null && templateIds.length != 0) {
			// With the default limit of 20, selecting 21 templates shows the limit message and
			// downloads nothing.
			int maxTemplate = this.getMaxDownloadTemplateCountProperty();
			if (templateIds.length > maxTemplate) {
				this.getView().showMessage(String.format(ResManager.loadKDString("只允许同时下载%s个模板。", "DownloadTemplatePlugin_5", BOS_IMPORT, new Object[0]), maxTemplate));
				return;
			}
			LocalDate now = LocalDate.now();
			if (StringUtils.isBlank(billFormId)) {
				this.getView().showMessage(RES_TYPE_NOT_SUPPORT);
				return;
			}
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billFormId);
			DynamicObject templateData = null;
			String ctxPath = RequestContext.get().getClientFullContextPath();
			// The templates are loaded in one batch. A selected id with no loaded record, such as
			// the placeholder row, gets null here, and its file name falls back to the entity's
			// display name.
			Map<Object,DynamicObject> templateDynamicObjectMap = BusinessDataServiceHelper
                    .loadFromCache(templateIds,BOS_IMPORT_TEMPLATE);
			for (Object templateId: templateIds){
				templateData = templateDynamicObjectMap.get(templateId);
				String fileName = RES_TEMPLATE_PREFIX;
				if (templateData != null) {
					fileName += templateData.get(FIELD_NAME);
				} else {
					fileName +=  mainEntityType.getDisplayName();
				}
				// For Chinese locales every space is removed from the file name; other languages
				// keep their spaces.
				if (RequestContext.get().getLang() == Lang.zh_CN || RequestContext.get().getLang() == Lang.zh_TW) {
					fileName = fileName.replaceAll(" ", "");
				}
				// The check runs once per template, and the first failure shows the error and ends
				// the loop. Templates earlier in the selection have already had their downloads
				// issued by then.
				String errMsg = this.checkPlugin(importPlugin,importPluginType,templateData);
	            if (StringUtils.isNotBlank(errMsg)){
	                this.getView().showErrorNotification(errMsg );
	                return;
	            }
				//对importPlugin进行Base64编码后放入下载地址
				String encodePlugin = EncryptUtils.encodeBase64(importPlugin);
				// A blank plugin type becomes an empty string, so the URL never carries the text
				// null.
				importPluginType = StringUtils.isBlank(importPluginType) ? "" : importPluginType;
				// A slash is inserted only when the context path lacks a trailing one. The file
				// name gets a month-day suffix and is URL-encoded as UTF-8, with '+' changed to
				// %20 so spaces survive. For example, on 5 March a template named Orders becomes
				// the prefix + Orders_0305.xlsx.
				this.getView().download(ctxPath + (ctxPath.endsWith("/") ? "" : "/") + "form/export.do?templateid="
						+ templateId + "&formid=" + billFormId + "&plugin=" + encodePlugin
						+ "&importPluginType=" + importPluginType 
						+ "&filename=" + URLEncoder.encode(
										fileName + "_" + String.format("%02d", now.getMonthValue())
												+ String.format("%02d", now.getDayOfMonth()) +".xlsx",
										"UTF-8")
								.replaceAll("\\+", "%20")
						+ "&extenddata=" + (extendData == null ? "" : extendData)
						+ "&routeappid="
						+ this.getView().getFormShowParameter().getServiceAppId()
						+ "&a=templateId"
						);
	            
				// Sent once per template, right after its download is queued.
				getView().sendFormAction(getView());
			}
		} else {
			// An empty or null selection only shows this error.
			this.getView().showErrorNotification(ResManager.loadKDString("请选择模板。", "DownloadTemplatePlugin_8", BOS_IMPORT, new Object[0]));
		}
	}
	
	/**
	 * Returns true only when the export permission service grants the fixed permission item for
	 * the bound entity. A denial, or any exception from the service, shows the same no-permission
	 * tip and returns false.
	 */
	private boolean checkPermission(String billFormId) {
		try {
			ExportPermissionService mService = new ExportPermissionService();
			ExportPermissionParam param = new ExportPermissionParam(RequestContext.get().getCurrUserId(), billFormId, "47150e89000000ac");
			boolean hasPermission = mService.checkPermission(param);
			if (hasPermission) {
                return true;
            } else {
                getView().showErrorNotification(FilePremissionUtil.genNoPermissionTips(billFormId, "47150e89000000ac"));
                return false;
            }
		} catch (Exception e) {
			log.error("DownloadTemplatePlugin.pushBillTempalte() occur Exception: "+e.getMessage(),e);
			getView().showErrorNotification(FilePremissionUtil.genNoPermissionTips(billFormId, "47150e89000000ac"));
		}
		return false;
	}

	 /**
	  * Returns an empty string when every plugin can be instantiated, otherwise a localized error
	  * naming the class that failed. The caller's import plugin is tried first, then each enabled
	  * plugin stored as JSON on the template. Type 4 plugins are created through a script proxy,
	  * and all other types by class instantiation.
	  */
	 private String checkPlugin(String importPlugin, String importPluginType, DynamicObject templateData){
	        String errorMsg = this.getImportPluginInstanceResult(importPlugin, importPluginType);
	        if (StringUtils.isNotBlank(errorMsg)){
	            return errorMsg;
	        }
	        if (templateData != null){
	        	String plugins = templateData.getString(PLUGIN);
	        	List<Plugin> pluginsTmp = JSONObject.parseArray(plugins, Plugin.class);
	        	// A null template, or a plugin field that parses to null, leaves nothing more to
	        	// check.
	        	if(pluginsTmp==null){
	        		return "";
	        	}
	        	// curPlugin is set before each attempt, so the error message names the class whose
	        	// creation threw.
	        	String curPlugin = "";
	            try {
					for (Plugin plugin :pluginsTmp){
						if(!plugin.isEnabled()){
							continue;
						}
					    curPlugin = plugin.getClassName();
						if (plugin.getType() == 4){
	                        ScriptProxyFactory.createPluginProxy(curPlugin, ProjectInitializerManager::getEngineAutoDebug);
	                    }else{
	                        TypesContainer.createInstance(curPlugin);//实例化插件
	                    }
	                }
	            }catch (Exception e){
	                log.error(e);
	                return String.format(ResManager.loadKDString("模板插件%s无法实例化，请检查插件。", "ImportTemplatePlugin_30", BOS_IMPORT, new Object[0]), curPlugin);
	            }

	        }
	        return "";
	    }

	/**
	 * A blank plugin name passes. Otherwise the plugin is created once only to prove it loads, and
	 * any exception becomes a localized error naming it.
	 */
	private String getImportPluginInstanceResult(String importPlugin, String importPluginType) {
		try {
			if (StringUtils.isBlank(importPlugin)){
			    return "";
            }
			// 类型4为脚本插件
			if(StringUtils.equals(importPluginType, String.valueOf(4))) {
				ScriptProxyFactory.createPluginProxy(importPlugin,ProjectInitializerManager::getEngineAutoDebug);
			} else {
				TypesContainer.createInstance(importPlugin);
            }
		} catch(Exception e) {
			log.error(e);
			return String.format(ResManager.loadKDString("导入插件%s无法实例化，请检查插件。", "DownloadTemplatePlugin_6", BOS_IMPORT, new Object[0]), importPlugin);
		}
		return "";
	}
	
	/**
	 * Reads the max.download.template.count system property with a default of 20. A non-numeric
	 * value such as "abc" is logged and also yields 20.
	 */
	private int getMaxDownloadTemplateCountProperty() {
		try {
			return Integer.parseInt(System.getProperty("max.download.template.count", "20"));
		} catch (NumberFormatException e) {
			log.warn(e);
			return 20;
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		// 预览或跳转到单据模板设置页面
		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		Long pkId = (Long) billList.getFocusRowPkId();

		switch (e.getFieldName()) {
		case FIELD_NAME:
			// Id 0 is the placeholder full-template row from the data provider, which has no
			// stored record to edit.
			if (pkId == 0L) {
				getView().showTipNotification(RES_FULL_TEMPLATE_NOT_EDITABLE);
				return;
			}
			BillShowParameter parameter = new BillShowParameter();
			parameter.setFormId(billList.getEntityId());
			parameter.setStatus(OperationStatus.EDIT);
			parameter.setPkId(pkId);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCloseCallBack(new CloseCallBack(this, "viewtemplate"));
			this.getView().showForm(parameter);
			
			break;
		//预览示例模板功能
		case FIELD_TEMPORARYFIELD:
			BillList billlist = (BillList) e.getSource();
			// The row is reloaded by its primary key, so its attachment collection comes from
			// stored data rather than from the list row.
			DynamicObject row = BusinessDataServiceHelper.loadSingle(billlist.getCurrentSelectedRowInfo().getPrimaryKeyValue(), billlist.getEntityType());
			DynamicObjectCollection attachments = row.getDynamicObjectCollection(FIELD_ATTACHMENTFIELD);
			// Each attachment with a non-blank URL triggers its own download. When the list's
			// entity name is known, its number and app id are appended to the attachment URL;
			// otherwise the full URL is used as it is.
			attachments.forEach(attach -> {
				DynamicObject attachment =(DynamicObject) attach.getDynamicObject(FIELD_BASEDATA_ID);
				String url = attachment.getString(FIELD_URL);
				if (StringUtils.isNotBlank(url)) {
                    String attachmentFullUrl = UrlService.getAttachmentFullUrl(url);
					String entityNum = billlist.getEntityType().getName();
					if (StringUtils.isNotBlank(entityNum)) {
					    String appId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
						attachmentFullUrl = attachmentFullUrl + "&fId="+ entityNum + "&appId=" + appId;
					}
					this.getView().download(attachmentFullUrl);
				}
				
			});
			break;
		default:
			break;
		}
	}
	
	@Override
	 public void createListDataProvider(BeforeCreateListDataProviderArgs evt) {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		evt.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection data = super.getData(start, limit);
				if (data.isEmpty()) {
					String billFormId = (String) showParameter.getCustomParam(PARAM_BINDENTITYID);
					if (StringUtils.isNotBlank(billFormId)) {
						DynamicObject obj = data.addNew();
						obj.set(FIELD_ID, 0L);
						obj.set(FIELD_NAME, RES_FULL_TEMPLATE);
						obj.set(FIELD_COMMENT, RES_FULL_TEMPLATE_NOT_EDITABLE);
					}
				}
				return data;
			}
		});
    }

}
