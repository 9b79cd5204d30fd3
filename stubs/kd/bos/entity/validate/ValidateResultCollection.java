// Stand-in for the host platform's class kd.bos.entity.validate.ValidateResultCollection.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The validation results of an operation, by validator key.
 */
public class ValidateResultCollection {

	private final Map<String, ValidateResult> errors = new LinkedHashMap<>();

	public void addValidateError(String key, ValidateResult result) {
		errors.put(key, result);
	}

	public List<ValidateResult> getValidateErrors() {
		return new ArrayList<>(errors.values());
	}
}
