// Stand-in for the host platform's class kd.bos.schedule.form.TaskClientProxy.
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/** The background task list of the client: tasks moved to the background, by task id. */
public class TaskClientProxy {
	private static final Map<String, Entry> TASKS = new ConcurrentHashMap<>();

	private static class Entry {
		final IFormView view;
		final JobFormInfo jobFormInfo;
		String progressPageId;

		Entry(IFormView view, JobFormInfo jobFormInfo) {
			this.view = view;
			this.jobFormInfo = jobFormInfo;
		}
	}

	public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
		TASKS.put(taskInfo.getId(), new Entry(view, jobFormInfo));
	}

	public static boolean isExistTask(String taskId) {
		return taskId != null && TASKS.containsKey(taskId);
	}

	/** Removes the task from the list; the message is not used here. */
	public static void delTask(JobFormInfo jobFormInfo, String taskId, String message) {
		if (taskId != null) {
			TASKS.remove(taskId);
		}
	}

	/**
	 * The user clicks the task in the list: its click handler (JobFormInfo.getClickClassName)
	 * is created and called, and the task leaves the list when the handler asks so.
	 */
	public static void clickTask(String taskId) {
		Entry entry = TASKS.get(taskId);
		if (entry == null) {
			return;
		}
		AbstractTaskClick handler;
		try {
			handler = (AbstractTaskClick) Class.forName(entry.jobFormInfo.getClickClassName()).newInstance();
		} catch (ReflectiveOperationException e) {
			throw new KDException(e, new ErrorCode("taskClickFailed", entry.jobFormInfo.getClickClassName()));
		}
		handler.init(entry.view, entry.jobFormInfo, taskId, entry.progressPageId);
		ClickEventArgs e = new ClickEventArgs();
		handler.click(e);
		entry.progressPageId = handler.getProgressPageId();
		if (e.isClearTask()) {
			TASKS.remove(taskId);
		}
	}
}
