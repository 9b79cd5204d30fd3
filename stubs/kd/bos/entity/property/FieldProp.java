// Stand-in for the host platform's class kd.bos.entity.property.FieldProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * A field of an entity: a simple property with the settings of its form field.
 */
public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {

	private boolean mustInput;
	private boolean importable = true;
	private boolean exportable = true;
	private boolean zeroShow;
	private int dbType;

	public FieldProp() {
	}

	public boolean isMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	/** The default value of the field. */
	public Object getDefValue() {
		return getDefaultValue();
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

	public void setZeroShow(boolean zeroShow) {
		this.zeroShow = zeroShow;
	}

	@Override
	public int getDbType() {
		return dbType;
	}

	public void setDbType(int dbType) {
		this.dbType = dbType;
	}
}
