/*
 * Runs the import start form: the user picks an import mode and match-rule fields, uploads an
 * Excel template plus optional image and attachment zip packages, then starts the import.
 * afterCreateNewData and init fill the match-rule combo; propertyChanged keeps that combo in step
 * with the chosen mode. upload parses the workbook row by row through handleDataRow, which fills
 * allFieldNumber, allFieldName and page-cache flags. Those results later decide which zip panels
 * appear, the sensitive-field check and the entry-ID confirmation. The btnok click validates the
 * form and importData opens the importing form; "uoloading_" page-cache flags block reset and
 * import while a zip is still uploading.
 */
package kd.bos.form.plugin;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import kd.bos.attachment.FileTypeEnum;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.export.util.ImpExpAttachmentUtil;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.lang.Lang;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.mulimport.stepplugin.MulImportAutoDeleteFile;
import kd.bos.mulimport.stepplugin.util.MulImportStepPluginUtil;
import kd.bos.param.ParameterReader;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.extend.importdata.FileImportExtensionFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.svc.util.FileHandlerUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.utils.ImportPluginUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidOperationException;
import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.openxml4j.exceptions.OLE2NotOfficeXmlFileException;

/**
 * Registered as the upload listener of three upload controls and as the confirm callback for the
 * reset and import confirmations; validatePermission and doFailCheckRight come from the parent
 * permission plugin.
 */
public class ImportStartPlugin extends ImportPermissionPlugin implements UploadListener, IConfirmCallBack {
    /**
     * Keys of the image and attachment zip upload areas; upload shows them only when template
     * columns map to picture or attachment fields, or to an attachment panel.
     */
    public static final String FLEXPANELAPIMGZIP = "flexpanelapimgzip";
    public static final String FLEXPANELAPATTZIP = "flexpanelapattzip";
    // 图片压缩包标签
    public static final String FILEIMGZIPTIP = "fileimgziptip";
    // 选择图片按钮
    public static final String BTNIMGZIP = "btnimgzip";
    // 选择附件按钮
    public static final String BTNATTZIP = "btnattzip";
    // 删除图片按钮
    public static final String BTNIMGZIPDELETE = "btnimgzipdelete";
    // 删除附件按钮
    public static final String BTNATTZIPDELETE = "btnattzipdelete";
    // 压缩包名称
    public static final String TEXTZIPFILENAME = "textzipfilename";
    // 压缩包名称 附件
    public static final String TEXTZIPFILENAMEATT = "TEXTZIPFILENAMEATT";
    // 图片文件路径
    public static final String FILEPATHIMGZIP = "filepathimgzip";
    // 附件文件路径
    public static final String FILEPATHATTZIP = "filepathattzip";
    // 导入信息面板
    public static final String VECTORAPIMG = "vectorapimg";
    // 导入信息面板 - 成功
    public static final String FILEPANELUPLOADSUCCESS = "filepaneluploadsuccess";
    // 导入信息面板 - 图片 - 成功
    public static final String FLEXAPIMGSUCCEED = "flexapimgsucceed";
    public static final String FLEXAPATTSUCCEED = "flexapattsucceed";
    // 重新上传文件按钮
    public static final String BTNRESETFILE = "btnresetfile";

    /**
     * Panels that show the chosen zip name; setZipFileName shows them when an upload begins and
     * resetZipFields hides them again.
     */
    private static final String FLEX_IMG_ZIP_NAME = "flexpanelapimg";
    private static final String FLEX_ATT_ZIP_NAME = "flexpanelapatt";
    private static final String FILE_ATT_ZIP_TIP = "fileattziptip";

    /**
     * Custom parameter key that is passed on unchanged to the template download form and the
     * importing form.
     */
    private static final String IMPORTPLUGIN_TYPE = "ImportPlugin_type";

    private static final Log log = LogFactory.getLog(ImportStartPlugin.class);

    /**
     * Suffixes accepted for entries of an image zip; isImgName compares them with the lower-cased
     * entry name.
     */
    private static final String[] imgNameArrs = new String[]{".bmp", ".gif", ".jpg", ".png", ".jpeg"};

    /**
     * 模版字段对应索引
     */
    private final Map<Integer, String> allFieldNumber = new HashMap<>(16);
    /**
     * Column index to display name of the template fields. It is filled by getHeadField for old
     * templates and replaced wholesale by row 3 for new ones; validSensitiveFields reads it to
     * build its messages.
     */
    private Map<Integer, String> allFieldName = new HashMap<>(16);

    /**
     * Shared pool, from 1 to 12 threads, used to delete uploaded files in the background when the
     * form closes.
     */
    protected static ThreadPool InitThreadPool =
        ThreadPools.newCachedThreadPool("ImportInitThreadPool", 1, 12);

    private static final String BOS_IMPORT = "bos-import";
    private static final String FILEPANEL = "filepanel";
    private static final String FLEXPANELAPTIP = "flexpanelaptip";
    /**
     * Page-cache keys set from keywords in the template's comment row and forwarded as import
     * options; the same literals are written in handleDataRow.
     */
    private static final String OPTION_KEYFIELDS = "KeyFields";
    private static final String OPTION_OVERRIDEENTRY = "OverrideEntry";
    private static final String OPTION_SETNULL = "SetNULL";
    private static final String OPTION_SPLITSUBENTRIES = "SplitSubEntries";
    private static final String IMPORTTYPE = "importtype";
    private static final String IMPORTPLUGIN = "ImportPlugin";
    private static final String FILEPATH = "filepath";
    private static final String BTN_CLOSE_TIPS = "btnclosetips";
    private static final String FLEX_UPDATE_TIP = "updatetipspanel";
    /**
     * Template format error, raised whenever a header row fails validation or no entity row was
     * seen.
     */
    private final String IMPORTSTARTPLUGIN_0 = ResManager.loadKDString(
        "数据模板格式错误，请上传正确格式的数据模板。 请检查数据模板：1、数据模板与单据实体是否匹配；2、数据模板是否在第一个工作表。",
        "ImportStartPlugin_0", BOS_IMPORT, new Object[0]);
    private final String IMPORTSTARTPLUGIN_1 = ResManager.loadKDString("文件已损坏或该文件被安全软件加密，请检查文件。",
        "ImportStartPlugin_42", BOS_IMPORT, new Object[0]);
    private final String IMPORTSTARTPLUGIN_2 = ResManager.loadKDString("无法解析设置密码的文件。", "ImportStartPlugin_44",
        BOS_IMPORT, new Object[0]);
    private final String IMPORTSTARTPLUGIN_3 = ResManager.loadKDString("文件解析出现未知异常，请查询日志分析。",
        "ImportStartPlugin_45", BOS_IMPORT, new Object[0]);

    /**
     * Distributed cache into which beforeUpload writes a per-page import marker.
     */
    private static final DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
        .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
    /**
     * Click keys that leave this form and open the multi-entity import page.
     */
    private static final String USECUSTPLABEL = "usecustplabel";
    private static final String USECUSTPVECTOR = "usecustpvector";

    @Override
    public void initialize() {
        // Click listeners cover the action buttons; btnupload receives the Excel template, while
        // BTNIMGZIP and BTNATTZIP receive the image and attachment zips.
        this.addClickListeners(new String[] {"btnok", "btndownload", BTNRESETFILE, BTNIMGZIPDELETE,
            BTNATTZIPDELETE, "btnclosetips", "usercustppanel", "usecustplabel", "usecustpvector"});
        Image label = getControl("btnupload");
        Vector imgZipImageLabel = getControl(BTNIMGZIP);
        Vector attZipImageLabel = getControl(BTNATTZIP);
        label.addUploadListener(this);
        imgZipImageLabel.addUploadListener(this);
        attZipImageLabel.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 隐藏非文件面板
        this.getView()
            .setVisible(Boolean.FALSE,
                new String[] {FILEPANEL, FLEXPANELAPTIP, FLEXPANELAPIMGZIP, FLEXAPIMGSUCCEED,
                    FLEXPANELAPATTZIP, FLEXAPATTSUCCEED, FLEX_UPDATE_TIP});

        FormShowParameter currShowParameter = this.getView().getFormShowParameter();
        String entityNum = (String)currShowParameter.getCustomParam("BillFormId");
        MetadataService metadataService =
                (MetadataService)ServiceFactory.getService(MetadataService.class);
        // The multi-entity entry stays visible only when the bill has a save operation and is not
        // in the hidden-entity list.
        String saveOpConfig = metadataService.loadEntityOperationMeta(entityNum, "save");
        // 无保存操作或被隐藏的实体不显示多实体导入入口
        if (StringUtils.isBlank(saveOpConfig) || MulImportStepPluginUtil.queryHideEntity().contains(entityNum)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"usecustplabel"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"usecustpvector"});
        }
        // The callback receives this form's ImportStartData, which holds the custom parameters,
        // the match-rule items, the lock keys and the current import mode.
        ImportStartData.getInstance(this, importStartData -> {
            Label title = getControl("title");
            // For en_US, two non-breaking spaces are put in front of the list name in the title.
            if (Lang.en_US == RequestContext.get().getLang()) {
                title.setText("&nbsp;&nbsp;" + importStartData.getCustomParamData().getListName());
            } else {
                title.setText(importStartData.getCustomParamData().getListName());
            }
            init(importStartData);
        });
    }

    /**
     * Builds the match-rule combo and sets the initial mode and key fields. The order matters:
     * getKeyFields can add "keyfields" to the lock keys, so it runs before the lock keys are
     * disabled.
     */
    private void init(ImportStartData importStartData) {
        // 获取单据entity
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(importStartData.getCustomParamData().getBillFormId());

        String entityFormId = importStartData.getCustomParamData().getBillFormId();
        // A query entity takes its rule fields from the underlying entity it names, so metadata is
        // read for that name rather than for the form ID.
        if (entityType instanceof QueryEntityType) {
            QueryEntityType queryEntityType = (QueryEntityType)entityType;
            entityFormId = queryEntityType.getEntityName();
        }

        // 匹配规则添加值
        List<ComboItem> keyfieldItems = importStartData.getKeyfieldItems();
        // Items are built from metadata only when ImportStartData has none yet. Only properties
        // whose names are in the override-field set become options.
        if (CollectionUtils.isEmpty(keyfieldItems)) {
            // 过滤所有+可重的字段
            EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(entityFormId, MetaCategory.Entity), MetaCategory.Entity);
            List<EntityItem<?>> entityItems = entityMetadata.getItems();
            Map<String, String> entityMap = new HashMap<>(entityItems.size());
            entityItems.forEach(item -> entityMap.put(item.getKey(), item.getName().getLocaleValue()));
            Set<String> itemSet = ImportPluginUtils.getOverrideFields(entityItems);
            // Caches field key to localized name as JSON under "EntityMetadata" for later steps
            // that read the page cache.
            this.getPageCache().put("EntityMetadata", JSONObject.toJSONString(entityMap));

            // 单据实体所有字段
            for (IDataEntityProperty p : entityType.getProperties()) {
                if (itemSet.contains(p.getName())) {
                    keyfieldItems.add(new ComboItem(p.getDisplayName(), p.getName()));
                }
            }

            // 添加内码
            if (entityType.getPrimaryKey() != null) {
                // The primary key goes first, labelled with the localized internal-code text.
                keyfieldItems.add(0, new ComboItem(
                    new LocaleString(ResManager.loadKDString("内码", "ImportStartPlugin_2", BOS_IMPORT, new Object[0])),
                    entityType.getPrimaryKey().getName()));
            }
        }

        // sortKeyfieldItems runs only on a non-empty list, because it reads the primary key name
        // of the entity.
        if (!keyfieldItems.isEmpty()) {
            sortKeyfieldItems(keyfieldItems, entityType);

            ComboEdit combo = (ComboEdit)this.getControl("keyfields");
            combo.setComboItems(keyfieldItems);
        }

        // 新增导入时不需要匹配规则
        if (importStartData.getImportTypeEnum() == ImportStartData.ImportStartTypeEnum.NEW) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"keyfields"});
        }

        // Works out the key fields before the lock keys are applied, because a bill-parameter
        // fallback adds "keyfields" to the lock keys.
        String keyFields = getKeyFields(importStartData, entityFormId);
        this.getView().setEnable(Boolean.FALSE, importStartData.getLockKeys().toArray(new String[0]));

        // 设置导入类型
        this.getModel().setValue("importtype", importStartData.getImportTypeEnum().getType());

        // New mode clears the key fields in the model, since no matching is done.
        if (importStartData.getImportTypeEnum() == ImportStartData.ImportStartTypeEnum.NEW) {
            this.getModel().setValue("keyfields", null);
        } else {
            this.getModel().setValue("keyfields", keyFields);
        }
    }

    /**
     * Takes the key fields from ImportStartData. If these are blank it falls back to the bill
     * parameter's unique keys, records FORM_BILLPARAM as the field control, keeps the value for
     * later restores and locks the combo once. It may return null or blank.
     */
    private String getKeyFields(ImportStartData importStartData, String entityFormId) {
        String keyFields = importStartData.getKeyfields();
        if (StringUtils.isBlank(keyFields)) {
            keyFields = getBillUniqueKeys(entityFormId);
            if (StringUtils.isNotBlank(keyFields)) {
                importStartData.setFieldControl(ImportStartData.ImportStartFieldControlEnum.FORM_BILLPARAM);
                importStartData.setKeyfieldsFromBillParam(keyFields);
                if (!importStartData.getLockKeys().contains("keyfields")) {
                    importStartData.getLockKeys().add("keyfields");
                }
            }
        }
        return keyFields;
    }

    /**
     * Sorts by descending weight: primary key 10, main org 9, billno 8, everything else 0. For
     * example, items [name, billno, id, org] with pk id and main org org become [id, org, billno,
     * name].
     */
    private void sortKeyfieldItems(List<ComboItem> keyfieldItems, MainEntityType entityType) {
        Map<String, Integer> sortMap = new HashMap<>();
        String pk = entityType.getPrimaryKey().getName();
        sortMap.put(pk, 10);
        sortMap.put("billno", 8);
        if (entityType.getMainOrg() != null) {
            sortMap.put(entityType.getMainOrg(), 9);
        }
        // Collections.sort is stable, so items of equal weight keep their metadata order.
        Collections.sort(keyfieldItems, (o1, o2) -> {
            String v1 = o1.getValue();
            String v2 = o2.getValue();
            return sortMap.getOrDefault(v2, 0) - sortMap.getOrDefault(v1, 0);
        });
    }

    /**
     * The tip is updated first. Then, for the import-type field only, the key-field combo is
     * adjusted to the new mode.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        setImportStartTypeTip(e);
        ImportStartData.getInstance(this, importStartData -> {
            // 还原选择的值
            String propertyName = e.getProperty().getName();
            if (IMPORTTYPE.equalsIgnoreCase(propertyName)) {
                String keyfields = (String)this.getModel().getValue("keyfields");
                String importtype = (String)this.getModel().getValue(propertyName);
                ImportStartData.ImportStartTypeEnum importStartTypeEnum =
                    ImportStartData.ImportStartTypeEnum.getEnum(importtype);
                importStartData.setImportTypeEnum(importStartTypeEnum);
                // Switching to new mode saves the current key fields into ImportStartData before
                // clearing them, so switching back can restore them.
                if (ImportStartData.ImportStartTypeEnum.NEW == importStartTypeEnum) {
                    importStartData.setKeyfields(keyfields);
                    this.getModel().setValue("keyfields", null);
                    this.getView().setEnable(Boolean.FALSE, new String[] {"keyfields"});
                    this.getView().setVisible(Boolean.FALSE, new String[] {FLEX_UPDATE_TIP});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[] {FLEX_UPDATE_TIP});
                    // Restore order: the value still in the field, then the value saved in
                    // ImportStartData, then the bill-parameter unique keys.
                    if (StringUtils.isBlank(keyfields)) {
                        keyfields = importStartData.getKeyfields();
                    }
                    if (StringUtils.isBlank(keyfields)) {
                        keyfields = importStartData.getKeyfieldsFromBillParam();
                    }
                    this.getModel().setValue("keyfields", keyfields);
                    // Bill-parameter key fields are always locked. Business-supplied ones are
                    // locked only when "keyfields" is among the lock keys; otherwise the combo is
                    // editable.
                    if (ImportStartData.ImportStartFieldControlEnum.FORM_BILLPARAM == importStartData.getFieldControl()) {
                        this.getView().setEnable(Boolean.FALSE, new String[] {"keyfields"});
                    } else if (ImportStartData.ImportStartFieldControlEnum.FORM_BUSINESS == importStartData.getFieldControl()
                        && CollectionUtils.isNotEmpty(importStartData.getLockKeys())
                        && importStartData.getLockKeys().contains("keyfields")) {
                        this.getView().setEnable(Boolean.FALSE, new String[] {"keyfields"});
                    } else {
                        this.getView().setEnable(Boolean.TRUE, new String[] {"keyfields"});
                    }
                }
            }
        });
    }

    /**
     * 设置导入类型描述
     */
    private void setImportStartTypeTip(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // The three checks are independent; any other import-type value leaves the tip as it was.
        if (IMPORTTYPE.equalsIgnoreCase(propertyName)) {
            String importType = String.valueOf(this.getModel().getValue(propertyName));
            // 新增
            if (ImportStartData.ImportStartTypeEnum.NEW.getType().equals(importType)) {
                updateTipContent(ResManager.loadKDString("导入时在系统中添加全新的数据。", "ImportStartPlugin_13",
                    BOS_IMPORT, new Object[0]));
            }
            // 更新
            if (ImportStartData.ImportStartTypeEnum.OVERRIDE.getType().equals(importType)) {
                updateTipContent(ResManager.loadKDString(
                    "导入时根据数据替换规则的唯一值定义的匹配字段，做唯一性匹配，匹配系统中已存在的唯一一条数据，对其进行数据更新。", "ImportStartPlugin_14", BOS_IMPORT,
                    new Object[0]));
            }
            // 更新并新增
            if (ImportStartData.ImportStartTypeEnum.OVERRIDENEW.getType().equals(importType)) {
                updateTipContent(ResManager.loadKDString(
                    "导入时先根据更新规则，匹配系统中已存在的数据进行更新，未匹配到的数据，按添加新数据逻辑执行。", "ImportStartPlugin_15", BOS_IMPORT,
                    new Object[0]));
            }
        }
    }

    /**
     * Replaces the "tips.content" metadata of the labelap control on the client.
     */
    private void updateTipContent(String content) {
        Map<String, Object> controlMap = new HashMap<>();
        Map<String, Object> contentMap = new HashMap<>();
        contentMap.put("content", content);
        controlMap.put("tips", contentMap);
        this.getView().updateControlMetadata("labelap", controlMap);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void click(EventObject evt) {
        // The multi-import page opens as a new main tab through the parent view. sendFormAction
        // pushes the parent's queued actions to the client, because this view closes right after.
        if ((((Control)evt.getSource()).getKey()).equals(USECUSTPLABEL)
                || (((Control)evt.getSource()).getKey()).equals(USECUSTPVECTOR)) {
            IFormView parentView = this.getView().getParentView();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bos_multi_importstart");
            showParameter.setCloseCallBack(new CloseCallBack(MulImportAutoDeleteFile.class.getName(), "closeMulImportTab"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("currentFormId", this.getView().getFormShowParameter().getCustomParam("BillFormId"));
            parentView.showForm(showParameter);
            this.getView().sendFormAction(parentView);
            this.getView().close();
            return;
        }
        // The permission parameters are built from the show parameters; MainOrgIds is a JSON array
        // of longs and becomes an empty list when blank.
        FormShowParameter currShowParameter = this.getView().getFormShowParameter();
        OperationResult result = new OperationResult();

        String orgIdsStr = (String)currShowParameter.getCustomParam("MainOrgIds");
        ImportPermissionParam.Buidler importPermissionParamBuidler = new ImportPermissionParam.Buidler()
            .setBizAppId((String)currShowParameter.getCustomParam("CheckRightAppId"))
            .setMainOrgIds(
                StringUtils.isNotBlank(orgIdsStr) ? JSONObject.parseArray(orgIdsStr, Long.class) : new ArrayList<>(0))
            .setRealEntityId((String)currShowParameter.getCustomParam("RealPermissionEntityId"))
            .setCurrentEntityId((String)currShowParameter.getCustomParam("BillFormId"))
            .setOperateName((String)currShowParameter.getCustomParam("OperateName"))
            .setPermissionItemId((String)currShowParameter.getCustomParam("PermissionItemId")).setResult(result);
        switch (((Control)evt.getSource()).getKey()) {
            case "btnok":
                try {
                    // checkAndReturnUrl throws a KDBizException when no file is uploaded, or when
                    // there are no key fields outside new mode; that lands in the catch below.
                    if (validatePermission(importPermissionParamBuidler.build())) {
                        String url = checkAndReturnUrl();
                        String imgZipUrl = returnImgZipUrl();
                        String attZipUrl = returnAttZipUrl();
                        // checkToImportNow returns false when a zip is still uploading or a
                        // confirmation has been shown. In the confirmation case confirmCallBack
                        // starts the import later.
                        if (checkToImportNow()) {
                            importData(url, imgZipUrl, attZipUrl);
                        }
                        // The start is logged as successful even when the import waits on a
                        // confirmation.
                        createOperationLogByStart(true);
                    } else {
                        doFailCheckRight(result);
                        releaseLimitLock();
                        createNoPermissionOperationLog(result);
                    }
                } catch (KDBizException e) {
                    releaseLimitLock();
                    createOperationLogByStart(false);
                    this.getView().showErrorNotification(e.getMessage());
                }
                return;
            case "btndownload":
                // success turns true only after the template form is shown. Because the log is
                // written in finally, denied permission, a blank bill ID or an exception all log a
                // failed download.
                Boolean success = Boolean.FALSE;
                try {
                    if (validatePermission(importPermissionParamBuidler.build())) {
                        String billFormId = (String)currShowParameter.getCustomParam("BillFormId");
                        if (StringUtils.isBlank(billFormId)) {
                            this.getView().showMessage(ResManager.loadKDString("不支持的类型", "ImportStartPlugin_6",
                                BOS_IMPORT, new Object[0]));
                            return;
                        }
                        FormShowParameter showParameter = new FormShowParameter();
                        showParameter.setFormId("bos_downloadtemplate");
                        showParameter.getOpenStyle().setShowType(ShowType.Modal);
                        showParameter.setCustomParam("BillFormId", billFormId);
                        showParameter.setCustomParam("BillTypeId", currShowParameter.getCustomParam("BillTypeId"));
                        showParameter.setCustomParam("ImportPlugin", getImportPlugin(currShowParameter));
                        showParameter.setCustomParam("TemplateType", "IMPT");
                        showParameter.setCustomParam("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
                        showParameter.setCustomParam("OperateKey", currShowParameter.getCustomParam("OperateKey"));
                        showParameter.setCustomParam("CurFormIdImport",
                            currShowParameter.getCustomParam("CurFormIdImport"));
                        showParameter.setCustomParam(IMPORTPLUGIN_TYPE,
                            currShowParameter.getCustomParam("ImportPlugin_type"));
                        this.getView().showForm(showParameter);
                        success = Boolean.TRUE;
                    } else {
                        doFailCheckRight(result);
                    }
                } finally {
                    createOperationLogByDownload(success);
                }
                break;
            case BTNRESETFILE:
                // Without zip paths the Excel file is reset at once; otherwise the user must
                // confirm, since the reset also removes the zips.
                if (StringUtils.isEmpty(this.getModel().getValue(FILEPATHIMGZIP).toString())
                    && StringUtils.isEmpty(this.getModel().getValue(FILEPATHATTZIP).toString())) {
                    resetExcelFile();
                } else {
                    String msg =
                        ResManager.loadKDString("删除Excel文件，将同时删除图片/附件资源包，确认是否继续？", "ImportStartPlugin_37", BOS_IMPORT, new Object[0]);
                    this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(BTNRESETFILE, this));
                }
                break;
            case BTNIMGZIPDELETE:
                delImgZip();
                break;
            case BTNATTZIPDELETE:
                delAttZip();
                break;
            case BTN_CLOSE_TIPS:
                this.getView().setVisible(Boolean.FALSE, new String[] {FLEX_UPDATE_TIP});
                break;
            default:
                break;
        }
    }

    // 关闭导入页面
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The paths are read into locals so the background deletion does not touch the model after
        // the form closes.
        String filePath = this.getModel().getValue(FILEPATH).toString();
        String filePathZip = this.getModel().getValue(FILEPATHIMGZIP).toString();
        String attPathZip = this.getModel().getValue(FILEPATHATTZIP).toString();

        // The concurrency permit is released before the asynchronous cleanup starts.
        releaseLimitLock();
        // 删除已上传的文件
        InitThreadPool.execute(() -> {
            FileHandlerUtil.tryDelFile(filePath);
            FileHandlerUtil.tryDelFile(filePathZip);
            FileHandlerUtil.tryDelFile(attPathZip);
        });
    }

    /**
     * 释放并发许可证
     */
    private void releaseLimitLock() {
        // Nothing is released when the form was opened without a concurrentID.
        if (StringUtils.isNotEmpty((String)this.getView().getFormShowParameter().getCustomParam("concurrentID"))) {
            ConcurrencyLimiter.release((String)this.getView().getFormShowParameter().getCustomParam("concurrentID"));
        }
    }

    // 重新上传文件
    private void resetExcelFile() {
        // Refuses to reset while either zip upload flag is set; the flags are set in beforeUpload
        // and cleared in upload.
        if (StringUtils.isNotEmpty(this.getPageCache().get("uoloading_" + BTNATTZIP))) {
            this.getView()
                .showErrorNotification(
                    ResManager.loadKDString("请根据是否出现“压缩包内包含不允许上传的文件类型、无上传文件权限”等不允许上传压缩包的提示，采取对应操作："
                        + "1.如果出现不允许上传压缩包的提示，请联系管理员授予上传文件权限或重新打开导入数据界面，然后重传新的压缩包。"
                        + "2.如果没有提示不允许上传压缩包，请等待压缩包上传完成。",
                        "ImportStartPlugin_40", BOS_IMPORT, new Object[0]));
            return;
        }
        if (StringUtils.isNotEmpty(this.getPageCache().get("uoloading_" + BTNIMGZIP))) {
            this.getView()
                .showErrorNotification(
                    ResManager.loadKDString("请根据是否出现“压缩包内包含不允许上传的文件类型”等不允许上传压缩包的提示，采取对应操作："
                        + "1.如果出现不允许上传压缩包的提示，请重新打开导入数据界面，然后重传新的压缩包。"
                        + "2.如果没有提示不允许上传压缩包，请等待压缩包上传完成。",
                        "ImportStartPlugin_41", BOS_IMPORT, new Object[0]));
            return;
        }

        // The zips are deleted first, so no image or attachment package outlives the Excel file it
        // belongs to.
        if (StringUtils.isNotBlank((String)this.getModel().getValue(FILEPATHIMGZIP))) {
            delImgZip();
        }
        if (StringUtils.isNotBlank((String)this.getModel().getValue(FILEPATHATTZIP))) {
            delAttZip();
        }

        // Deletes the stored Excel file, then clears its name and path and returns the form to the
        // upload panel.
        FileHandlerUtil.tryDelFile(this.getModel().getValue(FILEPATH).toString());
        // 清空文件路径和名称
        this.getModel().setValue("filename", "");
        this.getModel().setValue(FILEPATH, "");
        // 隐藏成功的面板
        this.getView().setVisible(Boolean.FALSE, new String[] {FILEPANELUPLOADSUCCESS,
            FLEXAPIMGSUCCEED, FLEXPANELAPIMGZIP, FLEXPANELAPATTZIP, FLEXAPATTSUCCEED, FLEXPANELAPTIP});
        // 显示没有上传的面板
        this.getView().setVisible(Boolean.TRUE, new String[] {"uploadpanel"});
    }

    /**
     * Deletes the stored image zip and restores the empty image-zip controls.
     */
    private void delImgZip() {
        FileHandlerUtil.tryDelFile(this.getModel().getValue(FILEPATHIMGZIP).toString());
        resetZipFields(FileTypeEnum.IMAGE);
    }

    private void delAttZip() {
        FileHandlerUtil.tryDelFile(this.getModel().getValue(FILEPATHATTZIP).toString());
        resetZipFields(FileTypeEnum.ATTACHMENT);
    }

    /**
     * Clears name and path and shows the select button and tip again for the given zip type. Any
     * type other than ATTACHMENT is treated as image.
     */
    private void resetZipFields(FileTypeEnum fileType) {
        if (FileTypeEnum.ATTACHMENT == fileType) {
            this.getModel().setValue(TEXTZIPFILENAMEATT, "");
            this.getModel().setValue(FILEPATHATTZIP, "");
            this.getView().setVisible(Boolean.TRUE, new String[] {FILE_ATT_ZIP_TIP, BTNATTZIP});
            this.getView()
                .setVisible(Boolean.FALSE, new String[] {FLEX_ATT_ZIP_NAME, BTNATTZIPDELETE});
            return;
        }
        this.getModel().setValue(TEXTZIPFILENAME, "");
        this.getModel().setValue(FILEPATHIMGZIP, "");
        this.getView().setVisible(Boolean.TRUE, new String[] {FILEIMGZIPTIP, BTNIMGZIP});
        this.getView()
            .setVisible(Boolean.FALSE, new String[] {FLEX_IMG_ZIP_NAME, BTNIMGZIPDELETE});
    }

    /**
     * 开始导入前校验
     */
    private boolean checkToImportNow() {
        // Runs the same upload-in-progress checks as resetExcelFile, attachment zip first.
        if (StringUtils.isNotEmpty(this.getPageCache().get("uoloading_" + BTNATTZIP))) {
            this.getView()
                .showErrorNotification(
                    ResManager.loadKDString("请根据是否出现“压缩包内包含不允许上传的文件类型、无上传文件权限”等不允许上传压缩包的提示，采取对应操作："
                        + "1.如果出现不允许上传压缩包的提示，请联系管理员授予上传文件权限或重新打开导入数据界面，然后重传新的压缩包。"
                        + "2.如果没有提示不允许上传压缩包，请等待压缩包上传完成。",
                        "ImportStartPlugin_40", BOS_IMPORT, new Object[0]));
            return false;
        }
        if (StringUtils.isNotEmpty(this.getPageCache().get("uoloading_" + BTNIMGZIP))) {
            this.getView()
                .showErrorNotification(
                    ResManager.loadKDString("请根据是否出现“压缩包内包含不允许上传的文件类型”等不允许上传压缩包的提示，采取对应操作："
                        + "1.如果出现不允许上传压缩包的提示，请重新打开导入数据界面，然后重传新的压缩包。"
                        + "2.如果没有提示不允许上传压缩包，请等待压缩包上传完成。",
                        "ImportStartPlugin_41", BOS_IMPORT, new Object[0]));
            return false;
        }

        FormShowParameter currShowParameter = this.getView().getFormShowParameter();
        IPageCache cache = this.getView().getPageCache();
        String importtype = (String)this.getModel().getValue(IMPORTTYPE);
        String entryHasNoId = cache.get("EntryHasNoId");
        boolean overrideEntry = Boolean.parseBoolean(cache.get(OPTION_OVERRIDEENTRY));
        MainEntityType entityType =
            EntityMetadataCache.getDataEntityType((String)currShowParameter.getCustomParam("BillFormId"));
        // Outside new mode, non-query entities need a confirmation when #OverrideEntry is set or
        // some entry block has no ID column. The OverrideEntry message wins when both apply.
        if (!StringUtils.equals("new", importtype) && (overrideEntry || StringUtils.isNotBlank(entryHasNoId))
            && !(entityType instanceof QueryEntityType)) {
            String msg = overrideEntry
                ? ResManager.loadKDString("已开启 #OverrideEntry 关键字，更新模式下，匹配到的单据将覆盖所有分录，是否确认？", "ImportStartPlugin_4",
                    BOS_IMPORT, new Object[0])
                : String.format(
                    ResManager.loadKDString("默认根据单据体内码更新其数据，检测到导入模板的%s未包含“内码”，将新增该单据体的数据，是否确认？",
                        "ImportStartPlugin_5", BOS_IMPORT, new Object[0]),
                    entryHasNoId);
            this.getView()
                .showConfirm(msg,
                    ResManager.loadKDString("注：若需更新单据体的数据，请先开启导入模板中单据体“内码”的“是否导入”属性，并按导入模板导出需更新的数据后，再次导入。",
                        "ImportStartPlugin_47", BOS_IMPORT, new Object[0]),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("ImportConfirmCallBack", this));
            // Returning false stops the immediate import; "ImportConfirmCallBack" brings control
            // back to confirmCallBack.
            return false;
        }
        return true;
    }

    // 记录上传日志以及删除文件
    private void createOpLogAndDelFileByUpload(boolean status, String url) {
        // The log argument is the part of the URL after its last slash. A failure also deletes the
        // uploaded file, so a rejected upload leaves nothing stored.
        if (status) {
            ImportOperationLog.getInstance()
                .createAppLog(this.getView(),
                    (String)this.getView().getFormShowParameter().getCustomParam("BillFormId"),
                    ImportOperationLog.OperationEnum.UPLOAD_FILE_SUCCESS.getOpNameBridge(),
                    ImportOperationLog.OperationEnum.UPLOAD_FILE_SUCCESS.getOpDescFormatBridge(),
                    new String[] {url.substring(url.lastIndexOf("/") + 1)});
        } else {
            FileHandlerUtil.tryDelFile(url);
            ImportOperationLog.getInstance()
                .createAppLog(this.getView(),
                    (String)this.getView().getFormShowParameter().getCustomParam("BillFormId"),
                    ImportOperationLog.OperationEnum.UPLOAD_FILE_FAIL.getOpNameBridge(),
                    ImportOperationLog.OperationEnum.UPLOAD_FILE_FAIL.getOpDescFormatBridge(),
                    new String[] {url.substring(url.lastIndexOf("/") + 1)});
        }
    }

    // 记录启动日志
    private void createOperationLogByStart(boolean status) {
        // Writes the start success or failure operation log for the bill, with no format
        // arguments.
        if (status) {
            ImportOperationLog.getInstance()
                .createAppLog(this.getView(),
                    (String)this.getView().getFormShowParameter().getCustomParam("BillFormId"),
                    ImportOperationLog.OperationEnum.IMPORT_START_SUCCESS.getOpNameBridge(),
                    ImportOperationLog.OperationEnum.IMPORT_START_SUCCESS.getOpDescFormatBridge(),
                    new String[] {});
        } else {
            ImportOperationLog.getInstance()
                .createAppLog(this.getView(),
                    (String)this.getView().getFormShowParameter().getCustomParam("BillFormId"),
                    ImportOperationLog.OperationEnum.IMPORT_START_FAIL.getOpNameBridge(),
                    ImportOperationLog.OperationEnum.IMPORT_START_FAIL.getOpDescFormatBridge(),
                    new String[] {});
        }
    }

    // 失败日志的记录 - 没有权限
    private void createNoPermissionOperationLog(OperationResult result) {
        List<ValidateResult> errList = result.getValidateResult().getValidateErrors();
        StringBuilder sb = new StringBuilder();
        for (ValidateResult errResult : errList) {
            for (IOperateInfo errInfo : errResult.getAllErrorInfo()) {
                sb.append(errInfo.getMessage());
            }
        }
        String desc = sb.toString();
        // This log is written without the view and with an empty argument array.
        ImportOperationLog.getInstance().createAppLog(
            (String)this.getView().getFormShowParameter().getCustomParam("BillFormId"),
            ImportOperationLog.OperationEnum.IMPORT_NOPERMISSION_FAIL.getOpNameBridge(),
            ImportOperationLog.OperationEnum.IMPORT_NOPERMISSION_FAIL.getOpDescFormatBridge(), new String[] {});
    }

    // 记录下载模板的操作日志
    private void createOperationLogByDownload(Boolean success) {
        // Writes the template-download click log; success is Boolean and is unboxed here.
        if (success) {
            ImportOperationLog.getInstance()
                .createAppLog((String)this.getView().getFormShowParameter().getCustomParam("BillFormId"),
                    ImportOperationLog.OperationEnum.DOWNLOAD_CLICK_SUCCESS.getOpNameBridge(),
                    ImportOperationLog.OperationEnum.DOWNLOAD_CLICK_SUCCESS.getOpDescFormatBridge(),
                    new String[] {});
        } else {
            ImportOperationLog.getInstance()
                .createAppLog((String)this.getView().getFormShowParameter().getCustomParam("BillFormId"),
                    ImportOperationLog.OperationEnum.DOWNLOAD_CLICK_FAIL.getOpNameBridge(),
                    ImportOperationLog.OperationEnum.DOWNLOAD_CLICK_FAIL.getOpDescFormatBridge(),
                    new String[] {});
        }
    }

    /**
     * A Yes on the reset confirmation frees the permit and resets the files. Any other Yes, which
     * is the import confirmation, rereads the URLs and imports without running checkToImportNow
     * again.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 重新上传的回调
        if (messageBoxClosedEvent.getCallBackId().equals(BTNRESETFILE)
            && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            releaseLimitLock();
            resetExcelFile();
        } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String url = checkAndReturnUrl();
            String imgZipUrl = returnImgZipUrl();
            String attZipUrl = returnAttZipUrl();
            importData(url, imgZipUrl, attZipUrl);
        }
    }

    /**
     * Returns the uploaded Excel URL, or throws a KDBizException when it is blank or when key
     * fields are missing outside new mode.
     */
    private String checkAndReturnUrl() {
        String url = (String)this.getModel().getValue(FILEPATH);
        if (StringUtils.isBlank(url)) {
            throw new KDBizException(ResManager.loadKDString("请上传数据文件后操作。", "ImportStartPlugin_7", BOS_IMPORT, new Object[0]));
        } else if (!"new".equals(this.getModel().getValue(IMPORTTYPE))
            && StringUtils.isBlank((String)this.getModel().getValue("keyfields"))) {
            throw new KDBizException(ResManager.loadKDString("请选择匹配规则。", "ImportStartPlugin_8", BOS_IMPORT, new Object[0]));
        }
        return url;
    }

    /**
     * May return null or blank when no image zip was uploaded; importData passes the value on as
     * it is.
     */
    private String returnImgZipUrl() {
        String url = (String)this.getModel().getValue(FILEPATHIMGZIP);
        return url;
    }

    private String returnAttZipUrl() {
        String url = (String)this.getModel().getValue(FILEPATHATTZIP);
        return url;
    }

    /**
     * Excel读取完成之后显示导入状态界面
     */
    private void importData(String url, String imgZipUrl, String attZipUrl) {
        // Opens bos_importing in the current form. It takes this form's parent page ID and close
        // callback, so the importing form replaces this one.
        ImportStartData.getInstance(this, importStartData -> {
            IFormView view = this.getView();
            FormShowParameter showParam = view.getFormShowParameter();
            // 依赖业务单据
            Operations ops = EntityMetadataCache.getDataEntityOperations(FormMetadataCache
                .getFormConfig(importStartData.getCustomParamData().getBillFormId()).getEntityTypeId());
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bos_importing");
            showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            Map<String, Object> params = new HashMap<>(16);
            String importType = (String)this.getModel().getValue(IMPORTTYPE);
            params.put("Type", importType);
            // Key fields and OverrideEntry are sent only outside new mode;
            // ForUpdateMultiLangFields only in override mode.
            if (!"new".equals(importType)) {
                params.put(OPTION_KEYFIELDS, this.getModel().getValue("keyfields"));
                if ("override".equals(importType)) {
                    params.put("ForUpdateMultiLangFields", view.getPageCache().get("ForUpdateMultiLangFields"));
                }
                params.put(OPTION_OVERRIDEENTRY, view.getPageCache().get(OPTION_OVERRIDEENTRY));
            }
            // SetNULL and SplitSubEntries hold the "true"/"false" strings cached from the comment
            // row, or null if that row had no usable cell.
            params.put(OPTION_SETNULL, view.getPageCache().get(OPTION_SETNULL));
            params.put(OPTION_SPLITSUBENTRIES, view.getPageCache().get(OPTION_SPLITSUBENTRIES));
            params.put("ServiceAppId", importStartData.getCustomParamData().getServiceAppId());
            params.put("CheckRightAppId", importStartData.getCustomParamData().getCheckrightappid());
            params.put("BillFormId", importStartData.getCustomParamData().getBillFormId());
            params.put("ListName", importStartData.getCustomParamData().getListName());
            // The bill's save operation, resolved through its form config, goes to the importing
            // form as OpSave.
            params.put("OpSave", ops.getSave());
            params.put("Url", url);
            params.put("imgZipUrl", imgZipUrl);
            params.put("attZipUrl", attZipUrl);
            params.put("ImportPlugin", getImportPlugin(showParam));
            // 权限校验需要的参数
            params.put("OperateKey", showParam.getCustomParam("OperateKey"));
            params.put("OperateName", showParam.getCustomParam("OperateName"));
            params.put("RealPermissionEntityId", showParam.getCustomParam("RealPermissionEntityId"));
            params.put("PermissionItemId", showParam.getCustomParam("PermissionItemId"));
            params.put("MainOrgIds", showParam.getCustomParam("MainOrgIds"));
            params.put("concurrentID", showParam.getCustomParam("concurrentID"));
            
            params.put("ImportPlugin_type", showParam.getCustomParam(IMPORTPLUGIN_TYPE));

            showParameter.setCustomParams(params);
            showParameter.setParentPageId(showParam.getParentPageId());
            showParameter.setCloseCallBack(showParam.getCloseCallBack());
            view.showForm(showParameter);
        });
    }

    /**
     * An explicit ImportPlugin parameter wins. Otherwise the ClassName of the first plugin whose
     * Enabled is Boolean.TRUE is used. Failing both, the blank original value is returned.
     */
    private String getImportPlugin(FormShowParameter showParam) {
        String pluginName = (String)showParam.getCustomParam(IMPORTPLUGIN);
        if (StringUtils.isBlank(pluginName)) {
            List<Map<String, Object>> plugins = (List<Map<String, Object>>)showParam.getCustomParam("plugins");
            if (plugins != null) {
                for (Map<String, Object> p : plugins) {
                    if (Boolean.TRUE.equals(p.get("Enabled"))) {
                        return (String)p.get("ClassName");
                    }
                }
            }
        }
        return pluginName;
    }

    /**
     * 上传文件前的控制
     */
    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        // 校验权限
        FormShowParameter currShowParameter = this.getView().getFormShowParameter();
        OperationResult result = new OperationResult();

        String orgIdsStr = (String)currShowParameter.getCustomParam("MainOrgIds");
        ImportPermissionParam.Buidler importPermissionParamBuidler = new ImportPermissionParam.Buidler()
            .setBizAppId((String)currShowParameter.getCustomParam("CheckRightAppId"))
            .setMainOrgIds(
                StringUtils.isNotBlank(orgIdsStr) ? JSONObject.parseArray(orgIdsStr, Long.class) : new ArrayList<>(0))
            .setRealEntityId((String)currShowParameter.getCustomParam("RealPermissionEntityId"))
            .setCurrentEntityId((String)currShowParameter.getCustomParam("BillFormId"))
            .setOperateName((String)currShowParameter.getCustomParam("OperateName"))
            .setPermissionItemId((String)currShowParameter.getCustomParam("PermissionItemId")).setResult(result);
        // A failed check sends beforeUploadResult with status 0 to the client and reports the
        // failure; the method then goes on.
        if (!validatePermission(importPermissionParamBuidler.build())) {
            Map<String, Integer> param = new HashMap<>(1);
            param.put("status", 0);
            this.getView().getService(IClientViewProxy.class).addAction("beforeUploadResult", param);
            doFailCheckRight(result);
        }
        String uploadKey = ((Control)evt.getSource()).getKey();
        // Every upload except the attachment zip writes the import marker for this bill and page,
        // with expiry argument 10000.
        if (!StringUtils.equals(uploadKey, BTNATTZIP)) {
            redisCache.put("import_" + currShowParameter.getCustomParam("BillFormId") + "_" + currShowParameter.getPageId(), "true", 10000);
        }

        // 获取上传文件名
        Map<String, Object> attachInfo = evt.getAttachInfos().get(0);
        // Only the first attached file's name is shown. The uploading flag blocks reset and import
        // until upload clears it.
        if (StringUtils.equals(uploadKey, BTNATTZIP)) {
            // 正在上传附件压缩包，设置标识
            this.getPageCache().put("uoloading_" + BTNATTZIP, "true");
            setZipFileName((String)attachInfo.get("name"), FileTypeEnum.ATTACHMENT);

        }

        if (StringUtils.equals(uploadKey, BTNIMGZIP)) {
            this.getPageCache().put("uoloading_" + BTNIMGZIP, "true");
            setZipFileName((String)attachInfo.get("name"), FileTypeEnum.IMAGE);
        }
    }

    /**
     * Hides the tip and shows the name panel with the chosen file name for the given zip type.
     */
    private void setZipFileName(String fileName, FileTypeEnum fileType) {
        IFormView view = this.getView();
        if (fileType == FileTypeEnum.ATTACHMENT) {
            view.setVisible(Boolean.FALSE, new String[] {FILE_ATT_ZIP_TIP});
            view.getModel().setValue(TEXTZIPFILENAMEATT, fileName);
            view.setVisible(Boolean.TRUE, new String[] {FLEX_ATT_ZIP_NAME});
        } else {
            view.setVisible(Boolean.FALSE, new String[] {FILEIMGZIPTIP});
            view.getModel().setValue(TEXTZIPFILENAME, fileName);
            view.setVisible(Boolean.TRUE, new String[] {FLEX_IMG_ZIP_NAME});
        }
    }

    /**
     * 上传文件的主要过程
     */
    @Override
    @SuppressWarnings("resource")
    public void upload(UploadEvent evt) {
        // 上传结束事件
        String uploadKey = ((Control)evt.getSource()).getKey();
        // Each zip upload clears its own flag. The Excel upload clears both flags, and every clear
        // happens before any validation.
        if (StringUtils.equals(uploadKey, BTNATTZIP)) {
            // 附件压缩包上传完成，清除标识
            this.getPageCache().remove("uoloading_" + BTNATTZIP);
        }

        if (StringUtils.equals(uploadKey, BTNIMGZIP)) {
            this.getPageCache().remove("uoloading_" + BTNIMGZIP);
        }

        if (StringUtils.equals(uploadKey, "btnupload")) {
            this.getPageCache().remove("uoloading_" + BTNATTZIP);
            this.getPageCache().remove("uoloading_" + BTNIMGZIP);
        }

        Object[] urls = evt.getUrls();
        String callbackKey = evt.getCallbackKey();
        // An event without URLs changes nothing beyond the cleared flags.
        if (urls.length > 0) {
            IFormView view = this.getView();
            String url = (String)urls[0];

            if (callbackKey.equals(BTNATTZIP)) {
                validZip(url, FileTypeEnum.ATTACHMENT);
            } else if (callbackKey.equals(BTNIMGZIP)) {
                validZip(url, FileTypeEnum.IMAGE);
            } else if ("btnupload".equals(callbackKey)) {
                // 敏感字段
                Set<String> sensitiveFields = new HashSet<>(16);
                FileService service = FileServiceFactory.getAttachmentFileService();
                // The file is decoded through the import extension before parsing;
                // try-with-resources closes the decoded stream.
                try (InputStream in = FileImportExtensionFactory.getFileImportExtension()
                    .decode(url, service.getInputStream(url))) {
                    // 解析状态：[0]实体名在第二列 [1]新版模板 [2]已解析到数据 [3]实体行已校验
                    boolean[] condition = new boolean[] {false, true, false, false};
                    Map<Integer, String> entityRow = new HashMap<>();
                    // 是否都验证过
                    boolean[] reallyVerified = new boolean[] {false, false, false, false};
                    new ExcelReader().read(in, new SheetHandler() {
                        @Override
                        public void handleRow(ParsedRow row) {
                            // Rows of the sensitive_fields_sheet sheet collect field numbers; rows
                            // of every other sheet go through the template checks.
                            if (StringUtils.equals(row.getSheetName(), "sensitive_fields_sheet")) {
                                handleSensitiveFieldsRow(row, sensitiveFields);
                            } else {
                                handleDataRow(row, reallyVerified, view, condition, entityRow);
                            }
                        }
                    }, true);
                    // 完成判断
                    if (!condition[3]) {
                        // If condition[3] is false, row 0 was never validated, so the file counts
                        // as a bad template. If condition[2] is false, the header passed but no
                        // non-empty data row was found.
                        throw new KDBizException(IMPORTSTARTPLUGIN_0);
                    } else if (!condition[2]) {
                        createOpLogAndDelFileByUpload(false, url);
                        view.showErrorNotification(
                            ResManager.loadKDString("未解析到有效数据，请录入数据后再试。", "ImportStartPlugin_16", BOS_IMPORT, new Object[0]));
                        return;
                    }
                } catch (KDBizException e) {
                    // Only error code ValidFile counts as a pass. Any other business exception,
                    // including the NEXT_SHEET one from handleDataRow, shows its message and
                    // deletes the upload.
                    ErrorCode code = e.getErrorCode();
                    // 错误码为 ValidFile 时视为校验通过
                    if (code == null || !"ValidFile".equalsIgnoreCase(code.getCode())) {
                        view.showErrorNotification(e.getMessage());
                        createOpLogAndDelFileByUpload(false, url);
                        return;
                    } else {
                        createOpLogAndDelFileByUpload(true, url);
                    }
                } catch (Throwable e) {
                    // Parse failures are mapped to messages: OLE2 and encrypted files get the
                    // password message, non-OOXML and invalid-operation errors get the
                    // damaged-file message, and anything else gets the generic one.
                    createOpLogAndDelFileByUpload(false, url);
                    log.error(e);
                    if (e instanceof OLE2NotOfficeXmlFileException) {
                        view.showErrorNotification(IMPORTSTARTPLUGIN_2);
                    } else if (e instanceof NotOfficeXmlFileException || e instanceof InvalidOperationException) {
                        view.showErrorNotification(IMPORTSTARTPLUGIN_1);
                    } else if (e instanceof EncryptedDocumentException) {
                        view.showErrorNotification(IMPORTSTARTPLUGIN_2);
                    } else {
                        view.showErrorNotification(IMPORTSTARTPLUGIN_3);
                    }
                    return;
                }

                // A file with blocked sensitive fields is deleted and the panels stay unchanged.
                if (!validSensitiveFields(sensitiveFields)) {
                    createOpLogAndDelFileByUpload(false, url);
                    return;
                } else {
                    createOpLogAndDelFileByUpload(true, url);
                }

                view.setVisible(Boolean.TRUE, new String[] {FILEPANEL, FILEPANELUPLOADSUCCESS});
                view.setVisible(Boolean.FALSE, new String[] {"uploadpanel"});
                // 设置文件名和路径
                IDataModel model = this.getModel();
                // The shown file name is the URL after its last slash; the full URL is kept in
                // filepath for import and cleanup.
                model.setValue("filename", url.substring(url.lastIndexOf("/") + 1));
                model.setValue(FILEPATH, url);

                // 单据中是否有图片字段
                Boolean hasImgProp = hasImgProp();
                // hasImgProp and hasAttPropOrPanel read allFieldNumber, which only the parse above
                // fills, so they must run after it.
                if (hasImgProp) {
                    view.setVisible(Boolean.TRUE, new String[] {FLEXPANELAPIMGZIP});
                    resetZipFields(FileTypeEnum.IMAGE);
                }

                // 单据中是否有附件字段
                Boolean hasAttPropOrPanel = hasAttPropOrPanel();
                if (hasAttPropOrPanel) {
                    view.setVisible(Boolean.TRUE, new String[] {FLEXPANELAPATTZIP});
                    resetZipFields(FileTypeEnum.ATTACHMENT);
                }

                // When the template has neither kind of field, only the plain tip panel is shown.
                if (!hasImgProp && !hasAttPropOrPanel) {
                    view.setVisible(Boolean.TRUE, new String[] {FLEXPANELAPTIP});
                }
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {}

    @SuppressWarnings("resource")
    private void validZip(String url, FileTypeEnum fileTypeEnum) {
        // 判断是否为ZIP文件
        try {
            // Decodes the stored zip the same way as the Excel file before checking its entries.
            FileService service = FileServiceFactory.getAttachmentFileService();
            InputStream in = FileImportExtensionFactory.getFileImportExtension().decode(url, service.getInputStream(url));
            // The buffer is sized to available() plus one, so it is never zero-length, which
            // BufferedInputStream would reject.
            BufferedInputStream buffInputStream = new BufferedInputStream(in, in.available() + 1);
            checkZipFile(buffInputStream, fileTypeEnum);
            setZipFileUrl(fileTypeEnum, url);
        } catch (Exception e) {
            // An encrypted zip gets its own message and clears the zip fields. Other failures are
            // logged and shown, and the fields are left as they were.
            if (e instanceof ZipException && e.getMessage().equals("encrypted ZIP entry not supported")) {
                this.getView().showErrorNotification(ResManager.loadKDString("无法解析加密压缩包。", "ImportStartPlugin_43",
                    BOS_IMPORT, new Object[0]));
                resetZipFields(fileTypeEnum);
                return;
            }
            log.error("excelSecurityVerification create BufferedInputStream error is " + e);
            if (e instanceof KDBizException) {
                this.getView().showErrorNotification(e.getMessage());
            } else {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("压缩包解析异常，请查看日志分析", "ImportStartPlugin_36", BOS_IMPORT, new Object[0]));
            }
        }
    }

    /**
     * Stores the zip path and swaps the select button for the delete button of that zip type.
     */
    private void setZipFileUrl(FileTypeEnum fileType, String url) {
        if (fileType == FileTypeEnum.ATTACHMENT) {
            this.getModel().setValue(FILEPATHATTZIP, url);
            this.getView().setVisible(Boolean.TRUE, new String[] {BTNATTZIPDELETE});
            this.getView().setVisible(Boolean.FALSE, new String[] {BTNATTZIP});
        } else {
            this.getModel().setValue(FILEPATHIMGZIP, url);
            this.getView().setVisible(Boolean.TRUE, new String[] {BTNIMGZIPDELETE});
            this.getView().setVisible(Boolean.FALSE, new String[] {BTNIMGZIP});
        }
    }

    /**
     * Rejects an empty archive, any directory entry, and, for image zips, any entry whose name
     * lacks an allowed image suffix. The first offending entry ends the check.
     */
    private void checkZipFile(BufferedInputStream in, FileTypeEnum fileTypeEnum) throws IOException {
        try {
            // Entry names are decoded as GBK.
            ZipInputStream zipIn = new ZipInputStream(in, Charset.forName("GBK"));
            ZipEntry zipEntry = zipIn.getNextEntry();
            // A stream that yields no first entry, such as an empty or non-zip file, is treated as
            // a parse failure.
            if (zipEntry == null) {
                throw new KDBizException(
                    ResManager.loadKDString("压缩包解析异常，请查看日志分析", "ImportStartPlugin_36", BOS_IMPORT, new Object[0]));
            }
            while (null != zipEntry) {
                if (zipEntry.isDirectory()) {
                    if (FileTypeEnum.IMAGE == fileTypeEnum) {
                        throw new KDBizException(ResManager
                            .loadKDString("图片压缩包内含有文件夹，请重新上传图片压缩包。", "ImportStartPlugin_34", BOS_IMPORT, new Object[0]));
                    } else {
                        throw new KDBizException(ResManager
                            .loadKDString("附件压缩包内含有文件夹，请重新上传附件压缩包。", "ImportStartPlugin_39", BOS_IMPORT, new Object[0]));
                    }
                }
                // 如果上传的为图片压缩包
                if (fileTypeEnum == FileTypeEnum.IMAGE) {
                    if (!isImgName(zipEntry.getName())) {
                        throw new KDBizException(
                            String.format(ResManager.loadKDString("检测到%s文件不属于图片字段允许上传类型，请重新上传图片压缩包。",
                                "ImportStartPlugin_35", BOS_IMPORT, new Object[0]), zipEntry.getName()));
                    }
                }
                zipEntry = zipIn.getNextEntry();
            }
        } finally {
            // The buffered stream is closed on every path, which also closes the decoded stream it
            // wraps.
            in.close();
        }
    }

    /**
     * Case-insensitive suffix test: "Photo.JPG" becomes "photo.jpg", which ends with ".jpg", so
     * the result is true.
     */
    private boolean isImgName(String name) {
        for (String imgName : imgNameArrs) {
            if (name.toLowerCase(Locale.ROOT).endsWith(imgName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any template column's field number names a PictureProp of the bill.
     */
    private Boolean hasImgProp() {
        String billFormId = (String)this.getView().getFormShowParameter().getCustomParam("BillFormId");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        for (String field : allFieldNumber.values()) {
            if (entityType.getAllFields().get(field) instanceof PictureProp) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * True when any template column names an AttachmentProp, or when any column's number equals
     * the key of one of the bill's attachment panels.
     */
    private Boolean hasAttPropOrPanel() {
        String billFormId = (String)this.getView().getFormShowParameter().getCustomParam("BillFormId");
        List<AttachmentPanelAp> attachmentPanelAps = ImpExpAttachmentUtil.getAttachmentPanelAps(billFormId);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        for (String field : allFieldNumber.values()) {
            if (entityType.getAllFields().get(field) instanceof AttachmentProp) {
                return Boolean.TRUE;
            }
        }
        for (AttachmentPanelAp attachmentPanelAp : attachmentPanelAps) {
            if (allFieldNumber.containsValue(attachmentPanelAp.getKey())) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 敏感字段校验
     */
    private boolean validSensitiveFields(Set<String> sensitiveFields) {
        // Returns true when the workbook lists no sensitive fields.
        if (CollectionUtils.isEmpty(sensitiveFields)) {
            return true;
        }
        // The copy keeps the sensitive fields that match no template column, for the block-all
        // case.
        Set<String> copySensitiveFields = new HashSet<>(sensitiveFields);
        List<String> errorInfoFields = new ArrayList<>(16);
        for (Map.Entry<Integer, String> fieldNumber : allFieldNumber.entrySet()) {
            String numberValue = fieldNumber.getValue();
            if (sensitiveFields.contains(numberValue)) {
                String fieldName = allFieldName.get(fieldNumber.getKey());
                // A leading asterisk is stripped from the display name. For example, column 3
                // "*Phone" with number phone gives "Phone(phone)".
                if (fieldName.indexOf("*") == 0) {
                    fieldName = fieldName.substring(1);
                }
                errorInfoFields.add(fieldName + "(" + numberValue + ")");
                // 移除已处理的敏感字段
                copySensitiveFields.remove(numberValue);
            }
        }
        // 若开启阻止开关，则剩余的也塞进去
        if (isBlockAll()) {
            // In block-all mode, sensitive fields absent from the template are listed too. With
            // {phone, idcard} and only phone in the template, the detail reads
            // "Phone(phone),idcard".
            errorInfoFields.addAll(copySensitiveFields);
        }
        if (!errorInfoFields.isEmpty()) {
            String detailMessage =
                String.format(ResManager.loadKDString("包含的脱敏字段：%s。", "ImportStartPlugin_33", BOS_IMPORT, new Object[0]),
                    StringUtils.join(errorInfoFields.toArray(), ","));
            // Block-all mode shows a message with a help link through the custom client action;
            // the other mode asks the user to delete the listed columns.
            if (isBlockAll()) {
                List<MessageBoxLink> msgLinks = new ArrayList<>();
                MessageBoxLink link = new MessageBoxLink();
                link.setUrl(
                    "https://support.example/knowledge/import-sensitive-fields");
                link.setText(ResManager.loadKDString("解决办法", "ImportStartPlugin_48", BOS_IMPORT, new Object[0]));
                link.setIndex(0);
                msgLinks.add(link);
                this.showMessage(
                    ResManager.loadKDString("文件包含脱敏字段，如需继续导入，请查看#{0}。", "ImportStartPlugin_49", BOS_IMPORT,
                        new Object[0]),
                    detailMessage, msgLinks, MessageTypes.Default);
            } else {
                this.getView()
                    .showMessage(
                        ResManager.loadKDString("文件包含脱敏字段，如需继续导入，请删除这些字段。", "ImportStartPlugin_32",
                            BOS_IMPORT, new Object[0]),
                        detailMessage, MessageTypes.Default);
            }
            return false;
        }
        return true;
    }

    /**
     * Sends a showMessage action to the client with template text, link arguments, detail and
     * message type; null texts become empty strings.
     */
    private void showMessage(String tempMsg, String detail, List<MessageBoxLink> msgLinks, MessageTypes type) {
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> msgObj = new HashMap<>();
        msgObj.put("temp", tempMsg == null ? "" : tempMsg);
        msgObj.put("args", msgLinks);
        params.put("detail", detail == null ? "" : detail);
        params.put("msg", msgObj);
        params.put("messageType", type == null ? MessageTypes.Default : type.getValue());
        getClientProxy().addAction("showMessage", params);
    }

    private IClientViewProxy getClientProxy() {
        return this.getView().getService(IClientViewProxy.class);
    }

    /**
     * Block-all defaults to true unless the JVM property import_update_is_block_all says
     * otherwise.
     */
    private boolean isBlockAll() {
        String isBlockAll = System.getProperty("import_update_is_block_all", Boolean.toString(true));
        return Boolean.parseBoolean(isBlockAll);
    }

    /**
     * 敏感字段校验行
     */
    private void handleSensitiveFieldsRow(SheetHandler.ParsedRow currentRow, Set<String> sensitiveFields) {
        // Only the first cell of each row is read; empty rows and blank cells are skipped.
        Map<Integer, String> data = currentRow.getData();
        if (data.isEmpty()) {
            return;
        }
        String field = data.get(0);
        if (StringUtils.isNotBlank(field)) {
            sensitiveFields.add(field);
        }
    }

    /**
     * 数据工作表的行
     */
    private void handleDataRow(SheetHandler.ParsedRow row, boolean[] reallyVerified, IFormView view, boolean[] condition,
        Map<Integer, String> entityRow) {
        // Row 0 is the entity row. Its first cell, or the second when the first is empty
        // (condition[0]), must hold "name # number" whose number matches the bill ID, or the main
        // entity name for query entities.
        if (row.getRowNum() == 0) {
            reallyVerified[0] = true;
            String billFormId = (String)view.getFormShowParameter().getCustomParam("BillFormId");
            // 查询实体校验其主实体编码，其它校验单据编码
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
            if (entityType instanceof QueryEntityType) {
                QueryEntityType queryEntityType = (QueryEntityType)entityType;
                String entityName = row.get(0);
                if (StringUtils.isEmpty(entityName)) {
                    condition[0] = true;
                    entityName = row.get(1);
                }
                // For example, "Sales Order # sal_order" splits into two parts, and the second
                // part must equal the expected name, ignoring case.
                if ((entityName.split(" # ").length < 2
                    || !entityName.split(" # ")[1].equalsIgnoreCase(queryEntityType.getMainEntityType().getName()))) {
                    throw new KDBizException(IMPORTSTARTPLUGIN_0);
                }
            } else {
                String entityName = row.get(0);
                if (StringUtils.isEmpty(entityName)) {
                    entityName = row.get(1);
                    condition[0] = true;
                }
                if (entityName == null) {
                    throw new KDBizException(IMPORTSTARTPLUGIN_0);
                }
                if ((entityName.split(" # ").length < 2 || !entityName.split(" # ")[1].equalsIgnoreCase(billFormId))) {
                    throw new KDBizException(IMPORTSTARTPLUGIN_0);
                }
            }
            // Every entity-row cell is kept, rewritten as "name(number)"; its column positions
            // mark where each entry block starts.
            entityRow.putAll(row.getData());
            covertEntityRow(entityRow);
            condition[3] = true;
        } else if (row.getRowNum() == 1) {
            reallyVerified[1] = true;
            // 批注
            Map<Integer, String> commentRow = row.getData();
            // Row 1 is the comment row. Its keyword cell sits in the same column as the entity
            // name, and each keyword becomes a "true"/"false" cache value.
            String specialComment = commentRow.get(condition[0] ? 1 : 0);
            if (specialComment != null) {
                view.getPageCache().put("ForUpdateMultiLangFields",
                    String.valueOf(specialComment.contains("#ForUpdateMultiLangFields")));
                view.getPageCache().put("OverrideEntry",
                    String.valueOf(specialComment.contains("#OverrideEntry")));
                view.getPageCache().put("SetNULL", String.valueOf(specialComment.contains("#SetNULL")));
                view.getPageCache().put("SplitSubEntries",
                    String.valueOf(specialComment.contains("#SplitSubEntries")));
            }
        } else if (row.getRowNum() == 2) {
            reallyVerified[2] = true;
            // Row 2 holds the field numbers. An empty row 2 is a format error.
            if (row.isEmpty()) {
                throw new KDBizException(IMPORTSTARTPLUGIN_0);
            }
            // 判断是老版本还是新版本的模板
            Map<Integer, String> nameRow = row.getData();
            // A new template has plain numbers in row 2. An old one has "name # number" there, so
            // condition[1] becomes false and data starts at row 3 instead of row 4.
            condition[1] = !nameRow.get(condition[0] ? 1 : 0).contains(" # ");
            Set<String> fields = getHeadField(nameRow, entityRow, condition[1]);
            String billFormId = (String)this.getView().getFormShowParameter().getCustomParam("BillFormId");
            List<AttachmentPanelAp> attachmentPanelAps = ImpExpAttachmentUtil.getAttachmentPanelAps(billFormId);
            this.getPageCache().put("MainEntityFields", StringUtils.join(fields.toArray(), ","));
            this.getPageCache().put("EntryHasNoId", findEntryHashNoId(entityRow, nameRow, attachmentPanelAps));
        } else if (row.getRowNum() > (condition[1] ? 3 : 2)) {
            // On the first non-empty data row, all header rows must already have been seen. Then a
            // KDBizException with error code NEXT_SHEET ends this row's handling; otherwise it is
            // a format error.
            reallyVerified[3] = true;
            if (!row.isEmpty()) {
                condition[2] = true;
                if (reallyVerified[0] && reallyVerified[1] && reallyVerified[2] && reallyVerified[3]) {
                    throw new KDBizException(
                        new ErrorCode("NEXT_SHEET", ResManager.loadKDString("模板校验通过，已解析到数据。",
                            "ImportStartPlugin_38", BOS_IMPORT, new Object[0])));
                } else {
                    throw new KDBizException(IMPORTSTARTPLUGIN_0);
                }
            }
        }
        // In new templates row 3 carries the display names and replaces allFieldName.
        if (condition[1] && row.getRowNum() == 3) {
            this.allFieldName = row.getData();
        }
    }

    /**
     * Rewrites each "name#number" cell as "name(number)" in place. Cells that do not split into
     * exactly two parts on "#" are left alone; for example "Entry # entryentity" becomes
     * "Entry(entryentity)".
     */
    private void covertEntityRow(Map<Integer, String> entityRow) {
        for (Map.Entry<Integer, String> entry : entityRow.entrySet()) {
            String sourceEntryName = entry.getValue();
            if (StringUtils.isBlank(sourceEntryName)) {
                continue;
            }
            String[] split = sourceEntryName.split("#");
            if (split.length != 2) {
                continue;
            }
            String entryName = split[0].trim();
            String entryNumber = split[1].trim();
            String result = entryName + "(" + entryNumber + ")";
            entityRow.put(entry.getKey(), result);
        }
    }

    /**
     * 获取第一行没有内码的分录
     * 
     * @param entityRow key-列号(从0开始)，value-名称
     */
    private String findEntryHashNoId(Map<Integer, String> entityRow, Map<Integer, String> nameRow,
        List<AttachmentPanelAp> attachmentPanelAps) {
        // Lists the entry blocks that have no ID column, as quoted names joined by "、". An empty
        // string means every entry has an ID.
        StringBuilder sb = new StringBuilder();

        List<Map.Entry<Integer, String>> list = new ArrayList<>(entityRow.entrySet());
        // 对列表进行排序
        Collections.sort(list, new Comparator<Map.Entry<Integer, String>>() {
            @Override
            public int compare(Map.Entry<Integer, String> o1, Map.Entry<Integer, String> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });

        Iterator<Map.Entry<Integer, String>> it = list.iterator();
        // 第一个元素是主实体的名称
        if (it.hasNext()) {
            // The lowest entity-row column is the main entity, so only the later columns start
            // entry blocks.
            it.next();
        }
        List<Integer> area = new ArrayList<>(list.size());
        while (it.hasNext()) {
            area.add(it.next().getKey());
        }

        Integer entryStart = null;
        Integer entryEnd = null;
        for (int i = 0; i < area.size(); i++) {
            entryStart = area.get(i);
            // A block runs from its start column up to the next block's start. The last block is
            // open-ended; for example starts [5, 9] give blocks 5–8 and 9 onward.
            entryEnd = i >= area.size() - 1 ? null : area.get(i + 1);
            if (!existEntryId(nameRow, entryStart, entryEnd, attachmentPanelAps)) {
                if (sb.length() != 0) {
                    sb.append("、");
                }
                sb.append("“").append(entityRow.get(entryStart)).append("”");
            }
        }
        return sb.toString();
    }

    private boolean existEntryId(Map<Integer, String> nameRow, Integer entryStart, Integer entryEnd,
        List<AttachmentPanelAp> attachmentPanelAps) {
        // Field numbers are scanned in column order; a value ending in "_id", or equal to an
        // attachment panel key, counts as the ID column.
        boolean existId = false;
        List<String> attachmentPanelKeys =
            attachmentPanelAps.stream().map(AbstractElement::getKey).collect(Collectors.toList());
        List<Map.Entry<Integer, String>> list = new ArrayList<>(nameRow.entrySet());
        // 对列表进行排序
        Collections.sort(list, new Comparator<Map.Entry<Integer, String>>() {
            @Override
            public int compare(Map.Entry<Integer, String> o1, Map.Entry<Integer, String> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });
        for (Map.Entry<Integer, String> entry : list) {
            // Columns outside the block's half-open range are skipped; a null end means no upper
            // bound.
            if (entry.getKey() >= entryStart && (entryEnd == null || entry.getKey() < entryEnd)) {
                if (entry.getValue() != null
                    && (entry.getValue().endsWith("_id") || attachmentPanelKeys.contains(entry.getValue()))) {
                    existId = true;
                    break;
                }
            }
        }
        return existId;
    }

    /**
     * 获取单据参数中的唯一性约束字段
     */
    private String getBillUniqueKeys(String billFormId) {
        // Returns the "billuniquekeys" value of the bill parameter, or null when the bill has no
        // parameter object.
        DynamicObject obj = ParameterReader.getBillParameter(billFormId);
        if (obj != null) {
            String billUniqueKeys = obj.getString("billuniquekeys");
            return billUniqueKeys;
        }
        return null;
    }

    private Set<String> getHeadField(Map<Integer, String> nameRow, Map<Integer, String> entityRow, boolean isNewTemplate) {
        // Main-entity header fields are the columns before the second entity-row column. For
        // example, entity columns {0, 5} give endIndex 5, so columns 0–4 are header fields; with
        // fewer than two entries every column counts.
        Integer endIndex = Integer.MAX_VALUE;
        if (entityRow != null && entityRow.size() >= 2) {
            Map<Integer, String> sortedMap = new TreeMap<>(entityRow);
            endIndex = new ArrayList<>(sortedMap.keySet()).get(1);
        }
        Set<String> fields = new HashSet<>(10);
        String number = null;
        String[] nameSplit = null;
        for (Map.Entry<Integer, String> entry : nameRow.entrySet()) {
            number = entry.getValue();
            // Old templates split "name # number"; the name goes to allFieldName and the number is
            // kept.
            if (!isNewTemplate) {
                nameSplit = number.split(" # ");
                if (nameSplit.length == 2) {
                    number = nameSplit[1];
                    allFieldName.put(entry.getKey(), nameSplit[0]);
                }
            }
            if (entry.getKey() < endIndex) {
                fields.add(number);
            }
            // Every column's number is recorded, header or entry, for the later picture,
            // attachment and sensitive-field checks.
            allFieldNumber.put(entry.getKey(), number);
        }
        return fields;
    }
}
