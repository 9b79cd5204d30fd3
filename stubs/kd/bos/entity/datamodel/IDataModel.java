// Stand-in for the host platform's class kd.bos.entity.datamodel.IDataModel.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * The data of a form: one data entity of the form's entity type with its entry rows. Values are
 * read and written by field key; entry fields by row index, or on the entry's current row.
 */
public interface IDataModel {

	MainEntityType getDataEntityType();

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	IDataEntityProperty getProperty(String key);

	Object getValue(String key);

	Object getValue(String key, int rowIndex);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int rowIndex);

	/**
	 * Sets a field on the given row object as a web API import does, without change events.
	 */
	void setFieldValueForWebApi(IDataEntityProperty property, DynamicObject row, Object value, boolean checkImportable);

	/**
	 * Starts an initialisation: value changes fire no events until endInit.
	 */
	void beginInit();

	void endInit();

	void createNewData();

	void createNewData(DynamicObject dataEntity);

	DynamicObjectCollection getEntryEntity(String entryKey);

	DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

	int getEntryRowCount(String entryKey);

	int getEntryCurrentRowIndex(String entryKey);

	void setEntryCurrentRowIndex(String entryKey, int rowIndex);

	int createNewEntryRow(String entryKey);

	int[] batchCreateNewEntryRow(String entryKey, int rowCount);

	int insertEntryRow(String entryKey, int rowIndex);

	void deleteEntryRow(String entryKey, int rowIndex);

	void deleteEntryRows(String entryKey, int[] rowIndexs);

	void deleteEntryData(String entryKey);

	/**
	 * Removes the entry rows that hold no value.
	 */
	void clearNoDataRow();

	void updateEntryCache(DynamicObjectCollection entryEntity);

	int getEntryPageSize();

	void putContextVariable(String key, Object value);

	void removeContextVariable(String key);

	<T> T getService(Class<T> serviceClass);

	boolean getDataChanged();

	void setDataChanged(boolean dataChanged);
}
