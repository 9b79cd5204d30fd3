/*
 * Writes one language's text of a multi-language field, using the mapped match property as the
 * language key, once the text length passes the field's bounds.
 */
package kd.bos.mulimport.resolve.convert;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.MuliLangTextProp;

public class MulImportMuliLangTextPropConvert extends MulImportPropConvert {

    public MulImportMuliLangTextPropConvert(IDataEntityProperty property) {
        super(property);
    }

    @Override
    public void setValue(DynamicObject data, String value) {
        if (StringUtils.isBlank(value)) {
            return;
        }
        MuliLangTextProp property = getProperty();
        // An existing locale string on the row is reused, so texts already set for other languages
        // stay; a fresh LocaleString is built only when none exists.
        Object localeString = data.getLocaleString(property);
        if (localeString == null) {
            localeString = new LocaleString();
        }

        Map<String, String> curValue = new HashMap<String, String>();
        curValue.put(getPropColMapping().getMatchProp(), value);
        // checkScope receives a one-entry map from the match key to this text. On failure the
        // error quotes the field's min and max lengths and the row is left unchanged.
        if(property.checkScope(curValue)) {
            ((ILocaleString) localeString).setItem(getPropColMapping().getMatchProp(), value);
            property.setValueFast(data, localeString);
	    } else {
            addErrorInfo(
                String.format(ResManager
                    .loadKDString("“%1$s”值为“%2$s”，不符合映射的实体字段“%3$s”长度范围为[%4$s,%5$s]的要求。",
                        "MulImportPropConvert_0", "bos-import"), getPropColMapping().getColName(), value,
                    getProperty().getDisplayName().getLocaleValue(), property.getMinLenth(), property.getMaxLenth()));
        }
    }

    @Override
    public MuliLangTextProp getProperty() {
        return (MuliLangTextProp) super.getProperty();
    }

}
