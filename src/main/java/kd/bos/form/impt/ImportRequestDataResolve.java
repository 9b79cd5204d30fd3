/*
 * Reads typed import settings out of the raw request map. Source rows come from the top-level
 * "data" or "datas" key, and the import type, key fields, flags and paths come from the nested
 * "option" map. Every option read goes through getOptionData, which throws a RuntimeException with
 * a localized message when "option" is missing. Most flags are parsed from their string form, so
 * blank or absent values mean false.
 */
package kd.bos.form.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.impt.monitor.ImportMonitor;

public class ImportRequestDataResolve {

	private static final String IMPORT_TYPE = "importtype";

	private static final String OPTION = "option";

	private final static String BOS_IMPORT = "bos-import";

	private final Map<String, Object> requestData;

	public ImportRequestDataResolve(Map<String, Object> requestData) {
		this.requestData = requestData;
	}

	/**
	 * "data" is checked first, so if both keys exist the single row wins and is wrapped in a new
	 * one-element list. If neither key exists, a new empty list is returned.
	 */
	public List<Map<String, Object>> getSourceDatas() {
		if (requestData.containsKey("data")) {
			Map<String, Object> dataObject = (Map<String, Object>) requestData.get("data");
			List<Map<String, Object>> list = new ArrayList<>();
			list.add(dataObject);
			return list;
		} else if (requestData.containsKey("datas")) {
			// The request's own list object is returned, so later changes to its maps show in the
			// request.
			return (List<Map<String, Object>>) requestData.get("datas");
		}
		return new ArrayList<>();
	}

	public String getImportType() {
		Map<String, Object> option = getOptionData();
		return (String) option.get(IMPORT_TYPE);
	}

	public String getKeyFields() {
		Map<String, Object> option = getOptionData();
		return (String) option.get("KeyFields");
	}

	public boolean isForUpdateMultiLangFields() {
		Map<String, Object> option = getOptionData();
		Object forUpdateMultiLangFields = option.get("ForUpdateMultiLangFields");
		// Only an actual Boolean true counts here; the string "true" gives false, unlike the flags
		// parsed below.
		return Boolean.TRUE.equals(forUpdateMultiLangFields);
	}

	public boolean isFirePropChanged() {
		Map<String, Object> option = getOptionData();
		Object paramValue = option.get("firePropChanged");
		// Parsed with Boolean.parseBoolean, so "TRUE" or Boolean.TRUE give true, while "yes" or
		// "1" give false.
		if (StringUtils.isBlank(paramValue)) {
			return false;
		}
		return Boolean.parseBoolean(paramValue.toString());
	}

	public String getAppId() {
		Map<String, Object> option = getOptionData();
		Object appid = option.get("appid");
		if (StringUtils.isBlank(appid)) {
			return "";
		}
		return appid.toString();
	}

	/**
	 * The option check runs even though no option value is used, so a missing "option" still
	 * throws before "forcedsubmit" is read.
	 */
	public String getOperationNumber(String defaultOperationNumber) {
		// 校验 option 参数是否存在
		getOptionData();
		String submit = (String) requestData.get("forcedsubmit");
		if (StringUtils.isEmpty(submit)) {
			return defaultOperationNumber;
		} else {
			return submit;
		}
	}

	public boolean isOverrideEntry() {
		Map<String, Object> option = getOptionData();
		Object paramValue = option.get("OverrideEntry");
		if (StringUtils.isBlank(paramValue)) {
			return false;
		}
		return Boolean.parseBoolean(paramValue.toString());
	}

	public boolean isOnlyValidate() {
		Map<String, Object> option = getOptionData();
		Object paramValue = option.get("onlyValidate");
		if (StringUtils.isBlank(paramValue)) {
			return false;
		}
		return Boolean.parseBoolean(paramValue.toString());
	}

	public Map<String, Object> getOptions() {
		Map<String, Object> option = getOptionData();
		return option;
	}

	private Map<String, Object> getOptionData() {
		Map<String, Object> option = (Map<String, Object>) requestData.get(OPTION);
		if (option == null) {
			String errMsg = ResManager.loadKDString("BatchImportPlugin 未传递 option 操作参数, 请检查！",
					"ImportDataSave_16", BOS_IMPORT);
			throw new RuntimeException(errMsg);
		}
		return option;
	}

	public String getFormShowParameterAppId() {
		String formShowParameterAppId = (String) requestData.get("formShowParameterAppId");
		return formShowParameterAppId;
	}

	public ImportMonitor getImportMonitor() {
		Object importMonitor = this.requestData.get("importMonitor");
		// Never null: a new empty monitor is created when the key is absent or holds another type.
		return importMonitor instanceof ImportMonitor ? (ImportMonitor) importMonitor : new ImportMonitor();
	}

	public String getAttDirPath() {
		Map<String, Object> option = getOptionData();
		Object paramValue = option.get("attDirPath");
		// Blank or absent gives an empty string rather than null.
		if (StringUtils.isBlank(paramValue)) {
			return "";
		}
		return paramValue.toString();
	}

}
