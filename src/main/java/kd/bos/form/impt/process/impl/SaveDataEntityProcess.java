/*
 * Saves the converted import bills through a single operation call and turns the outcome into the
 * API result for the import request. doProcess runs saveBillObjs first; it stores either the
 * operation's OperationResult or a failure result built from a caught exception in resultContext.
 * buildApiResult then reads that stored result back and merges it with the per-bill conversion
 * results and the import's set of primary keys. loadSuccessObjs, splitErrorInfoByBill and
 * isIdExist help buildApiResult: they fetch the number and org of saved bills and sort error
 * messages by bill.
 */
package kd.bos.form.impt.process.impl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.impt.SingleBillResult;
import kd.bos.form.impt.process.AbstractImportDataProcess;
import kd.bos.form.impt.process.ImportDataProcessPriority;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 保存单据数据实体
 */
public class SaveDataEntityProcess extends AbstractImportDataProcess {

	/**
	 * Places this step at the save-data-entity stage among the import processes.
	 */
	@Override
	public ImportDataProcessPriority priority() {
		return ImportDataProcessPriority.SAVE_DATA_ENTITY;
	}

	@Override
	public final void doProcess() {
		// The save must come first, because buildApiResult reads the save result stored by
		// saveBillObjs; a null save result there makes every bill report its conversion result as
		// a failure.
		saveBillObjs();

		ApiResult apiResult = buildApiResult();
		resultContext.setApiResult(apiResult);

	}

	/**
	 * 保存单据对象
	 */
	private void saveBillObjs() {
		// With no bills, the operation is not called and no save result is stored here.
		if (resultContext.getBillObjs().isEmpty()) {
			return;
		}

		// Every option variable is passed as a string, so the boolean flags go through
		// String.valueOf; only onlyvalidate varies, following the metadata's validate-only flag.
		OperateOption option = OperateOption.create();
		option.setVariableValue("importtype", metadataContext.getImportType());
		option.setVariableValue("autogeneratebillno", String.valueOf(true));
		option.setVariableValue("currbizappid", metadataContext.getFormShowParameterAppId());
		option.setVariableValue("ignorewarn", String.valueOf(true));
		option.setVariableValue("batchImport", String.valueOf(true));
		option.setVariableValue("ignoreinteraction", String.valueOf(true));
		option.setVariableValue("onlyvalidate", String.valueOf(metadataContext.isOnlyValidate()));
		option.setVariableValue("appnumber", metadataContext.getFormShowParameterAppId());
		option.setVariableValue("importtag_of_datasource", String.valueOf(true));
		option.setVariableValue("SpecialDataPerm_CurrentAppId", metadataContext.getFormShowParameterAppId());
		option.setVariableValue("updateEntrySummaryEnable", String.valueOf(true));

		// The custom parameter map is passed as a JSON string, in line with the other string
		// variables, and only when the options contain it.
		if (metadataContext.getOptions().get("customParamMap") != null) {
			option.setVariableValue("customParamMap",
					SerializationUtils.toJsonString(metadataContext.getOptions().get("customParamMap")));
		}

		// The options and the bill array are logged before the call, so the import log shows the
		// exact input of a save that fails.
		try {
			metadataContext.getImportMonitor().addImportLog("before execute save Operate option ",
					metadataContext.getImportMonitor().safeToJsonStrng(option));
			metadataContext.getImportMonitor().addImportLog("before execute save Operate BillObjs ",
					metadataContext.getImportMonitor().safeToJsonStrng((DynamicObject[]) resultContext.getBillObjs().toArray(new DynamicObject[0])));
			this.log.debug("before executeOperate save , option.VariableValue OperateOptionConst.BATCHIMPORT is "
					+ option.getVariableValue("batchImport") + ",resultContext.getBillObjs().size is "
					+ resultContext.getBillObjs().size());
			// The operation number comes from the metadata and the entity name from the form
			// model's data entity type; the bills are passed as one array in a single call.
			resultContext
					.setResultForSaveBillObjs(OperationServiceHelper.executeOperate(metadataContext.getOperationNumber(),
							formView.getModel().getDataEntityType().getName(),
							(DynamicObject[]) resultContext.getBillObjs().toArray(new DynamicObject[0]), option));
		} catch (Throwable e) {
			// Catching Throwable means any failure, errors included, still yields a failed
			// OperationResult, so buildApiResult has a result to report.
			this.log.warn(e);

			resultContext.setResultForSaveBillObjs(doExceptionWithSaveBillObjs(e));
		}
	}

	/**
	 * 处理异常的情况
	 * @param e 异常或者错误
	 */
	private OperationResult doExceptionWithSaveBillObjs(Throwable e) {
		// The result is only marked failed and given a message; no success primary keys are set,
		// so buildApiResult treats every bill as unsaved.
		OperationResult errResult = new OperationResult();
		errResult.setSuccess(false);

		// Only the direct cause is checked for a KDException error code; a code buried deeper
		// falls to the generic branch.
		Throwable cause = e.getCause();
		// On a duplicate-key error the generic "entry id already exists" text is kept if
		// tryDealErrorMessage throws, for example on a message with no "=".
		if ((cause instanceof KDException) && (((KDException) cause).getErrorCode() != null) && (("bos.sQLDuplicateKey").equals((((KDException) cause).getErrorCode().getCode())))) {
			this.log.debug(e.getMessage());
			String errMsg = ResManager.loadKDString("分录内码在数据库中已存在，请检查模板数据，或联系管理员处理。", "ImportDataSave_15",
					"bos-import", new Object[0]);
			try {
				errMsg = tryDealErrorMessage(e, errMsg);
			} catch (Throwable ignore) {
				this.log.debug("doExceptionWithSaveBillObjs.tryDealErrorMessage,error is : " + ignore);
			}
			errResult.setMessage(errMsg);

		// cross db error transaction
		} else if ((cause instanceof KDException) && (((KDException) cause).getErrorCode() != null)
				&& (("xdb.xdbMultiDBWrited").equals((((KDException) cause).getErrorCode().getCode())))) {
			this.log.debug(e.getMessage());
			String errMsg = ResManager.loadKDString("出现跨库事务，导致导入失败。", "ImportDataSave_19", "bos-import", new Object[0]);
			errResult.setMessage(errMsg);
		} else {
			// One level of wrapping is removed. If e wraps a RuntimeException that wraps a
			// SQLException, e becomes that SQLException, so its message is shown instead of the
			// wrapper's.
			if (cause instanceof RuntimeException) {
				cause = cause.getCause();
				if (cause instanceof SQLException) {
					e = cause;
				}
			}

			// Business and SQL exceptions, or any exception when stack traces are turned off,
			// report only the message; otherwise the formatted exception is the message.
			if ((e instanceof KDBizException) || (e instanceof SQLException)
					|| (!SystemParamServiceHelper.isShowStackTrace())) {
				errResult.setMessage(e.getMessage());
			} else if (SystemParamServiceHelper.isShowStackTrace()) {
				errResult.setMessage(ImportLogger.formatException(e));
			}
		}
		return errResult;
	}

	/**
	 * 处理错误信息
	 * 
	 * @Param e 异常
	 * @Param errMsg 错误信息
	 * @return 错误信息
	 */
	private String tryDealErrorMessage(Throwable e, String errMsg) {
		// message like : Key (BasField1=01)(0b296e0d-31d2-45b6-8423-1d5e93e9ce8b)  already exists.

		String message = e.getMessage();
		// Tracing the sample in the comment above: the text between "Key " and " already exists"
		// is "(BasField1=01)(…)". Stripping the parentheses and splitting on "=" gives "BasField1"
		// as the key, and "01" joined to the id text as the value.
		if ((!StringUtils.isBlank(message)) && (message.contains("Key ")) && (message.contains(" already exists"))) {
			String disPlayName = "";
			String value = "";
			message = message.substring(message.indexOf("Key ") + 4, message.indexOf(" already exists"));
			message = message.replace("(", "").replace(")", "");
			String[] keyValue = message.split("=");

			disPlayName = keyValue[0];
			value = keyValue[1];

			// Every entity's properties are searched for an alias equal to the key, ignoring case.
			// break leaves only the inner loop, so a match in a later entity overwrites the name
			// found in an earlier one.
			Map<String, EntityType> allEntities = formView.getModel().getDataEntityType().getAllEntities();
			Set<Map.Entry<String, EntityType>> entries = allEntities.entrySet();
			for (Map.Entry<String, EntityType> entry : entries) {
				Iterator<IDataEntityProperty> iterator = entry.getValue().getProperties().iterator();
				while (iterator.hasNext()) {
					IDataEntityProperty next = iterator.next();
					if (keyValue[0].equalsIgnoreCase(next.getAlias())) {
						// A primary-key match is labelled by where its entity sits: a child of the
						// main entity gets the entry-id label, any other entity the bill-id label.
						if ((next instanceof PKFieldProp)) {
							// EntryType is allowed same Id value
							if (entry.getValue().getParent() instanceof MainEntityType) {
								disPlayName = ResManager.loadKDString("分录内码", "SaveDataEntityProcess_1", "bos-import",
										new Object[0]);
								break;
							} else {
								disPlayName = ResManager.loadKDString("单据内码", "SaveDataEntityProcess_2", "bos-import",
										new Object[0]);
								break;
							}
						} else {
							// Any other matching field is named by its localized display name.
							disPlayName = next.getDisplayName().getLocaleValue();
							break;
						}
					}
				}

			}

			// When no property matches, the raw key from the message is used as the display name.
			errMsg = String.format(ResManager.loadKDString("%1$s：%2$s在数据库中已存在，请检查模板数据，或联系管理员处理。",
					"SaveDataEntityProcess_0", "bos-import", new Object[0]), new Object[] { disPlayName, value });
		}
		return errMsg;
	}

	/**
	 * 构建API返回结果
	 */
	private ApiResult buildApiResult() {
		// Two shapes are built. A request with a "data" key gets a single result, and any other
		// request gets a list with one map per converted bill.
		IDataModel model = formView.getModel();
		List<SingleBillResult> convResults = resultContext.getSingleBillResult();

		Set<String> pkIds = resultContext.getPkIds();
		OperationResult saveResult = resultContext.getResultForSaveBillObjs();

		if (metadataContext.getRequestData().containsKey("data")) {
			// For a "data" request, success needs a non-null, successful save result. Otherwise
			// the save result becomes the data, or, when nothing was saved, the first conversion
			// result's message and map do.
			if ((saveResult != null) && (saveResult.isSuccess())) {
				return ApiResult.success(saveResult);
			}
			ApiResult apiResult = new ApiResult();
			apiResult.setSuccess(false);
			if (saveResult != null) {
				apiResult.setData(saveResult);
			} else if (convResults.size() > 0) {
				apiResult.setMessage(convResults.get(0).getMessage());
				apiResult.setData(SingleBillResult.toMap(convResults.get(0)));
			}
			return apiResult;
		}

		ApiResult apiResult = new ApiResult();
		List<Map<String, Object>> billResults = new ArrayList();
		// With no save result, every conversion result is returned as it stands, under an overall
		// failure.
		if (saveResult == null) {
			for (SingleBillResult r : convResults) {
				billResults.add(SingleBillResult.toMap(r));
			}
			apiResult.setSuccess(false);
			apiResult.setData(billResults);
		} else {
			Set<String> successIds = new HashSet();
			Map<String, DynamicObject> fromDB = new HashMap();
			BillEntityType mainType = (BillEntityType) model.getDataEntityType();
			// numberProp is null when the bill type names no bill-number field; the bill number is
			// then never filled in.
			IDataEntityProperty numberProp = StringUtils.isBlank(mainType.getBillNo()) ? null
					: mainType.findProperty(mainType.getBillNo());
			MainOrgProp orgProp = mainType.getMainOrgProperty();
			if (saveResult.getSuccessPkIds() != null) {

				for (Object pk : saveResult.getSuccessPkIds()) {
					if (pk != null) {
						successIds.add(pk.toString());
					}
				}

				// Only the key, number and org of the saved bills are read back from the database.
				fromDB = loadSuccessObjs(saveResult.getSuccessPkIds(), mainType, numberProp, orgProp);
				// A validate-only save stores nothing: the checked bills give the number and org.
				if (metadataContext.isOnlyValidate()) {
					for (DynamicObject bill : resultContext.getBillObjs()) {
						fromDB.put(bill.getPkValue().toString(), bill);
					}
				}
			}

			List<IOperateInfo> opFailInfos = new ArrayList();
			Map<String, List<IOperateInfo>> billErrors = new HashMap();
			splitErrorInfoByBill(pkIds, saveResult, opFailInfos, billErrors);

			// The count is taken before the loop removes ids, so it equals the number of distinct
			// non-null primary keys the save reported as saved.
			int successCount = successIds.size();
			for (SingleBillResult r : convResults) {
				DynamicObject obj = null;
				// A bill counts as saved when the save listed its id, or when its conversion
				// succeeded and no save error names it. The id is removed so that a later result
				// with the same id cannot match it again.
				if ((isIdExist(r.getId(), successIds))
						|| ((r.isSuccess()) && (!isIdExist(r.getId(), billErrors.keySet())))) {
					successIds.remove(r.getId().toString());
					r.setSuccess(true);
					obj = (DynamicObject) fromDB.get(r.getId().toString());
				}

				// A bill that passed the check above but is missing from fromDB is still marked
				// failed here, since obj stays null.
				if (obj != null) {
					if (numberProp != null)
						r.setNumber((String) numberProp.getValue(obj));
					if (orgProp != null) {
						DynamicObject org = (DynamicObject) orgProp.getValue(obj);
						if (org != null)
							r.setOrgNumber(org.getString("number"));
					}
				} else {
					r.setSuccess(false);

					// A failed bill gets its own errors when some exist, and otherwise the shared
					// list of general errors.
					if (isIdExist(r.getId(), billErrors.keySet()))
						r.setData(billErrors.get(r.getId().toString()));
					else {
						// The placeholder error is added once. The list is then non-empty, so
						// later bills without their own errors share the same entry.
						if (CollectionUtils.isEmpty(opFailInfos)) {
							this.log.error("异常操作错误结果ErrorOpFailInfos，错误信息中无内容。");
							OperateErrorInfo operateInfo = new OperateErrorInfo("ErrorOpFailInfos", ErrorLevel.Error,
									r.getId());
							operateInfo.setMessage(ResManager.loadKDString("数据未保存成功，并且没有返回错误信息，请联系管理员排查业务插件。",
									"SaveDataEntityProcess_3", "bos-import", new Object[0]));
							opFailInfos.add(operateInfo);
						}

						r.setData(opFailInfos);
					}

				}

				billResults.add(SingleBillResult.toMap(r));
			}

			// For example, three bill results and two saved ids give an overall failure; only a
			// full match counts as success.
			apiResult.setSuccess(successCount == billResults.size());
			apiResult.setData(billResults);
		}

		return apiResult;
	}

	/**
	 * 加载成功数据。以实体标识为Key
	 * 
	 * @param successIds
	 * @param mainType
	 * @param numberProp
	 * @return
	 */
	private Map<String, DynamicObject> loadSuccessObjs(List<Object> successIds, BillEntityType mainType,
			IDataEntityProperty numberProp, IDataEntityProperty orgProp) {
		List<String> selectedFields = new ArrayList();
		// The primary key is always selected because the map below is keyed by it; the number and
		// org fields are added only when they exist.
		selectedFields.add(mainType.getPrimaryKey().getName());
		if (numberProp != null) {
			selectedFields.add(numberProp.getName());
		}
		if (orgProp != null) {
			selectedFields.add(orgProp.getName());
		}

		// Loading through a sub-entity type limited to these fields reads only those columns.
		MainEntityType subType = (MainEntityType) mainType.getSubEntityType(selectedFields);
		DynamicObject[] objs = BusinessDataServiceHelper.load(successIds.toArray(), subType);
		Map<String, DynamicObject> map = new HashMap();
		if (objs != null) {
			for (DynamicObject obj : objs) {
				Object pkValue = subType.getPrimaryKey().getValueFast(obj);
				// Keys are the primary key's string form, matching the toString lookups
				// buildApiResult does with each bill result id.
				map.put(pkValue.toString(), obj);
			}
		}
		return map;
	}

	/**
	 * 拆分单据的信息
	 * 
	 * @Param pkIds
	 * @Param saveResult
	 * @Param opFailInfos
	 * @Param billErrors
	 */
	private void splitErrorInfoByBill(Set<String> pkIds, OperationResult saveResult, List<IOperateInfo> opFailInfos,
			Map<String, List<IOperateInfo>> billErrors) {
		// A save with an empty (not null) success list and a message has that message recorded as
		// a general error with no primary key.
		if ((saveResult.getSuccessPkIds() != null) && (saveResult.getSuccessPkIds().isEmpty())
				&& (StringUtils.isNotBlank(saveResult.getMessage()))) {
			OperateErrorInfo errInfo = new OperateErrorInfo("", ErrorLevel.Error, null);
			errInfo.setMessage(saveResult.getMessage());
			opFailInfos.add(errInfo);
		}
		// Errors whose primary key is not one of the import's own ids, including those with no
		// key, become general errors; the rest are grouped under their bill's id.
		for (IOperateInfo info : saveResult.getAllErrorOrValidateInfo()) {
			Object pkValue = info.getPkValue();
			if (!isIdExist(pkValue, pkIds)) {
				opFailInfos.add(info);
				continue;
			}
			if (!isIdExist(pkValue, billErrors.keySet())) {
				billErrors.put(pkValue.toString(), new ArrayList());
			}
			((List) billErrors.get(pkValue.toString())).add(info);
		}
		// A failed save with no general error gets an "unknown reason" entry, even when
		// bill-specific errors exist.
		if ((!saveResult.isSuccess()) && (opFailInfos.isEmpty())) {
			OperateErrorInfo errInfo = new OperateErrorInfo("", ErrorLevel.Error, null);
			errInfo.setMessage(ResManager.loadKDString("未知原因导致的保存失败。", "ImportDataSave_12",
					"bos-import", new Object[0]));
			opFailInfos.add(errInfo);
		}
	}

	/**
	 * @Param id
	 * @Param successIds
	 * @return
	 */
	private boolean isIdExist(Object id, Set<String> successIds) {
		// An id that StringUtils treats as blank is never found; otherwise the id is matched by
		// its toString form.
		if (StringUtils.isBlank(id)) {
			return false;
		}
		return successIds.contains(id.toString());
	}

}
