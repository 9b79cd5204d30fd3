/*
 * Runs a batch Excel import for one form as a callable task: each call takes the next tag from the
 * start arguments and runs either the parse step, which streams each file's rows into per-file
 * bill queues held by the ImportContext, or the save step, which drains those queues. The save
 * step groups bills into batches of about getBatchImportSize rows, holds back any bill whose
 * basedata value matches one recorded from an earlier bill of the same batch, validates and saves
 * each batch through a lazily created save web API, and turns the per-bill results into row logs,
 * successful row ranges and progress. Both steps share the context, a heartbeat that tells whether
 * the parser is still alive, and an app-cache suspend key. At the end it writes totals to the
 * import log, rebuilds a failed-rows file, deletes unzipped attachment and image folders and may
 * queue a monitor report.
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.attachment.FileTypeEnum;
import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportDataPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.report.ReportCotent;
import kd.bos.entity.report.ReportData;
import kd.bos.entity.report.ReportItems;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.export.util.ImpExpAttachmentUtil;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.field.ComboItem;
import kd.bos.form.impt.monitor.ImportConfigHelper;
import kd.bos.form.operate.imptapi.AttachmentFieldForImportDto;
import kd.bos.form.operate.imptapi.AttachmentPanelForImportDto;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.form.plugin.impt.ImportEntityMapping.ColInfo;
import kd.bos.impt.ExcelReader;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.service.attachment.extend.importdata.FileImportExtensionFactory;
import kd.bos.service.report.local.QueueProducer;
import kd.bos.servicehelper.AttDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.svc.util.SystemParamUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.utils.ImportPluginUtils;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPlugin;
import kd.sdk.plugin.Plugin;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.lucene.util.RamUsageEstimator;

/**
 * 导入流程扩展插件
 */
@SdkPlugin(name = "导入流程扩展插件")
public class BatchImportPlugin implements Callable<Object>, IImportDataPlugin,IImportDataPluginSupportKS,Plugin {

	private static final String BOS_IMPORT = "bos-import";
    /**
     * JSON key inside a basedata cell naming which property identifies the referenced record;
     * checkIfRefPrevData reads it, then reads that property's value from the same cell to compare
     * against values already in the batch.
     */
    private static final String IMPORTPROP = "importprop";
    /**
     * getSaveWebApi picks this class when the IMPORT_FAST system parameter is on, and the class in
     * SAVE otherwise.
     */
    private static final String SAVE_NEW = "kd.bos.form.impt.ImportDataSaveNew";
    private static final String SAVE = "kd.bos.form.impt.ImportDataSave";
	private static final Log log = LogFactory.getLog(BatchImportPlugin.class);
	/**
	 * Static, so all plugin instances share these five threads; here they are used only to push
	 * monitor reports to the queue away from the import thread.
	 */
	private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("SVC_BatchImportPlugin", 5);

	
	/**
	 * Access-ordered LinkedHashMap used as an LRU cache and handed to ImportHelper.invalidBill;
	 * once a put makes the size exceed 1000 the least recently used entry is evicted. importData
	 * clears it in its finally block.
	 */
	private final Map<String, Object> cachedAdminDivision = new LinkedHashMap<String, Object>(100, 0.75F, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Object> pEldest) {
			return size() > 1000;
		}

		// Calls get first so that a membership check also counts as an access and moves the key to
		// the most recent end; the plain containsKey of LinkedHashMap does not touch the access
		// order.
		public boolean containsKey(Object key) {
			get(key);
			return super.containsKey(key);
		};
	};

	/**
	 * Tags consumed from the head by getTag, one per call(); the copy-on-write list is a private
	 * copy of the caller's list, so removing from it leaves the caller's list unchanged.
	 */
	private List<String> startArgs;
	private RequestContext rc;
	@SdkInternal
	protected ImportContext ctx;
	@SdkInternal
	protected MainEntityType mainEntityType;
	private AbstractOperateWebApi saveWebApi = null;


	@SdkInternal
	public String getBillFormId() {
		return ctx.getBillFormId();
	}
	
	/**
	 * Key scoped to form and import log id; when any value is stored under it, importData removes
	 * it before starting the next batch and stops the current file's loop as suspended.
	 */
	private String getSuspendKey() {
		String logId = (String) ctx.getLogId();
		return "IMPT_SUSPEND_" + getBillFormId() + "_" + logId;
	}
	
	/**
	 * importData removes the entry under this key in its finally block, whatever the outcome.
	 */
	private String getTaskIdKey() {
		String logId = (String) ctx.getLogId();
		return "IMPT_TASKID_" + getBillFormId() + "_" + logId;
	}
	
	/**
	 * Resolves the cache of the app that owns the form's entity type, so suspend and task keys
	 * live where other code of that app can set them.
	 */
	private IAppCache getAppCache() {
        return AppCache.get(EntityMetadataCache.getDataEntityType(getBillFormId()).getAppId());
    }	
	/**
	 * 获取可以强制覆盖值的字段, 自定义导入插件可覆盖
	 */
	public List<ComboItem> getOverrideFieldsConfig() {
		// Reads runtime metadata to get the field names marked as overridable, then walks the
		// entity's properties so the list follows property order and shows display names; names
		// that are not properties of the entity are dropped. The primary key, if the entity has
		// one, is inserted at position 0 with a localized label.
		List<ComboItem> items = new ArrayList<ComboItem>();
		String billFormId = getBillFormId();
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
				MetadataDao.getIdByNumber(billFormId, MetaCategory.Entity), MetaCategory.Entity);
		List<EntityItem<?>> entityItems = entityMetadata.getItems();
		Set<String> itemSet = ImportPluginUtils.getOverrideFields(entityItems);
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
		for (IDataEntityProperty property : entityType.getProperties()) {
			if (itemSet.contains(property.getName())) {
				items.add(new ComboItem(property.getDisplayName(), property.getName()));
			}
		}
		if (entityType.getPrimaryKey() != null) {
			items.add(0,
					new ComboItem(new LocaleString(ResManager.loadKDString("内码", "BatchImportPlugin_0", BOS_IMPORT)),
							entityType.getPrimaryKey().getName()));
		}
		return items;
	}

	/**
	 * 获取默认关键字段, 自定义导入插件可覆盖
	 */
	public String getDefaultKeyFields() {
		return null;
	}

	/**
	 * 获取默认导入类型(新增、覆盖、修改), 自定义导入插件可覆盖
	 */
	public String getDefaultImportType() {
		return "new";
	}

	/**
	 * 获取默认锁定字段, 自定义导入插件可覆盖
	 */
	public List<String> getDefaultLockUIs() {
		return new ArrayList<String>(0);
	}

	/**
	 * 获取导入模板默认数据
	 */
	@SdkInternal
	public Map<String, List<String>> getTemplatePreInsData(Long templateId) {
		return new HashMap<String, List<String>>(0);
	}

	/**
	 * Each bill's JSON goes into datas in list order, and buildResult relies on that order when it
	 * maps a result's dindex back to a bill. colIds come from the first bill's entity mapping
	 * only. An empty list returns null without calling the API.
	 */
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		List<Map<String, Object>> bills = new ArrayList<Map<String, Object>>(rowdatas.size());
		for (ImportBillData temp : rowdatas) {
			bills.add(temp.getData());
		}
		Set<String> colIds = getColIds(rowdatas);
		if (rowdatas.isEmpty()) {
			return null;
		}
		JSONObject dataPack = new JSONObject();
		dataPack.put("datas", (Object) bills);
		dataPack.put("appid", (Object) ctx.getCheckRightAppId());
		dataPack.put("option", (Object) ctx.getOption());
		dataPack.put("formShowParameterAppId", (Object) ctx.getFormShowParameterAppId());
		dataPack.put("colIds", (Object) colIds);
		dataPack.put("importMonitor", (Object) this.ctx.getImportMonitor());
		// The span is closed on both paths; if closing fails after the save has already thrown,
		// the close error is attached as suppressed so the save error is the one that propagates.
		EntityTraceSpan entityTraceSpan = EntityTracer.create(getClass().getSimpleName(), "save");
		Throwable e = null;
		try {
			AbstractOperateWebApi webApi = getSaveWebApi();
			webApi.initialize(getBillFormId(), dataPack);
			ApiResult apiResult = webApi.execute();
			return apiResult;
		} catch (Throwable e1) {
			e = e1;
			throw e1;
		} finally {
			if (entityTraceSpan != null) {
				if (e != null) {
					try {
						entityTraceSpan.close();
					} catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				} else {
					entityTraceSpan.close();
				}
			}
		}
	}
	
	/**
	 * 从附件服务器下载解析图片/附件压缩包（zip包）
	 *
	 * @param zipFileUrl
	 * @param fileTypeEnum
	 */
	private void unzipZipFile(String zipFileUrl, FileTypeEnum fileTypeEnum) {
		// Without a zip url nothing is downloaded, so neither attDirPath nor imgDirPath is set in
		// the options.
		if (StringUtils.isEmpty(zipFileUrl)) {
			return;
		}
		File tempZipFile = null;
		// 根据zipUrl从附件服务器中将附件压缩包下载到本地目录
		try {
			// 附件压缩包-临时文件
			tempZipFile = File.createTempFile(UUID.randomUUID().toString(), "zip");
			// The zip is read from the attachment file service through the import extension's
			// decode step, written to a local temp file, unzipped, and the temp file is always
			// deleted in the finally block.
			FileService service = FileServiceFactory.getAttachmentFileService();
			// 附件压缩包-输入流（加解密处理）
			InputStream inputStream = FileImportExtensionFactory.getFileImportExtension()
					.decode(zipFileUrl, service.getInputStream(zipFileUrl));
			// 附件压缩包写入临时文件
			FileUtils.copyInputStreamToFile(inputStream, tempZipFile);
			String dirType = "attTemp_";
			if (fileTypeEnum == FileTypeEnum.IMAGE) {
				dirType = "imgTemp_";
			}
			String dirPath = "export" + File.separator + dirType + System.currentTimeMillis();
			// Entry names are decoded as GBK. The target folder is relative to the working
			// directory and made unique per call by the current millisecond, under an attTemp_ or
			// imgTemp_ prefix. Any type other than ATTACHMENT stores its folder under imgDirPath;
			// call() deletes both folders after importData ends.
			ImpExpAttachmentUtil.unzip(tempZipFile, dirPath, false, Charset.forName("GBK"));
			// 将解压文件路径保存到option，用于数据校验和保存时的判断
			if (fileTypeEnum == FileTypeEnum.ATTACHMENT) {
				this.ctx.addOption("attDirPath", dirPath);
			} else {
				this.ctx.addOption("imgDirPath", dirPath);
			}
		} catch (IOException e) {
			// An IOException is only logged: the folder option is then not set and the import
			// continues without the attached files.
			log.error("[导入附件/图片异常：从附件服务器下载附件压缩包解压时报错]" + e);
		} finally {
			// 销毁临时文件
			FileSecurityUtil.safeDeleteFile(tempZipFile);
		}
	}

	/**
	 * Column ids are read from the first bill's mapping; an empty or null list yields an empty
	 * set.
	 */
	@SdkInternal
	private Set<String> getColIds(List<ImportBillData> rowdatas) {
		return CollectionUtils.isNotEmpty(rowdatas) ? rowdatas.get(0).getEntityMapping().getCols().keySet()
				: new HashSet<String>(0);
	}

	/**
	 * When overridden to return true, importData keeps collecting instead of saving a partial
	 * batch as long as the parser may still deliver rows.
	 */
	protected boolean isForceBatch() {
		return false;
	}

	/**
	 * Writes a monitor log entry on every call; the API itself is created once per plugin
	 * instance, bound to the context's save operation key and reused for all batches until
	 * importData calls clear() on it.
	 */
	@SdkInternal
	public AbstractOperateWebApi getSaveWebApi() { 
		this.ctx.getImportMonitor().addImportLog(
				ResManager.loadKDString("标准插件getSaveWebApi", "BatchImportPlugin_8", BOS_IMPORT), 
				ResManager.loadKDString("标准插件getSaveWebApi方法进入", "BatchImportPlugin_9", BOS_IMPORT));
		if (this.saveWebApi == null) {
            String className = SAVE_NEW;
            boolean importFast = SystemParamUtil.getMcParam("IMPORT_FAST");
            if (!importFast) {
              className = SAVE;
            }
		this.saveWebApi = (AbstractOperateWebApi) TypesContainer.createInstance(className);
		this.saveWebApi.setOperationNumber(ctx.getOpSaveKey());
		this.ctx.getImportMonitor().addImportLog(
				ResManager.loadKDString("标准插件getSaveWebApi className ", "BatchImportPlugin_10", BOS_IMPORT), className);
		}
		return this.saveWebApi;
	}

	/**
	 * Row target per save batch, also used as the initial capacity of several lists. The
	 * importRowMapping field initializer calls it while the object is being constructed, so an
	 * override must not depend on subclass fields.
	 */
	protected int getBatchImportSize() {
		return 1000;
	}

	/**
	 * Must run before call(): stores the request and import contexts, copies the start arguments
	 * (null becomes an empty list) and copies the context's app id into the option map under
	 * appid. Returns this for chaining.
	 */
	public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
		ctx.getOption().put("appid", ctx.getAppId());
		this.startArgs = startArgs == null? new CopyOnWriteArrayList<String>(): new CopyOnWriteArrayList<String>(startArgs);
		this.rc = rc;
		this.ctx = ctx;
		return this;
	}

	/**
	 * The argument is not read; the entity type is loaded once and cached in mainEntityType, which
	 * bindAttachmentPanelAttList and getErrorInfoIndex read directly, so it must have been loaded
	 * before they run.
	 */
	@SdkInternal
	protected MainEntityType buildMainEntityType(JSONObject billdata) {
		if (this.mainEntityType != null) {
			return this.mainEntityType;
		}
		return this.mainEntityType = MetadataServiceHelper.getDataEntityType(getBillFormId());
	}

	/**
	 * For each url the file is streamed through the decoding extension and parsed by
	 * BatchImportSheetHandler with the context, options and shared heartbeat; a query entity type
	 * is replaced by its underlying main entity type before parsing.
	 */
	protected void resolveExcel() {
		FileService service = FileServiceFactory.getAttachmentFileService();
		ExcelReader reader = new ExcelReader();
		for (String url : ctx.getAllUrls()) {
			ctx.getImportMonitor().addImportLog(
					ResManager.loadKDString("开始解析excel数据", "BatchImportPlugin_11", BOS_IMPORT),
					ResManager.loadKDString("文件url为：%s", "BatchImportPlugin_12", BOS_IMPORT, url));
			try {
				InputStream in =  FileImportExtensionFactory.getFileImportExtension().decode(url, service.getInputStream(url));
				Throwable localThrowable3 = null;
				try {
					Map<String, Object> option = ctx.getOption();
					MainEntityType mainEntityType = buildMainEntityType(null);
					if (mainEntityType instanceof QueryEntityType) {
						mainEntityType = ((QueryEntityType) mainEntityType).getMainEntityType();
					}
					reader.read(in, new BatchImportSheetHandler(ctx, mainEntityType, url, option, this.heartbeat) );
				} catch (Throwable localThrowable1) {
					localThrowable3 = localThrowable1;
					throw localThrowable1;
				} finally {
					if (in != null) {
						if (localThrowable3 != null) {
							try {
								in.close();
							} catch (Throwable localThrowable2) {
								localThrowable3.addSuppressed(localThrowable2);
							}
						} else {
							in.close();
						}
					}
				}
			} catch (Throwable e) {
				// On any failure the message goes to row 0 of that file's logger and a bill built
				// from an empty JSON object with start and end index 0 is added to the context for
				// that url.
				log.error(e);
				String importErrMsg = getErrorMessage(e);
				ctx.getLogger(url).log(0, importErrMsg);
				ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
			} finally {
				// Set even after a failure, because checkHasDataLeft uses this flag to let
				// importData's loop end without waiting for the heartbeat to time out.
				ctx.setResolveComplete(url);
			}
		}
	}

	/**
	 * Consumer side of the import. Per file it unzips attachments and images, then repeatedly
	 * fills leftRowdatas from the queue, moves up to a batch of rows into billdatas, validates,
	 * saves, records results and reports progress. After all files it sums totals, writes
	 * failed-rows files and the import log, and reports 100 percent unless an exception ends it at
	 * 99 percent.
	 */
	protected void importData() throws Throwable {
		try {
			ImportBillData billdata = null;
			boolean isShowStackTrace = SystemParamServiceHelper.isShowStackTrace();
			for (String url : ctx.getAllUrls()) {
				LinkedBlockingQueue<ImportBillData> dataQ = ctx.getDataQueue(url);
				// Row ranges of bills that were saved; shared with the logger and counted as
				// processed rows when totals and the failed-data file are built.
				List<int[]> delRows = new ArrayList<int[]>(this.getBatchImportSize());
				ImportLogger logger = ctx.getLogger(url);
				logger.setDelRows(delRows);
				List<ImportBillData> leftRowdatas = new ArrayList<ImportBillData>(this.getBatchImportSize());
				List<ImportBillData> billdatas = new ArrayList<ImportBillData>(this.getBatchImportSize());
				List<ImportBillData> tempBilldatas = new ArrayList<ImportBillData>(this.getBatchImportSize());

				//解压图片/附件 压缩包到指定目录
				unzipZipFile(ctx.getAttZipUrl(), FileTypeEnum.ATTACHMENT);
				unzipZipFile(ctx.getImgZipUrl(), FileTypeEnum.IMAGE);
				
				boolean suspend = false;
				// Continues while the parser may still produce rows, the queue holds bills, or
				// bills are buffered in leftRowdatas.
				while (checkHasDataLeft(url, dataQ, leftRowdatas)) {
					if (this.getAppCache().get(getSuspendKey(), String.class) != null) {
					    this.getAppCache().remove(getSuspendKey());
					    suspend = true;
						break;
					}
					// Example: batch size 1000 and buffered bills covering 400 rows give needCount
					// 600.
					int leftRowDatasCount = countBatchRows(leftRowdatas);
					int needCount = this.getBatchImportSize() - leftRowDatasCount;
					// Fetches only when the batch is not full and more data may arrive, or when
					// nothing is buffered; otherwise the buffer is saved as it is.
					if (needCount > 0 && checkHasDataLeft(url, dataQ, null)
							|| leftRowDatasCount <= 0) {
						// Waits at most 3 seconds; a null or empty bill restarts the loop, which
						// rechecks whether the parser is still alive.
						billdata = dataQ.poll(3L, TimeUnit.SECONDS);
						if (billdata == null || billdata.isEmpty()) {
							continue;
						}
						leftRowdatas.add(billdata);
						// A bill counts as its row span, but at least 1; a bill spanning rows 10
						// to 14 reduces needCount by 5.
						needCount -= Math.max(1, billdata.getEndIndex() - billdata.getStartIndex() + 1);
						if (needCount > 0) {
							// The drain limit counts bills, not rows, so the buffer can exceed the
							// row target; filterFromLeftRowDatas decides what is saved and leaves
							// the rest buffered for the next pass.
							dataQ.drainTo(tempBilldatas, needCount);
							for (ImportBillData tempBill : tempBilldatas) {
								if (tempBill == null || tempBill.isEmpty()) {
									continue;
								}
								leftRowdatas.add(tempBill);
								needCount -= Math.max(1, tempBill.getEndIndex() - tempBill.getStartIndex() + 1);
							}
							tempBilldatas.clear();
						}
						if (this.isForceBatch() && needCount > 0 && checkHasDataLeft(url, dataQ, null)){
							continue;
						}
					}
					// Moves bills from the buffer into billdatas; it stops early at a bill that
					// refers to a value recorded from an earlier bill of this batch, so that bill
					// waits for a later save.
					filterFromLeftRowDatas(leftRowdatas, billdatas);
					log.info(String.format("----BatchImportPlugin--当前分批：共%d行%d单", countBatchRows(billdatas), billdatas.size()));
					// Taken before beforeSave so an exception there is logged at a real row, and
					// taken again afterwards because validation can remove bills from the list.
					int firstRow = billdatas.get(0).getStartIndex();
					ApiResult apiResult = null;
					try {
						beforeSave(billdatas, logger);
						if (!billdatas.isEmpty()) {
							firstRow = billdatas.get(0).getStartIndex();
							apiResult = save(billdatas, logger);
						}
					} catch (KDBizException kdexp) {
						// A business exception fails the whole batch: its message is logged at the
						// first row and the failed count grows by the number of bills, not rows.
						logger.log(firstRow, kdexp.getMessage()).setFailed(logger.getFailed() + billdatas.size());
						logger.signTotalRow(getBillDataRowsCount(billdatas));
					} catch (Throwable exp) {
						// Other errors show the stack trace only when the system parameter allows
						// it; otherwise a generic localized message is logged.
						log.error(exp);
						if (isShowStackTrace) {
							logger.log(firstRow, exp).setFailed(logger.getFailed() + billdatas.size());
						} else {
							String importErrMsg = ResManager.loadKDString("保存异常，请查日志分析", "BatchImportPlugin_2", BOS_IMPORT);
							logger.log(firstRow, exp instanceof KDBizException ? exp.getMessage() : importErrMsg).setFailed(logger.getFailed() + billdatas.size());
						}
						logger.signTotalRow(getBillDataRowsCount(billdatas));
					} finally {
						// Runs even after an exception; with a null result it records nothing.
						buildResult(apiResult, delRows, billdatas, url);
					}
					// Total counts failed bills plus saved row ranges held in delRows.
					logger.setTotal(logger.getFailed() + logger.getDelRows().size());
					if (!billdatas.isEmpty()) {
						int lastEndIndex = billdatas.get(billdatas.size() - 1).getEndIndex();
						billdatas.clear();
						// Progress is capped at 99 until the end; e.g. last saved end index 500 of
						// 2000 rows gives 500*100/2000 = 25.
						ctx.feedbackProgress(Math.min(99, lastEndIndex * 100 / logger.getLastRowIndex()), logger, null);
					}
				}
				// The timeout message is shown only when the loop ended because the heartbeat
				// expired while parsing was unfinished, not after a suspend.
				if (!suspend && !ctx.isResolveComplete(url) && heartbeat.isTimeOut()) {
					ctx.feedbackProgress(99, logger,
							ResManager.loadKDString("解析线程超时，未完成。", "BatchImportPlugin_3", BOS_IMPORT));
				} else {
					ctx.feedbackProgress(99, logger, null);
				}
			}
			int total = 0;
			int failed = 0;
			ImportLogger logger = null;
			for (String url : ctx.getAllUrls()) {
				logger = ctx.getLogger(url);
				total += logger.getTotal();
				// When the logger's row index is short of its last row index minus one, not every
				// row was processed, so everything not in delRows counts as failed; otherwise the
				// logger's failed count is used.
				failed += (logger.getRowIndex() < logger.getLastRowIndex() - 1)
						? (logger.getTotal() - logger.getDelRows().size())
						: logger.getFailed();
				// A failed-rows file is rebuilt for a file with failures or with unprocessed rows.
				if (logger.getFailed() > 0 || logger.getRowIndex() < logger.getLastRowIndex() - 1) {
					outputFailedData(url, logger);
				}
			}
			Map<String, Object> retdata = new HashMap<String, Object>();
			retdata.put("complete", Boolean.TRUE);
			retdata.put("info", (Object) ctx.getUrlLoggers());
			ImportLogHelper.logAll(ctx.getLogId(), JSON.toJSONString(retdata), total, failed);
			// Only the last file's logger is checked: with no failures but logged messages, the
			// first message of the first logged row is reported with progress 100.
			boolean loggerMsgIsExistMsgAlthoughFailedIsZero = failed == 0 && logger != null
					&& !MapUtils.isEmpty(logger.getLogCache());
			if (loggerMsgIsExistMsgAlthoughFailedIsZero) {
				Integer firstMsgKey = logger.getLogCache().keySet().stream().findFirst().get();
				List<ImportLogger.ImportLog> importLogs = logger.getLogCache().get(firstMsgKey);
				if (CollectionUtils.isNotEmpty(importLogs)) {
					String msg = importLogs.get(0).msg;
					ctx.feedbackProgress(100, null, msg);
					return;
				}
			}
			ctx.feedbackProgress(100, null, null);
		} catch (Throwable e) {
			// Any error in the loop is logged and reported as progress 99 with a generic import
			// error message.
			log.error(e);
			ctx.feedbackProgress(99, null, ResManager.loadKDString("导入异常。", "BatchImportPlugin_14", BOS_IMPORT));
		} finally {
			// Cleanup runs on every path: the cached save API and the LRU cache are cleared, the
			// task id key is removed and a monitor report may be queued.
			getSaveWebApi().clear();
			cachedAdminDivision.clear();
			this.getAppCache().remove(getTaskIdKey());
			//插件生成导入报告 监控导入发现可以加性能收集进去
			createMonitorReport(this.ctx.getBillFormId());
		}
	}

	/**
	 * Does nothing unless monitoring is enabled and report content exists; otherwise splitting and
	 * queueing run on the shared pool, and the form's monitor setting is reset after all pieces
	 * are queued.
	 */
	private void createMonitorReport(String billFormId){
		if (this.ctx.getImportMonitor() != null && this.ctx.getImportMonitor().isMonitorEnable()
				&& this.ctx.getImportMonitor().getReportCotentMap() != null) {
			threadPool.execute(new java.lang.Runnable() {
				@Override
				public void run() {
					List<ReportCotent> allReportContent = divideReport(ctx.getImportMonitor().getReportCotentMap().values());
					for (ReportCotent reportCotent : allReportContent) {
						//入队列
						QueueProducer.produce(reportCotent);
					}
					//监控完之后重置监控设置
					ImportConfigHelper.resetSettingOfMonitorEnable(billFormId);
				}
			});
		}
	}

	/**
	 * Each content is passed with its position, starting at 1, as its order; after splitting,
	 * every resulting piece is told the total number of pieces through setMoudleCount.
	 */
	private List<ReportCotent> divideReport(Collection<ReportCotent> toSendReport){
		int order = 1;
		List<ReportCotent> allReportContents = new ArrayList<>();
		for (ReportCotent reportCotent : toSendReport) {
			divideHalfReport(allReportContents, reportCotent, order);
			order++;
		}
		//总的有几个数据包
		allReportContents.forEach(item -> item.setMoudleCount(allReportContents.size()));
		return allReportContents;
	}

	private void divideHalfReport(List<ReportCotent> allReportContents, ReportCotent reportCotent, int order){
		try {
			// 200k
			long maxSize = 200L * 1024L * 1024L / 1000L;
			// maxSize is 200*1024*1024/1000 = 209715 bytes, about 205 KB; size is the estimated
			// heap size of the byte array holding the content's JSON text.
			long size = RamUsageEstimator.sizeOf(JSON.toJSONString(reportCotent).getBytes());
			if (size > maxSize) {
				// An oversized content with at most one cell row cannot be split by rows; it is
				// stamped with its order and, when it has exactly one row, divideCells shrinks
				// that row.
				if (reportCotent.getData().getReportItems().getCells().size() <= 1){
					//排序
					reportCotent.getData().getReportItems().setOrder(order);
					if (reportCotent.getData().getReportItems().getCells().size() == 1){
						divideCells(reportCotent, new ArrayList<>(), maxSize);
					}
					allReportContents.add(reportCotent);
					return;
				}else {
					// With two or more rows the content is split in two: the new object takes the
					// first half of the rows (size/2, so 5 rows give 2 and 3) and keeps key,
					// module key, title and part title.
					ReportCotent newReportContent = new ReportCotent();
					newReportContent.setUniqueKey(reportCotent.getUniqueKey());
					newReportContent.setMoudleKey(reportCotent.getMoudleKey());
					ReportData oldReportData = reportCotent.getData();
					ReportData newReportData = new ReportData();
					newReportData.setReportTitle(oldReportData.getReportTitle());
					ReportItems oldReportItems = oldReportData.getReportItems();
					ReportItems newReportItems = new ReportItems();
					//排序
					newReportItems.setOrder(order);
					order++;
					newReportItems.setPartTitle(oldReportItems.getPartTitle());
					newReportItems.setCells(oldReportItems.getCells().subList(0, oldReportItems.getCells().size()/ 2));
					newReportData.setReportItems(newReportItems);
					newReportContent.setData(newReportData);


					ReportCotent newReportContent2 = new ReportCotent();
					// BeanUtils copies property values without deep-copying them, so this object
					// shares the original's data and items; setting its cells to the second half
					// replaces the original's cells, while the first half was already captured as
					// a sublist.
					BeanUtils.copyProperties(newReportContent2, reportCotent);
					//排序
					newReportContent2.getData().getReportItems().setOrder(order);
					order++;
					newReportContent2.getData().getReportItems().setCells(oldReportItems.getCells().subList(oldReportItems.getCells().size()/ 2, oldReportItems.getCells().size()));
					// Each half is checked again and split further until every piece fits or has a
					// single row; on any exception the current content is added unsplit.
					divideHalfReport(allReportContents, newReportContent, order);
					divideHalfReport(allReportContents, newReportContent2, order);
				}
			}else {
				//排序
				reportCotent.getData().getReportItems().setOrder(order);
				allReportContents.add(reportCotent);
			}
		}catch (Exception e){
			log.error("divideHalfReport failed:", e);
			allReportContents.add(reportCotent);
		}
	}

	/**
	 * Halves the first cell row's string list repeatedly until the JSON fits or only one string is
	 * left, reusing finalCellList as the single row; e.g. 40 strings become 20, then 10, and so
	 * on. Errors are logged and the content stays as it is.
	 */
	private void divideCells(ReportCotent reportCotent, List<List<String>> finalCellList, long maxSize){
		try {
			long size = RamUsageEstimator.sizeOf(JSON.toJSONString(reportCotent).getBytes());
			if(size > maxSize){
				List<List<String>> cellsList = reportCotent.getData().getReportItems().getCells();
				List<String> cells = cellsList.get(0);
				finalCellList.clear();
				if (cells.size() <= 1){
					finalCellList.add(cells);
					reportCotent.getData().getReportItems().setCells(finalCellList);
					return;
				}
				finalCellList.add(cells.subList(0, cells.size() / 2));
				reportCotent.getData().getReportItems().setCells(finalCellList);
				divideCells(reportCotent, finalCellList, maxSize);
			}else {
				reportCotent.getData().getReportItems().setCells(finalCellList);
			}
		}catch (Exception e){
			log.error("divideCells error:", e);
		}
	}
	/**
	 * Unlike countBatchRows, a span is added even when the end index is below the start index, and
	 * there is no minimum of one.
	 */
	@SdkInternal
	private int getBillDataRowsCount(List<ImportBillData> billDatas){
		int rows = 0;
		for (ImportBillData billData:billDatas){
			int startIndex = billData.getStartIndex();
			int endIndex = billData.getEndIndex();
			rows += endIndex - startIndex + 1;
		}
		return rows;
	}

	/**
	 * Maps each saved bill's result back to its bill by dindex: successes add their row range to
	 * delRows and bind panel attachments; failures write row messages, delete uploaded pictures
	 * and attachments and bump the failed count. Every result adds its row span to the logger's
	 * total rows.
	 */
	private void buildResult(ApiResult apiResult, List<int[]> delRows, List<ImportBillData> billdatas, String url) {
		// Chinese UI languages get full-width separators and keep a trailing period in messages.
		boolean isCn = RequestContext.get().getLang() == Lang.zh_CN || RequestContext.get().getLang() == Lang.zh_TW;
		if (apiResult != null) {
			List<Map<String, Object>> billResults = (List<Map<String, Object>>) apiResult.getData();
			// A result without data fails every bill of the batch with the API message at the
			// first bill's row.
			if (billResults == null) {
				log.error("返回结果的data为null，异常：" + ApiResult.toMap(apiResult));
				if (!billdatas.isEmpty()) {
					ctx.getLogger(url).log(billdatas.get(0).getStartIndex(), apiResult.getMessage())
							.fail(billdatas.size());
				}
				return;
			}
			for (Map<String, Object> billResult : billResults) {
				// dindex is the bill's position in the list sent to save, so billdatas must not be
				// reordered between save and this call.
				Integer dindex = (Integer) billResult.get("dindex");
				ImportBillData billData = billdatas.get(dindex);
				int startIndex = billData.getStartIndex();
				int endIndex = billData.getEndIndex();
				if ((boolean) billResult.get("success")) {
					List<Object> successIds = new ArrayList<Object>();
					successIds.add(billResult.get("id"));
					delRows.add(new int[] { startIndex, endIndex });
					this.bindAttachmentPanelAttList(billResult);
				} else if (billResult.containsKey("convertResult")) {
					// Conversion errors come keyed by Excel row; each row's messages lose their
					// trailing punctuation and are joined, e.g. English tips "A." and "B" become
					// "A;B.".
					Map<Integer, List<String>> convertResult = (Map<Integer, List<String>>) billResult.get("convertResult");
					for (Entry<Integer, List<String>> entry : convertResult.entrySet()) {
						List<String> tips = rebuildErrorLogWithoutSymbol(entry.getValue(), isCn);
						ctx.getLogger(url).log(entry.getKey(), StringUtils.join(tips.toArray(), isCn ? "；" : ";") + (isCn ? "。" : "."));
					}
					this.clearPicture(billData);
					this.clearAtt(billResult);
					ctx.getLogger(url).fail();
				} else {
					// A blank message is rebuilt from the result's data: a map carries nested
					// validation info, a list carries operate errors handled per entry row by
					// buildOperateError.
					String msg = (String) billResult.get("message");
					if (StringUtils.isBlank(msg)) {
						Object objData = billResult.get("data");
						if (objData instanceof Map) {
							Map<String, Object> errData = (Map<String, Object>) objData;
							// A nested data map that is not successful carries the validation
							// messages. These are concatenated into the row message.
							if (errData != null && !Boolean.TRUE.equals(errData.get("success"))) {
								// Messages are concatenated with no separator; if none are found
								// or the text is "null", a generic unknown-error message is used.
								List<Map<String, Object>> errList = (List<Map<String, Object>>) errData.get("AllErrorOrValidateInfo");
								if (errList!=null&&!errList.isEmpty()) {
									StringBuilder stb=new StringBuilder();
									for (Map<String, Object> errinfo : errList) {
										stb.append(errinfo.get("message"));
									}
									msg=stb.toString();
								}
							}
							if (StringUtils.isBlank(msg) || "null".equalsIgnoreCase(msg)) {
								log.error("未知异常，操作错误结果msg is blank ");
								msg = ResManager.loadKDString("未知业务异常。", "BatchImportPlugin_13", BOS_IMPORT);
							}
							this.clearPicture(billData);
							this.clearAtt(billResult);
							ctx.getLogger(url).log(startIndex, msg).fail();
						} else if (objData instanceof List) {
							List<OperateErrorInfo> errData = (List<OperateErrorInfo>) objData;
							buildOperateError(errData, billData, url);
						}
					} else {
						this.clearPicture(billData);
						this.clearAtt(billResult);
						ctx.getLogger(url).log(startIndex, msg).fail();
					}
				}
				// Every result, successful or not, adds its bill's row span to the logger's total
				// rows.
				ctx.getLogger(url).signTotalRow(endIndex - startIndex + 1);
			}
		}
	}

	/**
	 * 绑定附件/附件面板的附件
	 *
	 * @param billResult
	 */
	private void bindAttachmentPanelAttList(Map<String, Object> billResult) {
		// 附件面板关联的附件-绑定
		Object attachmentPanelTempUrlList = billResult.get("attachmentPanelTempUrlList");
		// Only a non-empty list under attachmentPanelTempUrlList leads to binding; each item
		// becomes an AttDto with key, path and size.
		if (!(attachmentPanelTempUrlList instanceof List) || ((List<?>) attachmentPanelTempUrlList).size() == 0) {
			return;
		}
		List<AttachmentPanelForImportDto> panelTempUrlList = (List<AttachmentPanelForImportDto>) attachmentPanelTempUrlList;
		List<AttDto> attDtoList = new ArrayList<>(panelTempUrlList.size());
		for (AttachmentPanelForImportDto attachmentDtoForImport : panelTempUrlList) {
			AttDto attDto = new AttDto();
			attDto.setAttKey(attachmentDtoForImport.getAttachmentPanelKey());
			attDto.setPath(attachmentDtoForImport.getFilePath());
			attDto.setSize(attachmentDtoForImport.getFileSize());
			attDtoList.add(attDto);
		}
		// Binding is made against the cached entity type name and the saved bill id; a failure is
		// only logged so the saved bill stays counted as a success.
		try {
			//创建绑定到附件面板的参数
			Map<String, Object> bindingParam = AttachmentServiceHelper.genBindingParam(this.mainEntityType.getName(), billResult.get("id").toString(), attDtoList);
			AttachmentServiceHelper.bindingAttachment(bindingParam);
		} catch (Exception e) {
			log.error("[附件面板附件绑定失败：]" + e);
		}
	}

	private void clearPicture(ImportBillData billData) {
		//本次导入不涉及图片
		if (StringUtils.isEmpty(ctx.getImgZipUrl())) {
			// Picture cleanup only applies when an image zip was supplied for this import.
			return;
		}
		FileService imageFileService = FileServiceFactory.getImageFileService();
		try {
			deletePictureInServer(billData.getData(), billData.getEntityMapping(), imageFileService);
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Removes files uploaded for a bill that failed to save: panel files first, then
	 * attachment-field files and their records.
	 */
	private void clearAtt(Map<String, Object> billResult) {
		if (billResult == null) {
			return;
		}
		clearAttachmentPanelAtt(billResult);
		clearAttachmentFieldAtt(billResult);
	}

	/**
	 * 清理附件
	 *
	 * @param billResult
	 */
	private void clearAttachmentFieldAtt(Map<String, Object> billResult) {
		// Each DTO's file is deleted from the attachment service, and collected primary keys are
		// removed from bd_attachment in one delete.
		Object attachmentFieldPkSet = billResult.get("attachmentFieldPkSet");
		if (!(attachmentFieldPkSet instanceof Set) || ((Set<?>) attachmentFieldPkSet).size() == 0) {
			return;
		}
		Set<AttachmentFieldForImportDto> fieldPkSet = (Set<AttachmentFieldForImportDto>) attachmentFieldPkSet;
		FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
		List<Object> attachmentFieldPkList = new ArrayList<>(fieldPkSet.size());
		for (AttachmentFieldForImportDto attachmentFieldForImportDto : fieldPkSet) {
			Object attachmentFieldPk = attachmentFieldForImportDto.getAttachmentFieldPk();
			String filePath = attachmentFieldForImportDto.getFilePath();
			if (attachmentFieldPk != null) {
				attachmentFieldPkList.add(attachmentFieldPk);
			}
			if (StringUtils.isNotEmpty(filePath)) {
				attachmentFileService.delete(filePath);
			}
		}
		if (attachmentFieldPkList.size() > 0) {
			QFilter qFilter = new QFilter("id", "in", attachmentFieldPkList);
			DeleteServiceHelper.delete("bd_attachment", new QFilter[] {qFilter});
		}
	}

	/**
	 * 清理附件面板下附件(从附件服务容器中删除附件)
	 *
	 * @param billResult
	 */
	private static void clearAttachmentPanelAtt(Map<String, Object> billResult) {
		// Deletes every panel file; one failure stops the remaining deletes and is only logged.
		Object attachmentPanelTempUrlList = billResult.get("attachmentPanelTempUrlList");
		if (!(attachmentPanelTempUrlList instanceof List) || ((List<?>) attachmentPanelTempUrlList).size() == 0) {
			return;
		}
		FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
		List<AttachmentPanelForImportDto> panelTempUrlList = (List<AttachmentPanelForImportDto>) attachmentPanelTempUrlList;
		List<String> pathList = panelTempUrlList.stream().map(AttachmentPanelForImportDto::getFilePath).collect(Collectors.toList());
		try {
			for (String path :pathList) {
				attachmentFileService.delete(path);
			}
		} catch (Exception e) {
			log.error("[附件面板清理失败：]" + e);
		}
	}

	/**
	 * 删除服务器中的文件
	 *
	 * @param sourceJson
	 * @param entityMapping
	 */
	private void deletePictureInServer(JSONObject sourceJson, ImportEntityMapping entityMapping, FileService imageFileService) {
		// Deletes each non-empty picture value of the bill after normalising its path, then
		// recurses into each entry row with that entry's mapping; any exception is logged by
		// clearPicture.
		for (Entry<String, ColInfo> colInfoEntry : entityMapping.getCols().entrySet()) {
			String fieldKey = colInfoEntry.getKey();
			ColInfo colInfo = colInfoEntry.getValue();
			IDataEntityProperty prop = colInfo.getProperty();
			if (prop instanceof PictureProp) {
				String value = sourceJson.getString(fieldKey);
				if (StringUtils.isNotEmpty(value)) {
					imageFileService.delete(FilePathUtil.dealPath(value, "image"));
				}
			}
		}
		for (Entry<String, ImportEntityMapping> entryMappingColInfoEntry : entityMapping.getEntries().entrySet()) {
			JSONArray entryJsonArray = sourceJson.getJSONArray(entryMappingColInfoEntry.getKey());
			for (int i = 0; i < entryJsonArray.size(); i++) {
				JSONObject entryJsonObject = entryJsonArray.getJSONObject(i);
				deletePictureInServer(entryJsonObject, entryMappingColInfoEntry.getValue(), imageFileService);
			}
		}
	}

	/**
	 * Groups messages by Excel row, keeps each distinct message once per row in first-seen order,
	 * joins them without a separator and fails the bill once. An empty error list logs a generic
	 * message at the bill's first row.
	 */
	private void buildOperateError(List<OperateErrorInfo> billResult, ImportBillData billData, String url) {
		int startIndex = billData.getStartIndex();
		if (CollectionUtils.isEmpty(billResult)) {
			log.error("未知异常，操作错误结果msg is blank ");
			ctx.getLogger(url).log(startIndex, ResManager.loadKDString("未知业务异常。", "BatchImportPlugin_13", BOS_IMPORT)).fail();
			return;
		}
		JSONObject data = billData.getData();
		Map<Integer, List<String>> errorMsg = new LinkedHashMap<>();
		// Only the new import type resolves errors to entry rows; other types log every message at
		// the bill's first row.
		boolean isNewType = isNewType();
		for (OperateErrorInfo errorInfo : billResult) {
			int index = startIndex;
			if (isNewType) {
				index = getErrorInfoIndex(errorInfo, data, startIndex);
			}
			if (!errorMsg.containsKey(index)) {
				errorMsg.put(index, new ArrayList<>());
			}
			List<String> errorList = errorMsg.get(index);
			if (!errorList.contains(errorInfo.getMessage())) {
				errorList.add(errorInfo.getMessage());
			}

		}
		for (Entry<Integer, List<String>> errorMessage : errorMsg.entrySet()) {
			Integer index = errorMessage.getKey();
			String message = String.join("", errorMessage.getValue());
			ctx.getLogger(url).log(index, message);
		}

		ctx.getLogger(url).fail();
	}

	/**
	 * Turns an error on an entry or sub-entry into an Excel row: the main entity maps to
	 * startIndex; otherwise the error's row index picks an entry row, and that row's rowNum plus
	 * the sub-row index is used. Example: entry row 2 with rowNum 15 and sub-row index 1 gives 16.
	 * Missing arrays, rows or a rowNum of 0 fall back to startIndex.
	 */
	private int getErrorInfoIndex(OperateErrorInfo errorInfo, JSONObject data, int startIndex) {

		String entityKey = errorInfo.getEntityKey();
		if (StringUtils.equals(this.mainEntityType.getName(), entityKey)) {
			return startIndex;
		}
		EntityType entityType = mainEntityType.getAllEntities().get(entityKey);
		String entryKey = "";
		// A sub-entry error is looked up in its parent entry's array, since sub-entry rows are
		// nested inside entry rows.
		if (entityType instanceof SubEntryType) {
			entryKey = entityType.getParent().getName();
		} else if (entityType instanceof EntryType) {
			entryKey = entityKey;
		}
		Object entryData = data.get(entryKey);
		if (!(entryData instanceof JSONArray)) {
			return startIndex;
		}
		int rowIndex = errorInfo.getRowIndex();
		JSONArray entryDataArray = (JSONArray)entryData;
		if (rowIndex >= entryDataArray.size()) {
			return startIndex;
		}
		JSONObject entryRow = entryDataArray.getJSONObject(rowIndex);
		if (entryRow == null) {
			return startIndex;
		}
		int rowNum = entryRow.getIntValue("rowNum");
		return rowNum == 0 ? startIndex : rowNum + errorInfo.getSubRowIndex();
	}

	/**
	 * True only when the option importtype is exactly new; missing options or a blank value give
	 * false.
	 */
	private boolean isNewType() {
		Map<String, Object> option = ctx.getOption();
		if (MapUtils.isEmpty(option)) {
			return false;
		}
		Object importtype = option.get("importtype");
		if (StringUtils.isBlank(importtype)) {
			return false;
		}
		return StringUtils.equals("new", importtype.toString());
	}

	/**
	 * 重新构建错误提示信息，按规范去掉结尾的标点
	 */
	private List<String> rebuildErrorLogWithoutSymbol(List<String> tips, boolean isCn) {
		// Removes one trailing character when it is CJK or full-width punctuation, or a period
		// when the UI is not Chinese; e.g. "Amount is required." becomes "Amount is required" in
		// English. A null list gives an empty list and blank tips pass through.
		tips = Optional.ofNullable(tips).orElse(new ArrayList<>(0)).stream().map(x -> {
			if (StringUtils.isBlank(x)) {
				return x;
			}
			char lastChar = x.charAt(x.length() - 1);
			if (isChinesePunctuation(lastChar) || (!isCn && isDotMark(lastChar))) {
				x = x.substring(0, x.length() - 1);
			}
			return x;
		}).collect(Collectors.toList());
		return tips;
	}

	private boolean isDotMark(char lastChar) {
		return lastChar == '.'; 
	}

	/**
	 * Validation hook that may drop bills and log their errors before saving; importData re-reads
	 * the list afterwards. Overrides should keep both steps or call this method.
	 */
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		ImportHelper.invalidBill(billdatas, logger, this.cachedAdminDivision);
		ImportHelper.invalidImg(billdatas, logger, ctx);
	}

	/**
	 * The parser counts as alive only while it has not marked the url complete and the heartbeat
	 * has not timed out; passing null for the buffer ignores buffered bills.
	 */
	private boolean checkHasDataLeft(String url, LinkedBlockingQueue<ImportBillData> dataQ, List<ImportBillData> leftRowdatas) {
		return (!this.ctx.isResolveComplete(url) && !this.heartbeat.isTimeOut()) || !dataQ.isEmpty() || (leftRowdatas != null && !leftRowdatas.isEmpty());
	}

	/**
	 * Bills whose end index is below their start index add nothing here.
	 */
	private int countBatchRows(List<ImportBillData> billdatas) {
		int countRows = 0;
		for (ImportBillData billdata : billdatas) {
			if (billdata.getEndIndex() >= billdata.getStartIndex()) {
				countRows += billdata.getEndIndex() - billdata.getStartIndex() + 1;
			}
		}
		return countRows;
	}
	
	/**
	 * Shared with the sheet handler in resolveExcel; importData uses its timeout to stop waiting
	 * for a parser that no longer makes progress.
	 */
	private final HeartBeat heartbeat = new HeartBeat();

	/**
	 * Marks the parser as still alive so that checkHasDataLeft keeps waiting for rows.
	 */
	@SdkInternal
	protected void refreshHeartbeat() {
		heartbeat.refresh();
	}
	
	/**
	 * Runs one step per invocation with a copy of the caller's request context and an operation
	 * context for the importdata operation; the request context is cleared afterwards. Any error
	 * is logged and rethrown wrapped in a RuntimeException.
	 */
	@SdkInternal
	public final Object call() {
		try {
			RequestContext.copyAndSet(this.rc);
			OperationContext oc = new OperationContext();
			oc.setAppId(this.ctx.getAppId());
			oc.setFormId(this.ctx.getBillFormId());
			oc.setFormName(this.ctx.getListName());
			oc.setOpKey("importdata");
			OperationContext.set(oc);
			String tag = this.getTag();
			if (tag == null) {
				tag = "";
			}
			// A missing or unknown tag does nothing and returns null.
			switch (tag) {
				case "resolveExcel": {
					this.resolveExcel();
					break;
				}
				case "importData": {
					try {
						this.importData();
					} finally {
						//导入标识，标记导入结束
						if (ctx.isFromTask()) {
							// The latch is counted down even when importData fails, so a task
							// waiting on it is released.
							ctx.getCountDownLatch().countDown();
						}

						// Unzipped attachment and image folders recorded by unzipZipFile are
						// deleted after every import run.
						Map<String, Object> option = this.ctx.getOption();
						if (option.containsKey("attDirPath") && option.get("attDirPath") != null
								&& StringUtils.isNotEmpty(option.get("attDirPath").toString())) {
							this.tryDeleteAttOrImgDir(option.get("attDirPath").toString());
						}
						if (option.containsKey("imgDirPath") && option.get("imgDirPath") != null
								&& StringUtils.isNotEmpty(option.get("imgDirPath").toString())) {
							this.tryDeleteAttOrImgDir(option.get("imgDirPath").toString());
						}
					}
					break;
				}
			}
		} catch (Throwable e) {
			log.error(e);
			throw new RuntimeException(e);
		} finally {
			RequestContext.set((RequestContext) null);
		}
		return null;
	}

	/**
	 * Walks the folder tree deleting each file, then each directory after its contents; any
	 * failure is logged and stops the walk.
	 */
	private void tryDeleteAttOrImgDir(String dirPath) {
		Path path = Paths.get(FilenameUtils.getFullPath(dirPath), FilenameUtils.getName(dirPath));
		try {
			Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					Files.delete(file);
					log.debug("文件被删除 :" + file.getFileName());
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
					Files.delete(dir);
					log.debug("文件夹被删除:" + dir);
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (Exception e) {
			log.error("[导入附件/图片]导入结束后删除磁盘临时文件夹错误：" + e);
		}
	}

	/**
	 * Synchronized so that concurrent calls each take a different tag; returns null once every tag
	 * is used.
	 */
	private synchronized String getTag() {
		return startArgs.isEmpty() ? null : startArgs.remove(0);
	}

	/**
	 * Parses the source Excel file again with BatchImportFailedSheetHandler, which uses the logger
	 * to produce the failed-rows file; errors are logged at row 0 of that logger.
	 */
	private void outputFailedData(String url, ImportLogger logger) {
		FileService service = FileServiceFactory.getAttachmentFileService();
		try {
			InputStream in = FileImportExtensionFactory.getFileImportExtension().decode(url, service.getInputStream(url));
			Throwable localThrowable3 = null;
			try {
				new ExcelReader().read(in, new BatchImportFailedSheetHandler(ctx, logger, service));
			} catch (Throwable localThrowable1) {
				localThrowable3 = localThrowable1;
				throw localThrowable1;
			} finally {
				if (in != null) {
					if (localThrowable3 != null) {
						try {
							in.close();
						} catch (Throwable localThrowable2) {
							localThrowable3.addSuppressed(localThrowable2);
						}
					} else {
						in.close();
					}
				}
			}
		} catch (Throwable e) {
			log.error(e);
			if (SystemParamServiceHelper.isShowStackTrace()) {
				logger.log(0, e);
			} else {
				logger.log(0, e instanceof KDBizException ? e.getMessage()
						: ResManager.loadKDString("错误文件生成失败，请查日志分析", "BatchImportPlugin_4", BOS_IMPORT));
			}
		}
	}

    /**
     * Per batch, maps a basedata number or display property name to the values that bills already
     * placed in this batch hold for the same-named bill property. Keys come from refBasePropKeys,
     * values are added by checkIfRefPrevData.
     */
    private final Map<String, Set<String>> importRowMapping = new HashMap<String, Set<String>>(this.getBatchImportSize());
    /**
     * Built once and cached: strings name header basedata fields; maps go from an entry name to a
     * list of field names or maps from a sub-entry name to its field names.
     */
    private Set<Object> propKeysMapping;
    private Set<String> refBasePropKeys;

    /**
     * Moves bills in order until the row target is met; a bill found to refer to a value from an
     * earlier bill in this batch stops the move. Example: target 1000 and spans 600, 300, 200 move
     * all three (need 400, then 100, then -100), so a batch can exceed the target by its last
     * bill.
     */
    private void filterFromLeftRowDatas(List<ImportBillData> leftRowdatas, List<ImportBillData> rowdatas) {
        importRowMapping.clear();
        int batchSize = this.getBatchImportSize();
        int needRowsCount = batchSize - this.countBatchRows(rowdatas);
        int i = 0, billRowSpan;
        ImportBillData billdata;
        for (; i < leftRowdatas.size() && needRowsCount > 0; needRowsCount -= Math.max(1, billRowSpan)) {
            billdata = leftRowdatas.get(i);
            billRowSpan = billdata.getEndIndex() - billdata.getStartIndex() + 1;
            // A bill spanning more rows than a whole batch is treated as big data, which skips the
            // entry and sub-entry checks.
            if (checkIfRefPrevData(billdata, billRowSpan > batchSize)) {
                break;
            }
            billdata = leftRowdatas.remove(i);
            rowdatas.add(billdata);
        }
        // Guarantees at least one bill per pass so importData never sees an empty list while the
        // buffer holds bills.
        if (rowdatas.isEmpty() && !leftRowdatas.isEmpty()) {
            rowdatas.add(leftRowdatas.remove(0));
        }
    }

    //收集基础资料相关属性键值：
    // 1.单据体字段、2.单据体子体字段、3.单据体子体的子体字段、4.单据字段、5.单据体字段的依赖字段(displayProp,numberProp)
    private Set<Object> buildBaseRefPropKeys(MainEntityType billType) {
        // Once built, only makes sure every recorded property key has a set in importRowMapping,
        // which filterFromLeftRowDatas just cleared.
        if (this.mainEntityType != null && this.propKeysMapping != null) {
            fillImportRowMapping();
            return this.propKeysMapping;
        }
        this.propKeysMapping = new HashSet<Object>(128);
        this.refBasePropKeys = new HashSet<String>(128);
        DataEntityPropertyCollection coll = billType.getProperties();
        for (IDataEntityProperty prop : coll) {
            if (this.checkIfPropRef(billType, prop)) {
                this.mappingBasedataPropProp(prop, refBasePropKeys);
                this.propKeysMapping.add(prop.getName());
                continue;
            }
            if (prop instanceof EntryProp) {
                Map<String, List<Object>> entryPropMap = new HashMap<String, List<Object>>(128);
                List<Object> entryPropKeys = new ArrayList<Object>(128);
                entryPropMap.put(prop.getName(), entryPropKeys);
                int entryCount = 0;
                for (IDataEntityProperty entryProp : ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperties()) {
                    if (this.checkIfPropRef(billType, entryProp)) {
                        this.mappingBasedataPropProp(entryProp, refBasePropKeys);
                        entryPropKeys.add(entryProp.getName());
                        entryCount++;
                        continue;
                    }
                    if (entryProp instanceof EntryProp) {
                        Map<String, List<Object>> subEntryPropMap = new HashMap<String, List<Object>>(64);
                        List<Object> subEntryPropKeys = new ArrayList<Object>(64);
                        subEntryPropMap.put(entryProp.getName(), subEntryPropKeys);
                        int subEntryCount = 0;
                        for (IDataEntityProperty subEntryProp : ((EntryProp) entryProp).getDynamicCollectionItemPropertyType().getProperties()) {
                            if (this.checkIfPropRef(billType, subEntryProp)) {
                                this.mappingBasedataPropProp(subEntryProp, refBasePropKeys);
                                subEntryPropKeys.add(subEntryProp.getName());
                                subEntryCount++;
                            }
                        }
                        if (subEntryCount > 0) {
                            entryPropKeys.add(subEntryPropMap);
                            entryCount++;
                        }
                    }
                }
                if (entryCount > 0) {
                    this.propKeysMapping.add(entryPropMap);
                }
            }
        }
        this.fillImportRowMapping();
        return this.propKeysMapping;
    }

    /**
     * A basedata field other than an attachment counts as a reference only when the bill's and the
     * basedata's inherit paths are non-null and one contains the other, as with a record that
     * refers to a parent of its own type.
     */
    private boolean checkIfPropRef(MainEntityType billType, IDataEntityProperty prop) {
        boolean isRef = prop instanceof IBasedataField && !(prop instanceof AttachmentProp);
        if (isRef) {
            BasedataEntityType baseType = (BasedataEntityType) ((IBasedataField) prop).getComplexType();
            String billInheritPath = billType.getInheritPath(), baseInheritPath = baseType.getInheritPath();
            //若基础资料及其父类存在相互引用，则进行的判断修正，如：行业与上级行业相互应该
            isRef = (billInheritPath != null && baseInheritPath != null && (billInheritPath.contains(baseInheritPath) || baseInheritPath.contains(billInheritPath)));
        }
        return isRef;
    }

    /**
     * Adds an empty set for any key not yet present, so values can be recorded without null
     * checks.
     */
    private void fillImportRowMapping() {
        for (String key : this.refBasePropKeys) {
            Set<String> propKeys = this.importRowMapping.get(key);
            if (propKeys == null) {
                this.importRowMapping.put(key, new HashSet<String>());
            }
        }
    }

    /**
     * Collects the names of the number and display properties a basedata field is matched by;
     * blank names are skipped.
     */
    private void mappingBasedataPropProp(IDataEntityProperty prop, Set<String> refBasePropKeys) {
        String propProp = ((IBasedataField) prop).getNumberProp();
        if (StringUtils.isNotBlank(propProp)) {
            refBasePropKeys.add(propProp);
        }
        propProp = ((IBasedataField) prop).getDisplayProp();
        if (StringUtils.isNotBlank(propProp)) {
            refBasePropKeys.add(propProp);
        }
    }

    /**
     * Returns true when any basedata cell of the bill, in header, entry or sub-entry rows, names a
     * property whose value is already recorded for this batch. Example: a parent cell holding
     * importprop "number" and number "01", while an earlier bill recorded "01" under number,
     * returns true.
     */
    private boolean checkIfRefPrevData(ImportBillData importBillData, boolean isBigData) {
        JSONObject billData = importBillData.getData();
        MainEntityType mainEntityType = this.buildMainEntityType(billData);
        for (Object obj : this.buildBaseRefPropKeys(mainEntityType)) {
            if (obj instanceof String) {
                JSONObject data = billData.getJSONObject((String) obj);
                if (data != null && data.containsKey(IMPORTPROP)) {
                    String dataType = data.getString(IMPORTPROP);
                    Set<String> importedRows = this.importRowMapping.get(dataType);
                    if (importedRows != null && importedRows.contains(data.get(dataType))) {
                        return true;
                    }
                }
            } else if (obj instanceof Map && !isBigData) {
                for (Entry<String, Object> entryKeyObj : ((Map<String, Object>) obj).entrySet()) {
                    //Map key 为单据体的key，Map value 为 单据体属性的key
                    JSONArray entryRows = billData.getJSONArray(entryKeyObj.getKey());
                    for (int j = 0; entryRows != null && j < entryRows.size(); j++) {
                        JSONObject entryRow = entryRows.getJSONObject(j);
                        for (Object entryObj : (List<Object>) entryKeyObj.getValue()) {
                            if (entryObj instanceof String) {
                                JSONObject data = entryRow.getJSONObject((String) entryObj);
                                if (data != null && data.containsKey(IMPORTPROP)) {
                                    String dataType = data.getString(IMPORTPROP);
                                    Set<String> importedRows = this.importRowMapping.get(dataType);
                                    if (importedRows != null && importedRows.contains(data.get(dataType))) {
                                        return true;
                                    }
                                }
                            } else if (entryObj instanceof Map) {
                                for (Entry<String, Object> subEntryKeyObj : ((Map<String, Object>) entryObj).entrySet()) {
                                    JSONArray subEntryRows = entryRow.getJSONArray(subEntryKeyObj.getKey());
                                    for (int k = 0; subEntryRows != null && k < subEntryRows.size(); k++) {
                                        for (Object subEntryObj : (List<Object>) subEntryKeyObj.getValue()) {
                                            JSONObject data = subEntryRows.getJSONObject(k).getJSONObject((String) subEntryObj);
                                            if (data != null && data.containsKey(IMPORTPROP)) {
                                                String dataType = data.getString(IMPORTPROP);
                                                Set<String> importedRows = this.importRowMapping.get(dataType);
                                                if (importedRows != null && importedRows.contains(data.get(dataType))) {
                                                    return true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // For bill entity types only, a bill that is allowed in records its own values for each
        // tracked key, in the current language for multi-language text, so later bills referring
        // to it are held back.
        if (mainEntityType instanceof BillEntityType) {
            String propVal = null, currLang = RequestContext.getOrCreate().getLang().name();
            for (Entry<String, Set<String>> entry : this.importRowMapping.entrySet()) {
                if (mainEntityType.getProperty(entry.getKey()) instanceof MuliLangTextProp) {
                    Map<String, String> mulLangVal = (Map<String, String>) billData.get(entry.getKey());
                    if (mulLangVal != null) {
                        propVal = mulLangVal.get(currLang);
                    }
                } else {
                    propVal = billData.getString(entry.getKey());
                }
                if (StringUtils.isNotBlank(propVal)) {
                    entry.getValue().add(propVal);
                }
            }
        }
        return false;
    }

    
    /**
     * With a null result the API result is marked failed. Otherwise success is true only when
     * splitErrorInfoByBill finds no errors that do not belong to a successful bill id.
     */
    @SdkInternal
	protected ApiResult convertApiResult(OperationResult saveResult) {
		ApiResult apiResult = new ApiResult();
		List<Map<String, Object>> billResults = new ArrayList<>();
		if (saveResult == null) {
			apiResult.setSuccess(false);
			apiResult.setData(billResults);
		} else {
			Set<Object> successIds = new HashSet<>();
			if (saveResult.getSuccessPkIds() != null) {
				successIds.addAll(saveResult.getSuccessPkIds());
			}
			List<IOperateInfo> opFailInfos = new ArrayList<>();
			Map<Object, List<IOperateInfo>> billErrors = new HashMap<>();
			splitErrorInfoByBill(successIds, saveResult, opFailInfos, billErrors);
			apiResult.setSuccess(opFailInfos.isEmpty());
			apiResult.setData(billResults);
		}
		return apiResult;
	}
  
  /**
   * A non-null but empty success id list with a message adds that message as a general error. Each
   * error whose pk is not among the success ids goes to opFailInfos; others are grouped by pk. A
   * failed result with no general error gets a generic unknown-failure message.
   */
  private void splitErrorInfoByBill(Set<Object> pkIds, OperationResult saveResult, List<IOperateInfo> opFailInfos, Map<Object, List<IOperateInfo>> billErrors) {
    if (saveResult.getSuccessPkIds() != null && saveResult.getSuccessPkIds().isEmpty() && StringUtils.isNotBlank(saveResult.getMessage())) {
      OperateErrorInfo errInfo = new OperateErrorInfo("", ErrorLevel.Error, null);
      errInfo.setMessage(saveResult.getMessage());
      opFailInfos.add(errInfo);
    } 
    for (IOperateInfo info : saveResult.getAllErrorOrValidateInfo()) {
      Object pkValue = info.getPkValue();
      if (!isIdExist(pkValue, pkIds)) {
        opFailInfos.add(info);
        continue;
      } 
      if (!isIdExist(pkValue, billErrors.keySet()))
        billErrors.put(pkValue, new ArrayList()); 
      billErrors.get(pkValue).add(info);
    } 
    if (!saveResult.isSuccess() && opFailInfos.isEmpty()) {
      OperateErrorInfo errInfo = new OperateErrorInfo("", ErrorLevel.Error, null);
      errInfo.setMessage(ResManager.loadKDString("未知原因导致的保存失败。", "BatchImportPlugin_5", BOS_IMPORT));
      opFailInfos.add(errInfo);
    } 
  }
   
  /**
   * Blank ids and empty sets give false. When the set's first element has another class than the
   * id, every element is compared as a parsed long, e.g. Long 100 matches String "100"; a value
   * that does not parse as a long throws NumberFormatException.
   */
  private boolean isIdExist(Object id, Set<Object> successIds) {
    if (StringUtils.isBlank(id))
      return false; 
    if (successIds.isEmpty())
      return false; 
    try {
      Object obj = successIds.iterator().next();
      if (obj.getClass() != id.getClass()) {
        Iterator<Object> it = successIds.iterator();
        while (it.hasNext()) {
          obj = it.next();
          if (Long.parseLong(id.toString()) == Long.parseLong(obj.toString()))
            return true; 
        } 
        return false;
      } 
      return successIds.contains(id);
    } catch (Throwable e) {
      throw e;
    } 
  }

  /**
	 * 获取当前业务实体导入模板数据
	 */
	@SdkInternal
	public MainEntityType getExportMainEntityType(String billFormId, DynamicObject templateData) {
		return null;
	}


	/**
	 * 判断字符是否为中文标点符号
	 */
	@SdkInternal
	public boolean isChinesePunctuation(char c) {
		// True for characters in the CJK symbols and punctuation, half-width and full-width forms,
		// CJK compatibility forms or vertical forms blocks.
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
		return ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
				|| ub == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS
				|| ub == Character.UnicodeBlock.VERTICAL_FORMS;
	}
	
	/**
	 * A business exception carrying the stalled-save message is rewritten: the base plugin class
	 * points to save operation plugins, a subclass is named in the message. Other business
	 * exceptions keep their message; any other error gets a generic parse error message.
	 */
	private String getErrorMessage(Throwable e) {
		String importErrMsg;
		if (e instanceof KDBizException) {
			String pluginTips = ResManager.loadKDString("导入过程中数据长时间无法保存，请查看日志或检查%1$s插件。", "BatchImportSheetHandler_6", BOS_IMPORT);
			if (StringUtils.equals(e.getMessage(), pluginTips)) {
				String pluginName = this.getClass().getName();
				if (StringUtils.equals(pluginName, "kd.bos.form.plugin.impt.BatchImportPlugin")) {
					importErrMsg = ResManager.loadKDString("导入过程中数据长时间无法保存，请查看日志或检查保存操作相关的插件。",
							"BatchImportSheetHandler_7", BOS_IMPORT);
				} else {
					importErrMsg = String.format(pluginTips, pluginName);
				}
			} else {
				importErrMsg = e.getMessage();
			}
		} else {
			importErrMsg = ResManager.loadKDString("解析异常，请查看日志分析。", "BatchImportPlugin_1", BOS_IMPORT);
		}
		return importErrMsg;
	}
}
