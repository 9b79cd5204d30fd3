// Stand-in for the host platform's class kd.bos.entity.validate.ValidateResult.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/**
 * The failures one validator found.
 */
public class ValidateResult {

	private final List<ValidationErrorInfo> errorInfos = new ArrayList<>();

	public void addErrorInfo(ValidationErrorInfo info) {
		errorInfos.add(info);
	}

	public List<ValidationErrorInfo> getAllErrorInfo() {
		return errorInfos;
	}
}
