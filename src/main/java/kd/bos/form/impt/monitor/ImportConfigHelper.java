package kd.bos.form.impt.monitor;

import kd.bos.entity.cache.AppCache;

/**
 * Reads the per-form switch that turns on import monitoring. The switch is kept in the app cache
 * and is cleared once a monitored import has sent its report, so it covers one import.
 */
public class ImportConfigHelper {

	private static final String CACHE_APP = "bos";

	private static final String MONITOR_ENABLE_KEY = "import_monitor_enable_";

	private ImportConfigHelper() {
	}

	public static boolean getSettingOfMonitorEnable(String billFormId) {
		// A missing value or anything but "true" (any case) reads as false.
		String setting = AppCache.get(CACHE_APP).get(MONITOR_ENABLE_KEY + billFormId, String.class);
		return Boolean.parseBoolean(setting);
	}

	public static void resetSettingOfMonitorEnable(String billFormId) {
		// Later reads return false until the switch is set again.
		AppCache.get(CACHE_APP).remove(MONITOR_ENABLE_KEY + billFormId);
	}
}
