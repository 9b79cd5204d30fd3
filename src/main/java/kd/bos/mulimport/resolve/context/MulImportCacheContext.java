/*
 * Holds the state shared by one multi-entity Excel import: the file's location, name, path and
 * type, the error file location, per-entity results, the set of finished entities, a plugin chosen
 * by scheme number, and a base-data permission flag read once at construction. Callers reach the
 * collections through getters and change them in place. The three feedbackProgress overloads push
 * progress, status text and finished entities into the view's page cache, each under its own key.
 * The constructor is protected, so instances come from subclasses.
 */
package kd.bos.mulimport.resolve.context;

import com.alibaba.excel.support.ExcelTypeEnum;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.mulimport.background.MulImportProgress;
import kd.bos.mulimport.extplugin.IMulImportPlugin;
import kd.bos.mulimport.extplugin.MulImportExtPluginService;
import kd.bos.mulimport.resolve.model.MulEntityImportingInfo;
import kd.bos.mulimport.result.model.MulEntityImportResult;
import kd.bos.service.ServiceFactory;

public class MulImportCacheContext {


    /**
     * System parameter read in the constructor; only a value equal to Boolean.TRUE turns checking
     * on.
     */
    private static final String IMPORT_BASEDATA_CHECKPERM = "import_basedata_checkperm";

    private String fileUrl;

    private String excelPath;

    private String fileName;

    private String errorFileUrl;

    private ExcelTypeEnum excelTypeEnum;

    /**
     * Package-private and set only in the constructor; false when the parameter is missing, null
     * or any value other than Boolean.TRUE.
     */
    boolean checkBaseDataPerm ;

    /**
     * LinkedHashSet keeps strings in insertion order and drops duplicates.
     */
    private Set<String> entityNumberSet;

    /**
     * LinkedHashMap, so iteration follows the order in which keys were first put.
     */
    private Map<String, MulEntityImportResult> entityImportResult;

    /**
     * Stays null until setSchemeNumber finds a plugin for a scheme.
     */
    private IMulImportPlugin plugin;

    private String schemeNumber;

    private MulImportProgress importProgress;

    /**
     * Plain HashSet with no order; setFinishEntity can swap in another set.
     */
    private Set<String> finishEntity;

    private final IFormView view;

    protected MulImportCacheContext(String fileUrl, ExcelTypeEnum excelTypeEnum, IFormView view) {
        // The collections are created here, so their getters return non-null objects unless
        // setFinishEntity is given null.
        this.entityNumberSet = new LinkedHashSet<>();
        this.entityImportResult = new LinkedHashMap<>();
        this.finishEntity = new HashSet<>();
        // 根据系统参数决定是否校验基础资料权限
        this.checkBaseDataPerm = Boolean.TRUE.equals(ServiceFactory.getService(SystemParamService.class).loadPublicParameterFromCache(IMPORT_BASEDATA_CHECKPERM));
        this.fileUrl = fileUrl;
        this.excelTypeEnum = excelTypeEnum;
        this.view = view;
    }


    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getErrorFileUrl() {
        return errorFileUrl;
    }

    public void setErrorFileUrl(String errorFileUrl) {
        this.errorFileUrl = errorFileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public ExcelTypeEnum getExcelTypeEnum() {
        return excelTypeEnum;
    }

    public void setExcelTypeEnum(ExcelTypeEnum excelTypeEnum) {
        this.excelTypeEnum = excelTypeEnum;
    }

    public boolean isCheckBaseDataPerm() {
        return checkBaseDataPerm;
    }

    /**
     * Returns the live set, not a copy; callers add to it directly.
     */
    public Set<String> getEntityNumberSet() {
        return entityNumberSet;
    }

    /**
     * Returns the live map; results put by callers stay in this context.
     */
    public Map<String, MulEntityImportResult> getEntityImportResult() {
        return entityImportResult;
    }

    public IFormView getView() {
        return view;
    }


    public IMulImportPlugin getPlugin() {
        return plugin;
    }


    public String getExcelPath() {
        return excelPath;
    }

    public void setExcelPath(String excelPath) {
        this.excelPath = excelPath;
    }

    /**
     * 页面缓存键名称
     */
    private static final String CACHE_KEY_PROGRESS = "Cache_Multi_Import_Progress";
    /**
     * Status text is stored as given, unlike the serialized progress entry.
     */
    private static final String CACHE_KEY_STATUS = "Cache_Multi_Import_Status";
    private static final String CACHE_MULTI_IMPORT_ENTITY_STATUS = "CACHE_MULTI_IMPORT_ENTITY_STATUS";

    public String getSchemeNumber() {
        return schemeNumber;
    }

    /**
     * Each call builds a new MulImportExtPluginService for the lookup; when it returns null the
     * earlier plugin is kept, so getPlugin may still hold the plugin of a previous scheme.
     */
    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
        MulImportExtPluginService mulImportExtPluginService = new MulImportExtPluginService();
        IMulImportPlugin importPlugin = mulImportExtPluginService.getPlugin(schemeNumber);
        if (importPlugin != null) {
            this.plugin = importPlugin;
        }

    }

    /**
     * 进度反馈
     */
    public void feedbackProgress(int wholeDataNum, List<MulEntityImportingInfo> entityProgressInfos, boolean isFirstImport) {
        // The three values are packed into one map and stored as a Base64 string, so a reader must
        // deserialize it and read the keys wholeDataNum, entityProgressInfos and isFirstImport.
        Map<String, Object> progressInfo = new HashMap<>();
        progressInfo.put("wholeDataNum", wholeDataNum);
        progressInfo.put("entityProgressInfos", entityProgressInfos);
        progressInfo.put("isFirstImport", isFirstImport);
        view.getPageCache().put(CACHE_KEY_PROGRESS, SerializationUtils.serializeToBase64(progressInfo));
    }

    public void feedbackProgress(String status) {
        view.getPageCache().put(CACHE_KEY_STATUS, status);
    }

    public void feedbackProgress(Set<String> finishEntity) {
        // Stores the set passed in as JSON, which need not be the finishEntity field.
        view.getPageCache().put(CACHE_MULTI_IMPORT_ENTITY_STATUS, (SerializationUtils.toJsonString(finishEntity)));
    }

    public MulImportProgress getImportProgress() {
        return importProgress;
    }

    public void setImportProgress(MulImportProgress importProgress) {
        this.importProgress = importProgress;
    }

    public Set<String> getFinishEntity() {
        return finishEntity;
    }

    public void setFinishEntity(Set<String> finishEntity) {
        this.finishEntity = finishEntity;
    }
}
