package kd.bos.form.impt.background;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Feeds the progress of an import started as a background task back to its task record.
 */
public interface ImportProgress {

	/**
	 * Reports the progress map kept by the import (progress, row counts, failures, error text).
	 */
	void feedbackProgress(JSONObject progressJson);

	/**
	 * Merges custom data into the task record.
	 */
	void feedbackCustData(Map<String, Object> data);

	/**
	 * Reports that the import failed, with err as the error text.
	 */
	void fail(String err);

	void feedbackLogId(Object logId);

	/**
	 * Reports that the import finished.
	 */
	void complete();
}
