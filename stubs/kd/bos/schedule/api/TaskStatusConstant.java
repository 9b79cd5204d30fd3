// Stand-in for the host platform's class kd.bos.schedule.api.TaskStatusConstant.
package kd.bos.schedule.api;

public class TaskStatusConstant {
	public static final String RUNNING = "RUNNING";
	public static final String COMPLETED = "COMPLETED";
	public static final String FAILED = "FAILED";

	/** Whether a task in this status has ended. */
	public static boolean isEnd(String status) {
		return COMPLETED.equals(status) || FAILED.equals(status);
	}
}
