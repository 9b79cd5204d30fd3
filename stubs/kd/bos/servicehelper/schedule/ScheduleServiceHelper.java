// Stand-in for the host platform's class kd.bos.servicehelper.schedule.ScheduleServiceHelper.
package kd.bos.servicehelper.schedule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.api.TaskStatusConstant;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.executor.TaskDao;

public class ScheduleServiceHelper {
	private static final Log log = LogFactory.getLog(ScheduleServiceHelper.class);

	/**
	 * Creates the job's task class, gives it a new task id and runs its execute on a new thread
	 * with a copy of the caller's RequestContext. Returns the task id at once; the task is
	 * completed when execute returns and failed when it throws.
	 */
	public static String dispatch(JobInfo jobInfo) {
		final AbstractTask task;
		try {
			task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new KDException(e, new ErrorCode("taskCreateFailed", jobInfo.getTaskClassname()));
		}
		final TaskDao dao = ExecutorService.getInstance().getObjectFactory().getTaskDao();
		final TaskInfo taskInfo = dao.createTask();
		task.setTaskId(taskInfo.getId());
		final RequestContext rc = RequestContext.get();
		final Map<String, Object> params = jobInfo.getParams() == null ? new HashMap<String, Object>()
				: jobInfo.getParams();
		Thread thread = new Thread(() -> {
			RequestContext ctx = RequestContext.copyAndSet(rc);
			try {
				task.execute(ctx, params);
				taskInfo.setProgress(100);
				taskInfo.setStatus(TaskStatusConstant.COMPLETED);
			} catch (Throwable e) {
				log.error("task " + taskInfo.getId() + " failed", e);
				taskInfo.setFailureReason(e.getMessage() != null ? e.getMessage() : e.toString());
				taskInfo.setStatus(TaskStatusConstant.FAILED);
			} finally {
				RequestContext.set(null);
			}
		}, "schedule-task-" + taskInfo.getId());
		thread.setDaemon(true);
		thread.start();
		return taskInfo.getId();
	}

	/** The task, or null when there is none with this id. */
	public static TaskInfo queryTask(String taskId) {
		return ExecutorService.getInstance().getObjectFactory().getTaskDao().getTask(taskId);
	}
}
