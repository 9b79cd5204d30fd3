/*
 * Imports the rows of spreadsheet files into bills of one form, as a scheduled task. execute calls
 * init first, which sets up one ImportLogger per file URL, the save operation, the plugins and the
 * reader; every later method depends on that state. Plugins may then take over parsing through
 * fireResolveEvent; otherwise resolve turns each file into a JSON grid, reads bill row ranges into
 * JSON and saves them in batches, recording failures in the file's logger. Files with failed rows
 * then get an error workbook through outputFailedData. Progress and counts are kept in the "bos"
 * app cache under "import-" plus the task id.
 */
package kd.bos.mvc.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.IImportServicePlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.extend.importdata.FileImportExtensionFactory;

/**
 * 数据导入任务
 */
@Deprecated
public class ImportDataTask extends AbstractTask
{
	private static final Log log = LogFactory.getLog(ImportDataTask.class);
	private static final String BOS_IMPORT = "bos-import";

	/**
	 * Default cap on error messages per logger; init replaces it only with a positive integer
	 * taken from the import_max_errcount system parameter.
	 */
	private int LIMIT_FOR_ERROR_MESSAGE = 5000;
	
	/**
	 * Save operation key taken from the entity's Operations in init; getSaveWebApi refuses to run
	 * while it is blank.
	 */
	private String opSave;
	
	private String appId;

	private String billFormId;
	
	private LocaleString billFormName;
	
	/**
	 * One logger per file URL, keyed by the URL; as a HashMap it does not keep the order of the
	 * Urls list.
	 */
	private final Map<String, ImportLogger> urlLoggers = new HashMap<>();

	private ImportEntityDataReader reader;

	/**
	 * Built lazily and reused for every save; each caller initializes it with its own data pack
	 * before execute.
	 */
	private AbstractOperateWebApi saveWebApi = null;
	
	private final List<IImportPlugin> importPlugins = new ArrayList<>();
	
	/**
	 * Passed to every save and plugin call; init fills importtype, ExtendData and importmode=true.
	 */
	private final JSONObject option = new JSONObject();

	/**
	 * Throws before building anything when no save operation is configured; otherwise builds the
	 * web API once from the form's entity type and opSave and returns that same instance
	 * afterwards.
	 */
	private AbstractOperateWebApi getSaveWebApi() {
		if(StringUtils.isBlank(opSave))
		    throw new KDBizException(ResManager.loadKDString("表单未配置保存操作，请联系管理员！", "ImportDataTask_0", "bos-form-mvc"));
		
		if(saveWebApi == null) {
			saveWebApi = FormMetadataCache.getFormOperationApi(FormMetadataCache.getFormConfig(billFormId).getEntityTypeId(), opSave);
		}
		
		return saveWebApi;
	}

	public void init(Map<String, Object> importParams){

		this.appId = (String)importParams.get("ServiceAppId");
		this.billFormId = (String)importParams.get("BillFormId");
		// The import type is later read back by importData to choose the failure suffix ("new",
		// "override" or other).
		option.put("importtype", importParams.get("Type"));//导入模式
		option.put("ExtendData", importParams.get("ExtendData"));

		option.put("importmode", true);//标记为从导入进入的保存
		
		SystemParamService systemParamService = ServiceFactory.getService(SystemParamService.class);
		//读取系统参数中的最大错误信息数LIMIT_FOR_ERROR_MESSAGE
		Object importMaxErrCount = systemParamService.loadPublicParameterFromCache("import_max_errcount");
		// Only a positive numeric value replaces the default: "200" gives 200, while "0" or a
		// non-numeric value keeps 5000.
		if (importMaxErrCount != null && StringUtils.isNumeric(importMaxErrCount.toString())
				&& Integer.parseInt(importMaxErrCount.toString()) > 0) {
			LIMIT_FOR_ERROR_MESSAGE = Integer.parseInt(importMaxErrCount.toString());
		}
		// Runs after the limit is settled so each logger gets the final cap; every URL in Urls
		// gets its own logger.
		for(String url : (List<String>)importParams.get("Urls")) {
			ImportLogger importLogger = new ImportLogger(url);
			importLogger.setLimitForErrorMessage(LIMIT_FOR_ERROR_MESSAGE);
			urlLoggers.put(url, importLogger);
		}
		
		Operations ops = EntityMetadataCache.getDataEntityOperations(FormMetadataCache.getFormConfig(billFormId).getEntityTypeId());
		this.opSave = ops.getSave();
		
		// The plugin list is removed before the parameters are handed to each plugin's init.
		@SuppressWarnings("unchecked")
		List<String> plugins = (List<String>)importParams.remove("Plugins");
		MainEntityType entityType = null;
		if(plugins != null) {
			for(String className : plugins) {
				try {
					// Each class needs a public no-argument constructor; the first plugin that
					// returns a non-null entity type decides the type used for reading.
					IImportPlugin p = (IImportPlugin)Class.forName(className).newInstance();
					p.init(importParams);
					if(entityType == null) {
						entityType = p.getImportMainEntityType(billFormId);
					}
					importPlugins.add(p);
				} catch(KDException e) {
					log.error(e);
					String errMsg = String.format(ResManager.loadKDString("导入插件%1$s无法实例化，APPID：%2$s，%3$s", "ImportDataTask_10", BOS_IMPORT), className, appId, e.getMessage());
					feedbackProgress(-1, null, errMsg);
					throw new KDBizException(e, new ErrorCode("", errMsg));
				} catch(Exception e) {
					log.error(e);
					String errMsg = String.format(ResManager.loadKDString("导入插件%1$s无法实例化，APPID：%2$s", "ImportDataTask_11", BOS_IMPORT), className, appId);
					feedbackProgress(-1, null, errMsg);
					throw new KDBizException(e, new ErrorCode("", errMsg));
				}
			}
		}
		
		// Without a plugin-supplied type, the entity type registered for billFormId is used.
		if(entityType == null) {
			entityType = EntityMetadataCache.getDataEntityType(billFormId);
		}
		billFormName = entityType.getDisplayName();
		
		reader = ImportEntityDataReader.create(entityType);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void execute(RequestContext ctx, Map<String, Object> importParams) {
		
		String errMsg = "";
		try {
			init(importParams);
			
			log.debug("----import-task-init----finish");
			
			// True when some plugin parsed and imported the files itself, so the default parsing
			// is skipped.
			boolean complete = fireResolveEvent();
			
			Map<String, Object> retdata = new HashMap<>();
			retdata.put("complete", true);

			if(!complete) {//如果插件没有替代默认解析导入，则执行默认解析导入
				log.debug("----import-task--default-resolve-start----");
				resolve(urlLoggers, null);
			}
			
			// An error workbook is produced only for files with failed rows; delRows holds the row
			// ranges that succeeded.
			for(Map.Entry<String, ImportLogger> url : urlLoggers.entrySet()) {
				ImportLogger importLogger = url.getValue();
				
				if(importLogger.getFailed() > 0) {//有导入失败的数据，导出失败的数据到EXCEL文件
					log.debug("----import-task--finish-and-start-outputFailedData----");
					outputFailedData(importLogger.getDelRows(), url);
				}
			}

			retdata.put("info", urlLoggers);
			feedbackCustomdata(retdata);
			
			log.debug("----import-task--complete----");
		} catch (Throwable e) {
			// A KDBizException keeps its own message; any other error gets a generic one. The
			// error is still rethrown.
			errMsg = e instanceof KDBizException ? e.getMessage() : ResManager.loadKDString("导入失败，请查日志分析", "ImportDataTask_0", BOS_IMPORT);
			throw e;
		} finally {
			log.debug("----import-task--complete-feedbackProgress----");

			// Always reports 100 at the end; on success errMsg is empty, so no "err" entry is
			// written.
			feedbackProgress(100, null, errMsg);
		}
	}

	/**
	 * 调用API保存数据
	 * 
	 * @param data 数据
	 * @param option 参数选项
	 * @param logs 错误日志容器
	 * @return List&lt;IDs&gt; 保存成功的单据ID集合
	 */
	public List<Object> importData(JSONObject data, JSONObject option, List<ImportLogger.ImportLog> logs) {
		
		// A single bill goes under "data", unlike the batch pack built in batchHandleAll, which
		// uses "datas".
		JSONObject dataPack = new JSONObject();
		dataPack.put("data", data);
		dataPack.put("option", option);
		
		AbstractOperateWebApi webApi = getSaveWebApi();
		// The shared web API is re-initialized here, so it carries only this bill until the next
		// initialize.
		webApi.initialize(billFormId, dataPack);
		
		try {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			ApiResult result = (ApiResult)webApi.execute();
			if(result == null) {
				logs.add(new ImportLogger.ImportLog(ResManager.loadKDString("保存操作异常", "ImportDataTask_3", "bos-form-mvc")));
			} else if(result.getSuccess()){
				OperationResult opResult = (OperationResult) result.getData();
				return opResult.getSuccessPkIds();
			} else {
				String msg = result.getMessage();
				// With no message on the result, the operation's error and validation messages are
				// joined with no separator.
				if(StringUtils.isBlank(msg)) {
					OperationResult errData = (OperationResult)result.getData();
					if(!errData.isSuccess()) {
						List<IOperateInfo> errList = errData.getAllErrorOrValidateInfo();
					
						StringBuilder stb = new StringBuilder();
						for(IOperateInfo errinfo : errList) {
							stb.append(errinfo.getMessage());
						}
						msg = stb.toString();
					}

				}
				
				logs.add(new ImportLogger.ImportLog(msg));
			}
		} catch (KDException bize) {
			log.error(bize);
			
			String msg = "";
			// Appends a suffix naming the import mode: "new", "override", or anything else as
			// new-or-override.
			switch(option.getString("importtype")) {
			case "new":
				msg = ResManager.loadKDString(" 无法新增导入。", "ImportDataTask_4", "bos-form-mvc");
				break;
			case "override":
				msg = ResManager.loadKDString(" 无法覆盖导入。", "ImportDataTask_5", "bos-form-mvc");
				break;
			default:
				msg = ResManager.loadKDString(" 无法新增覆盖导入。", "ImportDataTask_6", "bos-form-mvc");
				break;
			}

			logs.add(new ImportLogger.ImportLog(bize.getMessage() + msg));
		} catch (Throwable e) {
			log.error(e);
			logs.add(new ImportLogger.ImportLog(e instanceof KDBizException ? e.getMessage() : ResManager.loadKDString("导入保存数据失败，请查日志分析", "ImportDataTask_6", BOS_IMPORT)));
		}
		
		// Every failure path ends here with an empty ID list, after its message went into logs.
		return new ArrayList<>();
	}
	
	/**
	 * 导入失败的数据输出到EXCEL模板
	 * 
	 * @param delRows 待删除的行号
	 */
	private void outputFailedData(List<int[]> delRows, Map.Entry<String, ImportLogger> urlLogger) {

		// The original file is fetched again and decoded through the file import extension, as
		// resolve does.
		FileService service = FileServiceFactory.getAttachmentFileService();
		try(InputStream is = FileImportExtensionFactory.getFileImportExtension().decode(urlLogger.getKey(), service.getInputStream(urlLogger.getKey()))) {//原始模板

			//输出失败数据
			ImportFailedSheetHandler handler = new ImportFailedSheetHandler(appId, billFormId, billFormName.toString(), urlLogger.getValue(), service);
			new ExcelReader().read(is, handler);
		} catch (Throwable e) {
			log.error(e);
			// Failures are written to the logger at row 0 instead of thrown, so the remaining
			// files still get their workbooks.
			urlLogger.getValue().log(0, e instanceof KDBizException ? e.getMessage() : ResManager.loadKDString("导入生成错误数据文件失败，请查日志分析", "ImportDataTask_7", BOS_IMPORT));
		}
	}
	
	/**
	 * 默认的解析数据文件的导入方式
	 * @param urls 数据文件Url
	 * @param dataHandler 批量解析处理插件
	 */
	public void resolve(Map<String, ImportLogger> urls, BiFunction<JSONObject, JSONObject, List<ImportLogger.ImportLog>> dataHandler) {
		
		// execute calls this with a null dataHandler; a plugin may call it with its own handler,
		// which then replaces the batch save.
		FileService service = FileServiceFactory.getAttachmentFileService();
		// batchProgress sums the final percentage of files already done; tempProgress is the
		// current file's percentage.
		int batchProgress = 0, tempProgress = 0;
		for(Map.Entry<String, ImportLogger> url : urls.entrySet()) {
			String path = url.getKey();
			JSONArray jsonSheet = new JSONArray();
			ImportLogger logger = url.getValue();
			
			// A file that cannot be read or parsed is logged at row 0 and skipped, so none of its
			// rows are processed.
			try(InputStream in = FileImportExtensionFactory.getFileImportExtension().decode(path, service.getInputStream(path))) {
				new ExcelReader().read(in, new SheetHandler() {
					
					@Override
					public void handleRow(ParsedRow row) {
						if(row.isEmpty())
							return;
						// Skipped rows are kept as null, so a row's index is its Excel row.
						while(jsonSheet.size() < row.getRowNum())
							jsonSheet.add(null);
						
						JSONArray rowData = new JSONArray();
						for(Map.Entry<Integer, String> entry : row.getData().entrySet()) {
							Integer index = entry.getKey();
							// Pads the row so the cell index exists: with 2 cells and index 4 the
							// loop adds 3 nulls (size 5) before set(4); a smaller index adds
							// nothing.
							for (int i = index - rowData.size() + 1; i > 0; i--) {
								rowData.add(null);
							}
							rowData.set(index, entry.getValue());
						}
						
						jsonSheet.add(rowData);
					}
				});
				
				// The reader gets the whole grid before any bill is read from it.
				reader.init(jsonSheet, true);
				// Reported as lastrowindex, the number of grid rows including headers.
				logger.setLastRowIndex(jsonSheet.size());
			} catch (KDException e) {
				url.getValue().log(0, e.getMessage());
				log.error(e);
				continue;
			} catch (Exception e) {
				url.getValue().log(0, ResManager.loadKDString("数据模板格式错误，导入失败。", "ImportDataTask_13", BOS_IMPORT));
				log.error(e);
				continue;
			}
			
			feedbackProgress(2);
			
			// Each entry is a bill's begin row and the next bill's begin row.
			List<int[]> delRows = new ArrayList<>(); //可删除的数据行号，即处理成功的行号
			// Keys are "begin#end" so batch handlers can recover the rows; the LinkedHashMap keeps
			// sheet order.
			Map<String, JSONObject> cachedata = new LinkedHashMap<>();
			int lastRow = jsonSheet.size() - 1;
			
			// Batch size is lastRow/30 clamped to 500–3000: lastRow 30000 gives 1000, 6000 gives
			// 500, 120000 gives 3000.
			int batchSize = Math.max(500, lastRow / 30);//将数据进行分批处理
			batchSize = Math.min(3000, batchSize);
			// Rows 0–2 are headers; j advances to the next bill's begin row rather than by one.
			for(int j = 3; j <= lastRow; ) {//跳过表头行
				int endNext = reader.getNextBeginRow(jsonSheet, j, lastRow + 1);//获取下一笔数据的起始行
				try {
					JSONObject subRow = new JSONObject();
					// Positive means a bill was read into subRow; negative means required fields
					// are missing; zero neither caches nor counts the range.
					int offset = reader.read(jsonSheet, j, endNext, subRow);
					if(offset > 0) {
						cachedata.put(j + "#" + endNext, subRow);
						url.getValue().tick();
					} else if(offset < 0) {
						// j is the zero-based Excel row, the key the logger and the failed file use.
						url.getValue().log(j, ResManager.loadKDString("数据行或分录行存在必录项未录入。", "ImportDataTask_15", BOS_IMPORT));
						url.getValue().fail().tick();
					}
					
				} catch (KDException bize) {
					url.getValue().log(j, bize.getMessage()).fail().tick();
					log.error(bize);
				} catch (Throwable e) {
					url.getValue().log(j, ResManager.loadKDString("解析失败，请查日志分析", "ImportDataTask_8", BOS_IMPORT)).fail().tick();
					log.error(e);
				}
				
				j = endNext;
				// Flushes when the batch is full or j reaches the last row, so a final partial
				// batch is also handled.
				if(cachedata.size() == batchSize || j >= lastRow) {
					if(dataHandler != null)
						batchHandleForEach(dataHandler, cachedata, url, delRows);
					else
						batchHandleAll(cachedata, url, delRows);
					
					log.error("-----------------------当前导出行：j="+j);
					cachedata.clear();
				}
				
				logger.setRowIndex(j);
				// Example: lastRow 102 and j 52 give 50; with two files and the first at 100,
				// (100+50)/2 = 75, clamped to 2–99.
				tempProgress = (j - 2)  * 100 / (lastRow - 2);
				int progress = Math.max(2, (batchProgress + tempProgress) / urls.size());
				progress = Math.min(99, progress);//处理过程中进度不超过99
				
				// The logger holds this same list, so the cached succeed count reflects it.
				logger.setDelRows(delRows);
				feedbackProgress(progress, logger, null);
			}
			
			batchProgress += tempProgress;
		}
		
	}
	
	/**
	 * 使用自定义解析处理插件解析处理已读入数据
	 * @param dataHandler 解析处理的插件
	 * @param cachedata 已从文件读入的数据
	 * @param url 文件信息
	 * @param delRows 已处理数据的行号位置
	 */
	private void batchHandleForEach(BiFunction<JSONObject, JSONObject, List<ImportLogger.ImportLog>> dataHandler, Map<String, JSONObject> cachedata, Map.Entry<String, ImportLogger> url, List<int[]> delRows) {
		
		// Keeps the last parsed begin row so a failing handler is logged against that bill's row.
		int currSeq = 0;
		
		for(Map.Entry<String, JSONObject> row : cachedata.entrySet()){
			try {
				String[] index = row.getKey().split("#");
				currSeq = Integer.parseInt(index[0]);

				// Each bill is handled alone; an empty or null log list counts as success and
				// records its row range.
				List<ImportLogger.ImportLog> errorInfo = dataHandler.apply(row.getValue(), option);
				if(errorInfo == null || errorInfo.isEmpty()) {
					delRows.add(new int[]{currSeq, Integer.parseInt(index[1])});
				} else {
					url.getValue().logAll(currSeq, errorInfo).fail();
				}
				
			} catch (KDException bize) {
				url.getValue().log(currSeq, bize.getMessage()).fail();
				log.error(bize);
			} catch (Throwable e) {
				url.getValue().log(currSeq, ResManager.loadKDString("导入数据保存失败，请查日志分析", "ImportDataTask_9", BOS_IMPORT)).fail();
				log.error(e);
			}
		}
	}
	
	/**
	 * 将已读入的数据全部调用Api接口保存，保存结果记录到批量结果列表
	 * @param cachedata 已读入的数据
	 * @param url 文件信息
	 * @param delRows 已处理数据的行号位置
	 */
	private void batchHandleAll(Map<String, JSONObject> cachedata, Map.Entry<String, ImportLogger> url, List<int[]> delRows) {

		// Maps a bill's position in the saved batch to its begin and end rows, so save results can
		// be traced back to Excel rows.
		Map<Integer, Tuple<Integer, Integer>> dIndexMap = new HashMap<>();//数据包内序号到原始行范围的映射

		List<Map<String, Object>> bills = new ArrayList<>();

		int firstRow = 0;
		for(Map.Entry<String, JSONObject> bill : cachedata.entrySet()) {
			String[] index = bill.getKey().split("#");
			int beginSeq = Integer.parseInt(index[0]);
			int endSeq = Integer.parseInt(index[1]);
			
			if(firstRow == 0) {
				firstRow = beginSeq;
			}
			
			List<ImportLogger.ImportLog> logs = new ArrayList<>();
			boolean completeImport = false;
			boolean pluginBreak = false;
			
			//兼容旧插件接口
			pluginBreak = fireBeforeImportEvent(bill.getValue(), logs);
			if(!pluginBreak)
				completeImport = fireImportEvent(bill.getValue(), logs);
			
			// Plugin-handled bills: logs mark a failure; a completed import with no logs is a
			// success. These bills are not sent to the save.
			if(pluginBreak || completeImport) {
				if(!logs.isEmpty()) {
					url.getValue().logAll(beginSeq, logs).fail();
				} else if(completeImport) {
					delRows.add(new int[]{beginSeq, endSeq});
				}
			} else {
				bills.add(bill.getValue());
				// The key is the bill's position in bills, which matches the position in the
				// "datas" list sent to the save.
				dIndexMap.put(bills.size() - 1, new Tuple<>(beginSeq, endSeq));
			}
		}
		
		if(!bills.isEmpty()) {//保存发生异常时，将本批数据全部记为失败
			JSONObject dataPack = new JSONObject();
			dataPack.put("datas", bills);
			dataPack.put("option", option);
			
			ApiResult apiResult = null;
			try {
				AbstractOperateWebApi webApi = getSaveWebApi();
				webApi.initialize(billFormId, dataPack);
				@SuppressWarnings({ "unchecked", "rawtypes" })
				ApiResult result = (ApiResult)webApi.execute();
				apiResult = result;
			} catch (KDException kdexp) {
				// Every cached range gets the message, while the failed count grows only by the
				// number of bills sent.
				for(String range : cachedata.keySet()) {
					String[] index = range.split("#");
					int beginSeq = Integer.parseInt(index[0]);

					url.getValue().log(beginSeq, kdexp.getMessage());
				}
				url.getValue().setFailed(url.getValue().getFailed() + bills.size());
				log.error(kdexp);
			} catch (Throwable exp) {
				for(String range : cachedata.keySet()) {
					String[] index = range.split("#");
					int beginSeq = Integer.parseInt(index[0]);
					
					url.getValue().log(beginSeq, ResManager.loadKDString("导入数据保存失败，请查日志分析", "ImportDataTask_9", BOS_IMPORT));
				}
				url.getValue().setFailed(url.getValue().getFailed() + bills.size());
				log.error(exp);
			}
			
			// After an exception there are no per-bill results to process.
			if(apiResult == null)
				return;
			
			// Each result is a map with success and id, or message, data, convertResult and dindex
			// on failure; a success is matched to its rows by its list position i.
			List<Map<String, Object>> billResults = (List)apiResult.getData();
			for(int i = 0; i < billResults.size(); i++) {
				Map<String, Object> billResult = billResults.get(i);
				if((boolean)billResult.get("success")) {
					List<Object> successIds = new ArrayList<>();
					successIds.add(billResult.get("id"));
					
					List<ImportLogger.ImportLog> logs = new ArrayList<>();
					// After-import plugins run per saved bill with its single ID; any log they add
					// marks the bill's row as failed.
					fireAfterImportEvent(successIds, logs);
					
					if(!logs.isEmpty()) {
						url.getValue().logAll(dIndexMap.get(i).item1, logs).fail();
					} else {
						delRows.add(new int[]{dIndexMap.get(i).item1, dIndexMap.get(i).item2});
					}
				} else {
					String msg = (String)billResult.get("message");
					// The save's conversion messages come first, as in the form's import task; the
					// bills carry no Excel rows, so they go to the bill's row.
					if(billResult.containsKey("convertResult")) {
						List<Object> texts = new ArrayList<>();
						for(List<String> rowTexts : ((Map<Integer, List<String>>)billResult.get("convertResult")).values()) {
							texts.addAll(rowTexts);
						}
						msg = StringUtils.join(texts.toArray(), ";");
					}
					
					// Fallback order for the failure text: message or convertResult, then the
					// AllErrorOrValidateInfo list in a data map, then a list of OperateErrorInfo,
					// else a generic text.
					if(StringUtils.isBlank(msg)) {
						Object objData = billResult.get("data");
						if(objData instanceof Map) {
							Map<String, Object> errData = (Map<String, Object>)objData;
							if(errData != null && !(boolean)errData.get("success")) {
								List<Map<String, Object>> errList = (List<Map<String, Object>>)errData.get("AllErrorOrValidateInfo");
								if(errList != null && !errList.isEmpty()) {
									StringBuilder stb = new StringBuilder();
									for(Map<String, Object> errinfo : errList) {
										stb.append(errinfo.get("message")).append("\r\n");
									}
									msg = stb.toString();
								}
							}
						} else if(objData instanceof List) {
							List<OperateErrorInfo> errData = (List<OperateErrorInfo>)objData;
							if(!errData.isEmpty()) {
								StringBuilder stb = new StringBuilder();
								for(OperateErrorInfo errinfo : errData) {
									stb.append(errinfo.getMessage()).append("\r\n");
								}
								msg = stb.toString();
							}
						} else {
							msg = ResManager.loadKDString("未知原因导致保存失败。", "ImportDataTask_14", BOS_IMPORT);
						}
					}
					
					// dindex is the bill's position in the sent batch, used with dIndexMap to find
					// its begin row.
					Integer dindex = (Integer)billResult.get("dindex");
					url.getValue().log(dIndexMap.get(dindex).item1, msg).fail();
				}
			}
		}
	}
	
	/**
	 * Only progress of 100 or more reaches the scheduler; other values go only to the cache.
	 */
	private void feedbackProgress(int progress, ImportLogger logger, String errMsg) {
		
		if(progress >= 100) super.feedbackProgress(progress);

		String cacheKey = "import-" + super.taskId;
		Map<String, Object> map = new HashMap<>();
		// Without a logger the cached map is reused, so earlier counts stay and only progress and
		// err change; with a logger a fresh map replaces it.
		if(logger == null) {
			map = AppCache.get("bos").get(cacheKey, Map.class);
			if(map == null)
				map = new HashMap<>();
		}
		
		map.put("progress", progress);
		if(logger != null) {
			map.put("rowindex", logger.getRowIndex());
			map.put("lastrowindex", logger.getLastRowIndex());
			map.put("total", logger.getTotal());
			map.put("succeed", logger.getDelRows().size());
			map.put("failed", logger.getFailed());
		}
		if(StringUtils.isNotBlank(errMsg))
			map.put("err", errMsg);
		
		AppCache.get("bos").put(cacheKey, map);
	}
	
	/**
	 * Plugins run in order until one reports completion. An old-style plugin counts as complete
	 * when its resolve returns null; its handler runs beforeImportData and, if that gives no
	 * message, importData, returning the message. Other plugins get the loggers and a handler
	 * running before, import and after events that returns the collected logs.
	 */
	private boolean fireResolveEvent() {
		boolean complete = false;
		
		for(IImportPlugin p : importPlugins) {
			if(p instanceof IImportServicePlugin) {
				IImportServicePlugin oldPlugin = (IImportServicePlugin)p;
				complete = oldPlugin.resolve(new ArrayList<>(urlLoggers.keySet()), (data, option) -> {
					String errorMsg = oldPlugin.beforeImportData(data, option);
					if(StringUtils.isBlank(errorMsg)) {
						errorMsg = oldPlugin.importData(data, option);
					}
					
					return errorMsg;
				}) == null;
			} else {
				complete = p.resolve(urlLoggers, (data, option) -> {
					List<ImportLogger.ImportLog> logs = new ArrayList<>();
					if(p.beforeImportData(data, option, logs)) {
						List<Object> pkIds = p.importData(data, option, logs);
						if(!pkIds.isEmpty()) {
							p.afterImportData(pkIds, logs);
						}
					}
					
					return logs;
				});
			}
			
			if(complete)
				break;
		}
		
		return complete;
	}
	
	/**
	 * Stops at the first plugin that rejects: an old-style one by returning a non-blank message,
	 * which is not added to logs; others by returning false. A rejection with empty logs gets a
	 * message naming the plugin class.
	 */
	private boolean fireBeforeImportEvent(JSONObject data, List<ImportLogger.ImportLog> logs) {
		boolean pluginBreak = false;
		
		for(IImportPlugin p : importPlugins) {
			if(p instanceof IImportServicePlugin) {
				IImportServicePlugin oldPlugin = (IImportServicePlugin)p;
				pluginBreak = StringUtils.isNotBlank(oldPlugin.beforeImportData(data, option));
			} else {
				pluginBreak = !p.beforeImportData(data, option, logs);
			}

			if(pluginBreak) {
				if(logs.isEmpty()) {
					logs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("导入插件%s校验不通过", "ImportDataTask_12", BOS_IMPORT), p.getClass().getName())));
				}
				
				break;
			}
		}
		
		return pluginBreak;
	}
	
	/**
	 * Every plugin runs, and the bill counts as imported once any of them imported it. An old-style
	 * plugin counts as done when importData returns non-null.
	 */
	private boolean fireImportEvent(JSONObject data, List<ImportLogger.ImportLog> logs) {
		boolean completeImport = false;
		
		for(IImportPlugin p : importPlugins) {
			if(p instanceof IImportServicePlugin) {
				IImportServicePlugin oldPlugin = (IImportServicePlugin)p;
				completeImport |= oldPlugin.importData(data, option) != null;
				continue;
			}

			List<Object> pkIds = p.importData(data, option, logs);
			completeImport |= !pkIds.isEmpty();
			if(!pkIds.isEmpty()) {
				p.afterImportData(pkIds, logs);
			}
		}
		
		return completeImport;
	}
	
	/**
	 * Every plugin receives the same IDs and shared log list, whatever earlier plugins logged.
	 */
	private void fireAfterImportEvent(List<Object> successIds, List<ImportLogger.ImportLog> logs) {
		for(IImportPlugin p : importPlugins) {
			p.afterImportData(successIds, logs);
		}
	}
}
