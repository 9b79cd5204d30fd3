/*
 * Adjusts the import-log list to how it was opened and adds a computed duration column. When the
 * custom parameter isfromlogmenu is "true", it attaches ImportLogDeleteFileTreeListPlugin once and
 * hides the delete buttons only if the import.candeletefile system property is "false". Otherwise
 * it hides those buttons and makes the list single-select without checkboxes. setFilter rejects
 * queries whose modifytime range exceeds the TimeFilterLimitUtils limit, and the inner data
 * provider fills a usetime value on each loaded page.
 */
package kd.bos.form.plugin;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.svc.util.TimeFilterLimitUtils;

/**
 * 导入日志列表视图实现类。
 */
public class ImportLogListPlugin extends AbstractListPlugin	{

	private static final String BOS_IMPORT = "bos-import";
	// 是否从系统导入日志菜单中,调用的导入日志列表页面
	private static final String IS_FROM_LOG_MENU = "isfromlogmenu";
	private static final String BT_DELETE_DATA = "deletedata";
	private static final String BT_DELETE_FILE = "deletefile";

	/**
	 * 是否是系统导入日志中打开的（通过入口打开的）导入日志列表。 如果是业务单据中的打开的导入日志详情,不需要对页面菜单进行操作
	 */

	private boolean isFromLogMenu() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object isfromMenu = formShowParameter.getCustomParam(IS_FROM_LOG_MENU);
		// The parameter is compared as a String, so only the exact text "true" counts and a
		// missing parameter gives false.
		return StringUtils.equals("true", (String) isfromMenu);
	}

	@Override
	public void initialize() {
		super.initialize();
		if (!this.isFromLogMenu()) {
			return;
		}
		FormViewPluginProxy pluginProxy = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
		// The proxy is asked for the plugin by class name so that an already attached instance is
		// not added a second time.
		IFormPlugin plugin = pluginProxy.getPlugin("kd.bos.form.plugin.ImportLogDeleteFileTreeListPlugin");
		if (plugin != null) {
			return;
		}
		this.getView().addPlugin(new ImportLogDeleteFileTreeListPlugin());
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 移除删除数据(文件)按钮,移除checkbox
		if (!this.isFromLogMenu()) {
			// Outside the log menu the delete buttons are hidden and the list becomes
			// single-select with no checkbox column.
			this.getView().setVisible(false, new String[] { BT_DELETE_DATA, BT_DELETE_FILE });
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			if (!(formShowParameter instanceof ListShowParameter)) {
				return;
			}
			ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
			listShowParameter.setMultiSelect(false);
			ListGridView listGridView = getListGridView();
			if (listGridView == null) {
				return;
			}
			listGridView.setShowSelCheckbox(false);
			return;
		}
		//参数控制~ 默认值false,不可删除
		String candelete = System.getProperty("import.candeletefile","false");
		if(StringUtils.equals("false",candelete)){
			this.getView().setVisible(false, new String[] { BT_DELETE_DATA, BT_DELETE_FILE });
		}
		
	}

	private ListGridView getListGridView() {
		// Finds the grid among the list's child controls by key; null when no child matches or the
		// match is not a ListGridView.
		String listGridViewKey = getBillList().getListGridViewKey();
		List<Control> items = getBillList().getItems();
		for (Control item : items) {
			if (StringUtils.equals(item.getKey(), listGridViewKey) && item instanceof ListGridView) {
				return (ListGridView) item;
			}
		}
		return null;
	}

	private BillList getBillList() {
		return getControl("billlistap");
	}

	
	
	/**
	 * 检查创建时间/修改时间的过滤范围是否未超出限制
	 */
	private boolean check(final List<QFilter> qfilters) {
		// Only createtime and modifytime filters with nested parts are examined. Start and end are
		// cut from the filter text as the first and second quoted values, and a span over
		// intervalMonth*31 days fails: with 3 months, 93 days passes and 94 fails. A null or empty
		// list passes.
		final int intervalMonth = this.getQueryMonthInterval();
		if (qfilters == null || qfilters.isEmpty()) {
			return true;
		}
		for (final QFilter filter : qfilters) {
			if (!"createtime".equals(filter.getProperty()) && !"modifytime".equals(filter.getProperty())) {
				continue;
			}
			String filterStr = filter.toString();
			final List<QFilter.QFilterNest> qfilterNests = filter.getNests(true);
			if (qfilterNests != null && !qfilterNests.isEmpty()) {
				String startTime = null;
				String endTime = null;
				// Skips past the first quote and reads the start time up to the next quote, then
				// skips two more quotes, closing the start and opening the end, before reading the
				// end time.
				filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
				startTime = filterStr.substring(0, filterStr.indexOf('\''));
				filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
				filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
				endTime = filterStr.substring(0, filterStr.indexOf('\''));
				try {
					final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
					final LocalDateTime start = LocalDateTime.parse(startTime, dateTimeFormatter);
					final LocalDateTime end = LocalDateTime.parse(endTime, dateTimeFormatter);
					final long duration = ChronoUnit.DAYS.between(start, end);
					if (duration <= intervalMonth * 31L) {
						continue;
					}
					return false;
				} catch (final Exception px) {
					// A parse failure lets the filters pass instead of blocking the query.
					return true;
				}
			}
		}
		return true;
	}

	/**
	 * 受控控制时间范围（月）
	 */
	private int getQueryMonthInterval() {
		// 默认查询范围为3个月
		return 3;
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> qfilters = e.getQFilters();
		List<String> timeFieldList = new ArrayList<>(10);
		timeFieldList.add("modifytime");
		// Only modifytime ranges are checked; a range beyond the limit aborts the query with a
		// KDBizException whose message shows the month count.
		if (!TimeFilterLimitUtils.check(qfilters, timeFieldList)) {
			throw new KDBizException(String.format(ResManager.loadKDString("时间查询范围不能超过%d个月", "LogOperactionListPlugin_0",
					"bos-log-formplugin"), TimeFilterLimitUtils.getQueryMonthInterval()));
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		// The custom provider replaces the default one so that each loaded page gets the usetime
		// value.
		args.setListDataProvider(new ImportLogListPluginProvider());
	}
	
	public void beforeShowBill(BeforeShowBillFormEvent e){
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Passes the parent entity id this list received on to the bill form it opens.
		e.getParameter().getCustomParams().put("ParentEntityId", formShowParameter.getCustomParam("ParentEntityId"));
	}

	/**
	 * 自定义数据提供器。 增加导入用时
	 */
	class ImportLogListPluginProvider extends ListDataProvider {

		public ImportLogListPluginProvider() {
			super();
		}
		
		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			DynamicObjectCollection collection = super.getData(start, limit);	
			DynamicSimpleProperty property = new DynamicSimpleProperty();
			property.setName("usetime");
			// usetime is added to the page's object type before the loop so that set("usetime")
			// has a property to write; rows lacking either time field leave it unset.
			collection.getDynamicObjectType().addProperty(property);
			for (int i = 0; i < collection.size(); i++) {
				DynamicObject object = (DynamicObject) collection.get(i);
				if (object.containsProperty("createtime") && object.containsProperty("modifytime")) {
					String useTime = getUseTime(object.getDate("createtime"), object.getDate("modifytime"));
					object.set("usetime", useTime);
				}
			}
			return collection;
		}
		
	}
	
	/**
	 * Formats the gap between the two dates in whole seconds, starting from the largest nonzero
	 * unit: 3725 seconds gives hour 1, minute (125/60)=2 and second 5, written as "1 hours2
	 * minutes5 seconds" in the loaded words. The result is empty when either date is null, and "1"
	 * plus the seconds word when the gap truncates to 0 seconds.
	 */
	private String getUseTime(Date createtime, Date finishTime){
		String secondDes = ResManager.loadKDString("秒", "ImportLogPlugin_2", BOS_IMPORT);
		String minuteDes = ResManager.loadKDString("分钟", "ImportLogPlugin_3", BOS_IMPORT);
		String hourDes = ResManager.loadKDString("小时", "ImportLogPlugin_4", BOS_IMPORT);
		String useTime = "1" + secondDes;
		if ((null == createtime) || (null == finishTime)) {
			useTime = "";
			return useTime;
		}

		long between = (finishTime.getTime() - createtime.getTime()) / 1000;
		if (between == 0) {
			return useTime;
		}
		/* 每分钟= 60秒；每小时= 3600秒  */
		StringBuilder sb = new StringBuilder();
		/* 剩余小时 */
		long hour = between / 3600;
		/* 剩余分钟 */
		long minute = (between % 3600) / 60;
		/* 剩余秒数 */
		long second = between % 60;
		if (hour != 0) {
			sb.append(hour).append(" ").append(hourDes);
			sb.append(minute).append(" ").append(minuteDes);
			sb.append(second).append(" ").append(secondDes);
		} else if (minute != 0) {
			sb.append(minute).append(" ").append(minuteDes);
			sb.append(second).append(" ").append(secondDes);
		} else {
			sb.append(second).append(" ").append(secondDes);
		}
		useTime = sb.toString();	
		return useTime;
	}

}
