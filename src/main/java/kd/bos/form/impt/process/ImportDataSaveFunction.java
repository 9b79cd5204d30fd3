package kd.bos.form.impt.process;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.operate.imptapi.ApiPropConvertContext;
import kd.bos.form.operate.imptapi.OperateDataConverter;

/**
 * A step that needs functions of the save operation that runs it; they are set before init.
 */
public interface ImportDataSaveFunction {

	/**
	 * Fields to update; empty means all fields.
	 */
	void setFuncGetNeedUpdateFields(Supplier<Set<String>> funcGetNeedUpdateFields);

	/**
	 * The data converter for a model, created on the first call.
	 */
	void setFuncGetDataConverter(BiFunction<IDataModel, ApiPropConvertContext, OperateDataConverter> funcGetDataConverter);

	/**
	 * Whether the after-import-data event fires.
	 */
	void setFuncIsFireAfterImportData(Supplier<Boolean> funcIsFireAfterImportData);

	/**
	 * Merges cancel messages (first argument) into the error map (second argument).
	 */
	void setFuncMergeCancelMessages(BiConsumer<Map<Integer, List<String>>, Map<Integer, List<String>>> funcMergeCancelMessages);
}
