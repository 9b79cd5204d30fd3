// Stand-in for the host platform's class kd.bos.schedule.form.event.ClickEventArgs.
package kd.bos.schedule.form.event;

/** A click on a background task; clearTask removes the task from the task list afterwards. */
public class ClickEventArgs {
	private boolean clearTask;

	public boolean isClearTask() {
		return clearTask;
	}

	public void setClearTask(boolean clearTask) {
		this.clearTask = clearTask;
	}
}
