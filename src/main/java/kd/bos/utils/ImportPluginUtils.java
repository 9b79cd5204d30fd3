/*
 * Helpers shared by the import-template screens: choosing which entity fields can be offered for
 * import, keeping a tree entry's check-box column consistent between parent and child rows and
 * pushing each change to the client, refusing invalid move-up or move-down of entry rows, and
 * tolerant integer parsing. Tree rows are linked by id and pid; checkChildren looks for children
 * only below a row and checkParent looks for the parent only above it.
 */
package kd.bos.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ITreeEntryProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.importentry.model.ImportTreeRowFactory;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.PrintCountField;
import kd.bos.metadata.entity.businessfield.UserAvatarField;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.GeoPointField;
import kd.bos.metadata.entity.commonfield.IconField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;

import org.apache.commons.collections.CollectionUtils;

public class ImportPluginUtils {


	public static final String BOS_IMPORT = "bos-import";
	
	protected static final String TREEENTRYENTITY = "treeentryentity";

	protected static final String TOOLBAR = "advcontoolbarap";

	protected static final String TOOLBAR_TBMAIN = "tbmain";

	protected static final String FIELD_BIZOBJ = "bizobject";

	protected static final String FIELD_ISMUSTINPUT = "ismustinput";

	protected static final String FIELD_ISIMPORT = "isimport";

	protected static final String FIELD_IMPORTPROP = "importprop";

	protected static final String FIELD_BIZOBJ_ID = "bizobject_Id";

	protected static final String BTN_MOVEUP = "advconbaritemap";

	protected static final String BTN_MOVEDOWN = "advconbaritemap1";

	protected static final String FIELD_ENTITYNAME = "entityname";
	protected static final String FIELD_ENTITYNUMBER = "entitynumber";
	protected static final String FIELD_ISBASEDATA = "isbasedata";

	protected static final String ENTITY_TEMP_LATEDESCKEY = "entitydescription";

	protected static final String FIELD_SEQ = "seq";

	protected static final String FIELD_NUMBER = "number";

	protected static final String FIELD_ID = "id";

	protected static final String FIELD_PID = "pid";

	protected static final String PARAM_BINDENTITYID = "bindEntityId";

	protected static final String PARAM_CUSTOMTEMPLATE = "customTemplate";

	protected static final String FILEPATH = "filepath";

	protected static final String FILENAME = "filename";

	protected static final String BTN_OK = "btnok";

	protected static final String EXPORTALL = "exportall";

	protected static final String FLEXPANELAPRESULT = "flexpanelapresult";

	protected static final String BTN_DOWNLOAD = "btndownload";



	protected static final String IMPORTENTRYPLUGIN = "ImportEntryPlugin";

	//用于实现设置空字段，和分录字段添加子分录
	protected static final String OPTION_SETNULL = "SetNULL";
	protected static final String OPTION_SPLITSUBENTRIES = "SplitSubEntries";

	protected static final String MULCOMBO = "mulcombo";

	protected static final String FIELD_ISNEW = "isnew";

	/**
	 * These labels are instance fields, so each instance loads them through ResManager from the
	 * bos-import resources.
	 */
	protected final String RES_IF_IMPORT = ResManager.loadKDString("是否导入", "ImportTemplatePlugin_1", BOS_IMPORT);

	protected final String RES_BILLHEAD_NAME = ResManager.loadKDString("单据头", "ImportTemplatePlugin_3", BOS_IMPORT);

	protected final String RES_ID_NAME = ResManager.loadKDString("内码", "ImportTemplatePlugin_4", BOS_IMPORT);

	private static final String PAGECACHE_KEY_IMPORTENTRYTREEINFO = "PAGECACHE_KEY_IMPORTENTRYTREEINFO";

	protected static final String PAGECACHE_KEY_IMPORTSTOREDATA = "PAGECACHE_KEY_IMPORTSTOREDATA";

	protected static final String PLUGIN = "plugin";

	protected ImportTreeRowFactory treeRowFactory = new ImportTreeRowFactory();

	/**
	 * Returns the keys of entity items that are importable Field instances with a non-blank field
	 * name, minus the field kinds listed in the condition. Date and time range fields also add the
	 * keys of their start and end parts whose field names are non-blank. A null or empty list
	 * gives an empty set.
	 */
	public static Set<String> getOverrideFields(List<EntityItem<?>> entityItems) {
		Set<String> itemSet = new HashSet<>(16);

		if(CollectionUtils.isEmpty(entityItems)) {
			return itemSet;
		}

		entityItems.forEach(item -> {
			if (item instanceof Field) {
				final Field f = (Field)item;
				if(StringUtils.isNotBlank(f.getFieldName()) && f.getFeatures().isImportable()
						&& !(f instanceof BillStatusField) && !(f instanceof CheckBoxField) && !(f instanceof RadioField)
						&& !(f instanceof RadioGroupField) && !(f instanceof ModifierField) && !(f instanceof PictureField)
						&& !(f instanceof UserAvatarField) && !(f instanceof IconField) && !(f instanceof AttachmentCountField)
						&& !(f instanceof AttachmentField) && !(f instanceof PrintCountField) && !(f instanceof FlexField)
						&& !(f instanceof GeoPointField)) {
					itemSet.add(item.getKey());
				}
				// A range field can add its own key through the check above and also its start and
				// end keys; for example a DateRangeField with both part names set contributes its
				// start key and end key.
				if(item instanceof DateRangeField && f.getFeatures().isImportable()){
					if(StringUtils.isNotBlank(((DateRangeField) item).getStartDateFieldName()))
						itemSet.add(((DateRangeField)f).getStartDateFieldKey());
					if(StringUtils.isNotBlank(((DateRangeField) item).getEndDateFieldName()))
						itemSet.add(((DateRangeField)f).getEndDateFieldKey());
				}
				if(item instanceof TimeRangeField && f.getFeatures().isImportable()){
					if(StringUtils.isNotBlank(((TimeRangeField) item).getStartDateFieldName()))
						itemSet.add(((TimeRangeField)f).getStartDateFieldKey());
					if(StringUtils.isNotBlank(((TimeRangeField) item).getEndDateFieldName()))
						itemSet.add(((TimeRangeField)f).getEndDateFieldKey());
				}
			}
		});
		return itemSet;
	}

	/**
	 * Sets propertyName to mustInputValue on the descendants of row. It scans only the rows after
	 * row for a pid equal to that row's id and recurses into each child it changes. Writes sit
	 * between beginInit and endInit so the model does not fire change events for them, and each
	 * change is sent to the client through update. A child that already holds the value is not
	 * recursed into.
	 */
	public static void checkChildren(IDataModel model, IClientViewProxy proxy, String propertyName, boolean mustInputValue, int row, String entryNumber) {
		long entryId = (Long)model.getEntryRowEntity(entryNumber, row).get(FIELD_ID);
		int count = model.getEntryRowCount(entryNumber);
		final DynamicObjectCollection entryEntity = model.getEntryEntity(entryNumber);
		for (int i = row + 1; i < count; i++) {
			// Example: if row 2 has id 100 and rows 3 and 5 have pid 100, both are set and then
			// scanned for their own children.
			if (entryId == (Long) ((DynamicObject)entryEntity.get(i)).get(FIELD_PID)) {
				if(mustInputValue != (Boolean)model.getValue(propertyName, i)){
					model.beginInit();
					model.setValue(propertyName, mustInputValue, i);
					model.endInit();
					update(proxy, propertyName, mustInputValue, i);
					checkChildren(model, proxy, propertyName, mustInputValue, i, entryNumber);
				}
			}
		}		
	}
	
	/**
	 * Finds the parent of row, the nearest earlier row whose id equals this row's pid, and decides
	 * whether the parent should follow. When setting true, the parent is set only once all its
	 * children are true; when setting false, it is cleared as soon as any child is not true. After
	 * each change it recurses upward, and it stops when the parent needs no change.
	 */
	public static void checkParent(IDataModel model, IClientViewProxy proxy, String propertyName, boolean val, int row, String entryNumber) {
		//父行
		long parentEntryId = (Long)model.getEntryRowEntity(entryNumber, row).get(FIELD_PID);
		final DynamicObjectCollection entryEntity = model.getEntryEntity(entryNumber);
		for (int i = row - 1; i >= 0; i--) {
			long entryId = (Long) ((DynamicObject)entryEntity.get(i)).get(FIELD_ID);
			if(parentEntryId == entryId) {
				if(val != (Boolean)model.getValue(propertyName, i)){
					//查找子
					int totalCount = 0; //子的个数
					int checkCount = 0; //子中勾中的个数
					//子
					int count = model.getEntryRowCount(entryNumber);
					// Counts the parent's children, including the row that started the check, and
					// how many of them are currently true.
					for(int j = i + 1; j < count; j++){
						if(entryId == (Long)model.getEntryRowEntity(entryNumber, j).get(FIELD_PID)){
							totalCount++;
							if(Boolean.TRUE.equals(model.getValue(propertyName, j))){
								checkCount++;
							}
						}
					}
					if(totalCount > 0){
						//true
						if(val && checkCount == totalCount ){
								model.beginInit(); //可能会触发其他相关字段事件
								model.setValue(propertyName, val, i);
								model.endInit();
								
			                    update(proxy, propertyName, val, i);
			                    //递归调用本方法检查父级
			                    checkParent(model, proxy, propertyName, val, i, entryNumber);
						}else if(!val && checkCount < totalCount){
								model.beginInit(); //可能会触发其他相关字段事件
								model.setValue(propertyName, val, i);
								model.endInit();
								
			                    update(proxy, propertyName, val, i);
			                    //递归调用本方法检查父级
			                    checkParent(model, proxy, propertyName, val, i, entryNumber);
						}else {
							return;
						}
					}else {
						return;
					}
				}
			}
		}
	}
	
	/**
	 * 更新前端分录数据
	 * @param proxy
	 * @param propertyName
	 * @param val
	 * @param i
	 */
	public static void update(IClientViewProxy proxy, String propertyName, boolean val, int i) {
		// Without a proxy only the model keeps the change and nothing is sent to the client.
		if (proxy == null){
			return;
		}
        // Builds an "u" client action of the form {k: entry key, fieldstates: [{r: row, v: value,
        // k: field}]}; the entry key is always TREEENTRYENTITY, not the entryNumber used by the
        // check methods.
        Map<String,Object> dataMap = new HashMap<String, Object>();
        dataMap.put("k", TREEENTRYENTITY);
        Map<String,Object> state = new HashMap<String, Object>();
        state.put("r", i);
        state.put("v", val);
        state.put("k", propertyName);
        dataMap.put("fieldstates", Collections.singletonList(state));
        proxy.addAction("u", dataMap);
	}

	/**
	 * 选中行包含末行，或树形分录中包含同级最后一行时，禁止下移
	 *
	 * @param iFormView
	 * @param entryKey
	 * @param rowIndex
	 * @return
	 */
	public static boolean notAllowMoveEntryDown(IFormView iFormView,String entryKey, int[] rowIndex) {
		// The view's data model is assumed to be an AbstractFormDataModel; the cast fails
		// otherwise.
		AbstractFormDataModel model = (AbstractFormDataModel) iFormView.getService(IDataModel.class);
		// rowIndex must not be empty, or getAsInt throws NoSuchElementException.
		int maxRow = (Arrays.stream(rowIndex).max()).getAsInt();
		int rowCount = model.getEntryRowCount(entryKey);
		// Example: with 5 rows and selection {1, 4}, maxRow 4 >= 4, so the move is refused.
		if(maxRow >= rowCount -1){
			iFormView.showTipNotification(ResManager.loadKDString("选中行包含末行，不允许移动。", "ImportTemplatePlugin_46", BOS_IMPORT));
			return true;
		}

		// 是否包含同级的最后一行
		boolean notAllowMoveEntryDown = false;
		EntryProp entryProp = (EntryProp) model.getProperty(entryKey);
		if (entryProp instanceof ITreeEntryProp) {
			// For a tree entry the move starts as blocked and is allowed only if some later row
			// shares the pid of the lowest selected row; the scan stops when getTreeEntryEntityRow
			// returns null. Example: maxRow has pid 10 and a later row has pid 10, so a sibling
			// exists below and the move is allowed. Only maxRow is checked, not every selected
			// row.
			notAllowMoveEntryDown = true;
			Object pid = model.getTreeEntryEntityRow(entryProp, maxRow).get("pid");

			for (int j = 1; model.getTreeEntryEntityRow(entryProp, (maxRow + j)) != null; j++) {
				if (pid.equals(model.getTreeEntryEntityRow(entryProp, (maxRow + j)).get("pid"))) {
					notAllowMoveEntryDown = false;
					break;
				}
			}
		}
		if (notAllowMoveEntryDown){
			iFormView.showTipNotification(ResManager.loadKDString("选中行包含末行，不允许移动。", "ImportTemplatePlugin_46", BOS_IMPORT));
		}
		return notAllowMoveEntryDown;
	}

	/**
	 * 上移时，首行不允许移动
	 *
	 * @param iFormView
	 * @param entryKey
	 * @param rowIndex
	 * @return
	 */
	public static boolean notAllowMoveEntryUp(IFormView iFormView,String entryKey, int[] rowIndex) {
		AbstractFormDataModel model = (AbstractFormDataModel) iFormView.getService(IDataModel.class);
		int minRow = (Arrays.stream(rowIndex).min()).getAsInt();
		// Selecting row 0 refuses the move; this notice passes 3000 as its extra argument.
		if(minRow <= 0){
			iFormView.showTipNotification(ResManager.loadKDString("选中行包含首行，不允许移动。", "ImportTemplatePlugin_45", BOS_IMPORT), 3000);
			return true;
		}

		boolean notAllowMoveEntryUp = false;
		EntryProp entryProp = (EntryProp) model.getProperty(entryKey);
		if (entryProp instanceof ITreeEntryProp) {
			Object pid = model.getTreeEntryEntityRow(entryProp, minRow).get("pid");
			// A non-root row, one whose pid is not "0", is blocked when the row just above is its
			// own parent, meaning it is the first child. Example: row 3 has pid 100 and row 2 has
			// primary key 100, so row 3 cannot move up.
			if (!pid.toString().equals("0") && pid.equals(model.getTreeEntryEntityRow(entryProp, minRow - 1).getPkValue())) {
				notAllowMoveEntryUp = true;
			}
		}
		if (notAllowMoveEntryUp){
			iFormView.showTipNotification(ResManager.loadKDString("选中行包含首行，不允许移动。", "ImportTemplatePlugin_45", BOS_IMPORT), 3000);
		}
		return notAllowMoveEntryUp;
	}

	/**
	 * 解析整数,不抛出异常。
	 * @param integerStr
	 * @param defaultIntegerValue
	 * @return
	 */
	public static int parseInt(String integerStr, int defaultIntegerValue) {
		// Null or unparsable text returns the default instead of throwing; for example
		// parseInt("42", 0) gives 42 and parseInt("x", 5) gives 5. Integer.parseInt does not trim,
		// so text with spaces also gives the default.
		if (integerStr == null) {
			return defaultIntegerValue;
		}
		try {
			return Integer.parseInt(integerStr);
		} catch (NumberFormatException ignore) {
			return defaultIntegerValue;
		}
	}

}
