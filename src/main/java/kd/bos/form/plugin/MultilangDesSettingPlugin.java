/*
 * Shows an entity description as a grid with one row per enabled language and one column per
 * exported property, and sends the edits back to the calling form. afterCreateNewData reads the
 * description and an ordered property map from the custom parameters. It titles and reveals the
 * preset columns, then fills the rows from the parsed description. The column-to-property mapping
 * is kept as JSON in the page cache, so the OK click, which runs after creation, can rebuild a
 * language-to-property-description map, return it as JSON and close the form.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.inte.api.EnabledLang;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.web.actions.export.ExportWriter;

/**
 * <p>多语实体"说明"页对应的插件
 */
public class MultilangDesSettingPlugin extends AbstractFormPlugin {

    private static final String FIELD_LANGUAGE_NAME = "languagename";
    private static final String FIELD_LANGUAGE_NUMBER = "languagenumber";
    private static final String FIELD_ENTRYENTITY = "entryentity";
    private static final String FIELD_ENTRY_PREFIX = "entryfield";
    private static final String FIELD_ENTITYDESCRIPTION = "entitydescription";
    private static final String FIELD_IMPORTPROP = "importprop";
    private static final String FIELD_EXPORTPROP = "exportprop";
    /**
     * Custom parameter holding a JSON object from property key to column title; its iteration
     * order sets the column order.
     */
    private static final String EXPORTPROPMAP = "exportPropMap";
    private static final String SIMPLEFIELD = "simpleField";
    /**
     * Page cache key for the JSON map from column key (entryfield1, entryfield2, and so on) to
     * shortened property key.
     */
    private static final String FIELDMAPPING = "fieldMapping";
    /**
     * 单据体中预置的动态字段列数
     */
    private static final int ENTRYFIELDCOUNT = 30;

    private static final String BUTTON_OK = "btnok";

    private static final String BOS_MULTILANG_DES_SETTING = "bos_multilang_des_setting";
    private static final String BOS_IMPORT = "bos-import";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{
                BUTTON_OK
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String desValue = (String) customParams.get(FIELD_ENTITYDESCRIPTION);
        String exportPropMapString = (String) customParams.get(EXPORTPROPMAP);
        // Entries are used in order, so the first property goes into entryfield1, the second into
        // entryfield2, and so on.
        LinkedHashMap<String, String> exportPropMap = (LinkedHashMap) SerializationUtils.fromJsonString(exportPropMapString, Map.class);

        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(FIELD_ENTRYENTITY);
        Map<String, String> fieldMapping = new LinkedHashMap<>();
        // Sized for one shortened key per exported property.
        List<String> fieldKeyList = new ArrayList<>(exportPropMap.size());

        // 初始化字段的可见性和名称
        initEntryGridMetadata(entryGrid, exportPropMap, fieldKeyList, fieldMapping);

        // 填充数据，从说明的value中解析各语言的描述
        fillEntryGridData(desValue, fieldKeyList, fieldMapping);
    }

    /**
     * 初始化界面隐藏列表的标题及其可见性
     *
     * @param entryGrid     隐藏列表控件
     * @param exportPropMap 导出的属性map
     * @param fieldKeyList  字段key组成的list
     * @param fieldMapping  实体字段与页面字段对应关系，用于点确认时把数据返回给调用方
     */
    private void initEntryGridMetadata(EntryGrid entryGrid, LinkedHashMap<String, String> exportPropMap, List<String> fieldKeyList, Map<String, String> fieldMapping) {
        // 页面控件默认不可见
        for (int i = 1; i <= ENTRYFIELDCOUNT; i++) {
            // Every preset column starts hidden so that only columns bound to a property show. For
            // example, with 3 properties, entryfield4 to entryfield30 stay hidden.
            this.getView().setVisible(false, FIELD_ENTRY_PREFIX + i);
        }

        // 填充实体属性对应的页面属性
        int index = 1;
        for (Map.Entry<String, String> exportPropEntry : exportPropMap.entrySet()) {
            entryGrid.setColumnProperty(FIELD_ENTRY_PREFIX + index, "header", new LocaleString(exportPropEntry.getValue()));
            this.getView().setVisible(true, FIELD_ENTRY_PREFIX + index);
            // 含.的字段key仅保留第一个.之后的部分
            String fieldKey = exportPropEntry.getKey();
            // Example: "entry.name" becomes "name" and "a.b.c" becomes "b.c"; a key without a dot
            // is kept whole.
            if (fieldKey.contains(".")) {
                fieldKey = fieldKey.substring(fieldKey.indexOf(".") + 1);
            }
            // Both structures get the same shortened key: fieldKeyList drives the parsing of the
            // description, and fieldMapping ties each column to its key.
            fieldMapping.put(FIELD_ENTRY_PREFIX + index, fieldKey);
            fieldKeyList.add(fieldKey);
            index++;
        }
        // click runs in a later event and reads the mapping only from here, so the OK button
        // cannot rebuild its result unless this method has run first.
        this.getView().getPageCache().put(FIELDMAPPING, SerializationUtils.toJsonString(fieldMapping));
    }

    /**
     * 填充可见的隐藏列表控件
     *
     * @param desValue     说明的值
     * @param fieldKeyList 字段key组成的list
     * @param fieldMapping 实体字段与页面字段对应关系，用于点确认时把数据返回给调用方
     */
    private void fillEntryGridData(String desValue, List<String> fieldKeyList, Map<String, String> fieldMapping) {
        // The result is keyed first by language number, then by shortened field key, as the
        // lookups below show.
        Map<String, Map<String, String>> langPropDesMapping = ExportWriter.getLangPropDesMapping(desValue, fieldKeyList);

        // 从多语言资源中取得所有支持的语言
        List<EnabledLang> enabledLang = InteServiceHelper.getMultiLangEnabledLang();

        IDataModel model = this.getModel();
        // 先行创建好实体的行
        int[] rows = model.batchCreateNewEntryRow(FIELD_ENTRYENTITY, enabledLang.size());
        for (int i = 0; i < enabledLang.size(); i++) {
            String number = enabledLang.get(i).getNumber();
            String name = enabledLang.get(i).getName();
            model.setValue(FIELD_LANGUAGE_NAME, name, rows[i]);
            model.setValue(FIELD_LANGUAGE_NUMBER, number, rows[i]);

            // 取得该语言的多语字段描述
            Map<String, String> propDesMapping = langPropDesMapping.get(number);
            // A language missing from the parsed description keeps only its name and number, and
            // its description cells stay empty.
            if (propDesMapping != null) {
                // 遍历处理每一个字段
                for (Map.Entry<String, String> fieldMappingEntry : fieldMapping.entrySet()) {

                    // 多语描述对应的字段key
                    String cellValue = propDesMapping.get(fieldMappingEntry.getValue());
                    // 单据体控件的字段与多语描述对应的字段一一对应，设置值即可。
                    model.setValue(fieldMappingEntry.getKey(), cellValue, rows[i]);
                }
            }
        }
    }

    public void click(EventObject evt) {
        // Only Button sources are handled; any other source returns at once.
        if (!(evt.getSource() instanceof Button)) {
            return;
        }
        Button btn = (Button) evt.getSource();
        if (BUTTON_OK.equals(btn.getKey())) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(FIELD_ENTRYENTITY);
            String fieldMappingString = (String) this.getView().getPageCache().get(FIELDMAPPING);
            // Relies on the mapping cached by initEntryGridMetadata during afterCreateNewData.
            LinkedHashMap<String, String> fieldMapping = (LinkedHashMap) SerializationUtils.fromJsonString(fieldMappingString, Map.class);
            Map<String, Map<String, String>> langKeyDesMapping = new LinkedHashMap<>();
            // Builds the reverse of the input shape, {languageNumber: {propertyKey: description}};
            // if two rows share a language number, the later row replaces the earlier one.
            for (DynamicObject entry : entryEntity) {
                String language = entry.getString(FIELD_LANGUAGE_NUMBER);
                Map<String, String> keyDesMapping = new LinkedHashMap<>(fieldMapping.size());
                for (Map.Entry<String, String> fieldMappingEntry : fieldMapping.entrySet()) {
                    String propKey = fieldMappingEntry.getValue();
                    String fieldDes = entry.getString(fieldMappingEntry.getKey());
                    keyDesMapping.put(propKey, fieldDes);
                }
                langKeyDesMapping.put(language, keyDesMapping);
            }
            // The parent gets a JSON string, and the form closes only after the data is handed
            // back.
            this.getView().returnDataToParent(SerializationUtils.toJsonString(langKeyDesMapping));
            this.getView().close();
        }
    }

}
