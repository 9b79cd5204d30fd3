/*
 * Abstract base for a column or entry added to a form at runtime, holding a code name, a display
 * name, an optional parent entry name, and the Field, FieldAp and DynamicProperty built from them.
 * Subclasses supply the runtime control through getControl and register properties on an EntryType
 * through registerEntryProp. Here field, fieldAp and property are plain settable slots;
 * MulDynamicColFieldElement fills them lazily. Serialization goes through writeObject, which swaps
 * a field element's Features for a serializable one first.
 */
package kd.bos.mulimport.resolve.model;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.FieldAp;

/**
 * 动态列和动态实体的基础父类
 *
 */
public abstract class MulDynamicColElement implements Serializable {

    private static final long serialVersionUID = -3952392711239727176L;

    /**
     * 动态列或实体的编码名字
     */
    protected String name;
    /**
     * 是为了区分是主表字段还是分录字段
     */
    protected String parentName;

    /**
     * 动态列或实体的显示名字
     */
    protected String displayName;
    /**
     * 动态列或动态实体的Field对象
     */
    protected Field field;
    /**
     *  动态列或动态实体的FieldAp对象，用来生成运行时控件
     */
    protected FieldAp fieldAp;

    /**
     * 根据Field（作为元数据）生成的运行时上下文对象
     */
    protected DynamicProperty property;

    public MulDynamicColElement(String name) {
        this.name = name;
    }

    public MulDynamicColElement(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    /**
     * A non-null parentName marks a field inside an entry; MulDynamicColFieldElement uses it to
     * choose an entry-style FieldAp.
     */
    public MulDynamicColElement(String name, String displayName, String parentName) {
        this.name = name;
        this.displayName = displayName;
        this.parentName = parentName;
    }


    public Field getField() {
        return field;
    }

    public DynamicProperty getProperty() {
        return this.property;
    }

    public FieldAp getFieldAp() {
        return fieldAp;
    }

    public abstract Control getControl(IFormView view);

    public abstract void registerEntryProp(EntryType entryType);

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setFieldAp(FieldAp fieldAp) {
        this.fieldAp = fieldAp;
    }

    public void setProperty(DynamicProperty property) {
        this.property = property;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * 因为Field继承了Features，而Features中的features并不是transient关键字修饰，在分布式环境传送时需要处理
     * <p>
     * 这里序列化前统一替换为可序列化的MulDynamicColSerFeature
     *
     * @param oos oos
     * @throws IOException io exception
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // For field elements getField() builds the Field if absent, so writing forces field
        // creation. The replacement Features stays on the Field afterwards, and a later write
        // finds MulDynamicColSerFeature already there and skips the swap.
        if(this instanceof MulDynamicColFieldElement && !(this.getField().getFeatures() instanceof MulDynamicColSerFeature)) {
            ((MulDynamicColFieldElement)this).getField().setFeatures(new MulDynamicColSerFeature());
        }
        oos.defaultWriteObject();
    }
}
