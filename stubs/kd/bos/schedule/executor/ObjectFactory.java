// Stand-in for the host platform's class kd.bos.schedule.executor.ObjectFactory.
package kd.bos.schedule.executor;

/** Gives the scheduler's data access objects. */
public class ObjectFactory {
	private final TaskDao taskDao = new TaskDao();

	ObjectFactory() {
	}

	public TaskDao getTaskDao() {
		return taskDao;
	}
}
