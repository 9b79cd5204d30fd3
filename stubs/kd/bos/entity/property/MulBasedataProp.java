// Stand-in for the host platform's class kd.bos.entity.property.MulBasedataProp.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A field holding several base data objects: rows of its item type, each referring to one
 * object by its base data field "fbasedataid".
 */
public class MulBasedataProp extends DynamicCollectionProperty implements IBasedataField, IFieldHandle {

	/** The name of the base data field of the rows. */
	private static final String REF_BASE_PROP = "fbasedataid";

	private boolean mustInput;
	private boolean importable = true;
	private boolean exportable = true;
	private int dbType;

	public MulBasedataProp() {
	}

	public MulBasedataProp(String name, DynamicObjectType itemType) {
		super(name, itemType);
	}

	/** The base data field of the rows. */
	public BasedataProp getRefBaseProp() {
		DynamicObjectType itemType = getItemType();
		if (itemType == null) {
			return null;
		}
		IDataEntityProperty prop = itemType.getProperty(REF_BASE_PROP);
		return prop instanceof BasedataProp ? (BasedataProp) prop : null;
	}

	@Override
	public DynamicObjectType getComplexType() {
		BasedataProp ref = getRefBaseProp();
		return ref == null ? null : ref.getComplexType();
	}

	@Override
	public String getBaseEntityId() {
		BasedataProp ref = getRefBaseProp();
		return ref == null ? null : ref.getBaseEntityId();
	}

	@Override
	public String getOrgProp() {
		BasedataProp ref = getRefBaseProp();
		return ref == null ? null : ref.getOrgProp();
	}

	@Override
	public String getNumberProp() {
		BasedataProp ref = getRefBaseProp();
		return ref == null ? null : ref.getNumberProp();
	}

	@Override
	public String getDisplayProp() {
		BasedataProp ref = getRefBaseProp();
		return ref == null ? null : ref.getDisplayProp();
	}

	@Override
	public boolean isShowUsed() {
		BasedataProp ref = getRefBaseProp();
		return ref != null && ref.isShowUsed();
	}

	public boolean isMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	@Override
	public boolean isImportable() {
		return importable;
	}

	public void setImportable(boolean importable) {
		this.importable = importable;
	}

	@Override
	public boolean isExportable() {
		return exportable;
	}

	public void setExportable(boolean exportable) {
		this.exportable = exportable;
	}

	@Override
	public int getDbType() {
		return dbType;
	}

	public void setDbType(int dbType) {
		this.dbType = dbType;
	}

	@Override
	protected DynamicObjectCollection createCollection(DynamicObject owner) {
		return new MulBasedataDynamicObjectCollection(getItemType(), owner);
	}
}
