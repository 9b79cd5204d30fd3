/*
 * Builds row style maps for entry import and export progress cards, giving each named field a
 * font-colour style: green for finished rows, blue for the row in progress.
 */
package kd.bos.form.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 单据体引入、引出进度卡片的行样式
 */
public class ImportAndExportEntryUtil {

	// 已完成：绿色
	private static final String COLOR_DONE = "#1BA854";
	// 进行中：蓝色
	private static final String COLOR_DOING = "#276FF5";
	private static final String FONT_COLOR = "fc";

	private ImportAndExportEntryUtil() {
	}

	/**
	 * 已引入（引出）完成的行：各字段字体为绿色
	 */
	public static Map<String, Object> getImportedOrExportedStyles(String... fieldKeys) {
		return getStyles(COLOR_DONE, fieldKeys);
	}

	/**
	 * 正在引入（引出）的行：各字段字体为蓝色
	 */
	public static Map<String, Object> getImportingOrExportingStyles(String... fieldKeys) {
		return getStyles(COLOR_DOING, fieldKeys);
	}

	private static Map<String, Object> getStyles(String color, String... fieldKeys) {
		Map<String, Object> rowStyle = new HashMap<>(fieldKeys.length);
		for (String fieldKey : fieldKeys) {
			// Each field gets its own inner map. Repeated keys collapse to one entry, and no keys
			// give an empty map.
			Map<String, Object> fieldStyle = new HashMap<>(1);
			fieldStyle.put(FONT_COLOR, color);
			rowStyle.put(fieldKey, fieldStyle);
		}
		return rowStyle;
	}
}
