/*
 * Base for a single dynamic field that builds its Field and FieldAp on first request and keeps
 * them, while the DynamicProperty is rebuilt on each request unless one was set. Subclasses supply
 * doGetField and doGetProperty; doGetFieldAp wires the field into an EntryFieldAp when parentName
 * is set and into a plain FieldAp otherwise.
 */
package kd.bos.mulimport.resolve.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

/**
 * 动态单个字段的抽象基础父类
 *
 */
public abstract  class MulDynamicColFieldElement extends MulDynamicColElement {
    private static final long serialVersionUID = -8847861004956863740L;

    public MulDynamicColFieldElement(String name, String displayName) {
        super(name, displayName);
    }

    public MulDynamicColFieldElement(String name, String displayName, String parentName) {
        super(name, displayName, parentName);
    }

    @Override
    public FieldAp getFieldAp() {
        // Cached after the first call, so parentName must be in place before this runs.
        if (this.fieldAp == null) {
            this.fieldAp = this.doGetFieldAp();
        }
        return fieldAp;
    }

    protected FieldAp doGetFieldAp() {
        FieldAp fieldAp;
        if (this.parentName != null) {
            fieldAp = new EntryFieldAp();
        } else {
            fieldAp = new FieldAp();
        }
        fieldAp.setQuickAddNew(false);
        fieldAp.setId(name);
        fieldAp.setKey(name);
        fieldAp.setName(new LocaleString(displayName));
        fieldAp.setFireUpdEvt(true);
        Field field = getField();
        fieldAp.setField(field);
        return fieldAp;
    }

    @Override
    public Field getField() {
        if (this.field == null) {
            this.field = this.doGetField();
        }
        return this.field;
    }

    @Override
    public DynamicProperty getProperty() {
        // Without setProperty, each call returns a new object from doGetProperty.
        return (this.property != null ? this.property : this.doGetProperty());
    }

    /**
     * 为不同类型生成具体的动态字段
     *
     * @return metadata
     */
    protected abstract Field doGetField();

    protected abstract DynamicProperty doGetProperty();
}
