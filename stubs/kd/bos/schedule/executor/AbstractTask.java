// Stand-in for the host platform's class kd.bos.schedule.executor.AbstractTask.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** A task run by the scheduler (see ScheduleServiceHelper.dispatch). */
public abstract class AbstractTask {
	protected String taskId;

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

	/** Reports the progress in percent; the task's data stays as it is. */
	public void feedbackProgress(int progress) {
		ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, null, null);
	}

	/** Replaces the task's data, which callers read back as JSON (TaskInfo.getData). */
	public void feedbackCustomdata(Map<String, Object> data) {
		ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(taskId, data);
	}
}
