// Stand-in for the host platform's class kd.bos.mvc.form.FormView.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.FieldPos;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListController;
import kd.bos.mvc.list.ListView;
import kd.bos.service.ServiceFactory;

/**
 * An open page of a form, as the host keeps it: its show parameter, the plug-ins and controls of
 * the form data file, a data model over the form's entity and a page cache shared by page id.
 * What the page shows to the user (messages, notifications, confirms, downloads) is recorded in
 * getMessages() and printed. The user's actions are the plain methods click, itemClick, upload,
 * hyperLinkClick, selectTab, treeNodeClick, progressTick, invokeOperation and answerConfirm.
 */
public class FormView implements IFormView {

	/** Packages searched for a control type given by simple name. */
	private static final String[] CONTROL_PACKAGES = { "kd.bos.form.control.", "kd.bos.form.container.",
			"kd.bos.form.field.", "kd.bos.list." };

	protected FormShowParameter parameter;
	protected JSONObject form;
	private IDataModel model;
	private IPageCache pageCache;
	private final List<IFormPlugin> plugins = new CopyOnWriteArrayList<>();
	private final Map<String, Control> controls = new HashMap<>();
	private final Map<String, Boolean> visible = new HashMap<>();
	private final Map<String, Boolean> enabled = new HashMap<>();
	private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
	private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
	private final List<String> actions = Collections.synchronizedList(new ArrayList<>());
	private ConfirmCallBackListener pendingConfirm;
	private Object returnData;
	private final Map<String, List<ItemClickListener>> itemClickListeners = new java.util.concurrent.ConcurrentHashMap<>();
	private final Map<String, String> childPages = new java.util.concurrent.ConcurrentHashMap<>();
	private final IClientViewProxy clientViewProxy = new IClientViewProxy() {
		@Override
		public void addAction(String actionName, Object param) {
			actions.add(actionName + " " + JSON.toJSONString(param));
		}

		@Override
		public void invokeControlMethod(String key, String methodName, Object... args) {
			actions.add(key + "." + methodName + " " + JSON.toJSONString(args));
		}

		@Override
		public void preInvokeControlMethod(String key, String methodName, Object... args) {
			invokeControlMethod(key, methodName, args);
		}
	};

	/**
	 * A new view of the kind the parameter asks for: a list view for a ListShowParameter, a bill
	 * view for a BillShowParameter or a bill/base data form, else a form view.
	 */
	public static FormView create(FormShowParameter parameter) {
		if (parameter instanceof ListShowParameter) {
			return new ListView();
		}
		JSONObject form = MetadataDao.readForm(parameter.getFormId());
		String modelType = form == null ? null : form.getString("modelType");
		if (parameter instanceof BillShowParameter || "BillFormModel".equals(modelType)
				|| "BaseFormModel".equals(modelType)) {
			return new BillView();
		}
		return new FormView();
	}

	/**
	 * Opens a form as a page of its own (no parent) and returns its view. The calling thread
	 * becomes the user's request thread: it gets a default RequestContext when it has none.
	 */
	public static FormView open(FormShowParameter parameter) {
		RequestContext.getOrCreate();
		FormView view = create(parameter);
		view.openPage(parameter);
		return view;
	}

	/**
	 * Sets up the view for the parameter: page id, form data file, plug-ins (each gets setView and
	 * initialize) and the data model. No page is registered and no data is created.
	 */
	@Override
	public void initialize(FormShowParameter parameter) {
		this.parameter = parameter;
		if (parameter.getPageId() == null) {
			parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
		}
		form = MetadataDao.readForm(parameter.getFormId());
		pageCache = new PageCache(parameter.getPageId());
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(getEntityId());
		if (entityType != null) {
			model = new BillModel(entityType, new ModelEventProxy(plugins));
		}
		for (String className : getPluginClassNames()) {
			addPlugin((IFormPlugin) TypesContainer.createInstance(className));
		}
		firePlugins(AbstractFormPlugin::initialize);
		if (model != null) {
			// the page's own entity type, when a plug-in hands one in
			GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(entityType);
			firePlugins(p -> p.getEntityType(typeArgs));
			if (typeArgs.getNewEntityType() != null) {
				model = new BillModel(typeArgs.getNewEntityType(), new ModelEventProxy(plugins));
			}
		}
	}

	/** The plug-in classes of the form data file, in order. */
	protected List<String> getPluginClassNames() {
		JSONArray names = form == null ? null : form.getJSONArray("plugins");
		return names == null ? new ArrayList<>() : names.toJavaList(String.class);
	}

	/** The controls of the form data file: key and type of each. */
	protected JSONArray getControlDefinitions() {
		JSONArray defs = form == null ? null : form.getJSONArray("controls");
		return defs == null ? new JSONArray() : defs;
	}

	/**
	 * Opens the page: initializes the view, registers it in the session, then runs the plug-ins'
	 * lifecycle: registerListener, then afterCreateNewData (or loadData/afterLoadData for a bill
	 * opened with a pk), then afterBindData.
	 */
	protected void openPage(FormShowParameter parameter) {
		initialize(parameter);
		SessionManager.getCurrent().addView(this);
		print("open page " + getPageId());
		EventObject e = new EventObject(this);
		firePlugins(p -> p.registerListener(e));
		Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
		if (model != null) {
			if (pkId != null && model instanceof IBillModel) {
				((IBillModel) model).load(pkId, null);
				firePlugins(p -> p.afterLoadData(new EventObject(model)));
			} else {
				// the new data is filled in while the model initializes: no propertyChanged
				model.beginInit();
				model.createNewData();
				firePlugins(p -> p.afterCreateNewData(new EventObject(model)));
				model.endInit();
			}
			model.setDataChanged(false);
		}
		firePlugins(p -> p.afterBindData(e));
	}

	/** Hands an event to the form plug-ins in order, including ones added meanwhile. */
	protected void firePlugins(Consumer<AbstractFormPlugin> event) {
		for (int i = 0; i < plugins.size(); i++) {
			if (plugins.get(i) instanceof AbstractFormPlugin) {
				event.accept((AbstractFormPlugin) plugins.get(i));
			}
		}
	}

	@Override
	public String getPageId() {
		return parameter.getPageId();
	}

	/** The entity the form edits: the form config's entity, else the form id. */
	@Override
	public String getEntityId() {
		FormConfig config = FormMetadataCache.getFormConfig(parameter.getFormId());
		return config != null ? config.getEntityTypeId() : parameter.getFormId();
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return parameter;
	}

	/** The page keeps its show parameter object, so its changes stay. */
	@Override
	public void cacheFormShowParameter() {
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	public IPageCache getPageCache() {
		return pageCache;
	}

	/** The view's own services (model, page cache, client proxy, plug-ins), else the host's. */
	@Override
	public <T> T getService(Class<T> type) {
		if (type == IDataModel.class) {
			return type.cast(model);
		} else if (type == IPageCache.class) {
			return type.cast(pageCache);
		} else if (type == IClientViewProxy.class) {
			return type.cast(clientViewProxy);
		} else if (type == FormViewPluginProxy.class) {
			return type.cast(new FormViewPluginProxy(plugins));
		}
		return ServiceFactory.getService(type);
	}

	/**
	 * The control of this key, bound to the view: of the type the form data file names for it,
	 * else the grid of the entry or the edit of the field of that key; null when the form has
	 * none of them.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		synchronized (controls) {
			Control control = controls.get(key);
			if (control == null) {
				control = createControl(key);
				if (control == null) {
					return null;
				}
				controls.put(key, control);
			}
			return (T) control;
		}
	}

	private Control createControl(String key) {
		JSONArray defs = getControlDefinitions();
		for (int i = 0; i < defs.size(); i++) {
			JSONObject def = defs.getJSONObject(i);
			if (key.equals(def.getString("key"))) {
				Control control = bind((Control) TypesContainer.createInstance(controlClassName(def.getString("type"))), key);
				JSONArray items = def.getJSONArray("items");
				for (int j = 0; items != null && control instanceof Container && j < items.size(); j++) {
					// the controls it holds in order (tab pages ...): as the form names them, else plain
					Control item = getControl(items.getString(j));
					((Container) control).getItems().add(item != null ? item : bind(new Control(), items.getString(j)));
				}
				JSONArray steps = def.getJSONArray("steps");
				for (int j = 0; steps != null && control instanceof Wizard && j < steps.size(); j++) {
					// the steps of a wizard, by title
					StepsOption step = new StepsOption();
					step.getTitle().setLocaleValue(steps.getString(j));
					((Wizard) control).getStepsOptions().add(step);
				}
				if (control instanceof BillList && def.containsKey("entityId")) {
					// a list on a form shows the entity its control names
					((BillList) control).setEntityId(def.getString("entityId"));
				}
				return control;
			}
		}
		IDataEntityProperty prop = model == null ? null : model.getProperty(key);
		if (prop == null) {
			return null;
		}
		if (prop instanceof EntryProp) {
			// the grid of an entry
			boolean tree = ((EntryProp) prop).getItemType() instanceof TreeEntryType;
			return bind(tree ? new TreeEntryGrid() : new EntryGrid(), key);
		}
		FieldEdit edit = prop instanceof MulComboProp ? new MulComboEdit()
				: prop instanceof ComboProp ? new ComboEdit()
				: prop instanceof MulBasedataProp ? new MulBasedataEdit()
				: prop instanceof TextProp ? new TextEdit() : new FieldEdit();
		if (prop.getParent() != model.getDataEntityType()) {
			edit.setEntryKey(prop.getParent().getName());
		}
		return bind(edit, key);
	}

	/** Binds a new control to this view: key, view, and the model for field edits and grids. */
	protected Control bind(Control control, String key) {
		control.setKey(key);
		control.setView(this);
		if (control instanceof FieldEdit) {
			((FieldEdit) control).setModel(model);
		} else if (control instanceof EntryGrid) {
			((EntryGrid) control).setEntryKey(key);
			((EntryGrid) control).setModel(model);
		} else if (control instanceof BillList && this instanceof IListView) {
			((BillList) control).setEntityId(((IListView) this).getBillFormId());
		}
		return control;
	}

	private static String controlClassName(String type) {
		if (type.indexOf('.') >= 0) {
			return type;
		}
		for (String pkg : CONTROL_PACKAGES) {
			try {
				Class.forName(pkg + type);
				return pkg + type;
			} catch (ClassNotFoundException e) {
				// next package
			}
		}
		throw new IllegalArgumentException("Unknown control type " + type);
	}

	@Override
	public void addPlugin(IFormPlugin plugin) {
		if (plugin instanceof AbstractFormPlugin) {
			((AbstractFormPlugin) plugin).setView(this);
		}
		plugins.add(plugin);
	}

	/** The view of the parent page, or null. */
	@Override
	public IFormView getParentView() {
		return getView(parameter.getParentPageId());
	}

	/** The view of the root page the page was opened from; this view for a root page. */
	@Override
	public IFormView getMainView() {
		IFormView root = getView(parameter.getRootPageId());
		return root != null ? root : this;
	}

	@Override
	public IFormView getView(String pageId) {
		return SessionManager.getCurrent().getView(pageId);
	}

	/** The stand-in keeps one view per page, with its plug-ins. */
	@Override
	public IFormView getViewNoPlugin(String pageId) {
		return getView(pageId);
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		for (String key : keys) {
			this.visible.put(key, visible);
		}
	}

	/** False when the control was hidden with setVisible; true otherwise. */
	public boolean isVisible(String key) {
		return !Boolean.FALSE.equals(visible.get(key));
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		for (String key : keys) {
			enabled.put(key, enable);
		}
	}

	@Override
	public void setEnable(Boolean enable, int row, String... keys) {
		for (String key : keys) {
			enabled.put(key + "#" + row, enable);
		}
	}

	/** False when the control was disabled with setEnable; true otherwise. */
	public boolean isEnabled(String key) {
		return !Boolean.FALSE.equals(enabled.get(key));
	}

	@Override
	public void setFormTitle(LocaleString title) {
		parameter.setCaption(title == null ? null : title.toString());
	}

	/** The client shows the model's data when asked; the stand-in has no client to refresh. */
	@Override
	public void updateView() {
	}

	@Override
	public void updateView(String key) {
	}

	@Override
	public void updateControlMetadata(String key, Map<String, Object> metadata) {
		controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
	}

	/** The metadata changes sent for the control. */
	public Map<String, Object> getControlMetadata(String key) {
		return controlMetadata.getOrDefault(key, new HashMap<>());
	}

	/**
	 * Sends the other view's pending client actions; the stand-in has no client, but answers the
	 * tab pages activated on that view with their tab selects.
	 */
	@Override
	public void sendFormAction(IFormView view) {
		if (view instanceof FormView && view != this) {
			((FormView) view).selectActivatedTabs();
		}
	}

	/**
	 * Opens the child form with this page as parent: creates its view, plug-ins and data, and runs
	 * its lifecycle. The child's view is in the session under its page id.
	 */
	@Override
	public void showForm(FormShowParameter parameter) {
		// a form shown in the current form's place keeps the parent its caller gave it
		if (parameter.getOpenStyle().getShowType() != ShowType.InCurrentForm || parameter.getParentPageId() == null) {
			parameter.setParentPageId(getPageId());
		}
		parameter.setParentFormId(this.parameter.getFormId());
		parameter.setRootPageId(this.parameter.getRootPageId() != null ? this.parameter.getRootPageId() : getPageId());
		if (parameter.getAppId() == null) {
			parameter.setAppId(this.parameter.getAppId());
		}
		print("showForm " + parameter.getFormId());
		FormView child = create(parameter);
		child.openPage(parameter);
		childPages.put(parameter.getFormId(), parameter.getPageId());
	}

	/** The open page of this form id last opened from this page (what the user sees), or null. */
	public FormView getChild(String formId) {
		return (FormView) getView(childPages.get(formId));
	}

	/** Brings the page to the front; nothing to do without a client. */
	@Override
	public void activate() {
	}

	/**
	 * Closes the page: beforeClosed to the plug-ins, which may cancel; else the page leaves the
	 * session and the close callback goes to the parent with the data returned to it.
	 */
	@Override
	public void close() {
		BeforeClosedEvent before = new BeforeClosedEvent(this);
		firePlugins(p -> p.beforeClosed(before));
		if (before.isCancel()) {
			return;
		}
		SessionManager.getCurrent().removeView(getPageId());
		print("close");
		CloseCallBack callBack = parameter.getCloseCallBack();
		IFormView parent = getParentView();
		if (callBack == null || !(parent instanceof FormView)) {
			return;
		}
		((FormView) parent).closedCallBack(callBack, returnData);
	}

	/** Delivers a child's close callback to the plug-in (or class) it names. */
	protected void closedCallBack(CloseCallBack callBack, Object data) {
		Object target = callBack.getPlugin();
		if (target == null) {
			for (IFormPlugin plugin : plugins) {
				if (plugin.getClass().getName().equals(callBack.getClassName())) {
					target = plugin;
					break;
				}
			}
		}
		if (target == null && callBack.getClassName() != null) {
			target = TypesContainer.createInstance(callBack.getClassName());
			if (target instanceof FormOperate) {
				((FormOperate) target).setView(this);
			}
		}
		if (target instanceof ICloseCallBack) {
			Object controller = this instanceof IListView ? new ListController((IListView) this) : new FormController(this);
			((ICloseCallBack) target).closedCallBack(new ClosedCallBackEvent(controller, callBack.getActionId(), data));
		}
	}

	/** Keeps the data handed to the parent's close callback when the page closes. */
	@Override
	public void returnDataToParent(Object data) {
		this.returnData = data;
	}

	/**
	 * Runs an operation of the form's entity from its data file: creates the operation class
	 * ("class", else one with no work of its own), hands it the view, entity id, key, type, name
	 * and a copy of its "parameter", then beforeDoOperation to the plug-ins (which may cancel),
	 * the operation, and afterDoOperation with its result.
	 */
	@Override
	public void invokeOperation(String operateKey) {
		String entityId = getEntityId();
		JSONObject op = MetadataDao.getOperation(MetadataDao.readForm(entityId), operateKey);
		if (op == null) {
			throw new IllegalArgumentException("No operation " + operateKey + " in " + entityId);
		}
		String className = op.getString("class");
		FormOperate operate = className != null ? (FormOperate) TypesContainer.createInstance(className)
				: new DefaultDynamicFormOperate();
		operate.setView(this);
		operate.setEntityId(entityId);
		operate.setOperateKey(operateKey);
		operate.setType(op.getString("type"));
		operate.setOperateName(new LocaleString(op.getString("caption") != null ? op.getString("caption") : operateKey));
		JSONObject opParameter = op.getJSONObject("parameter");
		operate.setParameter(opParameter == null ? null : JSON.parseObject(opParameter.toJSONString()));
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
		firePlugins(p -> p.beforeDoOperation(before));
		if (before.isCancel()) {
			return;
		}
		OperationResult result = operate.execute();
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
		firePlugins(p -> p.afterDoOperation(after));
	}

	@Override
	public void download(String url) {
		print("download: " + url);
	}

	@Override
	public void hideLoading() {
	}

	@Override
	public void showMessage(String message) {
		print("message: " + message);
	}

	@Override
	public void showMessage(String message, String detail, MessageTypes type) {
		print("message: " + message + (detail == null || detail.isEmpty() ? "" : " / " + detail));
	}

	@Override
	public void showErrMessage(String message, String detail) {
		print("error: " + message + (detail == null || detail.isEmpty() ? "" : " / " + detail));
	}

	@Override
	public void showFormValidMsg(List<FieldPos> fieldPositions) {
		for (FieldPos pos : fieldPositions) {
			print("invalid: " + pos.getFieldKey() + ": " + pos.getMessage());
		}
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
		pendingConfirm = callBack;
		print("confirm: " + message);
	}

	@Override
	public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
			ConfirmCallBackListener callBack) {
		showConfirm(message, options, callBack);
	}

	@Override
	public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
			ConfirmCallBackListener callBack, Map<Integer, String> buttonNames) {
		showConfirm(message, options, callBack);
	}

	@Override
	public void showTipNotification(String message) {
		print("tip: " + message);
	}

	@Override
	public void showTipNotification(String message, int duration) {
		showTipNotification(message);
	}

	@Override
	public void showSuccessNotification(String message) {
		print("success: " + message);
	}

	@Override
	public void showSuccessNotification(String message, int duration) {
		showSuccessNotification(message);
	}

	@Override
	public void showErrorNotification(String message) {
		print("error: " + message);
	}

	private void print(String message) {
		messages.add(message);
		System.out.println("[" + parameter.getFormId() + "] " + message);
	}

	/**
	 * What the page showed, in order: "message: ", "error: ", "tip: ", "success: ", "confirm: ",
	 * "invalid: ", "download: " and the "showForm"/"close" of pages.
	 */
	public List<String> getMessages() {
		return new ArrayList<>(messages);
	}

	/** The client actions sent through the IClientViewProxy service, "name json" each. */
	public List<String> getActions() {
		return new ArrayList<>(actions);
	}

	// ---- user actions ----

	/** The user clicks the control (button, label ...). */
	public void click(String key) {
		beginRequest();
		control(key).click();
		selectActivatedTabs();
	}

	/** The user edits a field of the head: the model sets the value and tells the plug-ins. */
	public void edit(String key, Object value) {
		beginRequest();
		model.setValue(key, value);
	}

	/** The user edits a field in a row of its entry. */
	public void edit(String key, Object value, int row) {
		beginRequest();
		model.setValue(key, value, row);
	}

	/** The user clicks an item of a toolbar. */
	public void itemClick(String toolbarKey, String itemKey) {
		beginRequest();
		((Toolbar) control(toolbarKey)).itemClick(itemKey, itemClickListeners.getOrDefault(itemKey, new ArrayList<>()));
		selectActivatedTabs();
	}

	/** A listener of the clicks on one toolbar item. */
	public void addItemClickListener(String itemKey, ItemClickListener listener) {
		itemClickListeners.computeIfAbsent(itemKey, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	/** Each user action is a request of its own: the model's init state starts afresh. */
	private void beginRequest() {
		if (model instanceof AbstractFormDataModel) {
			((AbstractFormDataModel) model).beginRequest();
		}
	}

	/** The client's tab selects for the tab pages activated while the user's request ran. */
	private void selectActivatedTabs() {
		List<Control> all;
		synchronized (controls) {
			all = new ArrayList<>(controls.values());
		}
		for (Control c : all) {
			if (c instanceof Tab) {
				((Tab) c).selectActivated();
			}
		}
	}

	/** The user uploads files (urls of the file service) to the control. */
	public void upload(String key, String... urls) {
		beginRequest();
		control(key).upload(urls);
	}

	/** The user removes the attachment at the index from an attachment panel. */
	public void removeAttachment(String key, int index) {
		beginRequest();
		((AttachmentPanel) control(key)).removeByUser(index);
	}

	/** The user clicks a hyperlink cell of an entry grid or bill list. */
	public void hyperLinkClick(String gridKey, String fieldName, int rowIndex) {
		Control grid = control(gridKey);
		if (grid instanceof BillList) {
			((BillList) grid).hyperLinkClick(fieldName, rowIndex);
		} else {
			((EntryGrid) grid).hyperLinkClick(fieldName, rowIndex);
		}
	}

	/** The user selects a page of a tab control. */
	public void selectTab(String tabKey, String pageKey) {
		beginRequest();
		((Tab) control(tabKey)).select(pageKey);
	}

	/** The user enters a text in a search box. */
	public void searchEnter(String searchKey, String text) {
		beginRequest();
		((Search) control(searchKey)).enter(text);
	}

	/** The user clicks a node of a tree. */
	public void treeNodeClick(String treeKey, Object parentNodeId, Object nodeId) {
		beginRequest();
		((TreeView) control(treeKey)).treeNodeClick(parentNodeId, nodeId);
	}

	/** A tick of the progress bar; false, and no event, once the bar is stopped. */
	public boolean progressTick(String progressBarKey) {
		return ((ProgressBar) control(progressBarKey)).tick();
	}

	/** The user answers the open confirm box: confirmCallBack to the plug-in that asked. */
	public void answerConfirm(MessageBoxResult result) {
		ConfirmCallBackListener listener = pendingConfirm;
		if (listener == null) {
			throw new IllegalStateException("No confirm is open on " + parameter.getFormId());
		}
		pendingConfirm = null;
		if (listener.getPlugin() instanceof IConfirmCallBack) {
			((IConfirmCallBack) listener.getPlugin())
					.confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
		}
	}

	private Control control(String key) {
		Control control = getControl(key);
		if (control == null) {
			throw new IllegalArgumentException("No control " + key + " on " + parameter.getFormId());
		}
		return control;
	}
}
