/*
 * Prepares one incoming data package as a model entity for a save API and reports the outcome as
 * an OperationResult. resolve passes the subclass's prepareDataEntity a callback that assigns or
 * keeps the primary key, fires the before- and after-import events and converts the source map
 * into the model through a shared OperateDataConverter. Settings come from requestData: the
 * "option" map, the "updateFields" list and "appid". Errors are gathered as a map from row number
 * to messages and written as JSON into the result message. The converter, the update-field set and
 * the permission result are each built on first use and then reused for every later package.
 */
package kd.bos.form.impt;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.operate.webapi.OperationApi;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.imptapi.ApiPropConvertContext;
import kd.bos.form.operate.imptapi.EntyRowMatchStyle;
import kd.bos.form.operate.imptapi.OperateDataConverter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 数据 保存父类
 *
 *
 */
public abstract class AbstractSave extends OperationApi {
	
    private static final Log log = LogFactory.getLog(AbstractSave.class);

    /**
     * 组装数据，关键字段
     */
    protected static final String OPTION_NAME = "option";
    /**
     * Read by getDataConverter from the option map, where its value must be a Boolean because of
     * the cast there.
     */
    protected static final String OPTION_IMPORTMODE = "importmode";

    // 可修改字段
    private static final String OPTION_UPDATEFIELDS = "updateFields";

    private static final String OPTION_FIREPROPCHANGED = "firePropChanged";
    
    private static final String OPTION_FIREAFTERIMPORTDATA = "fireAfterImportData";

    /**
     * Handed to the converter for every package; left empty here for subclasses to fill.
     */
    protected List<String> dataConvertOrder = new ArrayList<String>();

    /**
     * Created on the first getDataConverter call and kept for later packages, so its base data
     * caches grow until updateLocaleCache stores them.
     */
    private OperateDataConverter dataConverter;
    /**
     * When set, resolve checks it first and returns its cancel messages for a row number instead
     * of converting that package.
     */
    protected InitImportDataEventArgs initImportDataEventArgs;

    private Set<String> needUpDateFields;
    
    private HasPermDimObjResult hasPermOrgResult;


    /**
     * Subclasses load or create the entity in model and run initAction to convert the package;
     * rowIndex is the index resolve receives.
     */
    protected abstract OperationResult prepareDataEntity(IDataModel model, Map<String, Object> billData, int rowIndex, Supplier<OperationResult> initAction);

    @SuppressWarnings("unchecked")
	protected Set<String> getNeedUpdateFields() {
        // Filled once, so later changes to "updateFields" in requestData are not seen; null or
        // blank entries are dropped and duplicates collapse into one.
        if (needUpDateFields == null) {
            needUpDateFields = new HashSet<>();
            List<String> _needUpDateFields = (List<String>) this.requestData.get(OPTION_UPDATEFIELDS);
            if (_needUpDateFields != null) {
                for (String str : _needUpDateFields) {
                    if (StringUtils.isNotBlank(str)) {
                        needUpDateFields.add(str);
                    }
                }
            }
        }
        return needUpDateFields;
    }
    
    public HasPermDimObjResult getHasPermOrgResult() {
    	// Fetched once per instance for the current user and the request's "appid"; Long.parseLong
    	// throws NumberFormatException if the user id is not numeric.
    	if(hasPermOrgResult == null) {
    		PermissionService permService = (PermissionService)(ServiceFactory.getService(PermissionService.class));
    		hasPermOrgResult=permService.getHasPermDimObjs(
			Long.parseLong(RequestContext.get().getUserId()),
			(String)requestData.get("appid"),
			formId, "47150e89000000ac");
    	}
    	return hasPermOrgResult;
    }

    /**
     * 是否启用表单事件触发
     */
    @SuppressWarnings("unchecked")
	protected boolean isFirePropChanged() {
        Map<String, Object> _option = (Map<String, Object>) this.requestData.get(OPTION_NAME);
        // Defaults to false; only a non-blank value that Boolean.parseBoolean reads as true turns
        // it on, so "TRUE" gives true but "yes" or "1" give false.
        boolean firePropChanged = false;
        if (_option != null && _option.containsKey(OPTION_FIREPROPCHANGED)) {
            Object paramValue = _option.get(OPTION_FIREPROPCHANGED);
            if (StringUtils.isBlank(paramValue))
                firePropChanged = false;
            else
                firePropChanged = (Boolean.parseBoolean(paramValue.toString()));
        }
        return firePropChanged;
    }
    
    /**
     * 是否触发“导入数据后”事件
     */
    @SuppressWarnings("unchecked")
	protected boolean isFireAfterImportData() {
        Map<String, Object> _option = (Map<String, Object>) this.requestData.get(OPTION_NAME);
        // Defaults to true; a missing option map, a missing key or a blank value all keep it on,
        // and only a non-blank value other than "true" in any case turns it off, e.g. "0" gives
        // false.
        boolean fireAfterImportData = true;
        if (_option != null) {
        	Object paramValue = _option.get(OPTION_FIREAFTERIMPORTDATA);
        	fireAfterImportData = StringUtils.isBlank(paramValue) || Boolean.parseBoolean(paramValue.toString());
        }
        return fireAfterImportData;
    }


    protected OperateDataConverter getDataConverter(IDataModel model, ApiPropConvertContext apiPropConvertContext) {
        // apiPropConvertContext only matters on the first call; later calls return the existing
        // converter whatever is passed.
        if (dataConverter == null) {
            String entityNumber= model.getDataEntityType().getName();
            Map<BasedataItem, Object> cacheBasePKs = ApiServiceLocalCache.getBasePKs(entityNumber);
            Map<String, Map<Object, DynamicObject>> cacheBaseObjs = ApiServiceLocalCache.getBaseOBJs(entityNumber);
            dataConverter = new OperateDataConverter(model, cacheBasePKs, cacheBaseObjs,apiPropConvertContext);
            @SuppressWarnings("unchecked")
			Map<String, Object> option = (Map<String, Object>) this.requestData.get(OPTION_NAME);
            // A present "importmode" key mapped to null makes the unboxing throw
            // NullPointerException, and a non-Boolean value throws ClassCastException.
            boolean importMode = option != null && (Boolean) option.getOrDefault(OPTION_IMPORTMODE, false);
            dataConverter.setImportMode(importMode);
            dataConverter.setHasPermResult(getHasPermOrgResult());
            if (this.requestData.containsKey("formShowParameterAppId")) {
                dataConverter.setContextFormShowParameterAppId((String) this.requestData.get("formShowParameterAppId"));
            }
        }
        return dataConverter;
    }

    /**
     * Stores the converter's collected base data caches under formId; does nothing when no
     * converter has been built yet.
     */
    protected void updateLocaleCache(IDataModel model) {
        if (dataConverter != null) {
            ApiServiceLocalCache.putBasePKs(formId, dataConverter.getBasePKs());
            ApiServiceLocalCache.putBaseOBJs(formId, dataConverter.getBaseObjs());
        }
    }

    /**
     * Returns a new empty map on each call; resolve reads "ForUpdateMultiLangFields" and
     * "OverrideEntry" from it and passes it to both import events.
     */
    protected Map<String, Object> getOption(){
        return new HashMap<>();
    }
    /**
     * 解析数据包
     *
     * @param sourceData 源数据
     */
    protected OperationResult resolve(IDataModel model, Map<String, Object> sourceData, int indexOfData) {

        // Falls back to 3 when the package has no "rowNum"; a stored value that is not an Integer
        // fails the cast.
        int entityRowNum = (int) sourceData.getOrDefault("rowNum", 3);

        // 初始化导入时已取消的数据包直接返回取消信息
        if (this.initImportDataEventArgs != null) {
            Map<Integer, List<String>> cancelMessage = this.initImportDataEventArgs.getCancelMessage(entityRowNum);
            if (cancelMessage != null && cancelMessage.size() > 0) {
                return buildInitResult(cancelMessage);
            }
        }

        OperationResult result = null;
        // A KDBizException becomes a failed result carrying its message; any other Throwable is
        // rethrown when stack traces are shown, otherwise logged and replaced by a generic failure
        // message.
        try {
            result = prepareDataEntity(model, sourceData, indexOfData, () -> {
                Set<String> needUpdateFields = getNeedUpdateFields();
                OperateDataConverter convert = getDataConverter(model, null);
                convert.beginNewBill(entityRowNum);
                PKFieldProp pkProp = (PKFieldProp) model.getDataEntityType().getPrimaryKey();
                Object pkValue = model.getDataEntity().getPkValue();
                // A false compareValue is taken as the entity already having a key, so the package
                // modifies it; otherwise a new id is generated for Long or Varchar keys, and any
                // other key type is left unset.
                if (!pkProp.getValueComparator().compareValue(pkValue)) {
                    convert.setModify(true);
                } else {// 如果数据包内没有主键值，生成一个新的主键。
                    convert.setModify(false);
                    if(pkProp instanceof LongProp) {
                    	model.getDataEntity().set(pkProp, DBServiceHelper.genGlobalLongId());
                    }else if(pkProp instanceof VarcharProp) {
                    	model.getDataEntity().set(pkProp, DBServiceHelper.genStringId());
                    }
                }
                convert.setNeedUpdateFields(needUpdateFields);
                convert.setDataConvertOrder(dataConvertOrder);
                // Set for the length of the conversion and removed again before the final result
                // is built.
                model.putContextVariable("IGNORE_RELOADDATAMODEL", Boolean.TRUE);
                Map<Integer, List<String>> contextErrorMap = convert.getContextErrorInfo();

                //创建合并参数
            	Map<String, Object> option = getOption();
                boolean isForUpdateMultiLang = Boolean.TRUE.equals(option.get("ForUpdateMultiLangFields"));
                boolean overrideEntry = Boolean.TRUE.equals(option.get("OverrideEntry"));
                // A multi-language update skips both the before-import and after-import events.
                boolean fireAfterImportData = this.isFireAfterImportData() && !isForUpdateMultiLang;

                ModelEventProxy eventProxy = convert.getModelEventProxy();
                if (eventProxy != null && !isForUpdateMultiLang) {
                    BeforeImportDataEventArgs eventArgs = new BeforeImportDataEventArgs(model,
                            sourceData, convert.getBasePKs(),option);
                    eventProxy.fireBeforeImportData(eventArgs);
                    // The before-import handler can turn off the importable check and the
                    // after-import event, or cancel the package with its own messages.
                    convert.setCheckImportable(eventArgs.isCheckImportable());
                    fireAfterImportData = fireAfterImportData && eventArgs.isFireAfterImportData();
                    if (eventArgs.isCancel()) {// 如果事件中中断数据包导入
                        mergeCancelMessages(eventArgs.getCancelMessages(), contextErrorMap);
                        return buildInitResult(contextErrorMap);
                    }
                }
                // Entry rows match by primary key for multi-language updates or for a modify
                // without OverrideEntry, and by position for a new bill; a modify with
                // OverrideEntry leaves the converter's current match style.
                if (isForUpdateMultiLang || (convert.isModify() && !overrideEntry)) {
                    // 多语更新或修改（不覆盖分录）场景，分录行按主键匹配
                    convert.setEntyRowMatchStyle(EntyRowMatchStyle.PrimaryKey);
                } else if(!convert.isModify()) {
                    convert.setEntyRowMatchStyle(EntyRowMatchStyle.Postion);
                }

                // Base data filtering and key caching run before the property conversion, all
                // starting from the entity root.
                convert.filterBasedatas(sourceData, model.getDataEntity(), 0);
                convert.cacheBasedataPKIds();
                convert.convertComplexProperty(sourceData, model.getDataEntity(), 0);
                // When the conversion leaves "_ERROR_DATA_" in the package, the after-import event
                // is skipped and the result fails even if the error map is empty.
                boolean hasErrData = sourceData.get("_ERROR_DATA_") != null;
                if(!hasErrData && eventProxy != null && fireAfterImportData) {
         	       	ImportDataEventArgs eventArgs = new ImportDataEventArgs(model, sourceData, convert.getBasePKs(),option);
           			eventProxy.fireAfterImportData(eventArgs);
           			if(eventArgs.isCancel()) {
           				mergeCancelMessages(eventArgs.getCancelMessages(), contextErrorMap);
           				return buildInitResult(contextErrorMap);
           			}
        		}
                model.clearNoDataRow();
                model.removeContextVariable("IGNORE_RELOADDATAMODEL");
                OperationResult initResult = buildInitResult(contextErrorMap);
                if (hasErrData) {
                    initResult.setSuccess(false);
                }
                return initResult;
            });
        } catch (KDBizException bizExp) {
            result = new OperationResult();
            result.setSuccess(false);
            result.setMessage(bizExp.getMessage());
        } catch (Throwable exp) {
            if (SystemParamServiceHelper.isShowStackTrace()) {
                throw exp;
            } else {
                log.warn(exp);
                result = new OperationResult();
                result.setSuccess(false);
                result.setMessage(ResManager.loadKDString("保存解析数据包失败，请查日志分析。", "AbstractSave_0", "bos-import",
                        new Object[0]));
            }
        }
        return result;
    }

    /**
     * 将取消消息合并到错误消息中
     *
     * @param cancelMessages 取消消息
     * @param contextErrorMap 错误消息
     */
    protected void mergeCancelMessages(Map<Integer, List<String>> cancelMessages, Map<Integer, List<String>> contextErrorMap) {
        // Appends each cancel row's messages to that row's list, creating the list when the row
        // has none yet.
        if (!cancelMessages.isEmpty()){
            for (Map.Entry<Integer, List<String>> entry : cancelMessages.entrySet()) {
                List<String> errlist = contextErrorMap.get(entry.getKey());
                if (errlist == null) {
                    errlist = new ArrayList<>();
                    contextErrorMap.put(entry.getKey(), errlist);
                }
                errlist.addAll(entry.getValue());
            }
        }else{
            // A cancel without messages stores one generic message under row 0, replacing any list
            // already there.
            List<String> list = new ArrayList<>(1);
            list.add(ResManager.loadKDString("插件取消导入本单", "AbstractSave_1", "bos-import",
                    new Object[0]));
            contextErrorMap.put(0, list);
        }
    }

    /**
     * Fails only when the map has entries, with the message as JSON such as {"3":["msg"]}; an
     * empty map gives a fresh OperationResult with no message set.
     */
    private OperationResult buildInitResult(Map<Integer, List<String>> contextErrorMap) {
        OperationResult initResult = new OperationResult();
        if (!contextErrorMap.isEmpty()) {
            initResult.setSuccess(false);
            initResult.setMessage(JSONObject.toJSONString(contextErrorMap));
        }
        return initResult;
    }


    /**
     * Returns the full printed stack trace as text; the IOException that closing the writers could
     * declare is rethrown unchecked.
     */
    public String formatException(Throwable exception) {
        try {
            try (StringWriter stringWriter = new StringWriter();
                 PrintWriter printWriter = new PrintWriter(stringWriter)) {
                exception.printStackTrace(printWriter);
                StringBuffer buffer = stringWriter.getBuffer();
                return buffer.toString();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected void clearInitImportDataArgs() {
        this.initImportDataEventArgs = null;
    }

    protected void setInitImportDataEventArgs(InitImportDataEventArgs args) {
        this.initImportDataEventArgs = args;
    }


}
