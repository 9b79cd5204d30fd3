/*
 * Describes an entry grid whose columns are MulDynamicColElement items and attaches them to a live
 * form view. build stores the view, registers each item's property on the EntryType of the same
 * name, adds runtime controls from a fresh EntryAp to the matching EntryGrid, then has the client
 * create the grid columns and refreshes the grid. Items must be set before build or getControl,
 * since getEntryAp reads each item's FieldAp. The view is transient, so a deserialized instance
 * must be built again before use.
 */
package kd.bos.mulimport.resolve.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;

/**
 * 动态分录实体的顶层模型
 *
 */
public class MulDynamicColEntryElement extends MulDynamicColElement {
    private static final long serialVersionUID = -2087891701126407338L;
    /**
     * 分录实体子字段集合
     */
    private List<MulDynamicColElement> items = new ArrayList<>();
    /**
     * 不参与序列化，在build时赋值
     */
    private transient IFormView view;

    public MulDynamicColEntryElement(String name) {
        super(name);
    }

    /**
     * A new EntryAp is made on each call, but field items cache their FieldAp, so repeated calls
     * reuse the same FieldAp objects.
     */
    private EntryAp getEntryAp() {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryap");
        List<MulDynamicColElement> items = this.getItems();
        for (MulDynamicColElement item : items) {
            FieldAp entryFieldAp = item.getFieldAp();
            entryAp.getItems().add(entryFieldAp);
        }
        entryAp.setShowSeq(true);
        return entryAp;
    }

    /**
     * Items added later through getItems().add get no parentName, and an item whose FieldAp was
     * already cached keeps the kind chosen before.
     */
    public void setItems(List<MulDynamicColElement> items) {
        this.items = items;
        for (MulDynamicColElement item : items) {
            item.parentName = this.name;
        }
    }

    public List<MulDynamicColElement> getItems() {
        return items;
    }

    /**
     * 为字段或实体创建metadata和控件
     *
     * @param view view
     */
    public void build(IFormView view) {
        // The view is stored first because both registration steps read this.view.
        this.view = view;
        //向模型注册字段
        this.regPropAndEdit();

        // 向控件注册控件
        this.regField();
    }

    private void regPropAndEdit() {
        MainEntityType mainEntityType = view.getModel().getDataEntityType();
        // The entry is looked up by this element's name among all entities of the main entity
        // type, so name must match an entry key on the form.
        EntryType entryType = (EntryType) mainEntityType.getAllEntities().get(this.name);
        this.registerEntryProp(entryType);
        this.registerEntryEdit((EntryGrid) view.getControl(this.name), this.view);
    }

    @Override
    public void registerEntryProp(EntryType entryType) {
        List<MulDynamicColElement> items = this.getItems();
        for (MulDynamicColElement item : items) {
            item.registerEntryProp(entryType);
        }
    }

    /**
     * 用fieldAp,也就是分录子字段生成的控件加到分录控件中
     *
     * @param entryGrid 分录控件
     * @param view      view
     */
    private void registerEntryEdit(EntryGrid entryGrid, IFormView view) {
        EntryAp entryAp = this.getEntryAp();
        // The container built from the EntryAp provides child controls, which are bound to the
        // view and moved into the existing grid.
        List<Control> items = ((Container) entryAp.buildRuntimeControl()).getItems();
        for (Control item : items) {
            item.setView(view);
            entryGrid.getItems().add(item);
        }

    }

    private void regField() {
        EntryAp ap = this.getEntryAp();
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", name);
        // Only the columns part of the EntryAp's control description is sent, keyed by the grid
        // id, through the createGridColumns client call.
        mapEntry.put("columns", ap.createControl().get("columns"));
        IClientViewProxy clientViewProxy = (IClientViewProxy) view
                .getService(IClientViewProxy.class);
        clientViewProxy.preInvokeControlMethod(this.name, "createGridColumns",
                new Object[]{mapEntry});
        // 刷新当前视图
        view.updateView(this.name);
    }

    /**
     * 获取动态列字段的控件
     *
     * @param view 当前view
     * @return gg
     */
    @Override
    public EntryGrid getControl(IFormView view) {
        EntryGrid gg = (EntryGrid) this.getEntryAp().buildRuntimeControl();
        gg.setKey(name);
        gg.setEntryKey(name);
        gg.setView(view);
        gg.setModel(view.getModel());
        List<Control> items = gg.getItems();
        for (Control item : items) {
            item.setView(view);
            // Each item's control is cast to FieldEdit, so every item must produce a field
            // control.
            FieldEdit e = (FieldEdit) item;
            //调用getProperty生成对应的动态属性
            e.getProperty();
        }
        return gg;
    }
}
