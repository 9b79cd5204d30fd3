/*
 * Turns each imported row's source map into a populated data entity on the form's model and
 * records a result for every row. doProcess first marks each row as a modification or a new
 * record, depending on whether its prepared entity already has a primary key. It then walks the
 * rows: a row that the init event or the create step already failed gets a failure result, and
 * every other row has its entity loaded into the model and converted by an OperateDataConverter
 * between beginInit and endInit. The converter, the update-field set, the after-import flag and
 * the cancel-message merging all come from four injected functions, which must be set before
 * doProcess runs. On success the model's entity and its key are added to the result context.
 */
package kd.bos.form.impt.process.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.impt.ImportBillData;
import kd.bos.form.impt.ImportBillResult;
import kd.bos.form.impt.SingleBillResult;
import kd.bos.form.impt.process.AbstractImportDataProcess;
import kd.bos.form.impt.process.ImportDataProcessPriority;
import kd.bos.form.impt.process.ImportDataSaveFunction;
import kd.bos.form.operate.imptapi.ApiPropConvertContext;
import kd.bos.form.operate.imptapi.AttachmentFieldForImportDto;
import kd.bos.form.operate.imptapi.AttachmentPanelForImportDto;
import kd.bos.form.operate.imptapi.EntyRowMatchStyle;
import kd.bos.form.operate.imptapi.OperateDataConverter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ConvertDataEntityProcess extends AbstractImportDataProcess implements ImportDataSaveFunction {
    /**
     * The four functions below are filled only through the setters at the end of the class and are
     * called without null checks. A missing one fails inside conversion and is caught like any
     * other Throwable.
     */
    private Supplier<Set<String>> funcGetNeedUpdateFields;
    protected BiFunction<IDataModel, ApiPropConvertContext, OperateDataConverter> funcGetDataConverter;
    private Supplier<Boolean> funcIsFireAfterImportData;
    private BiConsumer<Map<Integer, List<String>>, Map<Integer, List<String>>> funcMergeCancelMessages;

    @Override
    public ImportDataProcessPriority priority() {
        return ImportDataProcessPriority.CONVERT_DATA_ENTITY;
    }

    @Override
    public final void doProcess() {
        // Tagging must come before conversion, because convertMapToDataEntity assigns a new key to
        // entities with an empty key. If it ran afterwards, every new row would look like a
        // modification.
        tagModifyAtImportBillData();
        convertData();
    }

    private void tagModifyAtImportBillData() {
        for (ImportBillData rowMapper : metadataContext.getImportBillDatas()) {
            DynamicObject dataEntity = metadataContext.getDataEntityByImportRowMapper(rowMapper);
            PKFieldProp pkProp = (PKFieldProp) dataEntity.getDataEntityType().getPrimaryKey();
            Object pkValue = dataEntity.getPkValue();
            // compareValue returning true is treated as an empty key, and the same test triggers
            // id generation in convertMapToDataEntity. A row is therefore tagged as a modification
            // only when its entity already has a key.
            rowMapper.setModifyTag(!pkProp.getValueComparator().compareValue(pkValue));
        }
    }

    /**
     * 本类的核心业务意义所在
     */
    protected void convertData() {
        // 获取初始的单据主键的属性对象，后面要多处使用这个变量
        PKFieldProp pkProp = (PKFieldProp) formView.getModel().getDataEntityType().getPrimaryKey();
        // 迭代所有的数据包，逐个切换到模型上进行转换
        for (ImportBillData rowMapper : metadataContext.getImportBillDatas()) {
            // The result is registered under the row index before validation, so failed rows also
            // appear. convertMapToDataEntity later looks up this same entry to add attachments.
            SingleBillResult billResult = new SingleBillResult();
            billResult.setDIndex(rowMapper.getRowIndex());
            resultContext.addSingleBillResult(rowMapper.getRowIndex(), billResult);

            // 检索流程失败，或者初始化数据事件处理失败
            if (!validateBeforeConvertMapToDataEntity(pkProp, rowMapper, billResult)) {
                // 把失败信息记录到 billResult
                buildBillResult(pkProp, billResult, false);
                // Failed rows skip the model switch, so the model still holds whichever entity it
                // held before.
                continue;
            }
            // 把模型的数据包替换成当前行需要处理的数据包
            this.switchModelDataEntity(rowMapper);
            // 映射并转换数据包
            boolean success = this.convertMapToDataEntityWithException(rowMapper);

            // 映射并转换完成后，把结果记录到 SingleBillResult 实例上
            buildBillResult(pkProp, billResult, success);
        }
    }

    /**
     * 映射并转换数据包前，先校验一下是否已经失败了。出现失败的情景有：<br />
     * <ul>
     *     <li>事件处理类中出现失败</li>
     *     <li>检索流程失败</li>
     * </ul>
     */
    private boolean validateBeforeConvertMapToDataEntity(PKFieldProp pkProp, ImportBillData rowMapper, SingleBillResult billResult) {
        if (metadataContext.getInitImportDataEventArgs() != null) {
            // Cancel messages raised by the initialization event are looked up by the row number
            // from the source map, not by the row index.
            Map<Integer, List<String>> cancelMessage = metadataContext.getInitImportDataEventArgs().getCancelMessage(getRowNumFormRowMapper(rowMapper));
            if (cancelMessage != null && cancelMessage.size() > 0) {
                OperationResult operationResult = buildInitResult(cancelMessage);
                resultContext.setResultForConvertMapToDataEntity(operationResult);
                return false;
            }
        }
        // A failure from the create step becomes this row's conversion failure, so the row is
        // never converted.
        ImportBillResult resultForCreateDataEntity = resultContext.getResultForCreateDataEntity(rowMapper.getRowIndex());
        if (resultForCreateDataEntity != null && !resultForCreateDataEntity.isSuccess()) {
            resultContext.setResultForConvertMapToDataEntity(resultForCreateDataEntity.convertToOperationResult());
            return false;
        }
        return true;
    }

    private int getRowNumFormRowMapper(ImportBillData rowMapper) {
        // 从源数据中获取行号，缺省为 3
        return (Integer) rowMapper.getSourceObj().getOrDefault("rowNum", 3);
    }

    /**
     * 根据映射转换的结果构建单行导入结果：失败时记录错误信息，成功时收集数据包与内码。
     */
    private void buildBillResult(PKFieldProp pkProp, SingleBillResult billResult, boolean success) {
        if (!success) {
            billResult.setSuccess(false);
            // The message is read from a single shared slot in the result context that is
            // overwritten for each row. This method must therefore run right after that row's
            // validation or conversion.
            String msg = resultContext.getResultForConvertMapToDataEntity().getMessage();
            // A message wrapped in braces is taken to be the JSON error map written by
            // buildInitResult and is parsed back into a map. If parsing throws, the raw text is
            // kept as the message instead.
            if (msg != null && msg.startsWith("{") && msg.endsWith("}")) {
                try {
                    billResult.setConvertResult(JSONObject.parseObject(msg, HashMap.class));
                } catch (Exception e) {
                    log.warn(String.format("appid:%s", metadataContext.getAppId()), e);
                    billResult.setMessage(msg);
                }
            } else {
                billResult.setMessage(msg);
            }
            return;
        }
        // 导入数据包成功，收集成功数据
        billResult.setSuccess(true);
        DynamicObject billObj = formView.getModel().getDataEntity(true);
        // At this point the model holds the converted entity for this row. Its key is non-null for
        // Long and Varchar keys, because convertMapToDataEntity generates one when the key is
        // empty, and the toString call below depends on that.
        billResult.setId(pkProp.getValueFast(billObj));
        resultContext.addBillObj(billObj);
        resultContext.addPkId(billResult.getId().toString());
    }

    private void switchModelDataEntity(ImportBillData rowMapper) {
        DynamicObject dataEntity = metadataContext.getDataEntityByImportRowMapper(rowMapper);
        // The row's prepared entity replaces the model's data inside an init bracket, the same
        // bracket used later to pause model events during conversion.
        formView.getModel().beginInit();
        formView.getModel().createNewData(dataEntity);
        formView.getModel().endInit();
    }

    // 以下是真正的 convertMapToDataEntity 方法相关的代码

    /**
     * 执行映射与转换，并把异常转换为失败结果
     */
    protected boolean convertMapToDataEntityWithException(ImportBillData rowMapper) {
        // Stays false if conversion throws, so every exception path reports a failed row.
        boolean result = false;
        try {
            // 进入初始化状态，暂停模型事件
            formView.getModel().beginInit();
            // 真正的映射与转换实现方法
            result = this.convertMapToDataEntity(rowMapper);
        } catch (KDBizException bizExp) {
            // A business exception becomes a failure result carrying its message. This includes
            // the JSON error map that convertMapToDataEntity throws when the converter reported
            // errors.
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            operationResult.setMessage(bizExp.getMessage());
            resultContext.setResultForConvertMapToDataEntity(operationResult);
            return result;
        } catch (Throwable exp) {
            // When stack traces are enabled the error is rethrown. It then escapes the row loop in
            // convertData and ends the whole batch instead of failing a single row.
            if (SystemParamServiceHelper.isShowStackTrace()) {
                throw exp;
            }

            log.warn(exp);

            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            // Any other error is logged and replaced by a generic localized message, so the caller
            // never sees the raw exception text.
            operationResult.setMessage(ResManager.loadKDString("保存解析数据包失败，请查日志分析。", "AbstractSave_0", "bos-import"));
            resultContext.setResultForConvertMapToDataEntity(operationResult);
            return result;
        } finally {
            // 结束初始化状态
            formView.getModel().endInit();
        }
        // Reached only when convertMapToDataEntity returns normally; false then means an import
        // event canceled the row or the row carried error data.
        return result;
    }

    /**
     * <pre>
     * 按时序列出映射与转换数据包的主要步骤。
     * 里面值得关注的是：
     *  {@code convert.getModelEventProxy()} 获取模型事件代理
     *  {@code convert.filterBasedatas} 转换基础资料
     *  {@code OperateDataConverter#setNeedUpdateFields} 设置需要更新的属性 (UpdateFilters)
     *  {@code OperateDataConverter#beginNewBill} 初始化新的单据数据转换
     * </pre>
     */
    private boolean convertMapToDataEntity(ImportBillData rowMapper) {

        // 获取更新字段集合
        Set<String> needUpDateFields = funcGetNeedUpdateFields.get();
        //获取转换器
        OperateDataConverter convert = getOperateDataConverter();
        //初始化新的单据数据转换器
        convert.beginNewBill(getRowNumFormRowMapper(rowMapper));
        // 获取单据主键
        PKFieldProp pkProp = (PKFieldProp) formView.getModel().getDataEntityType().getPrimaryKey();
        Object pkValue = formView.getModel().getDataEntity().getPkValue();
        // An empty key gets a fresh global long id or string id, depending on the key property's
        // type. Any other key type is left empty.
        if (pkProp.getValueComparator().compareValue(pkValue)) {
            if (pkProp instanceof LongProp) {
                formView.getModel().getDataEntity().set(pkProp, DBServiceHelper.genGlobalLongId());
            } else if (pkProp instanceof VarcharProp) {
                formView.getModel().getDataEntity().set(pkProp, DBServiceHelper.genStringId());
            }
        }
        // The modify tag set in tagModifyAtImportBillData tells the converter whether it is
        // updating an existing entity or filling a new one.
        convert.setModify(rowMapper.isModifyTag());
        convert.setNeedUpdateFields(needUpDateFields);
        convert.setDataConvertOrder(metadataContext.getDataConvertOrder());
        // This flag is removed only on the success path, after clearNoDataRow; a cancel or an exception
        // returns with it still set.
        formView.getModel().putContextVariable("IGNORE_RELOADDATAMODEL", Boolean.valueOf(true));
        // The converter's own per-row error map. Cancel messages from both import events are
        // merged into it, and buildInitResult serializes it.
        Map<Integer, List<String>> contextErrorMap = convert.getContextErrorInfo();
        boolean isForUpdateMultiLang = metadataContext.isForUpdateMultiLangFields();
        // The after-import event fires only when the injected flag allows it and the import is not
        // a multi-language field update. A before-import handler can then turn it off as well.
        boolean fireAfterImportData = this.funcIsFireAfterImportData.get() && !isForUpdateMultiLang;
        ModelEventProxy eventProxy = convert.getModelEventProxy();
        if (eventProxy != null && !isForUpdateMultiLang) {
            BeforeImportDataEventArgs eventArgs = new BeforeImportDataEventArgs(formView.getModel(), rowMapper.getSourceObj(), convert.getBasePKs(), this.metadataContext.getOptions());
            eventProxy.fireBeforeImportData(eventArgs);
            // A before-import handler may change whether the converter checks importability, and
            // may cancel the row. A cancel returns false before any field is converted.
            convert.setCheckImportable(eventArgs.isCheckImportable());
            fireAfterImportData = (fireAfterImportData && eventArgs.isFireAfterImportData());
            if (eventArgs.isCancel()) {
                funcMergeCancelMessages.accept(eventArgs.getCancelMessages(), contextErrorMap);
                OperationResult operationResult = buildInitResult(contextErrorMap);
                resultContext.setResultForConvertMapToDataEntity(operationResult);
                return false;
            }
        }
        boolean overrideEntry = this.metadataContext.isOverrideEntry();
        // If the import is a multi-language update, entry rows are matched by primary key. A
        // modification without the override-entry option is also matched by key, and a new record
        // is matched by position. A modification with the override option leaves the converter's
        // match style unchanged.
        if (isForUpdateMultiLang || (convert.isModify() && !overrideEntry)) {
            convert.setEntyRowMatchStyle(EntyRowMatchStyle.PrimaryKey);
        } else if (!convert.isModify()) {
            // 新增的单据按位置匹配分录行
            convert.setEntyRowMatchStyle(EntyRowMatchStyle.Postion);
        }
        // Basedata fields are resolved and their keys cached before complex properties are
        // converted. All three calls work on the model's current entity, starting at level 0.
        convert.filterBasedatas(rowMapper.getSourceObj(), formView.getModel().getDataEntity(), 0);
        convert.cacheBasedataPKIds();
        convert.convertComplexProperty(rowMapper.getSourceObj(), formView.getModel().getDataEntity(), 0);
        List<AttachmentPanelForImportDto> attachmentPanelTempUrlList = convert.getAttachmentPanelTempUrlList();
        Set<AttachmentFieldForImportDto> attachmentFieldPkSet = convert.getAttachmentFieldPkSet();
        // Attachments found during conversion are appended to the row's SingleBillResult
        // registered in convertData. A missing entry for the row index would throw a
        // NullPointerException here.
        this.resultContext.getSingleBillResult().get(rowMapper.getRowIndex()).getAttachmentPanelTempUrlList().addAll(attachmentPanelTempUrlList);
        this.resultContext.getSingleBillResult().get(rowMapper.getRowIndex()).getAttachmentFieldPkSet().addAll(attachmentFieldPkSet);
        // Rows marked with _ERROR_DATA_ skip the after-import event and end with a failed result,
        // returning false.
        boolean errorOccurred = (rowMapper.getSourceObj().get("_ERROR_DATA_") != null);
        if (!errorOccurred && eventProxy != null && fireAfterImportData) {
            ImportDataEventArgs eventArgs = new ImportDataEventArgs(formView.getModel(), rowMapper.getSourceObj(), convert.getBasePKs(), this.metadataContext.getOptions());
            eventProxy.fireAfterImportData(eventArgs);
            if (eventArgs.isCancel()) {
                funcMergeCancelMessages.accept(eventArgs.getCancelMessages(), contextErrorMap);
                OperationResult operationResult = buildInitResult(contextErrorMap);
                resultContext.setResultForConvertMapToDataEntity(operationResult);
                return false;
            }
        }
        // Reached only when neither event cancelled the row.
        formView.getModel().clearNoDataRow();
        formView.getModel().removeContextVariable("IGNORE_RELOADDATAMODEL");
        // If the converter collected errors, they are thrown as a KDBizException carrying the JSON
        // map. convertMapToDataEntityWithException turns that into a failed row whose message
        // buildBillResult parses back into a map.
        OperationResult initResult = buildInitResult(contextErrorMap);
        if (!initResult.isSuccess() && StringUtils.isNotBlank(initResult.getMessage()))
            throw new KDBizException(initResult.getMessage());
        // A row marked with the error flag but without collected messages is still stored as a
        // failure.
        if (errorOccurred)
            initResult.setSuccess(false);
        resultContext.setResultForConvertMapToDataEntity(initResult);
        return !errorOccurred;
    }

    protected OperateDataConverter getOperateDataConverter() {
        // No converter context is passed here. The fast subclass overrides this method to supply
        // one.
        return funcGetDataConverter.apply(formView.getModel(), null);
    }

    private OperationResult buildInitResult(Map<Integer, List<String>> contextErrorMap) {
        OperationResult initResult = new OperationResult();
        // An empty map leaves the result as newly built, with no message. Otherwise the map is
        // stored as a JSON message and the result is marked failed.
        if (!contextErrorMap.isEmpty()) {
            initResult.setSuccess(false);
            initResult.setMessage(JSONObject.toJSONString(contextErrorMap));
        }
        return initResult;
    }

    /**
     * 以下提供外部依赖注入入口，主要是由外部插件流程注入下面的函数接口
     */
    @Override
    public void setFuncGetNeedUpdateFields(Supplier<Set<String>> funcGetNeedUpdateFields) {
        this.funcGetNeedUpdateFields = funcGetNeedUpdateFields;
    }

    @Override
    public void setFuncGetDataConverter(BiFunction<IDataModel, ApiPropConvertContext, OperateDataConverter> funcGetDataConverter) {
        this.funcGetDataConverter = funcGetDataConverter;
    }

    @Override
    public void setFuncIsFireAfterImportData(Supplier<Boolean> funcIsFireAfterImportData) {
        this.funcIsFireAfterImportData = funcIsFireAfterImportData;
    }

    @Override
    public void setFuncMergeCancelMessages(BiConsumer<Map<Integer, List<String>>, Map<Integer, List<String>>> funcMergeCancelMessages) {
        this.funcMergeCancelMessages = funcMergeCancelMessages;
    }
}
