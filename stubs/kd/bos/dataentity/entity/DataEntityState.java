// Stand-in for the host platform's class kd.bos.dataentity.entity.DataEntityState.
package kd.bos.dataentity.entity;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Runtime state of a data entity: whether it was loaded from the store, and an id unique in
 * this process.
 */
public class DataEntityState {

	private static final AtomicLong INSTANCE_IDS = new AtomicLong();

	private final long instanceId = INSTANCE_IDS.incrementAndGet();
	private boolean fromDatabase;

	public long getInstanceId() {
		return instanceId;
	}

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}
}
