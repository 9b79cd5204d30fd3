// Stand-in for the host platform's class kd.bos.schedule.form.AbstractTaskClick.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * Handles a click on a task in the background task list (see TaskClientProxy.clickTask). The
 * main view is the page the task list was shown on.
 */
public abstract class AbstractTaskClick {
	private IFormView mainView;
	private JobFormInfo jobFormInfo;
	private String taskId;
	private String progressPageId;

	void init(IFormView mainView, JobFormInfo jobFormInfo, String taskId, String progressPageId) {
		this.mainView = mainView;
		this.jobFormInfo = jobFormInfo;
		this.taskId = taskId;
		this.progressPageId = progressPageId;
	}

	public void click(ClickEventArgs e) {
	}

	public IFormView getMainView() {
		return mainView;
	}

	/** The page the job was started from, or null when it is closed. */
	public IFormView getParentView() {
		if (jobFormInfo == null || jobFormInfo.getParentPageId() == null) {
			return null;
		}
		return mainView.getViewNoPlugin(jobFormInfo.getParentPageId());
	}

	public JobFormInfo getJobFormInfo() {
		return jobFormInfo;
	}

	public String getTaskId() {
		return taskId;
	}

	public TaskInfo queryTask() {
		return ScheduleServiceHelper.queryTask(taskId);
	}

	/** Whether the progress page opened by an earlier click is still open. */
	public boolean isExistProgressForm() {
		return progressPageId != null && mainView.getViewNoPlugin(progressPageId) != null;
	}

	public void setProgressPageId(String progressPageId) {
		this.progressPageId = progressPageId;
	}

	String getProgressPageId() {
		return progressPageId;
	}
}
