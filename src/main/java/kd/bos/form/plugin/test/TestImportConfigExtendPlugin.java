/*
 * Reads two custom system parameters from the cache. TEST_IMPORT_EXTEND_FORM gives the business
 * object number, and TEST_IMPORT_EXTEND_FILTER gives the pattern for a like filter on the number
 * field of import templates.
 */
package kd.bos.form.plugin.test;

import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.imp.events.TemplateFilterArgs;
import kd.bos.imp.ext.IImportExtendPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class TestImportConfigExtendPlugin implements IImportExtendPlugin {
    @Override
    public String getBizObjectNumber(){
        Map<String, String> parameterMap = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        return parameterMap.get("TEST_IMPORT_EXTEND_FORM");
    }

    @Override
    public QFilter getTemplateCustomFilter(TemplateFilterArgs templateFilterArgs) {
        Map<String, String> parameterMap = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        // Each call reloads the parameter map; a missing key yields a null pattern in the filter.
        return new QFilter("number", "like",parameterMap.get("TEST_IMPORT_EXTEND_FILTER"));
    }


}
