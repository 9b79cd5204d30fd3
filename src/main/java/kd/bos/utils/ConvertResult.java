package kd.bos.utils;

import java.util.List;

/**
 * Result of converting import ids to a primary key type: the converted ids, or the error text of
 * the first id that could not be converted.
 */
public class ConvertResult {

	/**
	 * When errMsg is set, ids holds the ids converted before the failure from convertIds, or
	 * nothing from convertId.
	 */
	private final List<Object> ids;

	private final String errMsg;

	public ConvertResult(List<Object> ids, String errMsg) {
		this.ids = ids;
		this.errMsg = errMsg;
	}

	public List<Object> getIds() {
		return ids;
	}

	/**
	 * Null when every id was converted.
	 */
	public String getErrMsg() {
		return errMsg;
	}
}
