// Stand-in for the host platform's class kd.bos.form.plugin.AbstractFormPlugin.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeTogetherMoveEntryRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.form.FormView;

/**
 * Base of form plug-ins. The host sets the view, then calls the lifecycle and event methods;
 * each is a no-op here for subclasses to override.
 */
public class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener, ICloseCallBack, IConfirmCallBack {

	private IFormView view;

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return this.view;
	}

	public IDataModel getModel() {
		return this.view.getModel();
	}

	public IPageCache getPageCache() {
		return this.view.getPageCache();
	}

	public <T extends Control> T getControl(String key) {
		return this.view.getControl(key);
	}

	/**
	 * Registers this plug-in as click listener of the controls with the given keys.
	 */
	public void addClickListeners(String... keys) {
		for (String key : keys) {
			Control control = getControl(key);
			if (control != null) {
				control.addClickListener(this);
			}
		}
	}

	/**
	 * Registers this plug-in as item click listener of the toolbars with the given keys.
	 */
	public void addItemClickListeners(String... keys) {
		for (String key : keys) {
			Control control = getControl(key);
			if (control instanceof Toolbar) {
				((Toolbar) control).addItemClickListener(this);
			} else if (control == null && getView() instanceof FormView) {
				// the key of a toolbar item: the plug-in hears the clicks on that item
				((FormView) getView()).addItemClickListener(key, this);
			}
		}
	}

	public void initialize() {
	}

	/** A plug-in may hand in its own entity type for the page (e.g. with added columns). */
	public void getEntityType(GetEntityTypeEventArgs e) {
	}

	public void registerListener(EventObject e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void loadData(LoadDataEventArgs e) {
	}

	public void afterLoadData(EventObject e) {
	}

	/** After the copy operation made the model's data a copy of the bill it showed. */
	public void afterCopyData(EventObject e) {
	}

	public void afterBindData(EventObject e) {
	}

	public void propertyChanged(PropertyChangedArgs e) {
	}

	public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
	}

	public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
	}

	public void beforeTogetherMoveEntryRow(BeforeTogetherMoveEntryRowEventArgs e) {
	}

	public void beforeClick(BeforeClickEvent evt) {
	}

	public void click(EventObject evt) {
	}

	public void beforeItemClick(BeforeItemClickEvent evt) {
	}

	public void itemClick(ItemClickEvent evt) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	public void afterDoOperation(AfterDoOperationEventArgs args) {
	}

	public void customEvent(CustomEventArgs e) {
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
	}

	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
	}

	public void beforeClosed(BeforeClosedEvent e) {
	}

	public void initImportData(InitImportDataEventArgs e) {
	}

	public void beforeImportEntry(BeforeImportEntryEventArgs e) {
	}

	public void queryImportBasedata(QueryImportBasedataEventArgs e) {
	}
}
