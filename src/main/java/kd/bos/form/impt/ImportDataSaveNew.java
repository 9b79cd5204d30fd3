/*
 * Runs a web-API style import save for one form. On initialize it parses the request through
 * ImportRequestDataResolve into a MetadataContext. It also creates the ordered step processes from
 * ImportDataProcessFactory, gives ImportDataSaveFunction steps callbacks into this class, and
 * inits every step with the view and the two shared contexts. execute then rejects requests with
 * no rows and marks the model as initialised by web API. Next it fires the InitImportData plugin
 * event, runs each step in order and returns the ApiResult the steps left in the ResultContext.
 * initialize must therefore run before execute.
 */
package kd.bos.form.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.bill.events.ConvertPkEvent;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.export.util.ImpExpAttachmentUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.impt.context.MetadataContext;
import kd.bos.form.impt.context.ResultContext;
import kd.bos.form.impt.process.ImportDataProcess;
import kd.bos.form.impt.process.ImportDataSaveFunction;
import kd.bos.form.impt.process.factory.ImportDataProcessFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.beanutils.ConvertUtils;

public class ImportDataSaveNew extends AbstractSave {

	private final static Log log = LogFactory.getLog(ImportDataSaveNew.class);

	private final static String BOS_IMPORT = "bos-import";

	private ImportRequestDataResolve importRequestDataResolve;

	/**
	 * Import settings and bill rows shared by every step; rebuilt on each initialize call.
	 */
	private MetadataContext metadataContext;

	/**
	 * Collects the outcome; its ApiResult is what execute returns, or the exception result
	 * executeProcess puts there.
	 */
	private ResultContext resultContext;

	/**
	 * Steps in factory order; created on the first initialize only and reused by later calls on
	 * this instance.
	 */
	private List<ImportDataProcess> importDataProcesses;

	@Override
	public void initialize(String formId, Map<String, Object> requestData) {
		super.initialize(formId, requestData);

		// The resolver must exist before createMetadataContext, which reads every setting through
		// it.
		importRequestDataResolve = new ImportRequestDataResolve(this.requestData);

		metadataContext = createMetadataContext(requestData);
		resultContext = new ResultContext();
		if (importDataProcesses == null) {
			ImportDataProcessFactory processFactory = new ImportDataProcessFactory(this.getView());
			importDataProcesses = processFactory.newInstances();
			// Save-function steps get their callbacks before any step's init runs, so the
			// callbacks are already set during init.
			importDataProcesses.stream()
					.filter(importDataProcess -> importDataProcess instanceof ImportDataSaveFunction)
					.forEach(importDataProcess -> initImportDataSaveFunction((ImportDataSaveFunction) importDataProcess));
			importDataProcesses.forEach(importDataProcess -> importDataProcess.init(this.getView(), metadataContext, resultContext));
		}
	}

	public ApiResult execute() {
		// Empty when the request has neither "data" nor "datas", or "datas" is an empty list.
		if (metadataContext.getSourceDatas().isEmpty()) {
			return ApiResult.fail(ResManager.loadKDString("在输入参数字典中，没有找到数据参数data或datas节点", "ImportDataSave_0",
					BOS_IMPORT));
		}
		IDataModel model = getView().getModel();
		// Set before the init event and the steps run, so both can read the flag from the model.
		model.putContextVariable("MODEL_INIT_BY_WEBAPI", Boolean.TRUE);
		// 执行importData To Model的初始化事件
		importEventWhenInit(model);
		// 执行保存处理的步骤
		executeProcess();
		return resultContext.getApiResult();
	}

	/**
	 * The first Throwable stops the remaining steps. It is logged as a warning and replaces the
	 * result with an exception ApiResult, whose stack trace is shown or hidden by the system
	 * parameter.
	 */
	private void executeProcess() {
		try {
			for (ImportDataProcess importDataProcess : importDataProcesses) {
				importDataProcess.process(this.getView(), metadataContext, resultContext);
			}
		} catch (Throwable e) {
			log.warn(e);
			ApiResult ex = ApiResult.ex(e, SystemParamServiceHelper.isShowStackTrace());
			resultContext.setApiResult(ex);
		}
	}

	/**
	 * Any option getter throws RuntimeException when the request has no "option" map, so such a
	 * request fails here in initialize.
	 */
	private MetadataContext createMetadataContext(Map<String, Object> requestData) {
		List<Map<String, Object>> sourceDatas = importRequestDataResolve.getSourceDatas();
		String importType = importRequestDataResolve.getImportType();
		String keyFields = importRequestDataResolve.getKeyFields();
		String appId = importRequestDataResolve.getAppId();
		boolean forUpdateMultiLangFields = importRequestDataResolve.isForUpdateMultiLangFields();
		boolean firePropChanged = importRequestDataResolve.isFirePropChanged();
		// A non-empty "forcedsubmit" in the request replaces this save's own operation number.
		String operationNumber = importRequestDataResolve.getOperationNumber(this.getOperationNumber());
		String attDirPath = importRequestDataResolve.getAttDirPath();
		boolean overrideEntry = importRequestDataResolve.isOverrideEntry();
		boolean onlyValidate = importRequestDataResolve.isOnlyValidate();
		Map<String, Object> option = importRequestDataResolve.getOptions();
		String formShowParameterAppId = importRequestDataResolve.getFormShowParameterAppId();
		// Building the bill data changes the source maps in place by adding "_dindex_" and
		// possibly converting "id". The same changed maps are stored as sourceDatas below, so the
		// init event and the steps see converted ids.
		List<ImportBillData> importBillDatas = buildImportBillData(sourceDatas);

		MetadataContext metadataContext = new MetadataContext();
		metadataContext.setImportBillDatas(importBillDatas);
		metadataContext.setImportType(importType);
		metadataContext.setKeyFields(keyFields);
		metadataContext.setAppId(appId);
		metadataContext.setForUpdateMultiLangFields(forUpdateMultiLangFields);
		metadataContext.setFirePropChanged(firePropChanged);
		metadataContext.setOperationNumber(operationNumber);
		metadataContext.setDataConvertOrder(this.dataConvertOrder);
		metadataContext.setOverrideEntry(overrideEntry);
		metadataContext.setOnlyValidate(onlyValidate);
		metadataContext.setAttDirPath(attDirPath);
		metadataContext.setAttachmentPanelAps(getAttachmentPanelAps());
		metadataContext.setOptions(option);
		metadataContext.setRequestData(requestData);
		metadataContext.setSourceDatas(sourceDatas);
		metadataContext.setFormShowParameterAppId(formShowParameterAppId);
		metadataContext.setImportMonitor(importRequestDataResolve.getImportMonitor());
		metadataContext.setAbstractSave(this);
		return metadataContext;
	}

	/**
	 * A lookup failure is logged and gives null instead of failing initialize.
	 */
	private List<AttachmentPanelAp> getAttachmentPanelAps() {
		try {
			return ImpExpAttachmentUtil.getAttachmentPanelAps(this.formId);
		} catch (Exception e) {
			log.error("[导入附件异常]：初始化MetadataContext时构建附件面板集合异常" + e);
			// ignore
			return null;
		}
	}

	private List<ImportBillData> buildImportBillData(List<Map<String, Object>> sourceDatas) {
		List<ImportBillData> importBillDatas = new ArrayList<>(sourceDatas.size());
		// The loop index is the row's position in the request list and becomes the bill data's
		// index.
		for (int i = 0; i < sourceDatas.size(); i++) {
			Map<String, Object> dataObject = sourceDatas.get(i);
			tryConvertPkId(dataObject, i);
			importBillDatas.add(new ImportBillData(i, dataObject));
		}
		return importBillDatas;
	}

	/**
	 * 调用转型主键ID的事件，如果dataObject中的id是String.. 则转成数据模型配置的主键类型
	 */
	private void tryConvertPkId(Map<String, Object> dataObject, int i) {
		// The row index is stored before the event fires, so event handlers can read it.
		dataObject.put("_dindex_", i);
		ConvertPkEvent e = new ConvertPkEvent(this.getView(), this.getOperationNumber(), dataObject);
		this.fireConvertPkEvent(e);
		// A PK set by a handler wins. Otherwise a non-blank id whose runtime class differs from
		// the key type is converted by commons-beanutils ConvertUtils. For example, a String id
		// "1001" with a Long key becomes 1001L, and "_source_id_" keeps "1001".
		if (e.getPK() == null) {
			Object pkId = dataObject.get("id");
			Class<?> propertyType = this.getView().getModel().getDataEntityType().getPrimaryKey().getPropertyType();
			if (StringUtils.isNotBlank(pkId) && pkId.getClass() != propertyType) {
				dataObject.put("_source_id_", pkId);
				pkId = ConvertUtils.convert(pkId, propertyType);
				dataObject.put("id", pkId);
			}
		} else {
			dataObject.put("id", e.getPK());
		}
	}

	private void importEventWhenInit(IDataModel model) {
		ModelEventProxy eventProxy = (ModelEventProxy) model.getService(ModelEventProxy.class);
		// 清除所有 initImportEventArgs 内容
		clearInitImportDataArgs();
		// Skipped when the model has no ModelEventProxy or when the request only updates
		// multi-language fields.
		if (eventProxy != null && !metadataContext.isForUpdateMultiLangFields()) {
			InitImportDataEventArgs eventArgs = new InitImportDataEventArgs(model, metadataContext.getSourceDatas(),
					metadataContext.getOptions(), this.dataConvertOrder);
			// The source list is recorded as JSON before and after the event, so changes made by
			// plugins show in the monitor.
			metadataContext.getImportMonitor().addPluginMonitor("before InitImportData", metadataContext.getImportMonitor().safeToJsonStrng(eventArgs.getSourceDataList()));
			eventProxy.fireInitImportData(eventArgs);
			metadataContext.getImportMonitor().addPluginMonitor("after InitImportData", metadataContext.getImportMonitor().safeToJsonStrng(eventArgs.getSourceDataList()));
			// Stored on both this save and the context, so steps and AbstractSave code can both
			// reach the event arguments.
			this.setInitImportDataEventArgs(eventArgs);

			metadataContext.setInitImportDataEventArgs(eventArgs);
		}
	}

	private void initImportDataSaveFunction(ImportDataSaveFunction importDataSaveFunction) {
		// Method references let save steps call back into the AbstractSave behaviour of this
		// instance.
		importDataSaveFunction.setFuncGetNeedUpdateFields(this::getNeedUpdateFields);
		importDataSaveFunction.setFuncGetDataConverter(this::getDataConverter);
		importDataSaveFunction.setFuncIsFireAfterImportData(this::isFireAfterImportData);
		importDataSaveFunction.setFuncMergeCancelMessages(this::mergeCancelMessages);
	}

	@Deprecated
	@Override
	protected OperationResult prepareDataEntity(IDataModel model, Map<String, Object> dataObject,
			int indexOfData, Supplier<OperationResult> initializer) {
		return null;
	}

	@Override
	protected FormShowParameter createShowParameter() {
		FormShowParameter showParameter = super.createShowParameter();
		// The app id comes from the request key "formShowParameterAppId" and is null when that key
		// is absent.
		showParameter.setAppId(getFormShowAppId());
		return showParameter;
	}

	private String getFormShowAppId() {
		String formShowAppId = (String) requestData.get("formShowParameterAppId");
		return formShowAppId;
	}

}
