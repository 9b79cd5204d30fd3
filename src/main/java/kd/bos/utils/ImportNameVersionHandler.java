/*
 * Reads and parses the lifecycle date of an imported row. getVersionControl looks up the field
 * named by the main entity type's version-control setting and fetches its raw value from the
 * import source object. parseVersionControlDate turns that string into a Date. Both return null
 * instead of throwing when the entity type is not a MainEntityType, the value is not a String, or
 * parsing fails.
 */
package kd.bos.utils;

import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.impt.basecache.BasedataItemUtil;
import kd.bos.form.impt.basecache.ImportSourceObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;

public class ImportNameVersionHandler {

    private static final Log log = LogFactory.getLog(ImportNameVersionHandler.class);

    /**
     * 获取当前实体生命周期控制字段的值
     * @param dataEntityType
     * @param importSourceObject
     * @return
     */
    public static String getVersionControl(IDataEntityType dataEntityType, ImportSourceObject importSourceObject) {
        if (dataEntityType instanceof MainEntityType) {
            String versionControlDateField = ((MainEntityType) dataEntityType).getVersionControl();
            Object versionControlDate = BasedataItemUtil.getValueFromSourceObj(importSourceObject, versionControlDateField, true);
            // Any non-String value, including null, yields null, so callers see only a string or
            // null.
            return versionControlDate instanceof String ? (String) versionControlDate : null;
        }
        return null;
    }

    /**
     * 解析生命周期时间
     *
     * @param versionControl
     * @return
     */
    public static Date parseVersionControlDate(String versionControl) {
        try {
            // The null check avoids handing null to the parser; any parse exception is logged and
            // also turns into null.
            if (versionControl == null) {
                return null;
            }
            return KDDateUtils.parseDate(versionControl);
        } catch (Exception e) {
            log.error("parseVersionControlDate error is " + e);
            return null;
        }
    }
}
