/*
 * Drives the file-upload and entity-selection steps of a multi-entity Excel import wizard, and
 * serves as a base for the step form plugins. An upload is stored in the file service, and a
 * MulImportContext plus MulImportConvertService are built on it to list the sheets. Sheet names,
 * file path and file name are then written to the view's page cache, which is the state the steps
 * share. When a scheme is chosen or re-uploaded, the file's sheets and header cells are checked
 * against the scheme's rows, and a mismatched or empty file is deleted and the upload cancelled.
 * The F7 entity picker is limited to base and bill forms, hidden entities and, for non-super
 * users, entities without the import permission.
 */
package kd.bos.mulimport.stepplugin;

import com.alibaba.excel.read.metadata.ReadSheet;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.tongtech.backport.java.util.Arrays;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mulimport.resolve.context.MulImportContext;
import kd.bos.mulimport.resolve.service.MulImportConvertService;
import kd.bos.mulimport.schemeplugin.model.SchemeOpenTypeEnum;
import kd.bos.mulimport.stepplugin.util.MulImportStepPluginUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.query.UserPermissionNewListDataRpt;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.permission.service.admingroup.AdmGrpFunpermService;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;

import org.apache.commons.collections.MapUtils;

public class MulImportStepBasePlugin extends AbstractFormPlugin implements UploadListener, TabSelectListener, ICloseCallBack, BeforeF7SelectListener, IConfirmCallBack {
    private static final Log log = LogFactory.getLog(MulImportStepBasePlugin.class);

    protected static final String BOS_IMPORT = "bos-import";

    /**
     * Recreated by every buildContext call and null before the first one, so listSheets,
     * fileIsEmpty and getBatchSheetHead must be called after buildContext.
     */
    MulImportConvertService convertService;

    /**
     * Replaced on every buildContext call, so it always describes the file passed to the latest
     * call.
     */
    protected MulImportContext mulImportContext;

    protected static final String SUCCESS_VECTORAP = "success_vectorap";
    protected static final String PERCENTFLEX = "percentflex";
    protected static final String PROGRESSFLEX = "progressflex";

    protected static final String COLOR_GREEN = "#1BA854";
    protected static final String COLOR_BLUED = "#5582F3";
    protected static final String PERCENT_LABEL = "percentlabel";
    protected static final String BOS_USER = "bos_user";
    protected static final String PERM_PERMITEM = "perm_permitem";

    @Override
    public void registerListener(EventObject e) {
        // The control is cast without a check, so the form must contain a multi-basedata field
        // with key mulbasedatafield.
        MulBasedataEdit mulBasedataEdit = (MulBasedataEdit) this.getView().getControl("mulbasedatafield");
        mulBasedataEdit.addBeforeF7SelectListener(this);
        this.addClickListeners("opentips", "closetips", "downloadschemefile", "schemeoldfile");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Three filters are passed to the list filter parameter in order: the base/bill model
        // types, the import-permission filter when one exists, then the exclusion of the numbers
        // from queryHideEntity.
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        QFilter modelTypeFilter = new QFilter("modeltype", "in", new String[]{"BaseFormModel", "BillFormModel"});
        listShowParameter.getListFilterParameter().setFilter(modelTypeFilter);

        //根据导入权限过滤
        QFilter permFilter = genPermFilter();
        // A null filter means the user is a super user or the permission lookup failed, and the
        // list is not restricted by permission.
        if (permFilter != null) {
            listShowParameter.getListFilterParameter().setFilter(permFilter);
        }

        listShowParameter.getListFilterParameter().setFilter(new QFilter("number", "not in", MulImportStepPluginUtil.queryHideEntity()));
    }

    @Override
    public void upload(UploadEvent evt) {
        // Any exception in the body is logged, the cached file is deleted and the exception is
        // rethrown, so the upload still fails on the client.
        try {
            // 按方案导入，直接获取方案中的文件地址
            if (StringUtils.isNotBlank(this.getView().getPageCache().get("mul_import_from_scheme"))) {
                DynamicObject schemeInfo = this.getSchemeInfo();
                // When importing from a scheme, the scheme's stored file is reused and the method
                // returns early, with no empty-file or structure check. A null scheme (reset flag
                // set or no id) falls through to the normal upload path.
                if (null != schemeInfo) {
                    String path = schemeInfo.getString("filepath");
                    String fileName = schemeInfo.getString("filename");
                    this.buildContext(path);
                    List<ReadSheet> sheets = convertService.listSheets();
                    this.cacheSheetInfo(path, fileName, sheets);
                    return;
                }
            }

            // 关闭上次上传文件为文本框样式
            finishImporting(null);

            Object[] fileInfo = evt.getUrls();
            // No URL, or a first entry that is not a map, ends the upload silently with nothing
            // cached.
            if (null == fileInfo || fileInfo.length <= 0 || !(fileInfo[0] instanceof Map)) {
                return;
            }

            Map<String, Object> excelFile = (Map<String, Object>) fileInfo[0];
            Object tempUrl = excelFile.get("url");
            if (ObjectUtils.isEmpty(tempUrl)) {
                throw new KDBizException(ResManager.loadKDString("获取文件url为空", "BOS_IMPORT_12", BOS_IMPORT));
            }
            // String.valueOf turns a missing name into the text "null"; the URL was checked
            // non-empty just above.
            String fileName = String.valueOf(excelFile.get("name"));
            String temUrl = String.valueOf(excelFile.get("url"));

            String appId = this.getView().getFormShowParameter().getAppId();
            String formId = this.getView().getEntityId();

            // A fresh long id is used only as the attachment key when the temporary file is saved.
            String pkId = String.valueOf(ID.genLongId());

            Object pathObj = excelFile.get("path");
            String path;
            // A path sent by the client is reused as is; otherwise the temporary URL is saved to
            // the file service and that path is used.
            if (StringUtils.isNotBlank(pathObj)) {
                path = pathObj.toString();
            } else {
                path = AttachmentServiceHelper.saveTempToFileService(temUrl, appId, formId, pkId, fileName, true, true);
            }

            // 设置下载链接
            excelFile.put("url", UrlService.getAttachmentDownloadUrl(path));
            // The URLs are written back into the event's own file map, so the client gets
            // file-service download and preview links in place of the temporary URL.
            excelFile.put("previewurl", UrlService.getAttachmentPreviewUrl(path));

            this.buildContext(path);
            List<ReadSheet> sheets = convertService.listSheets();

            // An empty file goes to the else branch below: the file is deleted and the upload
            // cancelled with a message.
            boolean empty = convertService.fileIsEmpty(sheets);

            // 解析文件内容是否存在,空文件取消上传，结束解析
            if (!empty) {
                this.cacheSheetInfo(path, fileName, sheets);
                // With a chosen scheme, any sheet or header mismatch deletes the file and cancels
                // the upload.
                if (StringUtils.isNotBlank(this.getView().getPageCache().get("mul_import_choose_scheme_id"))) {
                    if (checkExcelFailed(sheets)) {
                        // 删除文件
                        this.deleteFile();
                        evt.setCancel(true);
                        evt.setCancelMsg(ResManager.loadKDString("上传文件与选择方案文件的页签顺序、页签名称、字段个数或字段名称不一致，请更正后重新上传。", "MulImportSchemePlugin_5",
                                BOS_IMPORT));
                        return;
                    }
                } else if (StringUtils.isNotBlank(this.getView().getPageCache().get("mul_import_scheme_reupload"))) {

                    // On re-upload, an IMPORT-type scheme rejects a mismatched file. COPY and OPEN
                    // keep the file but set the reset flag, after which getSchemeInfo returns
                    // null.
                    Integer schemeType = (Integer) this.getView().getFormShowParameter().getCustomParam("schemeOpenType");
                    if (schemeType == SchemeOpenTypeEnum.IMPORT.getType()) {
                        if (checkExcelFailed(sheets)) {
                            // 删除文件
                            this.deleteFile();
                            evt.setCancel(true);
                            evt.setCancelMsg(ResManager.loadKDString("上传文件与选择方案文件的页签顺序、页签名称、字段个数或字段名称不一致，请更正后重新上传。", "MulImportSchemePlugin_5",
                                    BOS_IMPORT));
                            return;
                        }
                    } else if (schemeType == SchemeOpenTypeEnum.COPY.getType() || schemeType == SchemeOpenTypeEnum.OPEN.getType()) {
                        if (checkExcelFailed(sheets)) {
                            this.getView().getPageCache().put("mul_import_scheme_reset", "1");
                        }
                    }

                }
            } else {
                // 删除文件
                this.deleteFile();
                evt.setCancel(true);
                evt.setCancelMsg(ResManager.loadKDString("上传的文件无有效数据，请重新上传。", "MulImportStepPlugin_4", BOS_IMPORT));

            }
        } catch (Exception e) {
            log.error("resolve excel failed:", e);
            this.deleteFile();
            throw e;
        }

    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

    }

    public MulImportContext getMulImportContext() {
        return mulImportContext;
    }

    /**
     * 关闭界面回传数据
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The cached path and scheme-save flag are returned to the parent; either may be null when
        // never set.
        super.beforeClosed(e);
        Map<String, String> params = new HashMap<>();
        params.put("path", this.getView().getPageCache().get("mul_import_file_path"));
        params.put("isOpenScheme", this.getView().getPageCache().get("mul_import_scheme_save"));

        this.getView().returnDataToParent(params);
    }

    public void setMulImportContext(MulImportContext mulImportContext) {
        this.mulImportContext = mulImportContext;
    }

    protected void buildContext(String path) {
        // The context is always built as XLSX. The file name comes from the page-cache key
        // filename, which cacheSheetInfo writes.
        mulImportContext = new MulImportContext(path, ExcelTypeEnum.XLSX, this.getView(), null);
        mulImportContext.setExcelTypeEnum(ExcelTypeEnum.XLSX);
        mulImportContext.setFileUrl(path);
        mulImportContext.setFileName(this.getView().getPageCache().get("filename"));
        convertService = new MulImportConvertService(mulImportContext, false);
    }

    protected void cacheSheetInfo(String path, String fileName, List<ReadSheet> sheets) {
        // Sheet names are stored as a JSON list only when sheets exist; path and file name are
        // written in every case.
        if (CollectionUtils.isNotEmpty(sheets)) {
            List<String> sheetNames = new ArrayList<>(sheets.size());
            for (ReadSheet sheet : sheets) {
                sheetNames.add(sheet.getSheetName());
            }
            this.getView().getPageCache().put("mul_import_sheet_name", SerializationUtils.toJsonString(sheetNames));
        }
        this.getView().getPageCache().put("mul_import_file_path", path);
        this.getView().getPageCache().put("filename", fileName);
    }

    protected void deleteFile() {
        String path = this.getView().getPageCache().get("mul_import_file_path");
        String saveAsScheme = this.getView().getPageCache().get("mul_import_scheme_save");
        // Nothing is deleted when no path is cached, or when the scheme-save flag is set and the
        // file belongs to a saved scheme.
        if (StringUtils.isNotBlank(path) && StringUtils.isBlank(saveAsScheme)) {
            FileServiceFactory.getAttachmentFileService().delete(path);
        }
    }

    protected void clearPageCache(String clearKey) {
        Map<String, String> pageCaches = this.getView().getPageCache().getAll();
        List<String> keys = new ArrayList<>();
        if (null != pageCaches) {
            for (Map.Entry<String, String> pageCache : pageCaches.entrySet()) {
                // Keys are matched by prefix and collected first, then removed. For example,
                // clearKey "mul_import_" removes mul_import_file_path but keeps the three scheme
                // keys listed below.
                if (pageCache.getKey().startsWith(clearKey)) {
                    keys.add(pageCache.getKey());
                }
            }
        }
        for (String key : keys) {
            // 保存方案气泡方案id
            if ("mul_import_choose_scheme".equals(key) || "mul_import_choose_scheme_id".equals(key) || "mul_import_scheme_new_create_id".equals(key)) {
                continue;
            } else {
                this.getView().getPageCache().remove(key);
            }
        }
    }

    protected List<String> getHeadCells(List<Map<Integer, String>> headInfo) {
        List<String> cells = new ArrayList<>();
        // Flattens the header maps into one list in each map's iteration order, dropping the
        // column indexes.
        for (Map<Integer, String> cell : headInfo) {
            for (Map.Entry<Integer, String> entry : cell.entrySet()) {
                cells.add(entry.getValue());
            }
        }
        return cells;
    }

    protected DynamicObject getSchemeInfo() {
        // 缓存的清除导入按钮的标识
        if (StringUtils.isNotBlank(this.getView().getPageCache().get("mul_import_scheme_reset"))) {
            return null;
        }
        Map<String, Object> schemeParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("schemeParam");
        if (MapUtils.isNotEmpty(schemeParam)) {
            Object id = schemeParam.get("id");
            // A non-empty schemeParam with a blank id returns null without falling back to the
            // cached scheme id.
            if (StringUtils.isBlank(id)) {
                return null;
            }
            return BusinessDataServiceHelper.loadSingleFromCache(id, "bos_multi_import_scheme");
        }
        if (StringUtils.isNotBlank(this.getView().getPageCache().get("mul_import_choose_scheme_id"))) {
            String id = this.getView().getPageCache().get("mul_import_choose_scheme_id");
            return BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(id), "bos_multi_import_scheme");
        }
        return null;
    }

    protected void previous() {
        Tab tab = (Tab) this.getView().getControl("guidecontent");
        String currentTab = tab.getCurrentTab();

        // Finds the index of the active tab in the guidecontent tab and activates the item just
        // before it.
        for (int i = 0; i < tab.getItems().size(); i++) {
            Control control = (Control) tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                tab.activeTab(((Control) tab.getItems().get(i - 1)).getKey());
                break;
            }
        }
    }

    protected void next() {
        Tab tab = (Tab) this.getView().getControl("guidecontent");
        String currentTab = tab.getCurrentTab();

        // Same search as previous, but activates the item just after the current one.
        for (int i = 0; i < tab.getItems().size(); i++) {
            Control control = (Control) tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                tab.activeTab(((Control) tab.getItems().get(i + 1)).getKey());
                break;
            }
        }
    }

    protected String getCurrentTab() {
        Tab tab = (Tab) this.getView().getControl("guidecontent");
        String currentTab = tab.getCurrentTab();
        return currentTab;
    }

    /**
     * 设置进度条颜色
     *
     * @param color
     */
    protected void setProgressColor(String color) {
        // Sends the color as the fc metadata property of the progressbarap control.
        Map<String, Object> meta = new HashMap<>();
        meta.put("fc", color);
        this.getView().updateControlMetadata("progressbarap", meta);
    }

    /**
     * 完成导入后将进度条改为文本
     *
     * @param evt
     */
    protected void finishImporting(ProgressEvent evt) {
        ProgressBar progress = (ProgressBar) this.getControl("progressbarap");
        // 确定进度条到达100%
        if (evt == null) {
            progress.setPercent(100);
        } else {
            evt.setProgress(100);
        }

        // 停止进度条
        progress.stop();
        this.setProgressColor(COLOR_GREEN);
        // 展示成功文本
        this.getView().setVisible(true, SUCCESS_VECTORAP);
        this.getView().setVisible(false, PERCENTFLEX);
    }

    /**
     * 继续导入，进度停在99
     *
     * @param evt
     */
    protected void continueImporting(ProgressEvent evt) {
        // Holds the progress event and the percent label at 99 so the bar does not show completion
        // yet.
        evt.setProgress(99);
        Label label = (Label) this.getControl(PERCENT_LABEL);
        label.setText("99");
    }

    /**
     * 构造自定义查询过滤条件
     *
     * @return 有导入权限的实体过滤条件，不需过滤或出错时为null
     */
    private QFilter genPermFilter() {
        try {
            // 获取具有导入权限的实体number集合
            Set<String> hasPermEntity = getHasImportPermEntity();
            // Null from the entity lookup means no filter is applied; an exception is logged and
            // also yields null.
            if (null == hasPermEntity) {
                return null;
            }
            return new QFilter("number", "in", hasPermEntity.toArray());
        } catch (Exception e) {
            log.error(e);
        }
        return null;
    }

    /**
     * 按主键加载指定实体的数据
     *
     * @return 包含该数据的集合
     */
    private DynamicObjectCollection filterInfoParamGenerate(String entityName, Object pkValue) {
        // Loads the single object with this primary key for the given entity type and wraps it in
        // a collection, the form the report filter items take.
        DynamicObjectCollection userCollection = new DynamicObjectCollection();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        Object[] pkArr = new Object[]{pkValue};
        DynamicObject[] dymArr = BusinessDataReader.load(pkArr, entityType, Boolean.TRUE);
        userCollection.addAll(Arrays.asList(dymArr));
        return userCollection;
    }

    private boolean checkExcelFailed(List<ReadSheet> sheets) {
        DynamicObject schemeInfo = this.getSchemeInfo();
        // 页签索引、首行行号
        Map<Integer, Integer> sheetHeadInfo = new HashMap<>();
        // 校验页签信息
        if (checkSheetNotMatch(schemeInfo, sheets, sheetHeadInfo)) {
            return true;
        }
        return checkCellNotMatch(schemeInfo, sheetHeadInfo);
    }

    private boolean checkSheetNotMatch(DynamicObject schemeInfo, List<ReadSheet> sheets, Map<Integer, Integer> sheetHeadInfo) {
        // Each scheme row's sheet number must exist in the file with exactly the same name. Extra
        // sheets in the file are not checked. For example, scheme sheet 1 "Orders" against file
        // sheet 1 "Order" returns true.
        DynamicObjectCollection schemeSetInfos = schemeInfo.getDynamicObjectCollection("setentryentity");
        for (DynamicObject schemeSetInfo : schemeSetInfos) {
            int sheetNo = schemeSetInfo.getInt("detailsheet");
            int startRow = schemeSetInfo.getInt("startrow");

            sheetHeadInfo.put(sheetNo, startRow);

            String sheetName = schemeSetInfo.getString("sheetname");
            ReadSheet readSheet = sheets.stream().filter(sheet -> sheet.getSheetNo() == sheetNo).findFirst().orElse(null);

            if (null == readSheet) {
                return true;
            } else {
                if (!StringUtils.equals(readSheet.getSheetName(), sheetName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean checkCellNotMatch(DynamicObject schemeInfo, Map<Integer, Integer> sheetHeadInfo) {
        // Rebuilds the context from the cached path so the header read uses the file that
        // cacheSheetInfo recorded.
        this.buildContext(this.getView().getPageCache().get("mul_import_file_path"));
        Map<Integer, Map<Integer, String>> currentFileSheetHead = convertService.getBatchSheetHead(sheetHeadInfo);
        DynamicObjectCollection schemeSetInfos = schemeInfo.getDynamicObjectCollection("setentryentity");
        for (DynamicObject schemeSetInfo : schemeSetInfos) {
            int sheetNo = schemeSetInfo.getInt("detailsheet");
            Map<Integer, String> cellsMap = currentFileSheetHead.get(sheetNo);
            DynamicObjectCollection schemeMapInfos = schemeSetInfo.getDynamicObjectCollection("subentryentity");
            // A sheet with no header read or no field mappings is skipped and cannot cause a
            // mismatch.
            if (MapUtils.isNotEmpty(cellsMap) && !schemeMapInfos.isEmpty()) {
                for (DynamicObject schemeMapInfo : schemeMapInfos) {
                    int excelFieldSeq = schemeMapInfo.getInt("excelfield");
                    // Mapping rows whose excelfield is -1 are skipped.
                    if (excelFieldSeq == -1) {
                        continue;
                    } else {
                        String excelFieldName = schemeMapInfo.getString("excelfieldname");
                        String cellName = cellsMap.get(excelFieldSeq);
                        // A blank header cell or a different name is a mismatch. For example,
                        // mapping column 2 "Name" against header cell 2 "Title" returns true.
                        if (StringUtils.isBlank(cellName) || !StringUtils.equals(excelFieldName, cellName)) {
                            return true;
                        }
                    }

                }
            }
        }
        return false;
    }

    protected boolean needAutoMatch() {
        String autoMatchParam = this.getView().getPageCache().get("all_mul_import_auto_match");
        // 自动匹配参数关闭且未选择方案时，仅新建方案自动匹配
        if (StringUtils.equals(autoMatchParam, "0")) {
            String chooseScheme = this.getView().getPageCache().get("mul_import_choose_scheme");
            if (StringUtils.equals(chooseScheme, String.valueOf(SchemeOpenTypeEnum.NOT_CHOOSE.getType()))) {
                Integer schemeType = (Integer) this.getView().getFormShowParameter().getCustomParam("schemeOpenType");
                return schemeType == SchemeOpenTypeEnum.NEW.getType();
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    protected Set<String> getHasImportPermEntity() {
        Set<String> hasPermEntityFromReport = new HashSet<>();
        //获取当前用户id
        long currUserId = RequestContext.get().getCurrUserId();
        try {
            //超级用户不做过滤
            if (PermissionServiceHelper.isSuperUser(currUserId)) {
                return null;
            }
            //如果是管理员将管理员有权限的实体单独放进去，普通用户走者之前的逻辑
            if (PermissionServiceHelper.isAdminUser(currUserId)) {
                AdmGrpHasPermResp adminQueryResult = AdmGrpFunpermService.getAdmGrpHasPermByUserId(currUserId);
                Set<AdmGrpFunperm> permissionSet = adminQueryResult.getFunpermSet();
                if (CollectionUtils.isNotEmpty(permissionSet)) {
                    Set<String> collect = permissionSet.stream().filter(perm -> StringUtils.equals("4730fc9f000003ae", perm.getPermItemId())).map(AdmGrpFunperm::getEntNum).collect(Collectors.toSet());
                    hasPermEntityFromReport.addAll(collect);
                }
            }
            ReportQueryParam reportQueryParam = new ReportQueryParam();
            FilterInfo filterInfo = new FilterInfo();
            filterInfo.addFilterItem("users", filterInfoParamGenerate(MulImportStepBasePlugin.BOS_USER, currUserId));
            filterInfo.addFilterItem("permfilter", filterInfoParamGenerate(MulImportStepBasePlugin.PERM_PERMITEM, "4730fc9f000003ae"));
            // The report is queried for this user and permission item with dimension type bos_org
            // and value "105"; rows tagged permstatustag "1" count as permitted.
            filterInfo.addFilterItem("selectdimtype", "bos_org", "105");
            reportQueryParam.setFilter(filterInfo);
            UserPermissionNewListDataRpt rpt = new UserPermissionNewListDataRpt();

            try (DataSet permResult = rpt.query(reportQueryParam, null)) {
                while (permResult.hasNext()) {

                    Row row = permResult.next();
                    String permStatus = row.getString("permstatustag");
                    String entityName = row.getString("entity");

                    if (StringUtils.equals("1", permStatus)) {
                        hasPermEntityFromReport.add(entityName);
                    }

                }
            }
        } catch (Exception e) {
            // A failure here is logged and the method goes on with whatever entities were
            // collected so far.
            log.error(e);
        }
        //获取绑定了导入权限的实体集合
        final Set<String> bindImportPermEntitySet = this.getBindImportPermEntitySet();
        // Leaves only the bound entities the user is not permitted to import, which are then
        // removed from the full set.
        bindImportPermEntitySet.removeAll(hasPermEntityFromReport);
        // 获取所有实体number集合
        Set<String> allEntitySet = this.getAllEntitySet();
        allEntitySet.removeAll(bindImportPermEntitySet);
        return allEntitySet;
    }

    private Set<String> getBindImportPermEntitySet() {
        Set<String> bindImportPermEntitySet = new HashSet<>();
        // Reads every entity bound to the permission item. Query failures are logged, and whatever
        // rows were read are returned.
        final String sql = "select fentitytypeid from t_perm_functionperm where fpermitemid = '4730fc9f000003ae'";
        final String algoKey = this.getClass().getName() + ".query_t_perm_functionperm";
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.basedata, sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String entityNumber = row.getString("fentitytypeid");
                bindImportPermEntitySet.add(entityNumber);
            }
        } catch (Exception e) {
            log.error(e);
        }
        return bindImportPermEntitySet;
    }

    private Set<String> getAllEntitySet() {
        // Uses the same base/bill model types as the F7 filter, so the permission set is drawn
        // from the entities the picker can list.
        Map<Object, DynamicObject> allEntityDynamicObject = BusinessDataReader.loadFromCache("bos_formmeta", new QFilter[]{new QFilter("modeltype", "in", new String[]{"BaseFormModel", "BillFormModel"})});
        return allEntityDynamicObject.values().stream().map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toSet());
    }

}
