/*
 * Holds the input of one API import call as read from the request, and the data entity prepared
 * for each row, as shared mutable state passed through the import steps. ImportDataSave fills the
 * request values once in createMetadataContext and sets the init event args after the plug-ins
 * run, and the steps add a data entity for each row. Rows are addressed by row index:
 * importBillDatas holds row i at position i, and dataEntities maps the same index to that row's
 * bill. Setters keep the references they are given, so later changes to a passed list or map show
 * through this context.
 */
package kd.bos.form.impt.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.impt.AbstractSave;
import kd.bos.form.impt.ImportBillData;
import kd.bos.form.impt.monitor.ImportMonitor;
import kd.bos.metadata.form.control.AttachmentPanelAp;

/**
 * The input of one API import call as read from the request (rows, options, import type ...),
 * and the data entity prepared for each row. Filled by the save operation and read by the steps.
 */
public class MetadataContext {

	/**
	 * Starts empty, so a context that was never filled yields no rows rather than null.
	 */
	private List<ImportBillData> importBillDatas = new ArrayList<>();

	/**
	 * new, override or overridenew
	 */
	private String importType;

	/**
	 * Comma-separated fields that find existing data, e.g. "org,number".
	 */
	private String keyFields;

	private String appId;

	/**
	 * When true, ImportDataSave does not fire the init import data event.
	 */
	private boolean forUpdateMultiLangFields;

	private boolean firePropChanged;

	/**
	 * ImportDataSave gets it from the request resolver, passing in its own operation number.
	 */
	private String operationNumber;

	private List<String> dataConvertOrder;

	private boolean overrideEntry;

	private boolean onlyValidate;

	private String attDirPath;

	private List<AttachmentPanelAp> attachmentPanelAps;

	private Map<String, Object> options;

	/**
	 * The whole request, kept beside the parsed rows and options.
	 */
	private Map<String, Object> requestData;

	/**
	 * ImportDataSave stores the same list the rows were built from, and its maps already hold the
	 * converted ids.
	 */
	private List<Map<String, Object>> sourceDatas = new ArrayList<>();

	private String formShowParameterAppId;

	/**
	 * Defaults to an instance with monitoring off, so the getter is non-null until null is set;
	 * ImportDataSave replaces it with the request resolver's monitor.
	 */
	private ImportMonitor importMonitor = new ImportMonitor();

	/**
	 * Back reference to the save running this import, so the steps can call into it.
	 */
	private AbstractSave abstractSave;

	private InitImportDataEventArgs initImportDataEventArgs;

	/**
	 * Data entity of each row, by row index.
	 */
	private final Map<Integer, DynamicObject> dataEntities = new HashMap<>();

	public List<ImportBillData> getImportBillDatas() {
		return importBillDatas;
	}

	public void setImportBillDatas(List<ImportBillData> importBillDatas) {
		// Keeps the list itself, not a copy.
		this.importBillDatas = importBillDatas;
	}

	public String getImportType() {
		return importType;
	}

	public void setImportType(String importType) {
		this.importType = importType;
	}

	public String getKeyFields() {
		return keyFields;
	}

	public void setKeyFields(String keyFields) {
		this.keyFields = keyFields;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public boolean isForUpdateMultiLangFields() {
		return forUpdateMultiLangFields;
	}

	public void setForUpdateMultiLangFields(boolean forUpdateMultiLangFields) {
		this.forUpdateMultiLangFields = forUpdateMultiLangFields;
	}

	public boolean isFirePropChanged() {
		return firePropChanged;
	}

	public void setFirePropChanged(boolean firePropChanged) {
		this.firePropChanged = firePropChanged;
	}

	public String getOperationNumber() {
		return operationNumber;
	}

	public void setOperationNumber(String operationNumber) {
		this.operationNumber = operationNumber;
	}

	public List<String> getDataConvertOrder() {
		return dataConvertOrder;
	}

	public void setDataConvertOrder(List<String> dataConvertOrder) {
		this.dataConvertOrder = dataConvertOrder;
	}

	public boolean isOverrideEntry() {
		return overrideEntry;
	}

	public void setOverrideEntry(boolean overrideEntry) {
		this.overrideEntry = overrideEntry;
	}

	public boolean isOnlyValidate() {
		return onlyValidate;
	}

	public void setOnlyValidate(boolean onlyValidate) {
		this.onlyValidate = onlyValidate;
	}

	public String getAttDirPath() {
		return attDirPath;
	}

	public void setAttDirPath(String attDirPath) {
		this.attDirPath = attDirPath;
	}

	public List<AttachmentPanelAp> getAttachmentPanelAps() {
		return attachmentPanelAps;
	}

	public void setAttachmentPanelAps(List<AttachmentPanelAp> attachmentPanelAps) {
		this.attachmentPanelAps = attachmentPanelAps;
	}

	public Map<String, Object> getOptions() {
		return options;
	}

	public void setOptions(Map<String, Object> options) {
		this.options = options;
	}

	public Map<String, Object> getRequestData() {
		return requestData;
	}

	public void setRequestData(Map<String, Object> requestData) {
		this.requestData = requestData;
	}

	public List<Map<String, Object>> getSourceDatas() {
		return sourceDatas;
	}

	public void setSourceDatas(List<Map<String, Object>> sourceDatas) {
		// Keeps the list itself, so rows added to it later show here.
		this.sourceDatas = sourceDatas;
	}

	public String getFormShowParameterAppId() {
		return formShowParameterAppId;
	}

	public void setFormShowParameterAppId(String formShowParameterAppId) {
		this.formShowParameterAppId = formShowParameterAppId;
	}

	public ImportMonitor getImportMonitor() {
		return importMonitor;
	}

	public void setImportMonitor(ImportMonitor importMonitor) {
		this.importMonitor = importMonitor;
	}

	public AbstractSave getAbstractSave() {
		return abstractSave;
	}

	public void setAbstractSave(AbstractSave abstractSave) {
		this.abstractSave = abstractSave;
	}

	/**
	 * Null when no plug-in handled the init import data event.
	 */
	public InitImportDataEventArgs getInitImportDataEventArgs() {
		return initImportDataEventArgs;
	}

	public void setInitImportDataEventArgs(InitImportDataEventArgs initImportDataEventArgs) {
		this.initImportDataEventArgs = initImportDataEventArgs;
	}

	/**
	 * Sets the data entity of a row, replacing one set before.
	 */
	public void addDataEntity(int rowIndex, DynamicObject dataEntity) {
		dataEntities.put(rowIndex, dataEntity);
	}

	/**
	 * Null when the row has no data entity yet.
	 */
	public DynamicObject getDataEntityByImportRowMapper(ImportBillData rowMapper) {
		// Looks up by the row's recorded index, not by its position in importBillDatas.
		return dataEntities.get(rowMapper.getRowIndex());
	}
}
