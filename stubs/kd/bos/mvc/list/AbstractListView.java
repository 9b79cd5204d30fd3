// Stand-in for the host platform's class kd.bos.mvc.list.AbstractListView.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.TreeListBizAppsPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.export.ImportDataTask;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * Base of the list views: a page over the bills of one entity. Its plug-ins are the
 * "listPlugins" of the entity's data file; its controls the bill list "billlistap", the toolbar
 * "toolbarap", the tree "treeview" (of a tree list) and the "listControls" of the data file.
 */
public abstract class AbstractListView extends FormView implements IListView {

	private TreeListView treeListView;

	/** Page cache key of the list view under which importData leaves the id of its task. */
	public static final String IMPORT_TASK_ID = "importdata_taskid";

	/**
	 * Imports the uploaded files into the bills of the list: dispatches the scheduled import task
	 * with the files, the import type, the import plug-in classes, the bill form and its extend
	 * data, and leaves the task id in the list view's page cache (IMPORT_TASK_ID).
	 */
	public static void importData(IFormView listView, List<String> urls, String importType, List<String> pluginClasses,
			String billFormId, String extendData) {
		Map<String, Object> params = new HashMap<>();
		params.put("ServiceAppId", listView.getFormShowParameter().getServiceAppId());
		params.put("BillFormId", billFormId);
		params.put("Type", importType);
		params.put("ExtendData", extendData);
		params.put("Urls", new ArrayList<>(urls));
		params.put("Plugins", new ArrayList<>(pluginClasses));
		JobInfo job = new JobInfo();
		job.setJobType(JobType.REALTIME);
		job.setAppId(listView.getFormShowParameter().getServiceAppId());
		job.setTaskClassname(ImportDataTask.class.getName());
		job.setParams(params);
		listView.getPageCache().put(IMPORT_TASK_ID, ScheduleServiceHelper.dispatch(job));
	}

	@Override
	public String getBillFormId() {
		return ((ListShowParameter) getFormShowParameter()).getBillFormId();
	}

	/** The entity of the list's bills. */
	@Override
	public String getEntityId() {
		return getBillFormId();
	}

	@Override
	protected List<String> getPluginClassNames() {
		JSONObject bill = MetadataDao.readForm(getBillFormId());
		JSONArray names = bill == null ? null : bill.getJSONArray("listPlugins");
		return names == null ? new ArrayList<>() : names.toJavaList(String.class);
	}

	@Override
	protected JSONArray getControlDefinitions() {
		JSONArray defs = new JSONArray();
		defs.add(new JSONObject().fluentPut("key", "billlistap").fluentPut("type", "BillList"));
		defs.add(new JSONObject().fluentPut("key", "toolbarap").fluentPut("type", "Toolbar"));
		defs.add(new JSONObject().fluentPut("key", "treeview").fluentPut("type", "TreeView"));
		JSONObject bill = MetadataDao.readForm(getBillFormId());
		if (bill != null && bill.getJSONArray("listControls") != null) {
			defs.addAll(bill.getJSONArray("listControls"));
		}
		return defs;
	}

	private BillList getBillList() {
		return getControl("billlistap");
	}

	/** The main org ids of the selected bills (null for a bill without one). */
	@Override
	public List<Long> getSelectedMainOrgIds() {
		List<Long> ids = new ArrayList<>();
		MainEntityType type = getBillList().getEntityType();
		for (ListSelectedRow row : getBillList().getSelectedRows()) {
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), getBillFormId());
			DynamicObject org = bill == null || type.getMainOrg() == null ? null : bill.getDynamicObject(type.getMainOrg());
			ids.add(org == null ? null : (Long) org.getPkValue());
		}
		return ids;
	}

	/**
	 * The tree part of a tree list (a list with a TreeListBizAppsPlugin plug-in); null for a plain
	 * list.
	 */
	@Override
	public ITreeListView getTreeListView() {
		if (treeListView == null && isTreeList()) {
			treeListView = new TreeListView(this);
		}
		return treeListView;
	}

	private boolean isTreeList() {
		boolean[] tree = { false };
		firePlugins(p -> tree[0] |= p instanceof TreeListBizAppsPlugin);
		return tree[0];
	}

	/**
	 * Opens the list; the list plug-ins hear the clicks on the toolbar "toolbarap" and get
	 * billListHyperLinkClick for the hyperlinks of the bill list and packageData for its cells; a
	 * tree list then builds its tree (initializeTree); the list's filters are set.
	 */
	@Override
	protected void openPage(FormShowParameter parameter) {
		super.openPage(parameter);
		Toolbar toolbar = getControl("toolbarap");
		firePlugins(p -> {
			if (p instanceof AbstractListPlugin) {
				toolbar.addItemClickListener(p);
				getBillList().addHyperClickListener(e -> ((AbstractListPlugin) p).billListHyperLinkClick(new HyperLinkClickArgs(e)));
				getBillList().addPackageDataListener(((AbstractListPlugin) p)::packageData);
			}
		});
		if (getTreeListView() != null) {
			EventObject e = new EventObject(this);
			firePlugins(p -> {
				if (p instanceof TreeListBizAppsPlugin) {
					((TreeListBizAppsPlugin) p).initializeTree(e);
				}
			});
		}
		refresh();
	}

	/**
	 * A node of the tree clicked: treeNodeClick, then buildTreeListFilter to the tree plug-ins;
	 * the filters they add (null ones left out) are the node's list filters.
	 */
	List<QFilter> treeNodeClicked(TreeNodeEvent evt) {
		BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(this, evt.getNodeId());
		firePlugins(p -> {
			if (p instanceof TreeListBizAppsPlugin) {
				((TreeListBizAppsPlugin) p).treeNodeClick(evt);
				((TreeListBizAppsPlugin) p).buildTreeListFilter(e);
			}
		});
		List<QFilter> filters = new ArrayList<>();
		for (QFilter filter : e.getQFilters()) {
			if (filter != null) {
				filters.add(filter);
			}
		}
		return filters;
	}

	/**
	 * Opens a bill of the list's entity as a child page: beforeShowBill to the list plug-ins, which
	 * may change the parameter, then the bill form.
	 */
	public void showBill(BillShowParameter parameter) {
		BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, parameter);
		firePlugins(p -> {
			if (p instanceof AbstractListPlugin) {
				((AbstractListPlugin) p).beforeShowBill(e);
			}
		});
		showForm(parameter);
	}

	@Override
	public void clearSelection() {
		getBillList().clearSelection();
	}

	/**
	 * Sets the list's filters again and reloads it: the filter it was opened with, the filters
	 * the plug-ins give in setFilter, and the filters of the current tree node.
	 */
	@Override
	public void refresh() {
		List<QFilter> filters = new ArrayList<>();
		ListFilterParameter listFilter = ((ListShowParameter) getFormShowParameter()).getListFilterParameter();
		QFilter opened = listFilter.getFilter();
		if (opened != null) {
			filters.add(opened);
		}
		// the filter may also come as serialized text (QFilter.toSerializedString)
		if (listFilter.getQFilter() != null && !listFilter.getQFilter().isEmpty()) {
			filters.add((QFilter) SerializationUtils.deSerializeFromBase64(listFilter.getQFilter()));
		}
		SetFilterEvent e = new SetFilterEvent(this, filters);
		firePlugins(p -> {
			if (p instanceof AbstractListPlugin) {
				((AbstractListPlugin) p).setFilter(e);
			}
		});
		FilterParameter parameter = new FilterParameter();
		parameter.getQFilters().addAll(e.getQFilters());
		parameter.getQFilters().addAll(e.getCustomQFilters());
		if (treeListView != null) {
			parameter.getQFilters().addAll(treeListView.getNodeFilters());
		}
		getBillList().setQueryFilterParameter(parameter);
		getBillList().refreshData();
	}
}
