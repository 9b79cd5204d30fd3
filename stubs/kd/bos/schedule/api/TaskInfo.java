// Stand-in for the host platform's class kd.bos.schedule.api.TaskInfo.
package kd.bos.schedule.api;

/** The state of a dispatched task; its data is the task's custom data as JSON. */
public class TaskInfo {
	private final String id;
	private volatile String status = TaskStatusConstant.RUNNING;
	private volatile int progress;
	private volatile String desc;
	private volatile String data;
	private volatile String failureReason;

	public TaskInfo(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(String failureReason) {
		this.failureReason = failureReason;
	}

	public boolean isTaskEnd() {
		return TaskStatusConstant.isEnd(status);
	}

	public boolean isFailure() {
		return TaskStatusConstant.FAILED.equals(status);
	}
}
