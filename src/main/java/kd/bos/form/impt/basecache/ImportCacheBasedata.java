/*
 * Holds, in final fields, one base data value waiting for lookup, together with the property it
 * belongs to, the bill and entity it was read into, and its place in the import source tree.
 * BasedataItemUtil reads these fields to build the lookup item and to find the using organization.
 */
package kd.bos.form.impt.basecache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.impt.ImportBillData;

/**
 * 缓存基础资料实体
 *
 */
public class ImportCacheBasedata {
	private final ImportBillData importBillData;
	private final IDataEntityProperty prop;
	private final DynamicObject dataEntity;
	/**
	 * The raw imported value: a Map keyed by number, name or importprop, or one with an id, which
	 * means no lookup is needed.
	 */
	private final Object basedataObj;
	/**
	 * Gives access to the parent source rows, which are searched when the organization field is
	 * not in this row.
	 */
	private final ImportSourceObject importSourceObject;

	public ImportCacheBasedata(IDataEntityProperty prop, ImportBillData importBillData, DynamicObject dataEntity, Object basedataObj, ImportSourceObject importSourceObject) {
		this.prop = prop;
		this.importBillData = importBillData;
		this.dataEntity = dataEntity;
		this.basedataObj = basedataObj;
		this.importSourceObject = importSourceObject;
	}

	public IDataEntityProperty getProp() {
		return prop;
	}

	public ImportBillData getImportBillData() {
		return importBillData;
	}

	public Object getBasedataObj() {
		return basedataObj;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public ImportSourceObject getImportSourceObject() {
		return importSourceObject;
	}
}
