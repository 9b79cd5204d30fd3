// Stand-in for the host platform's class kd.bos.entity.property.IFieldHandle.
package kd.bos.entity.property;

/**
 * A property that is a field of a form: it can be imported and exported and has a column type.
 */
public interface IFieldHandle {

	boolean isImportable();

	boolean isExportable();

	/** The column type, as java.sql.Types. */
	int getDbType();
}
