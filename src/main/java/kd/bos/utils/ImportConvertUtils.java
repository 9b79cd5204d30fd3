package kd.bos.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * Converts ids given in import data (numbers or text) to the type of a primary key.
 */
public class ImportConvertUtils {

	private static final String BOS_IMPORT = "bos-import";

	private ImportConvertUtils() {
	}

	/**
	 * Converts every id; the first id that does not fit the key type stops the conversion and its
	 * error is returned with the ids converted before it.
	 */
	public static ConvertResult convertIds(List<Object> ids, Class<?> pkType, String displayName) {
		List<Object> result = new ArrayList<>(ids.size());
		for (Object id : ids) {
			// On success convertId always returns exactly one id, so get(0) is that id.
			ConvertResult one = convertId(id, pkType, displayName);
			if (one.getErrMsg() != null) {
				return new ConvertResult(result, one.getErrMsg());
			}
			result.add(one.getIds().get(0));
		}
		return new ConvertResult(result, null);
	}

	/**
	 * Converts one id. A null id stays null; text is trimmed before it is parsed, and numbers with
	 * a fraction do not fit an integer key.
	 */
	public static ConvertResult convertId(Object id, Class<?> pkType, String displayName) {
		// An id already of the key type, or with no key type given, is returned as is. A null id
		// stays null even for a primitive key type.
		if (id == null || pkType == null || pkType.isInstance(id)) {
			return new ConvertResult(Collections.singletonList(id), null);
		}
		try {
			Object pk;
			if (pkType == Long.class || pkType == long.class) {
				// "12" becomes 12L and "1.0" becomes 1L. "1.5", "abc" and values past the long
				// range fail.
				pk = toIntegral(id).longValueExact();
			} else if (pkType == Integer.class || pkType == int.class) {
				pk = toIntegral(id).intValueExact();
			} else if (pkType == String.class) {
				// Text keys are not trimmed; 12L becomes "12".
				pk = String.valueOf(id);
			} else {
				pk = ConvertUtils.convert(id, pkType);
			}
			return new ConvertResult(Collections.singletonList(pk), null);
		} catch (RuntimeException e) {
			String errMsg = String.format(ResManager.loadKDString("“%1$s”的内码“%2$s”格式不正确。", "ImportConvertUtils_0", BOS_IMPORT),
					displayName, id);
			return new ConvertResult(Collections.emptyList(), errMsg);
		}
	}

	/**
	 * The exact conversions above throw ArithmeticException for a fraction or an overflow.
	 */
	private static BigDecimal toIntegral(Object id) {
		// A BigDecimal is used directly. Other numbers and text are parsed from their toString, so
		// blank text fails.
		return id instanceof BigDecimal ? (BigDecimal) id : new BigDecimal(id.toString().trim());
	}
}
