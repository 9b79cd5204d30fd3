/*
 * Handles a click on a background import task entry. If the queried task is still running, it
 * opens the modal import progress form on the parent view, unless that form is already open. Once
 * the task has ended, it shows the outcome from the task's JSON data and asks for the task to be
 * cleared from the list. In both cases, when the parent page differs from the main page, the main
 * view is told to bring the parent page forward. The outcome comes from the "err" and "logid" keys
 * in the task data.
 */
package kd.bos.form.impt.background;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public class ImportTaskClick extends AbstractTaskClick {
	private static final Log log = LogFactory.getLog(ImportTaskClick.class);

	@Override
	public void click(ClickEventArgs e) {
		// The base handler runs first; if no task is then found, the method does nothing more.
		super.click(e);

		TaskInfo taskInfo = queryTask();
		if (taskInfo == null)
			return;

		if (!taskInfo.isTaskEnd()) {
			showProgress();
		} else {
			complete(taskInfo);
			// 清除任务，下次就不会在列表显示了
			e.setClearTask(true);
		}

		IFormView view = getParentView();
		// Pages are compared by page id, so no form action is sent when the parent is the main
		// page itself.
		if (view != null && !StringUtils.equals(getMainView().getPageId(), view.getPageId())) {
			// 激活父页面
			getMainView().sendFormAction(view);
		}
	}

	/**
	 * 任务未结束，显示任务进度
	 */
	private void showProgress() {
		// Only one progress form is kept per task, so a second click while it is open does
		// nothing.
		if (isExistProgressForm()) {
			return;
		}
		IFormView view = getParentView();
		JobFormInfo jobFormInfo = getJobFormInfo();
		if (view != null && jobFormInfo != null) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bos_importing");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The job's own parameters are copied first and the serialized job info and task id
			// are added after them, so those two keys win over any job parameter with the same
			// name.
			showParameter.getCustomParams().putAll(jobFormInfo.getParams());
			showParameter.getCustomParams().put("import_jobforminfo", SerializationUtils.toJsonString(jobFormInfo));
			showParameter.getCustomParams().put("import_taskid", getTaskId());
			view.showForm(showParameter);

			// 记住进度页面的PageId，后面可以通过PageId进行其它定位操作
			setProgressPageId(showParameter.getPageId());
		} else {
			// Without a parent view or job info there is no place to host the progress form, so
			// only a message is shown on the main view.
			this.getMainView()
					.showMessage(ResManager.loadKDString("启动导入任务的列表界面已关闭，无法再打开导入进度界面", "ImportTaskClick_0",
							"bos-import"));
		}
	}

	/**
	 * 任务已结束，显示任务完成结果
	 */
	private void complete(TaskInfo taskInfo) {
		// Falls back to the main view when the parent view is gone, so the results still appear
		// somewhere.
		IFormView view = getParentView();
		if (view == null) {
			view = getMainView();
		}

		String strData = taskInfo.getData();
		if (taskInfo.isFailure()) {
			// 任务失败，显示任务失败信息
			if (StringUtils.isNotBlank(strData)) {
				// When task data exists, the error text stored under "err" is shown; the generic
				// terminated message is used if it is blank.
				Map<String, Object> errData = SerializationUtils.fromJsonString(strData, Map.class);
				showFailMessage(view, (String) errData.get("err"));
			} else {
				showFailMessage(view, taskInfo.getFailureReason());
			}
			return;
		}

		// A finished task with no data has nothing further to show.
		if (StringUtils.isBlank(strData)) {
			return;
		}

		Map<String, Object> data = SerializationUtils.fromJsonString(strData, Map.class);
		// A failed import leaves its message under "err", as ImportProgressImpl writes it.
		if (data.containsKey("err")) {
			String failmessage = (String) data.get("err");
			// A blank err is ignored, and the method falls through to the log id check.
			if (StringUtils.isNotBlank(failmessage)) {
				view.showErrMessage(failmessage, "");
				return;
			}
		}

		Object logId = data.get("logid");
		// The import log form opens only when a non-blank log id was recorded.
		if (StringUtils.isNotBlank(logId)) {
			showImportDetailForm(view, logId);
		}
	}

	private void showFailMessage(IFormView view, String message) {
		if (StringUtils.isBlank(message)) {
			message = ResManager.loadKDString("后台任务已终止，请刷新页面。", "ImportTaskClick_1", "bos-import");
		}

		// 显示任务失败信息
		if (message.length() > 50 && (message.contains("Exception") || message.contains("exception"))) {
			view.showErrMessage(message, "");
		} else {
			view.showErrorNotification(message);
		}
	}

	/**
	 * 显示日志明细
	 */
	private void showImportDetailForm(IFormView view, Object logId) {
		BillShowParameter showParameter = new BillShowParameter();
		String billFormId = null;
		// For a list view, the entity id comes from its bill form's config, and for a bill view
		// from the view itself; for any other view, ParentEntityId is put as null.
		if (view instanceof IListView) {
			IListView listview = (IListView) view;
			FormConfig config = FormMetadataCache.getFormConfig(listview.getBillFormId());
			billFormId = config.getEntityTypeId();
		} else if (view instanceof IBillView) {
			billFormId = view.getEntityId();
		}
		// API调用特殊处理，这里加进去
		showParameter.getCustomParams().put("ParentEntityId", billFormId);

		showParameter.setFormId("bos_importlog");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setPkId(logId);
		view.showForm(showParameter);
	}

}
