/*
 * Holds one DynamicObject along with the time this wrapper was created, which is fixed at
 * construction.
 */
package kd.bos.form.impt;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 空DO包装
 *
 */
class BlankDataEntityInfo {
	
	private final Date cacheTime = new Date();
	
	private final DynamicObject dataEntity;
	
	public Date getCacheTime() {
		return cacheTime;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public BlankDataEntityInfo(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}
}
