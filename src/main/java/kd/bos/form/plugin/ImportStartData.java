/*
 * Works out the defaults an import start form shows for import type and override key fields. It
 * draws on the form's custom parameters and, when one is configured, its batch import plugin. The
 * result lives as JSON in the page cache under importStartData. getInstance either parses that
 * JSON or builds and resolves a new instance, lets the caller change it, and then writes it back.
 * CustomParamData gathers the show parameters the plugin needs, and the two enums name the import
 * type and the source of the key fields. The public no-arg constructors and the setters are what
 * fastjson uses to rebuild the cached copy.
 */
package kd.bos.form.plugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.plugin.IImportDataPlugin;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.IImportDataPluginSupportKS;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.script.ProjectInitializerManager;
import kd.sdk.kingscript.host.HostObjectUtil;
import kd.sdk.kingscript.host.ScriptProxyFactory;

public class ImportStartData {
    /**
     * Custom parameter names read from the show parameter; KEYFIELDS is also the lockKeys entry
     * that locks the key field.
     */
    public static final String CHECKRIGHTAPPID = "CheckRightAppId";
    public static final String LISTNAME = "ListName";
    public static final String IMPORTPLUGIN_TYPE = "ImportPlugin_type";
    public static final String BILLFORMID = "BillFormId";
    public static final String IMPORTPLUGIN = "ImportPlugin";
    public static final String KEYFIELDS = "keyfields";
    /**
     * Page cache key holding this object's JSON between requests.
     */
    public static final String PAGECACHE_FOR_IMPORT_START_DATA = "importStartData";

    // 以下字段控制界面观察到的表现
    // 字段的控制方式
    private ImportStartFieldControlEnum fieldControl;
    // 覆写字段是否锁定
    private boolean fieldLock;
    // 业务插件是否已设置覆写字段
    private boolean busiPluginSetField;
    // 界面覆写方式默认值
    private ImportStartTypeEnum importTypeEnum;
    // 覆写字段可选项
    private List<ComboItem> keyfieldItems;
    // 覆写字段默认值
    private String keyfields;
    // 覆写字段lock可选项
    private List<String> lockKeys;

    // 自身参数
    private CustomParamData customParamData;

    /**
     * Never assigned by resolve; only its setter or the cached JSON fills it.
     */
    private String keyfieldsFromBillParam;

    /**
     * Used by fastjson when cached JSON is parsed; fields then come only from the JSON, and
     * resolve is not run.
     */
    public ImportStartData() {
    }

    /**
     * Starts with empty option lists and the NEW type, which stay as they are when resolve finds
     * no usable plugin.
     */
    private ImportStartData(AbstractFormPlugin formPlugin) {
        keyfieldItems = new ArrayList<>(0);
        lockKeys = new ArrayList<>(0);
        importTypeEnum = ImportStartTypeEnum.NEW;
        resolve(formPlugin);
    }

    /**
     * Only the first call in a page consults the plugin. Later calls reuse the cached JSON, so
     * changes the consumer makes persist across requests.
     */
    public static void getInstance(AbstractFormPlugin formPlugin, Consumer<ImportStartData> consumer) {
        ImportStartData instants = getInstance(formPlugin);
        consumer.accept(instants);
        refresh(formPlugin.getPageCache(), instants);
    }

    private static ImportStartData getInstance(AbstractFormPlugin formPlugin) {
        IPageCache pageCache = formPlugin.getPageCache();
        String jsonString = pageCache.get(PAGECACHE_FOR_IMPORT_START_DATA);
        if (StringUtils.isNotBlank(jsonString)) {
            return JSON.parseObject(jsonString, ImportStartData.class);
        }
        return new ImportStartData(formPlugin);
    }

    private static void refresh(IPageCache pageCache, ImportStartData importStartData) {
        // fastjson serializes through the getters, so only properties with a getter reach the
        // cache.
        String jsonString = JSON.toJSONString(importStartData);
        pageCache.put(PAGECACHE_FOR_IMPORT_START_DATA, jsonString);
    }

    /**
     * Leaves the defaults untouched when no plugin name is found or the plugin is not a
     * BatchImportPlugin; otherwise copies the plugin's defaults into this object.
     */
    public void resolve(AbstractFormPlugin formPlugin) {
        customParamData = new CustomParamData(formPlugin);

        String pluginName = customParamData.pluginName;
        if (StringUtils.isBlank(pluginName)) {
            return;
        }
        String pluginImportType;
        IImportDataPlugin pluginCheck;
        IImportDataPlugin plugin;
        // Type 4 marks a script plugin. The proxy is what gets called, while its host object is
        // what the BatchImportPlugin check inspects. Any other type loads a singleton of the named
        // class.
        if (StringUtils.equals(customParamData.getImportPluginType(), String.valueOf(4))) {
            plugin = (IImportDataPlugin) ScriptProxyFactory.createPluginProxy(pluginName, ProjectInitializerManager::getEngineAutoDebug);
            pluginCheck = (IImportDataPlugin) HostObjectUtil.getHostObject(plugin);
        } else {
            plugin = (IImportDataPlugin) TypesContainer.getOrRegisterSingletonInstance(pluginName);
            pluginCheck = plugin;
        }
        if (!(pluginCheck instanceof BatchImportPlugin)) {
            return;
        }
        // The called object itself is cast, not the host object that was checked.
        IImportDataPluginSupportKS batchPlugin = (IImportDataPluginSupportKS) plugin;

        // 从导入插件取得界面覆写方式、覆写字段可选项、覆写字段默认值及锁定项
        Operations ops = EntityMetadataCache.getDataEntityOperations(FormMetadataCache.getFormConfig(customParamData.billFormId).getEntityTypeId());
        // The context carries the entity's save operation and the caller's app ids; it is handed
        // to the plugin before any of its defaults are requested.
        ImportContext importContext = new ImportContext(formPlugin.getView(), null,
                customParamData.appid, customParamData.checkrightappid, customParamData.listName,
                customParamData.billFormId, ops.getSave(), null);
        importContext.setFormShowParameterAppId(this.customParamData.formShowParameterAppId);

        batchPlugin.setContext(RequestContext.get(), importContext, null);

        pluginImportType = batchPlugin.getDefaultImportType();
        // An unknown or null type maps to DEFAULT rather than keeping NEW.
        importTypeEnum = ImportStartTypeEnum.getEnum(pluginImportType);
        // Copied into a new list, so adding or removing items here leaves the plugin's own list
        // unchanged.
        keyfieldItems = new ArrayList<>(batchPlugin.getOverrideFieldsConfig());
        keyfields = batchPlugin.getDefaultKeyFields();
        lockKeys = batchPlugin.getDefaultLockUIs();

        // Only a non-blank default key field marks the plugin as the source (FORM_BUSINESS). The
        // lock applies only then, and only when lockKeys contains keyfields.
        if (StringUtils.isNotBlank(keyfields)) {
            busiPluginSetField = true;
            fieldControl = ImportStartFieldControlEnum.FORM_BUSINESS;

            // 当lockKeys中包含覆写字段时，锁定覆写字段
            if (lockKeys.contains(KEYFIELDS)) {
                fieldLock = true;
            }
        }
    }

    /**
     * 自定义参数解析类
     */
    public static class CustomParamData {
        //服务类应用id（标识元数据应用id）
        protected String appid;
        //权限应用id（标识权限应用id）
        protected String checkrightappid;
        //单据标识
        protected String billFormId;
        //列表
        protected String listName;
        //导入插件类型
        protected String importPluginType;
        /**
         * Class name of the import plugin: the ImportPlugin parameter, or else the first enabled
         * entry of plugins.
         */
        protected String pluginName;
        // 应用ID
        protected String serviceAppId;
        // 应用ID(完整的应用id)
        protected String formShowParameterAppId;

        public CustomParamData() {
        }

        /**
         * Resolves immediately; the public no-arg constructor is kept for JSON rebuilding.
         */
        protected CustomParamData(AbstractFormPlugin formPlugin) {
            resolve(formPlugin);
        }

        public void resolve(AbstractFormPlugin formPlugin) {
            FormShowParameter showParam = formPlugin.getView().getFormShowParameter();

            // appid comes from the ServiceAppId custom parameter, while serviceAppId comes from
            // the show parameter's own getter, so the two can differ.
            appid = (String) showParam.getCustomParam("ServiceAppId");
            checkrightappid = (String) showParam.getCustomParam(CHECKRIGHTAPPID);
            billFormId = (String) showParam.getCustomParam(BILLFORMID);
            listName = (String) showParam.getCustomParam(LISTNAME);

            importPluginType = (String) showParam.getCustomParam(IMPORTPLUGIN_TYPE);
            pluginName = getImportPlugin(showParam);
            serviceAppId = showParam.getServiceAppId();
            formShowParameterAppId = showParam.getAppId();
        }

        /**
         * For example, with ImportPlugin blank and plugins holding {Enabled:false, ClassName:A}
         * then {Enabled:true, ClassName:B}, B is returned. An Enabled value other than
         * Boolean.TRUE is skipped, and with no match the blank ImportPlugin value itself is
         * returned.
         */
        private String getImportPlugin(FormShowParameter showParam) {
            //未指定ImportPlugin时，取plugins参数中第一个启用的插件
            String pluginName = (String) showParam.getCustomParam(IMPORTPLUGIN);
            if (StringUtils.isBlank(pluginName)) {
                List<Map<String, Object>> plugins = (List<Map<String, Object>>) showParam.getCustomParam("plugins");
                if (plugins != null) {
                    for (Map<String, Object> p : plugins) {
                        if (Boolean.TRUE.equals(p.get("Enabled"))) {
                            return (String) p.get("ClassName");
                        }
                    }
                }
            }
            return pluginName;
        }

        public String getAppid() {
            return appid;
        }

        public String getCheckrightappid() {
            return checkrightappid;
        }

        public String getBillFormId() {
            return billFormId;
        }

        public String getListName() {
            return listName;
        }

        public String getPluginName() {
            return pluginName;
        }

        public String getServiceAppId() {
            return serviceAppId;
        }

        public String getFormShowParameterAppId() {
            return formShowParameterAppId;
        }

        public String getImportPluginType() {
            return importPluginType;
        }

        public void setAppid(String appid) {
            this.appid = appid;
        }

        public void setCheckrightappid(String checkrightappid) {
            this.checkrightappid = checkrightappid;
        }

        public void setBillFormId(String billFormId) {
            this.billFormId = billFormId;
        }

        public void setListName(String listName) {
            this.listName = listName;
        }

        public void setPluginName(String pluginName) {
            this.pluginName = pluginName;
        }

        public void setServiceAppId(String serviceAppId) {
            this.serviceAppId = serviceAppId;
        }

        public void setFormShowParameterAppId(String formShowParameterAppId) {
            this.formShowParameterAppId = formShowParameterAppId;
        }
    }

    /**
     * 导入内容覆写策略
     */
    public enum ImportStartTypeEnum {
        /**
         * 新增
         */
        NEW("new"),

        /**
         * 重写
         */
        OVERRIDE("override"),

        /**
         * 新增+重写
         */
        OVERRIDENEW("overridenew"),

        /**
         * 空字符串
         */
        DEFAULT("");

        private final String type;

        ImportStartTypeEnum(String desc) {
            this.type = desc;
        }

        /**
         * Checks each constant in declaration order with a case-sensitive equals: "overridenew"
         * gives OVERRIDENEW, while "Override", null or any unknown text gives DEFAULT.
         */
        public static ImportStartTypeEnum getEnum(String desc) {
            for (ImportStartTypeEnum value : ImportStartTypeEnum.values()) {
                if (value.getType().equals(desc)) {
                    return value;
                }
            }
            return DEFAULT;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * 覆写字段的控制来源
     */
    public enum ImportStartFieldControlEnum {
        /**
         * 业务插件设置的覆写字段
         */
        FORM_BUSINESS(1),

        /**
         * 单据参数中设置的覆写字段
         */
        FORM_BILLPARAM(2),

        /**
         * resolve only ever assigns FORM_BUSINESS; FORM_BILLPARAM reaches an instance only through
         * setFieldControl or cached JSON.
         */
        ;

        private final int type;

        ImportStartFieldControlEnum(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * These accessors feed both the callers and the JSON written by refresh; the setters are used
     * when that JSON is parsed and by consumers passed to getInstance.
     */
    public ImportStartFieldControlEnum getFieldControl() {
        return fieldControl;
    }

    public boolean isFieldLock() {
        return fieldLock;
    }

    public boolean isBusiPluginSetField() {
        return busiPluginSetField;
    }

    public ImportStartTypeEnum getImportTypeEnum() {
        return importTypeEnum;
    }

    public List<ComboItem> getKeyfieldItems() {
        return keyfieldItems;
    }

    public String getKeyfields() {
        return keyfields;
    }

    public List<String> getLockKeys() {
        return lockKeys;
    }

    public CustomParamData getCustomParamData() {
        return customParamData;
    }

    public void setKeyfields(String keyfields) {
        this.keyfields = keyfields;
    }

    public void setFieldControl(ImportStartFieldControlEnum fieldControl) {
        this.fieldControl = fieldControl;
    }

    public void setImportTypeEnum(ImportStartTypeEnum importTypeEnum) {
        this.importTypeEnum = importTypeEnum;
    }

    public void setCustomParamData(CustomParamData customParamData) {
        this.customParamData = customParamData;
    }

    public void setFieldLock(boolean fieldLock) {
        this.fieldLock = fieldLock;
    }

    public void setBusiPluginSetField(boolean busiPluginSetField) {
        this.busiPluginSetField = busiPluginSetField;
    }

    public void setKeyfieldItems(List<ComboItem> keyfieldItems) {
        this.keyfieldItems = keyfieldItems;
    }

    public void setLockKeys(List<String> lockKeys) {
        this.lockKeys = lockKeys;
    }

    public void setKeyfieldsFromBillParam(String keyfieldsFromBillParam) {
        this.keyfieldsFromBillParam = keyfieldsFromBillParam;
    }

    public String getKeyfieldsFromBillParam() {
        return keyfieldsFromBillParam;
    }
}
