// Stand-in for the host platform's class kd.bos.dataentity.entity.DataEntityBase.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Base of data entities: a type, a primary key value and a runtime state.
 */
public abstract class DataEntityBase {

	private final DataEntityState dataEntityState = new DataEntityState();

	public abstract IDataEntityType getDataEntityType();

	public abstract Object getPkValue();

	public DataEntityState getDataEntityState() {
		return dataEntityState;
	}
}
