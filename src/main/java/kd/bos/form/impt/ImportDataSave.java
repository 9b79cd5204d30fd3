/*
 * Runs an API import that takes the non-fast path. Each request row is matched to an existing bill
 * or a new one, loaded into the view's model and converted, and then all converted bills are saved
 * together at the end. execute builds a MetadataContext from the rows and a fresh ResultContext,
 * then passes both through the pk search, create, per-row convert and save steps. The row index
 * ties a source map to its ImportBillData, its data entity and its bill result.
 */
package kd.bos.form.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.bill.events.ConvertPkEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.impt.context.MetadataContext;
import kd.bos.form.impt.context.ResultContext;
import kd.bos.form.impt.process.impl.CreateDataEntityProcess;
import kd.bos.form.impt.process.impl.SaveDataEntityProcess;
import kd.bos.form.impt.process.impl.SearchAndFillPkIdProcess;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * 引入保存（非快速引入）：按匹配字段找到已有单据并逐张装载到模型，经 resolve 逐个转换数据包，
 * 最后一次保存全部单据。结果与 ImportDataSaveNew 相同。
 */
public class ImportDataSave extends AbstractSave {

	private static final Log log = LogFactory.getLog(ImportDataSave.class);

	/**
	 * Built in initialize and read by execute, createMetadataContext and getOption, so initialize
	 * must run first.
	 */
	private ImportRequestDataResolve requestDataResolve;

	/**
	 * Replaced at the start of each execute; prepareDataEntity reads it while a row is being
	 * converted.
	 */
	private MetadataContext metadataContext;

	private ResultContext resultContext;

	@Override
	public void initialize(String formId, Map<String, Object> requestData) {
		super.initialize(formId, requestData);
		// Reads the requestData field rather than the parameter, so it sees whatever
		// super.initialize left there.
		requestDataResolve = new ImportRequestDataResolve(this.requestData);
	}

	@Override
	public ApiResult execute() {
		List<Map<String, Object>> sourceDatas = requestDataResolve.getSourceDatas();
		if (sourceDatas.isEmpty()) {
			return ApiResult.fail(ResManager.loadKDString("在输入参数字典中，没有找到数据参数data或datas节点", "ImportDataSave_0",
					"bos-import"));
		}
		IDataModel model = getView().getModel();
		model.putContextVariable("MODEL_INIT_BY_WEBAPI", Boolean.TRUE);
		// Must come before fireInitImportData, which reads the rows and options from this context,
		// so plug-ins see ids that are already converted.
		metadataContext = createMetadataContext(sourceDatas);
		resultContext = new ResultContext();
		fireInitImportData(model);
		// createMetadataContext and fireInitImportData sit outside this try, so their exceptions
		// reach the caller instead of becoming an ApiResult.
		try {
			// 按匹配字段填内码，再装载已有单据（或新建空单据）
			new SearchAndFillPkIdProcess().process(getView(), metadataContext, resultContext);
			new CreateDataEntityProcess().process(getView(), metadataContext, resultContext);
			for (ImportBillData rowMapper : metadataContext.getImportBillDatas()) {
				SingleBillResult billResult = new SingleBillResult();
				billResult.setDIndex(rowMapper.getRowIndex());
				// The result is stored at the row's index before conversion, so a row that fails
				// still has an entry.
				resultContext.addSingleBillResult(rowMapper.getRowIndex(), billResult);
				OperationResult result = resolve(model, rowMapper.getSourceObj(), rowMapper.getRowIndex());
				// A null result counts as a failure and leaves the message null.
				if (result != null && result.isSuccess()) {
					DynamicObject billObj = model.getDataEntity(true);
					billResult.setSuccess(true);
					billResult.setId(billObj.getPkValue());
					resultContext.addBillObj(billObj);
					// pkIds is an insertion-ordered set, so two rows ending on the same key add it
					// once.
					resultContext.addPkId(billObj.getPkValue().toString());
				} else {
					String msg = result == null ? null : result.getMessage();
					// 转换错误是按行号记录的 JSON，与快速引入一样放进 convertResult
					if (msg != null && msg.startsWith("{") && msg.endsWith("}")) {
						billResult.setConvertResult(JSONObject.parseObject(msg, HashMap.class));
					} else {
						billResult.setMessage(msg);
					}
				}
			}
			updateLocaleCache(model);
			new SaveDataEntityProcess().process(getView(), metadataContext, resultContext);
		} catch (Throwable e) {
			// 与快速引入一样，整批失败时返回带异常信息的结果
			log.warn(e);
			// Any Throwable from the steps ends the whole batch, and the per-row results gathered
			// so far are not returned; the system parameter decides whether the stack trace is
			// included.
			return ApiResult.ex(e, SystemParamServiceHelper.isShowStackTrace());
		}
		return resultContext.getApiResult();
	}

	/**
	 * 把本行装载或新建的单据放到模型上，再执行转换；检索或装载已失败的行直接返回失败
	 */
	@Override
	protected OperationResult prepareDataEntity(IDataModel model, Map<String, Object> billData, int rowIndex,
			Supplier<OperationResult> initAction) {
		// Indexing by rowIndex works because createMetadataContext puts row i at position i.
		ImportBillData rowMapper = metadataContext.getImportBillDatas().get(rowIndex);
		ImportBillResult created = resultContext.getResultForCreateDataEntity(rowIndex);
		// A row whose create step failed returns that failure without touching the model or
		// running initAction.
		if (created != null && !created.isSuccess()) {
			return created.convertToOperationResult();
		}
		// endInit is in finally, so the model leaves init mode even when createNewData or
		// initAction throws.
		model.beginInit();
		try {
			model.createNewData(metadataContext.getDataEntityByImportRowMapper(rowMapper));
			return initAction.get();
		} finally {
			model.endInit();
		}
	}

	/**
	 * 引入选项（#OverrideEntry、#ForUpdateMultiLangFields 等）取自请求
	 */
	@Override
	protected Map<String, Object> getOption() {
		return requestDataResolve.getOptions();
	}

	private MetadataContext createMetadataContext(List<Map<String, Object>> sourceDatas) {
		List<ImportBillData> importBillDatas = new ArrayList<>(sourceDatas.size());
		for (int i = 0; i < sourceDatas.size(); i++) {
			// convertPkId edits the source map in place before it is wrapped, so the row and
			// sourceDatas both carry the converted id and _dindex_.
			convertPkId(sourceDatas.get(i), i);
			importBillDatas.add(new ImportBillData(i, sourceDatas.get(i)));
		}
		MetadataContext context = new MetadataContext();
		context.setImportBillDatas(importBillDatas);
		context.setImportType(requestDataResolve.getImportType());
		context.setKeyFields(requestDataResolve.getKeyFields());
		context.setAppId(requestDataResolve.getAppId());
		context.setForUpdateMultiLangFields(requestDataResolve.isForUpdateMultiLangFields());
		context.setFirePropChanged(requestDataResolve.isFirePropChanged());
		context.setOperationNumber(requestDataResolve.getOperationNumber(this.getOperationNumber()));
		context.setOverrideEntry(requestDataResolve.isOverrideEntry());
		context.setOnlyValidate(requestDataResolve.isOnlyValidate());
		context.setAttDirPath(requestDataResolve.getAttDirPath());
		context.setOptions(requestDataResolve.getOptions());
		context.setRequestData(requestData);
		context.setSourceDatas(sourceDatas);
		context.setFormShowParameterAppId(requestDataResolve.getFormShowParameterAppId());
		context.setImportMonitor(requestDataResolve.getImportMonitor());
		context.setAbstractSave(this);
		return context;
	}

	/**
	 * 数据包的内码转成主键的类型（插件在 ConvertPkEvent 中给出的内码优先），与 ImportDataSaveNew 相同
	 */
	private void convertPkId(Map<String, Object> dataObject, int i) {
		// The row index is stored first so a ConvertPkEvent plug-in can read it.
		dataObject.put("_dindex_", i);
		ConvertPkEvent e = new ConvertPkEvent(this.getView(), this.getOperationNumber(), dataObject);
		this.fireConvertPkEvent(e);
		// A key supplied by a plug-in replaces id as it is, with no type conversion and no
		// _source_id_.
		if (e.getPK() != null) {
			dataObject.put("id", e.getPK());
			return;
		}
		Object pkId = dataObject.get("id");
		Class<?> propertyType = this.getView().getModel().getDataEntityType().getPrimaryKey().getPropertyType();
		// Example: with a Long primary key and id "1001" as a string, _source_id_ keeps "1001" and
		// id becomes 1001L; a blank id, or one already of the key's class, is left alone.
		if (StringUtils.isNotBlank(pkId) && pkId.getClass() != propertyType) {
			dataObject.put("_source_id_", pkId);
			dataObject.put("id", ConvertUtils.convert(pkId, propertyType));
		}
	}

	private void fireInitImportData(IDataModel model) {
		// Cleared first so args from an earlier call do not remain when the event is not fired.
		clearInitImportDataArgs();
		ModelEventProxy eventProxy = model.getService(ModelEventProxy.class);
		// With no ModelEventProxy, or when only multilingual fields are updated, no event fires
		// and the context's args stay null.
		if (eventProxy != null && !metadataContext.isForUpdateMultiLangFields()) {
			InitImportDataEventArgs eventArgs = new InitImportDataEventArgs(model, metadataContext.getSourceDatas(),
					metadataContext.getOptions(), this.dataConvertOrder);
			eventProxy.fireInitImportData(eventArgs);
			setInitImportDataEventArgs(eventArgs);
			metadataContext.setInitImportDataEventArgs(eventArgs);
		}
	}
}
