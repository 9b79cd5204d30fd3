/*
 * Dynamic plain-text column whose Field is a TextField, whose property is a TextProp, both keyed
 * by the element name, and whose control is a TextEdit tied to the parent entry.
 */
package kd.bos.mulimport.resolve.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.TextField;

/**
 * 动态文本字段
 *
 */
public class MulDynamicColTextElement extends MulDynamicColFieldElement {

    private static final long serialVersionUID = -5837420350379618143L;

    public MulDynamicColTextElement(String name, String displayName) {
        super(name, displayName);
    }

    public MulDynamicColTextElement(String name, String displayName, String parentName) {
        super(name, displayName, parentName);
    }

    @Override
    protected TextField doGetField() {
        TextField textField = new TextField();
        this.updateField(textField);
        return textField;
    }

    /**
     * 每次生成字段时都会执行，用作初始化
     *
     * @param textField 文本字段
     */
    void updateField(TextField textField) {
        textField.setId(name);
        textField.setKey(name);
    }

    @Override
    protected TextProp doGetProperty() {
        TextProp textProp = new TextProp();
        this.updateProp(textProp);
        return textProp;
    }

    @Override
    public void registerEntryProp(EntryType entryType) {
        // Registers a freshly built TextProp each time, not one stored through setProperty.
        TextProp textProp = this.doGetProperty();
        entryType.registerSimpleProperty(textProp);
    }

    /**
     * The property name equals the id and key set in updateField, so property, field and control
     * share one key.
     */
    void updateProp(TextProp textProp) {
        textProp.setName(name);
        //不映射数据库字段
        textProp.setDbIgnore(true);
        //设置别名
        textProp.setAlias("");
        //设置显示零值
        textProp.setZeroShow(true);
        //设置显示名
        textProp.setDisplayName(new LocaleString(displayName));
        //设置数据库类型
        textProp.setDbType(0);
    }

    @Override
    public Control getControl(IFormView view) {
        TextEdit edit = new TextEdit();
        // For a header field parentName is null, so the edit gets a null entry key.
        edit.setKey(name);
        //设置所属分录
        edit.setEntryKey(parentName);
        edit.setView(view);
        edit.setModel(view.getModel());
        return edit;
    }
}
