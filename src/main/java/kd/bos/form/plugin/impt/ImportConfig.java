/*
 * Holds the settings and shared state for one import run, all read from the custom parameters of
 * the view's form show parameter when the object is built. For each file URL it creates an
 * ImportLogger with an error-display limit and a bounded queue of ImportBillData, both keyed by
 * that URL. An optional import plugin named in the parameters is created, initialised with this
 * object and asked for the main entity type. Otherwise the type is loaded from metadata. During
 * the run, feedbackProgress merges counters into one JSON entry in the page cache, and setComplete
 * and isComplete record which URLs are finished.
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

public class ImportConfig  implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(ImportConfig.class);
	// 最大显示错误条数
	private int LIMIT_FOR_ERROR_MESSAGE = 5000;
	//分批导入，批量的行数
	public static final int BATCH_IMPORT_SIZE = 500;
	//是否新格式导入，默认true
	private boolean isNewFormatType = true;// 表头4行

	/**
	 * Uses only the log id from ctx, so ctx must not be null. Everything else comes from the
	 * view's parameters.
	 */
	public ImportConfig(IFormView view, ImportContext ctx) {
    	this(view, ctx.getLogId());
    }
	
	/**
	 * Stores the latch and task flag only after the main constructor has finished. Within this
	 * class they are only returned by getters.
	 */
	public ImportConfig(IFormView view, ImportContext ctx, Boolean isFromTask, CountDownLatch countDownLatch) {
		this(view, ctx.getLogId());
		this.countDownLatch = countDownLatch;
		this.isFromTask = isFromTask;
	}
    /**
     * The view must already carry its form show parameter, because every setting below is read
     * from its custom parameters.
     */
    public ImportConfig(IFormView view, Object logId){
       
        this.view = view;
        this.logId = logId;
        /* 服务端导入用的参数从FormShowParameter中取 */
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        // These casts throw ClassCastException if a parameter holds a non-String value.
        this.appId = (String)params.get("ServiceAppId");
        this.checkRightAppId  = (String)params.get("CheckRightAppId");
        String billFormId = (String)params.get("BillFormId");
        this.opSave = (String)params.get("OpSave");
        // The option object is non-null here even though it is declared further down. Java runs
        // field initialisers before any constructor body.
        option.put("importtype", params.get("Type"));
        String keyfds = (String)params.get("KeyFields");
        // The key is left out rather than stored blank. Readers can therefore test for its
        // presence.
        if(StringUtils.isNotBlank(keyfds))option.put("KeyFields", keyfds);
        option.put("ExtendData", params.get("ExtendData"));
        // The row-1 keywords of the template, as the import dialog passes them ("true"/"false").
        for (String keyword : new String[] {"OverrideEntry", "SetNULL", "SplitSubEntries", "ForUpdateMultiLangFields"}) {
            // A missing value or any text other than "true" (in any case) becomes false.
            option.put(keyword, Boolean.valueOf((String) params.get(keyword)));
        }
        // The batch progress page passes its files as "Urls", the other pages one file as "Url".
        List<String> urls = params.get("Urls") != null ? new ArrayList<String>((Collection<String>)params.get("Urls"))
                : Collections.singletonList((String)params.get("Url"));
        for (String url : urls) {
            ImportLogger importLogger = new ImportLogger(url);
            // 最大显示错误条数
            SystemParamService systemParamService = ServiceFactory.getService(SystemParamService.class);
            Object importMaxErrCount = systemParamService.loadPublicParameterFromCache("import_max_errcount");
            // Example: "200" gives a limit of 200. "0", "-5" or "abc" leave the current value in
            // place. The parameter is read again for each file.
            if (importMaxErrCount != null && StringUtils.isNumeric(importMaxErrCount.toString()) && Integer.parseInt(importMaxErrCount.toString()) > 0) {
            	LIMIT_FOR_ERROR_MESSAGE = Integer.parseInt(importMaxErrCount.toString());
            }
            importLogger.setLimitForErrorMessage(LIMIT_FOR_ERROR_MESSAGE);
            this.urlLoggers.put(url, importLogger);
            // Each file gets its own queue, bounded at 1500 entries.
            this.dataQueues.put(url, new LinkedBlockingQueue<ImportBillData>(1500));
        }
        String pluginName = (String)params.get("ImportPlugin");// 读取控件上的插件
        if(StringUtils.isNotBlank(pluginName)){
            try {
                IImportPlugin plugin =  (IImportPlugin)TypesContainer.createInstance(pluginName);
                // The plugin receives a copy of the parameters plus this object under
                // "ImportConf". This object is not finished yet: entityType is still null during
                // init.
                Map<String, Object> importParams = new HashMap<String, Object>(params);
                importParams.put("ImportConf", this);
                plugin.init(importParams);
                // Nothing assigns entityType before this point, so the plugin always gets the
                // first chance to supply the type. A null result falls through to the metadata
                // lookup below.
                if(this.entityType==null) {
                    /* 元数据类型取插件提供的*/
                    this.entityType = plugin.getImportMainEntityType(billFormId);
                }
                importPlugins.add(plugin);
            }catch (KDBizException e) {
                log.error( e );
                throw new KDBizException(e, new ErrorCode("", String.format( ResManager.loadKDString( "导入插件%1$s无法实例化：%2$s", "ImportConfig_0", "bos-import", new Object[0]), pluginName,e.getMessage() )), new Object[0]);
            }
            catch (Throwable e) {
            	log.error( e );
                throw new KDBizException(e, new ErrorCode("", String.format( ResManager.loadKDString( "导入插件%1$s无法实例化：%2$s", "ImportConfig_0", "bos-import", new Object[0]), pluginName, 
        				ResManager.loadKDString( "详情请查日志分析。","ImportConfig_1","bos-import",new Object[0]))), new Object[0]);
            }
        }
        // This runs when no plugin is configured or the plugin returned null. The metadata for
        // billFormId must be a MainEntityType, or the cast fails.
        if(this.entityType==null){
            /* 此处进行缺省元数据类型加载 */
            this.entityType = (MainEntityType)MetadataServiceHelper.getDataEntityType(billFormId);
        }
    }

    /**
     * @return the pageId
     */
    public String getPageId() {
        return pageId;
    }

    /**
     * @param pageId the pageId to set
     */
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /**
     * @return the opSave
     */
    public String getOpSave() {
        return opSave;
    }

    /**
     * @param opSave the opSave to set
     */
    public void setOpSave(String opSave) {
        this.opSave = opSave;
    }

    /**
     * @return the option
     */
    public JSONObject getOption() {
        // Returns a clone, so changing the result does not change this object. After
        // setOption(null) the getter returns null.
        return option!=null?option.clone():null;
    }

    /**
     * @param option the option to set
     */
    public void setOption(JSONObject option) {
        this.option = option;
    }

    /**
     * @return the appId
     */
    public String getAppId() {
        return appId;
    }

    /**
     * @param appId the appId to set
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * @return the urlLoggers
     */
    public Map<String, ImportLogger> getUrlLoggers() {
        return urlLoggers;
    }

    /**
     * @param urlLoggers the urlLoggers to set
     */
    public void setUrlLoggers(Map<String, ImportLogger> urlLoggers) {
        this.urlLoggers = urlLoggers;
    }

    /**
     * @return the importPlugins
     */
    public List<IImportPlugin> getImportPlugins() {
        return importPlugins;
    }

    /**
     * @param importPlugins the importPlugins to set
     */
    public void setImportPlugins(List<IImportPlugin> importPlugins) {
        this.importPlugins = importPlugins;
    }

    /**
     * @return the dataQueues
     */
    public Map<String, LinkedBlockingQueue<ImportBillData>> getDataQueues() {
        return dataQueues;
    }

    /**
     * @param dataQueues the dataQueues to set
     */
    public void setDataQueues(Map<String, LinkedBlockingQueue<ImportBillData>> dataQueues) {
        this.dataQueues = dataQueues;
    }

    /**
     * @return the entityType
     */
    public MainEntityType getEntityType() {
        return entityType;
    }

    /**
     * @param entityType the entityType to set
     */
    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    private JSONObject option = new JSONObject();
    private String pageId;
    private Map<String, LinkedBlockingQueue<ImportBillData>> dataQueues = new HashMap<String, LinkedBlockingQueue<ImportBillData>>();
    private String opSave;
    private IFormView view;
    
    private String appId;//系统内置的serviceappId
    private String checkRightAppId; // 应用ID，用于权限检查
    
    private Object logId;
    private Map<String, ImportLogger> urlLoggers = new HashMap<String, ImportLogger>();
    private MainEntityType entityType;
    private List<IImportPlugin> importPlugins = new ArrayList<IImportPlugin>();
    /**
     * Final set that only setComplete fills and isComplete reads. Several threads that share it
     * are not coordinated by this class.
     */
    private final Set<String> completeUrls = new HashSet<String>();
	private CountDownLatch countDownLatch;
	private Boolean isFromTask = Boolean.FALSE;

    public boolean isComplete(String key){
        return this.completeUrls.contains(key);
    }

    public void setComplete(String url){
        // Blank URLs are ignored, and adding the same URL twice has no further effect.
        if(StringUtils.isNotBlank(url))this.completeUrls.add(url);
    }

    /**
     * @return the view
     */
    public IFormView getView() {
        return view;
    }

    /**
     * @param view the view to set
     */
    public void setView(IFormView view) {
        this.view = view;
    }

    /**
     * @return the logId
     */
    public Object getLogId() {
        return logId;
    }

    /**
     * @param logId the logId to set
     */
    public void setLogId(Object logId) {
        this.logId = logId;
    }
    /**
     * Has the same text as the key in ImportContext, so both classes read and merge the same cache
     * entry.
     */
    public static final String ImportCacheKey = "Cached_Import_Logger";
    /**
     * Reads the cached JSON, merges the new values and writes it back. The synchronized modifier
     * keeps this read-modify-write whole among threads that share one instance.
     */
    public synchronized void feedbackProgress(int progress, ImportLogger logger, String errMsg){
        IPageCache cache = this.view.getService(IPageCache.class);
        String cachedLogStr = cache.get(ImportCacheKey);
        JSONObject map = StringUtils.isNotBlank(cachedLogStr)?JSON.parseObject(cachedLogStr):new JSONObject();
        // Progress never goes down. If the cache holds 40, a call with 30 keeps 40. A missing
        // entry reads as 0, so the first positive value is stored.
        if(progress>map.getIntValue("progress"))map.put("progress", progress);
        if(logger!=null){
        	// Example for the new format: rowIndex 9 gives curRowNum 10−4=6, and lastRowIndex 104
        	// gives totalRowNum 100.
        	int headRowCount = this.isNewFormatType?4:3;
            map.put("curRowNum", (logger.getRowIndex()+1)-headRowCount);
            map.put("totalRowNum", (logger.getLastRowIndex())-headRowCount);
            map.put("total", logger.getTotal());
            // The success count is the size of the logger's delRows collection.
            map.put("succeed",logger.getDelRows().size());
            map.put("failed",logger.getFailed());
        }
        // A blank errMsg leaves any earlier "err" value in the cache unchanged.
        if(StringUtils.isNotBlank(errMsg))map.put("err", errMsg);
        cachedLogStr = JSON.toJSONString(map);
        log.debug("Cached_Import_Logger---->"+cachedLogStr);
        cache.put(ImportCacheKey, cachedLogStr);
        // Without saveChanges, the put would not be persisted for other readers of the page cache.
        cache.saveChanges();
    }

    /**
     * 应用ID，用于权限检查
     * @return
     */
    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    /**
     * @param appId
     */
    public void setCheckRightAppId(String appId) {
        this.checkRightAppId = appId;
    }

	/**
	 * @return 是否为新的导入格式
	 */
	public boolean isNewFormat() {
		return isNewFormatType;
	}
	/**
	 * @param newFormat 设置是否为新的导入格式
	 */
	public void setNewFormat(boolean newFormat) {
		this.isNewFormatType = newFormat;
	}
	
	public CountDownLatch getCountDownLatch() {
		return countDownLatch;
	}
	public Boolean getFromTask() {
		return isFromTask;
	}
}
