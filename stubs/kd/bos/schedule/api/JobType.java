// Stand-in for the host platform's class kd.bos.schedule.api.JobType.
package kd.bos.schedule.api;

public enum JobType {
	/** Runs at once when dispatched. */
	REALTIME
}
