/*
 * Checks an uploaded xlsx workbook before its rows are imported into the entries of the parent
 * form. beforeUpload checks import permission from the show parameters and puts an import flag in
 * the distributed cache; upload reads the file through ExcelReaderForEntry, whose SheetHandler
 * passes each row to the validRow*, validHasData, validTable and validMatchIdColData steps. Those
 * steps share one ImportEntryValid that collects entry names, a step counter, the error-column
 * flag, data flags and match-id row counts. A rejected file is logged, deleted and its filename
 * and filepath cleared. An accepted file has its name and path stored, the result panel shown,
 * match-id tips given and the sheet names and entry names put in the page cache.
 */
package kd.bos.form.plugin.importentry;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.plugin.ImportPermissionPlugin;
import kd.bos.form.plugin.importentry.model.ImportEntryTypeEnum;
import kd.bos.form.plugin.importentry.model.ImportEntryValid;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.impt.ExcelReaderForEntry;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.attachment.extend.importdata.FileImportExtensionFactory;
import kd.bos.svc.util.FileHandlerUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidOperationException;
import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.openxml4j.exceptions.OLE2NotOfficeXmlFileException;

public class ImportEntryUploadFilePlugin extends ImportPermissionPlugin implements UploadListener, IConfirmCallBack {
    /**
     * Logger for errors raised while parsing the file or counting match-id rows.
     */
    private static final Log log = LogFactory.getLog(kd.bos.form.plugin.importentry.ImportEntryUploadFilePlugin.class);

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String BOS_IMPORT = "bos-import";

    protected static final String FLEXPANELAP1 = "flexpanelap1";
    protected static final String BTN_UPLOAD = "buttonap";
    protected static final String IMPORT_TYPE = "import_type";

    private static final String BILLFORMID = "BillFormId";

    private static final String TEXTFIELD1 = "textareafield221";
    private static final String TEXTFIELD2 = "textareafield22";

    /**
     * Distributed cache that beforeUpload writes the import-in-progress flag to.
     */
    private static final DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    @Override
    public void registerListener(EventObject e) {
        // The upload button gets this plugin as its UploadListener, so beforeUpload and upload
        // below receive its upload events.
        super.registerListener(e);
        Button panel = this.getControl(BTN_UPLOAD);
        panel.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置提示信息
        this.getModel().setValue(TEXTFIELD1, ResManager.loadKDString("• 仅支持30MB以内的xlsx文件。", "ImportStartPlugin_27", BOS_IMPORT));
        // Fills the two hint text areas: only xlsx files up to 30MB are accepted, and several
        // entries go in several sheets.
        this.getModel().setValue(TEXTFIELD2, ResManager.loadKDString("• 如一次导入多个分录，请使用多个sheet页签。", "ImportStartPlugin_28", BOS_IMPORT));
    }

    public void beforeUpload(BeforeUploadEvent evt) {
        FormShowParameter currShowParameter = this.getView().getFormShowParameter();

        // 判断是否有导入权限
        OperationResult result = new OperationResult();
        // MainOrgIds arrives as a JSON array string; a blank value becomes an empty list instead
        // of being parsed.
        String orgIdsStr = (String) currShowParameter.getCustomParam("MainOrgIds");
        ImportPermissionParam.Buidler importPermissionParamBuidler = new ImportPermissionParam.Buidler()
                .setBizAppId((String) currShowParameter.getCustomParam("CheckRightAppId"))
                .setMainOrgIds(StringUtils.isNotBlank(orgIdsStr) ? JSON.parseArray(orgIdsStr, Long.class) : new ArrayList<>(0))
                .setRealEntityId((String) currShowParameter.getCustomParam("RealPermissionEntityId"))
                .setCurrentEntityId((String) currShowParameter.getCustomParam(BILLFORMID))
                .setOperateName((String) currShowParameter.getCustomParam("OperateName"))
                .setPermissionItemId((String) currShowParameter.getCustomParam("PermissionItemId")).setResult(result);
        // When permission fails, the client gets a beforeUploadResult action with status 0, and
        // doFailCheckRight receives the OperationResult that the check filled.
        if (!this.validatePermission(importPermissionParamBuidler.build())) {
            // 通知前端上传前校验未通过
            Map<String, Integer> param = new HashMap<>(1);
            param.put("status", 0);
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("beforeUploadResult", param);

            // The method does not return here, so the cache flag below is written whether or not
            // permission passed.
            this.doFailCheckRight(result);
        }

        // 存缓存，导入业务状态
        redisCache.put("import_" + currShowParameter.getCustomParam(BILLFORMID) + "_" + currShowParameter.getPageId(),
                "true", 10000);

    }

    public void upload(UploadEvent evt) {
        // Only the first url is read; an empty url array does nothing.
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            IFormView view = getView();
            String url = urls[0].toString();
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            ImportEntryValid importEntryValid = new ImportEntryValid();
            Map<String, String> entryNamesMap = new HashMap<>();
            // The stored file is opened and passed through the import extension's decode before
            // parsing; try-with-resources closes the stream on every path.
            try (InputStream in = FileImportExtensionFactory.getFileImportExtension().decode(url, fileService.getInputStream(url))) {
                new ExcelReaderForEntry().readForEntryValid(in, importEntryValid, new SheetHandler() {
                    // Every row of every sheet comes here. The "table" sheet only gets the
                    // template-id and match-id checks. On other sheets each check filters on row
                    // number, so row 0 reaches validRowOne, rows 1 to 3 the next three checks, and
                    // later rows validHasData.
                    @Override
                    public void handleRow(ParsedRow currentRow) {
                        if (currentRow.getSheetName().equals("table")) {
                            validTable(currentRow);
                            // 获取表数据的统计情况
                            validMatchIdColData(currentRow, importEntryValid);
                            return;
                        }

                        validRowOne(currentRow, importEntryValid, entryNamesMap);
                        validRowTwo(currentRow, importEntryValid);
                        validRowThree(currentRow, importEntryValid);
                        validRowFour(currentRow, importEntryValid);
                        validHasData(currentRow, importEntryValid);

                    }
                });
                // No accepted entry header in any sheet rejects the whole file.
                if(importEntryValid.getEntryNames().isEmpty())
                    throw new KDBizException(ResManager.loadKDString("数据模板sheet工作表中不存在匹配的单据体。",
                            "ImportStartPlugin_26", BOS_IMPORT));
                // Only an explicit FALSE hasData rejects the file; a null value passes this check.
                if(Boolean.FALSE.equals(importEntryValid.getHasData()))
                    throw new KDBizException(ResManager.loadKDString("未解析到有效数据，请录入数据后再试。", "ImportStartPlugin_18", BOS_IMPORT));
                // The sheet names that held data are kept in the page cache as JSON.
                getPageCache().put("validSheetNames", JSON.toJSONString(importEntryValid.getValidSheetNames()));
            } catch (KDBizException e) {
                // Business errors from the checks show their own message. The file is removed both
                // by createOpLogAndDelFileByUpload and by fileService.delete.
                log.error(e);
                // 写入操作日志，上传文件失败
                createOpLogAndDelFileByUpload(false, url);
                view.showErrorNotification(e.getMessage());
                // 重置文件名
                getModel().setValue("filename", "");
                getModel().setValue("filepath", "");
                fileService.delete(url);
                return;
            } catch (Exception e) {
                // 写入操作日志，上传文件失败
                createOpLogAndDelFileByUpload(false, url);
                log.error(e);
                // POI exceptions are mapped to messages: OLE2 or encrypted documents get the
                // password message, and non-OOXML or invalid-operation errors get the
                // damaged-or-encrypted message. Anything else gets the general template-format
                // message.
                if(e instanceof OLE2NotOfficeXmlFileException)
                    view.showErrorNotification(ResManager.loadKDString("无法解析设置密码的文件。", "ImportStartPlugin_44", BOS_IMPORT));
                else if(e instanceof NotOfficeXmlFileException || e instanceof InvalidOperationException)
                    view.showErrorNotification(ResManager.loadKDString("文件已损坏或该文件被安全软件加密，请检查文件。", "ImportStartPlugin_42", BOS_IMPORT));
                else if(e instanceof EncryptedDocumentException)
                    view.showErrorNotification(ResManager.loadKDString("无法解析设置密码的文件。", "ImportStartPlugin_44", BOS_IMPORT));
                else
                    view.showErrorNotification(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。 请检查数据模板：1、Sheet页签中是否存在匹配的单据体；2、同一Sheet页签不能包含多个单据体；3、暂不支持树形单据体。", "ImportStartPlugin_21", BOS_IMPORT));
                // 重置文件名
                getModel().setValue("filename", "");
                getModel().setValue("filepath", "");
                return;
            }
            IDataModel model = getModel();
            // The file name is the part of the url after the last character with code 47.
            // lastIndexOf returns -1 when there is none, so +1 gives 0 and the whole url is kept.
            model.setValue("filename", url.substring(url.lastIndexOf(47) + 1));
            model.setValue("filepath", url);

            // Hides the upload button and shows the result panel once the file is accepted.
            view.setVisible(Boolean.FALSE, new String[]{BTN_UPLOAD});
            view.setVisible(Boolean.TRUE, new String[]{"flexpanelapresult"});
            // 匹配id提示与校验
            checkMatchId(importEntryValid);
            // 保存单据体名称
            getPageCache().put("IMPORT_ENTRY_NAMES_MAP", SerializationUtils.toJsonString(entryNamesMap));
        }
    }

    private boolean isFirePlugin() {
        // Reads the firePlugin show parameter, which decides in validHasData whether data rows are
        // counted or checking stops at the first data row.
        return (Boolean) this.getView().getFormShowParameter().getCustomParam("firePlugin");
    }

    private void validMatchIdColData(SheetHandler.ParsedRow currentRow, ImportEntryValid importEntryValid){
        // Only rows 1 and later of the "table" sheet count; row 0 holds the template identifier
        // that validTable checks.
        if (currentRow.getSheetName().equals("table") && currentRow.getRowNum() >= 1) {
            Map<Integer, String> data = currentRow.getData();
            // Rows with fewer than two cells are skipped.
            if(MapUtils.isEmpty(data) || data.size() < 2)
                return;
            try {
                // 第一列为名称，第二列为行数
                long rows = Long.parseLong(data.get(1));
                // 名称需去掉匹配id后缀
                String matchId = data.get(0);
                // The match-id suffix is removed so the key is the plain entry name. For example,
                // "entryentity_$matchid$" with "12" adds 12 rows under "entryentity".
                if(matchId.contains("_$matchid$")){
                    matchId = matchId.replace("_$matchid$", "");
                }
                importEntryValid.addMatchIdDataRow(matchId, rows);
            } catch (Exception e){
                log.error("匹配id统计报错：" + currentRow.getRowNum(), e);
            }
        }
    }

    private void checkMatchId(ImportEntryValid importEntryValid){
        // 根据导入方式和文件是否包含匹配id给出提示
        String type = (String)  getModel().getValue(IMPORT_TYPE);
        ImportEntryTypeEnum importTypeEnum = ImportEntryTypeEnum.getImportTypeEnum(type);

        // Only match-id counts for real entries of the parent form (sub-entries excluded) are
        // summed. For example, counts {entryentity:3, other:5}, with only entryentity an entry,
        // sum to 3.
        List<String> entryNames = getEntryNames(this.getView().getParentView());
        // 只要有一个单据体有匹配id的，就算有匹配id
        long rows = 0L;
        Map<String, Long> matchIdDataRows = importEntryValid.getMatchIdDataRows();
        for(Map.Entry<String, Long> matchIdRows : matchIdDataRows.entrySet()){
            if(entryNames.contains(matchIdRows.getKey())){
                rows += matchIdRows.getValue();
            }
        }
        boolean hasMatchIdData = rows > 0;
        // The flag is stored as the string "true" or "false".
        getPageCache().put("IMPORT_ENTRY_IS_INCLUDE_MATCH_ID", String.valueOf(hasMatchIdData));
        // Here the tip is non-blocking and the result is not used; the upload stays accepted.
        showMatchIdTips(importTypeEnum, hasMatchIdData, false);
    }

    protected boolean showMatchIdTips(ImportEntryTypeEnum importType, boolean hasMatchIdData, boolean isBlock){
        // Returns false on a mismatch: NEW with match-id data, or OVERRIDE or OVERRIDE_AND_NEW
        // without it. isBlock chooses an error notification over a tip. Any other combination
        // returns true with no message.
        if(importType == ImportEntryTypeEnum.NEW && hasMatchIdData){
            if(isBlock)
                getView().showErrorNotification(ResManager.loadKDString("新增数据时，无需导入匹配id。" , "ImportEntryUploadFilePlugin_0", BOS_IMPORT));
            else
                getView().showTipNotification(ResManager.loadKDString("新增数据时，导入的文件无需包含匹配id，建议更改导入方式或重传文件。" ,
                    "ImportEntryUploadFilePlugin_3", BOS_IMPORT));
            return false;
        } else if(((importType == ImportEntryTypeEnum.OVERRIDE) || (importType == ImportEntryTypeEnum.OVERRIDE_AND_NEW)) && !hasMatchIdData ){
            String msg = ResManager
                    .loadKDString("该文件不含匹配id字段，如需更新数据，请先按导入模板导出匹配id。", "ImportEntryUploadFilePlugin_1", BOS_IMPORT);
            if(isBlock)
                getView().showErrorNotification(msg);
            else
                getView().showTipNotification(msg);
            return false;
        } else
            return true;
    }

    @Override
    public void remove(UploadEvent evt) {
        // Delegates to the UploadListener default behaviour.
        UploadListener.super.remove(evt);
    }

    protected void createOperationLogByStart(boolean status) {
        // Writes the import-start success or failure log entry under the BillFormId show
        // parameter.
        if (status) {
            ImportOperationLog.getInstance().createAppLog(this.getView(), (String) this.getView().getFormShowParameter()
                    .getCustomParam(BILLFORMID), ImportOperationLog.OperationEnum.IMPORT_START_SUCCESS.getOpNameBridge(), ImportOperationLog.OperationEnum.IMPORT_START_SUCCESS.getOpDescFormatBridge());
        } else {
            ImportOperationLog.getInstance().createAppLog(this.getView(), (String) this.getView().getFormShowParameter()
                    .getCustomParam(BILLFORMID), ImportOperationLog.OperationEnum.IMPORT_START_FAIL.getOpNameBridge(), ImportOperationLog.OperationEnum.IMPORT_START_FAIL.getOpDescFormatBridge());
        }
    }

    private void createOpLogAndDelFileByUpload(boolean status, String url) {
        // A successful upload is only logged. A failed one first tries to delete the file with
        // FileHandlerUtil, then logs the file name taken the same way as in upload.
        if (status) {
            ImportOperationLog.getInstance().createAppLog(this.getView(), (String) this.getView().getFormShowParameter()
                            .getCustomParam(BILLFORMID),
                    ImportOperationLog.OperationEnum.UPLOAD_FILE_SUCCESS.getOpNameBridge(),
                    ImportOperationLog.OperationEnum.UPLOAD_FILE_SUCCESS.getOpDescFormatBridge(),
                    url.substring(url.lastIndexOf(47) + 1));
        } else {
            FileHandlerUtil.tryDelFile(url);
            ImportOperationLog.getInstance().createAppLog(this.getView(), (String) this.getView().getFormShowParameter()
                            .getCustomParam(BILLFORMID),
                    ImportOperationLog.OperationEnum.UPLOAD_FILE_FAIL.getOpNameBridge(),
                    ImportOperationLog.OperationEnum.UPLOAD_FILE_FAIL.getOpDescFormatBridge(),
                    url.substring(url.lastIndexOf(47) + 1));
        }

    }

    protected void createNoPermissionOperationLog(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        List<ValidateResult> errList = result.getValidateResult().getValidateErrors();
        // Joins the message of every error info from every validate error, with no separator.
        for (ValidateResult errResult : errList) {
            for (IOperateInfo errInfo : errResult.getAllErrorInfo()) {
                sb.append(errInfo.getMessage());
            }
        }

        String operateInfo = sb.toString();
        // The no-permission log entry is written under the BillFormId show parameter.
        ImportOperationLog.getInstance().createAppLog((String) this.getView().getFormShowParameter().getCustomParam(BILLFORMID),
                ImportOperationLog.OperationEnum.IMPORT_NOPERMISSION_FAIL.getOpNameBridge(), ImportOperationLog.OperationEnum.IMPORT_NOPERMISSION_FAIL.getOpDescFormatBridge());
    }

    /**
     * 查看分录sheet页签有几个有效值，当parentView中存在含有单据标识，记录sheet页签，有效页签不能超过1个
     *
     * @param importEntryValid
     */
    private void validRowOne(SheetHandler.ParsedRow currentRow, ImportEntryValid importEntryValid, Map<String, String> entryNamesMap) {
        // Only the header row (row 0) of a sheet is checked here.
        if (currentRow.getRowNum() != 0) {
            return;
        }

        IFormView view = getView();

        String entryName = currentRow.get(0);
        // An empty first cell means the entry header is in the second cell; hasErrorCol makes
        // later steps read the shifted column.
        if(StringUtils.isEmpty(entryName)) {
            entryName = currentRow.get(1);
            importEntryValid.setHasErrorCol(true);
        }
        // toNextSheetByException always throws, so a null name never reaches split.
        if (entryName == null) {
            // 无效sheet页签，跳过检查。
            toNextSheetByException(ResManager.loadKDString("无效页签，跳过检查。", "ImportStartPlugin_17", BOS_IMPORT));
        }

        // 校验实体标识
        List<String> entryNames = this.getEntryNames(view.getParentView());

        // Header cells have the form "caption # entry key". For example, "Order lines #
        // entryentity" gives key "entryentity", which must be an entry of the parent form.
        String[] splitName = entryName.split(" # ");
        if(splitName.length < 2 || !entryNames.contains(splitName[1]))
            // 无效sheet页签，跳过检查。
            toNextSheetByException(ResManager.loadKDString("无效页签，跳过检查。", "ImportStartPlugin_17", BOS_IMPORT));

        String entryNameTmp = splitName[1];
        EntityType entityType = view.getParentView().getModel().getDataEntityType().getAllEntities().get(entryNameTmp);
        // Tree entries and link entries make the whole file invalid, not just this sheet.
        if (entityType instanceof TreeEntryType || entityType instanceof LinkEntryType)
            throw new KDBizException(ResManager.loadKDString("数据模板sheet工作表中存在树形单据体或查询实体，暂不支持导入。", "ImportStartPlugin_24", BOS_IMPORT));


        // The same entry key on two sheets rejects the file.
        if (importEntryValid.getEntryNames().contains(entryNameTmp))
            throw new KDBizException(ResManager.loadKDString("数据模板工作表中存在名称相同的单据体。", "ImportStartPlugin_20", BOS_IMPORT));
        importEntryValid.getEntryNames().add(entryNameTmp);
        // 判断单个sheet下是否有多个单据体，约定列名格式：记录名 # 单据标识
        long entrys = currentRow.getData().values().stream()
                .filter(s -> s.split(" # ").length == 2 && entryNames.contains(s.split(" # ")[1])).count();
        if (entrys > 1)
            throw new KDBizException(ResManager.loadKDString("数据模板sheet工作表中存在多个单据体。", "ImportStartPlugin_25", BOS_IMPORT));

        // Moves the step counter that validRowTwo and validRowThree require to be 1 and 2.
        importEntryValid.setValidSeq(importEntryValid.getValidSeq() + 1);

        // Maps entry key to caption, for example "entryentity" to "Order lines"; upload saves this
        // map in the page cache.
        entryNamesMap.put(splitName[1], splitName[0]);
    }

    private void toNextSheetByException(String msg) {
        // Throws a KDBizException whose ErrorCode is "nextSheet", which ends the remaining checks
        // for the current row.
        throw new KDBizException(new ErrorCode("nextSheet", msg));
    }

    private void validRowTwo(SheetHandler.ParsedRow currentRow, ImportEntryValid importEntryValid) {
        // Runs on row 1 only when the step counter is exactly 1.
        if (currentRow.getRowNum() != 1 || importEntryValid.getValidSeq() != 1) {
            return;
        }
        IFormView view = getView();
        Map<Integer, String> commentRow = currentRow.getData();

        // The comment cell is column 1 when the header was shifted, else column 0. Its "#SetNULL"
        // marker is stored as "true" or "false" in the page cache.
        String specialComment = commentRow.get(Boolean.TRUE.equals(importEntryValid.getHasErrorCol()) ? 1 : 0);
        if(specialComment != null)
            view.getPageCache().put("SetNULL", String.valueOf(specialComment.contains("#SetNULL")));

        importEntryValid.setValidSeq(importEntryValid.getValidSeq() + 1);
    }

    private void validRowThree(SheetHandler.ParsedRow currentRow, ImportEntryValid importEntryValid) {
        // Runs on row 2 only when the step counter is exactly 2; an empty row throws the nextSheet
        // error.
        if (currentRow.getRowNum() != 2 || importEntryValid.getValidSeq() != 2) {
            return;
        }
        if (currentRow.isEmpty())
            toNextSheetByException(ResManager.loadKDString("无效页签，跳过检查。", "ImportStartPlugin_17", BOS_IMPORT));
        importEntryValid.setValidSeq(importEntryValid.getValidSeq() + 1);
    }

    private void validRowFour(SheetHandler.ParsedRow currentRow, ImportEntryValid importEntryValid) {
        // Row 3 has no step-counter condition; an empty row throws the nextSheet error, otherwise
        // the counter advances.
        if (currentRow.getRowNum() != 3) {
            return;
        }
        if (currentRow.isEmpty())
            toNextSheetByException(ResManager.loadKDString("无效页签，跳过检查。", "ImportStartPlugin_17", BOS_IMPORT));
        importEntryValid.setValidSeq(importEntryValid.getValidSeq() + 1);
    }

    private void validHasData(SheetHandler.ParsedRow currentRow, ImportEntryValid importEntryValid) {
        // Rows 0 to 3 are template rows; data starts at row 4.
        if(currentRow.getRowNum() <= 3)
            return;

        // With a shifted header, column 0 is dropped before the empty test, so a value in that
        // column alone does not count as data.
        if (importEntryValid.getHasErrorCol()) {

            Map<Integer, String> data = currentRow.getData();
            data.remove(0);
        }
        // A non-empty row marks the file as having data and records its sheet name.
        if (!currentRow.isEmpty()) {
            importEntryValid.setHasData(true);
            importEntryValid.setHasAnySheetValid(Boolean.TRUE);
            importEntryValid.getValidSheetNames().add(currentRow.getSheetName());
            // When firePlugin is true, data rows are counted per sheet and the 5001st row rejects
            // the file. Otherwise the first data row throws the nextSheet error, since one row is
            // enough.
            if(isFirePlugin()) {
                importEntryValid.addDataRow(currentRow.getSheetName());
                // 单个页签的数据不能超过5000行
                if(importEntryValid.getDataRows(currentRow.getSheetName()) > 5000){
                    throw new KDBizException(ResManager.loadKDString("当前导入单据体数据超过5000行，请调整导入模板数据分多次导入。", "ImportEntryUploadFilePlugin_4", BOS_IMPORT));
                }
                return;
            } else
                toNextSheetByException(ResManager.loadKDString("文件合法，无需继续检查", "ImportStartPlugin_9", BOS_IMPORT));
        }
    }

    private void validTable(SheetHandler.ParsedRow currentRow) {
        // Only row 0 of the "table" sheet is checked here.
        if (!currentRow.getSheetName().equals("table") || currentRow.getRowNum() != 0) {
            return;
        }
        String tableName = currentRow.get(0);
        if (tableName == null) {
            throw new KDBizException(ResManager.loadKDString("数据模板table工作表中的单据标识与当前单据不匹配。", "ImportEntryUploadFilePlugin_2", BOS_IMPORT));
        }
        IFormView view = getView().getParentView();
        String name = view.getModel().getDataEntityType().getName();
        // The text after the last "#" in cell 0, trimmed, must equal the parent form's entity
        // name; for example, "Sales order#sm_salorder" must match "sm_salorder". A missing cell or
        // a mismatch rejects the file.
        String[] splitTableName = tableName.split("#");
        if (splitTableName.length <= 0 || !name.equals(splitTableName[splitTableName.length - 1].trim())) {
            throw new KDBizException(ResManager.loadKDString("数据模板table工作表中的单据标识与当前单据不匹配。", "ImportEntryUploadFilePlugin_2", BOS_IMPORT));
        }
    }

    /**
     * 获得单据中的所有单据体名称（不含子单据体）
     */
    private List<String> getEntryNames(IFormView view) {
        // Keeps EntryType entities that are not SubEntryType and returns their names; this list
        // decides which sheet headers and match-id counts are accepted.
        Map<String, EntityType> allEntities = view.getModel().getDataEntityType().getAllEntities();
        List<String> entryNames = allEntities.values().stream()
                .filter(entityType -> (entityType instanceof EntryType) && !(entityType instanceof SubEntryType))
                .map(DynamicObjectType::getName).collect(Collectors.toList());
        return entryNames;
    }
}
