// Stand-in for the host platform's class kd.bos.schedule.form.BackgroundTaskSubscriber.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/** Watches a background task until it ends and then logs its end; the job form info is not needed here. */
public class BackgroundTaskSubscriber implements Runnable {
	private static final Log log = LogFactory.getLog(BackgroundTaskSubscriber.class);

	private final RequestContext requestContext;
	private final String taskId;

	public BackgroundTaskSubscriber(RequestContext requestContext, JobFormInfo jobFormInfo, String taskId) {
		this.requestContext = requestContext;
		this.taskId = taskId;
	}

	@Override
	public void run() {
		RequestContext.copyAndSet(requestContext);
		try {
			TaskInfo task;
			while ((task = ScheduleServiceHelper.queryTask(taskId)) != null && !task.isTaskEnd()) {
				Thread.sleep(200);
			}
			log.info("background task " + taskId + " ended: " + (task == null ? null : task.getStatus()));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			RequestContext.set(null);
		}
	}
}
