// Stand-in for the host platform's class kd.bos.schedule.executor.ExecutorService.
package kd.bos.schedule.executor;

public class ExecutorService {
	private static final ExecutorService INSTANCE = new ExecutorService();

	private final ObjectFactory objectFactory = new ObjectFactory();

	private ExecutorService() {
	}

	public static ExecutorService getInstance() {
		return INSTANCE;
	}

	public ObjectFactory getObjectFactory() {
		return objectFactory;
	}
}
