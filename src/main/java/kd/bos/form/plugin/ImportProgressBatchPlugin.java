/*
 * Drives the progress page of a batch Excel import. afterCreateNewData puts the first URL in the
 * running slot and the rest in a waiting grid. It then creates a bos_importlog record, keeps its
 * bill number in the page cache, submits a resolveExcel task and an importData task that share one
 * ImportConfig to a static pool, and starts the progress bar. Each onProgress tick reads the log's
 * data JSON. When the running file's info entry shows a positive lastRowIndex, the tick moves that
 * file to the completed grid and advances to the next waiting file; between results it estimates
 * progress. The OK button reads the same log to offer error files or messages.
 */
package kd.bos.form.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.impt.ImportConfig;
import kd.bos.form.plugin.impt.ImportDataTask;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 支持批量导入的进度条页面
 */
@Deprecated
public class ImportProgressBatchPlugin extends AbstractFormPlugin implements ProgresssListener {
	private final static Log log = LogFactory.getLog(ImportProgressBatchPlugin.class);
	/* 导入数据的线程池 */
	public static final int THREAD_COUNT = 10;
	/**
	 * A single static pool of ten threads is shared by every page of this plugin, so concurrent
	 * batch imports queue behind each other's tasks.
	 */
	protected static ThreadPool threadPool = ThreadPools.newFixedThreadPool("ImportThreadPool",
			THREAD_COUNT);

	private final static String RUNNINGURL = "runningurl";
	private final static String WAITINGENTRY = "waitingentry";
	private final static String PROGRESS = "progress";
	private final static String FAILED = "failed";
	private final static String BOS_IMPORT = "bos-import";

	@Override
	public void initialize() {
		this.addClickListeners(new String[] { "btnok" });
		ProgressBar progressbar = (ProgressBar) this.getControl("progressbarap");
		progressbar.addProgressListener(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterCreateNewData(EventObject e) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();

		this.getView().setVisible(Boolean.FALSE, new String[] { "operatepanel", "completeflex" });
		// The list is copied so that remove(0) does not alter the collection held by the show
		// parameter.
		List<String> urls = new ArrayList<>((Collection<String>) view.getFormShowParameter().getCustomParam("Urls"));
		// With one URL or none, the method returns early, so no log is created, no task is
		// submitted and the progress bar never starts.
		if (urls.size() <= 1) {
			return;
		}

		/* 正在导入哪一个excel */
		String url = urls.remove(0);
		((Label) this.getControl("runningname")).setText(url.substring(url.lastIndexOf('/') + 1));
		// The running URL in the model is the key that onProgress looks up in the log's info
		// object.
		model.setValue(RUNNINGURL, url);
		/* 待执行的excel */
		model.batchCreateNewEntryRow(WAITINGENTRY, urls.size());
		// Waiting row i holds urls[i] after the first URL was removed, so row 0 is always the next
		// file to run.
		for (int i = 0; i < urls.size(); i++) {
			url = urls.get(i);
			model.setValue("waitingname", url.substring(url.lastIndexOf('/') + 1), i);
			model.setValue("waitingurl", url, i);
		}

		/* 提交任务 到线程池进行异步执行 */
		String billFormId = (String) this.getView().getFormShowParameter().getCustomParam("BillFormId");
		String billFormName = (String) this.getView().getFormShowParameter().getCustomParam("BillFormName");
		// The record is saved before the tasks start, and its primary key goes into ImportConfig
		// so that the tasks and this page work on the same log.
		Object logId = createImportlog(billFormId, billFormName);
		ImportConfig conf = new ImportConfig(view, logId);
		RequestContext rc = RequestContext.get();
		// Both tasks get the caller's RequestContext because they run on pool threads. They are
		// submitted in this order, resolving before importing.
		threadPool.submit(new ImportDataTask(rc, conf, "resolveExcel"));
		threadPool.submit(new ImportDataTask(rc, conf, "importData"));

		/* 启动 进度条 */
		this.getPageCache().put(PROGRESS, "0");
		ProgressBar progress = (ProgressBar) this.getControl("progressbarap");
		progress.start();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onProgress(ProgressEvent evt) {
		// Progress lives in the page cache as a string, which afterCreateNewData seeds with "0".
		int progress = Integer.parseInt(this.getPageCache().get(PROGRESS));
		String billFormId = (String) this.getView().getFormShowParameter().getCustomParam("BillFormId");
		DynamicObject importLog = importLog(billFormId);
		// A missing log, empty data or no info object falls through to the estimated +1 step
		// below.
		JSONObject data = importLog == null ? null : JSON.parseObject(importLog.getString("data"));
		JSONObject info = data == null ? null : data.getJSONObject("info");
		if (info != null) {
			/* 读取 缓存中 当前正在导入的 excel 结果，更新页面上的表格。 */
			IDataModel model = this.getModel();
			String runningurl = (String) model.getValue(RUNNINGURL);
			JSONObject runninginfo = info.getJSONObject(runningurl);
			if (runninginfo != null) {
				// A positive lastRowIndex is taken to mean the running file has finished. A zero
				// or absent value keeps it running.
				if (runninginfo.getIntValue("lastRowIndex") > 0) {
					// 将当前完成的正在导入的 excel 加入完成 列表 更新下载地址，从待导入列表中取出下一个excel到正在导入。
					int i = model.createNewEntryRow("completeentry");
					model.setValue("completename", runningurl.substring(runningurl.lastIndexOf('/') + 1), i);
					// Succeeded rows are total minus failed; for example, total 120 and failed 5
					// give 115.
					model.setValue("succeed", runninginfo.getIntValue("total") - runninginfo.getIntValue(FAILED), i);
					model.setValue(FAILED, runninginfo.getIntValue(FAILED), i);
					// 显示已完成列表
					this.getView().setVisible(Boolean.TRUE, new String[] { "completeflex" });

					// 下一个正在导入的 excel
					int waitings = model.getEntryRowCount(WAITINGENTRY);
					// The next file is always waiting row 0, which is deleted once it has become
					// the running file.
					if (waitings > 0) {
						String nexturl = (String) model.getValue("waitingurl", 0);
						((Label) this.getControl("runningname"))
								.setText(nexturl.substring(nexturl.lastIndexOf('/') + 1));
						model.setValue(RUNNINGURL, nexturl);
						/* 开始导入下一个excel，进度重置为2% */
						progress = 2;
						this.getPageCache().put(PROGRESS, "2");
						model.deleteEntryRow(WAITINGENTRY, 0);
					} else {
						this.getView().setVisible(Boolean.FALSE, new String[] { "runningflex", "waitingflex" });
						model.setValue(RUNNINGURL, "");

						/* 全部导入完成，显示操作面板 */
						this.getView().setVisible(Boolean.TRUE, new String[] { "operatepanel" });
						// 100 is reported to the bar but is not stored by the cache check below.
						progress = 100;
					}

					if (waitings <= 0) {
						this.getView().setVisible(Boolean.FALSE, new String[] { "waitingflex" });
					}
				} else {
					// 没有获取实际值，先假定进度 +1%，直到到达90% 为止
					progress = progress < 90 ? progress + 1 : progress;
				}
			}
		} else {
			// 没有获取实际值，先假定进度 +1%，直到到达90% 为止
			progress = progress < 90 ? progress + 1 : progress;
		}

		// 只缓存不超过90%的进度
		if (progress <= 90) {
			// Only values up to 90 are stored. Estimates stop at 90, for example 89 goes to 90 and
			// 90 stays 90, and a finishing 100 leaves the last stored value in place.
			this.getPageCache().put(PROGRESS, "" + progress);
		}
		// The bar always receives this tick's value, including the final 100.
		evt.setProgress(progress);
	}

	/**
	 * 根据导入任务中的日志信息下载错误文件或给出提示
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void click(EventObject evt) {
		final String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			DynamicObject taskData = importLog((String) this.getView().getFormShowParameter().getCustomParam("BillFormId"));
			// A blank data string means the tasks have written nothing yet, so the click does
			// nothing.
			String jsonData = taskData.getString("data");
			if (StringUtils.isBlank(jsonData)) {
				return;
			}
			JSONObject data = JSON.parseObject(jsonData);
			// Errors from missing keys or from entries that do not parse as ImportLogger are
			// caught here and shown as a single message.
			try {
				JSONObject info = data.getJSONObject("info");

				// Each info entry is one file's logger, so a batch can trigger several downloads
				// and notifications from one click.
				for (Object obj : info.values()) {
					ImportLogger logger = JSONObject.parseObject(((JSONObject) obj).toJSONString(), ImportLogger.class);
					IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
					// The error file URL is downloaded in the browser with "&a=t" appended.
					if (StringUtils.isNotBlank(logger.getErrFile())) {
						proxy.addAction("download", logger.getErrFile() + "&a=t");
					} else if (logger.getFailed() > 0) {
						this.getView()
								.showErrorNotification(ResManager.loadKDString("请稍后再试",
										"ImportProgressBatchPlugin_0", BOS_IMPORT, new Object[0]));
					} else {
						// With no error file and no failures, the logger's own text is shown only
						// when it is not blank.
						String msg = logger.toString().trim();
						if (!msg.isEmpty()) {
							this.getView().showErrorNotification(msg);
						}
					}
				}
			} catch (Exception e) {
				log.error(e);
				this.getView()
						.showMessage(ResManager.loadKDString("从日志中提取下载地址失败，可能日志格式化太旧，请尝试从日志中手动提取到地址栏下载。",
								"ImportProgressBatchPlugin_1", BOS_IMPORT, new Object[0]));
			}
		}
	}

	/**
	 * The tasks publish the per-url results, once all files are done, in the data of the import
	 * log whose billno createImportlog put in the page cache.
	 */
	private DynamicObject importLog(String billFormId) {
		// The log is found by the bill number stored under a key built from the bill form id and
		// this page's id; the query fetches only the data field and returns null when no record
		// matches.
		return QueryServiceHelper.queryOne("bos_importlog", "data", new QFilter[] {
				new QFilter("billno", "=", this.getPageCache().get(ImportDataTask.getCacheKey(billFormId, this.getView().getPageId())))});
	}

	private Object createImportlog(String billFormId, String name) {
		DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_importlog");
		DynamicObject dyn = (DynamicObject) objType.createInstance();
		dyn.set("name", name);
		dyn.set("billstatus", "C");
		dyn.set("importstatus", "0");
		dyn.set("createtime", new TimeService().now());
		ICodeRuleService coderule = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
		// The number comes from the code rule for bos_importlog before the record is saved, so it
		// can be cached and set on the record first.
		String billno = coderule.getNumber("bos_importlog", dyn, null);
		// The bill number goes into the page cache; importLog finds the log, and with it the
		// tasks' results, by it.
		this.getPageCache().put(ImportDataTask.getCacheKey(billFormId, this.getView().getPageId()), billno);
		dyn.set("billno", billno);
		// save returns the persisted objects; the first one carries the generated primary key
		// returned here.
		dyn = (DynamicObject) BusinessDataWriter.save(objType, new Object[] { dyn })[0];
		return dyn.getPkValue();
	}
}
