// Stand-in for the host platform's class kd.bos.schedule.executor.TaskDao.
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.schedule.api.TaskInfo;

/** The dispatched tasks, kept in memory by task id. */
public class TaskDao {
	/**
	 * Kept in memory here; the platform's scheduler stores tasks in its database.
	 */
	private final Map<String, TaskInfo> tasks = new ConcurrentHashMap<>();

	TaskDao() {
	}

	public TaskInfo createTask() {
		TaskInfo task = new TaskInfo(UUID.randomUUID().toString().replace("-", ""));
		tasks.put(task.getId(), task);
		return task;
	}

	/** The task, or null when there is no task with this id. */
	public TaskInfo getTask(String taskId) {
		return taskId == null ? null : tasks.get(taskId);
	}

	/** Sets progress and description; custom data replaces the task data unless it is null. */
	public void updateProgress(String taskId, int progress, String desc, Map<String, Object> custData) {
		TaskInfo task = getTask(taskId);
		if (task != null) {
			task.setProgress(progress);
			task.setDesc(desc);
			if (custData != null) {
				task.setData(JSON.toJSONString(custData));
			}
		}
	}

	public void updateCustomData(String taskId, Map<String, Object> custData) {
		TaskInfo task = getTask(taskId);
		if (task != null) {
			task.setData(custData == null ? null : JSON.toJSONString(custData));
		}
	}
}
