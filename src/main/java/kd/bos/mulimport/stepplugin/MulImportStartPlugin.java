/*
 * Runs the start-import form as a subclass of MulImportStepFourPlugin. initialize registers this
 * plugin with the form's controls: the attachment panel, progress bar, buttons, toolbar, guide
 * tab, entity tree and search box. Their events then come back through the overrides below. Each
 * of those overrides only calls the superclass, so all event handling lives in
 * MulImportStepFourPlugin.
 */
package kd.bos.mulimport.stepplugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @描述 开始导入 插件类
 *
 */
public class MulImportStartPlugin extends MulImportStepFourPlugin {
	private static final Log log = LogFactory.getLog(MulImportStartPlugin.class);
	private static final String KEY_SEARCH = "searchap";
	private final String ATTACHMENTPANELAP = "attachmentpanelap";

	@Override
	public void initialize() {
		// The superclass is initialized first, before this form's own control listeners are added.
		super.initialize();
		// 给附件空间和其他控件添加监听
		AttachmentPanel uploadPanel = (AttachmentPanel) this.getControl(ATTACHMENTPANELAP);
		// Uploads, upload results and before-upload checks are sent to this plugin, and from there
		// to the inherited upload and afterUpload handlers.
		uploadPanel.addUploadListener(this);
		uploadPanel.addResultListeners(this);
		uploadPanel.addBeforeUploadListener(this);

		ProgressBar progress = (ProgressBar) this.getControl("progressbarap");
		// Progress events from the progress bar are handled by the superclass through this plugin.
		progress.addProgressListener(this);

		// Clicks on these two controls go to beforeClick and then click.
		this.addClickListeners("datareplacevalue", "datareplacevalueshow");
		// Toolbar item clicks go to beforeItemClick and itemClick.
		this.addItemClickListeners("toolbarap");

		Tab tab = this.getView().getControl("guidecontent");
		// Switching guide tabs calls tabSelected.
		tab.addTabSelectListener(this);
		TreeView tree = (TreeView) this.getView().getControl("entitychoosetree");
		tree.addTreeNodeClickListener(this);
		// The tree sends both node clicks and node queries here.
		tree.addTreeNodeQueryListener(this);
		Search search = (Search) this.getView().getControl(KEY_SEARCH);
		// Pressing Enter in the search box is handled by the inherited enter listener.
		search.addEnterListener(this);
	}

	/**
	 * This override and every one after it only delegates to MulImportStepFourPlugin, which gives
	 * this form its own place to change that behaviour.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
	}

	@Override
	public void afterUpload(UploadEvent evt) {
		super.afterUpload(evt);

	}

	@Override
	public void upload(UploadEvent evt) {
		super.upload(evt);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		super.tabSelected(tabSelectEvent);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		super.treeNodeClick(evt);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent closedEvent) {
		super.confirmCallBack(closedEvent);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

}
