/*
 * Drives per-bill import conversion from source row maps into DynamicObjects. Nearly all state
 * lives in an ApiPropConvertContext, so most accessors just pass through to it. beginNewBill(int)
 * resets per-bill state, and filterBasedatas lets each converter pre-read a row through
 * beginParseValue and registers keys of new basedata. cacheBasedataPKIds then calls endParseValue
 * once per converter in convert-seq order, and convertComplexProperty writes the values with
 * setValue. Errors accumulate in the context, keyed by Excel row.
 */
package kd.bos.form.operate.imptapi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.plugin.importentry.model.ImportEntryTypeEnum;
import kd.bos.permission.api.HasPermDimObjResult;

import org.apache.commons.collections4.BidiMap;

public class OperateDataConverter {

    private final IDataModel model;
    private ModelEventProxy modelEventProxy;
    /**
     * This is the model entity's primary key, read once at construction and used by cacheCurrId to
     * read or assign ids on basedata rows.
     */
    private final PKFieldProp pkFieldProp;
    private ApiPropConvertContext context;
    /**
     * The initial empty list is kept only here; the context receives an order only through
     * setDataConvertOrder.
     */
    private List<String> dataConvertOrder = new ArrayList<>();

    @Deprecated
    public OperateDataConverter(IDataModel model) {
        // Passes null basePKs to the two-argument constructor.
        this(model, null);
    }

    public OperateDataConverter(IDataModel model, Map<BasedataItem, Object> basePKs) {
        this.model = model;
        this.modelEventProxy = model.getService(ModelEventProxy.class);
        this.context = new ApiPropConvertContext(model, this.modelEventProxy, basePKs);
        this.pkFieldProp = (PKFieldProp) this.model.getDataEntityType().getPrimaryKey();
    }

    public OperateDataConverter(IDataModel model, Map<BasedataItem, Object> basePKs, Map<String, Map<Object, DynamicObject>> baseObjs) {
        this.model = model;
        this.modelEventProxy = model.getService(ModelEventProxy.class);
        this.context = new ApiPropConvertContext(model, this.modelEventProxy, basePKs, baseObjs);
        this.pkFieldProp = (PKFieldProp) this.model.getDataEntityType().getPrimaryKey();
    }

    /**
     * A supplied context is shared as is, and in that case basePKs and baseObjs are ignored; a
     * null context gets a fresh one built from them.
     */
    public OperateDataConverter(IDataModel model, Map<BasedataItem, Object> basePKs, Map<String, Map<Object, DynamicObject>> baseObjs, ApiPropConvertContext apiPropConvertContext) {
        this.model = model;
        this.modelEventProxy = model.getService(ModelEventProxy.class);
        this.context = apiPropConvertContext;
        if (apiPropConvertContext == null) {
            this.context = new ApiPropConvertContext(model, this.modelEventProxy, basePKs, baseObjs);
        }
        this.pkFieldProp = (PKFieldProp) this.model.getDataEntityType().getPrimaryKey();
    }

    public void setHasPermResult(HasPermDimObjResult hasPermResult) {
        this.context.setHasPermResult(hasPermResult);
    }

    public boolean isModify() {
        return this.context.isModify();
    }

    public void setModify(boolean modify) {
        this.context.setModify(modify);
    }

    public Set<String> getNeedUpdateFields() {
        return this.context.getNeedUpdateFields();
    }

    public void setNeedUpdateFields(Set<String> needUpdateFields) {
        this.context.setNeedUpdateFields(needUpdateFields);
    }

    public EntyRowMatchStyle getEntyRowMatchStyle() {
        return this.context.getEntyRowMatchStyle();
    }

    public void setEntyRowMatchStyle(EntyRowMatchStyle entyRowMatchStyle) {
        this.context.setEntyRowMatchStyle(entyRowMatchStyle);
    }


    public boolean isImportMode() {
        return this.context.isImportMode();
    }

    public void setImportMode(boolean importMode) {
        this.context.setImportMode(importMode);
    }

    public Long getMainOrgId() {
        return this.context.getMainOrgId();
    }

    public Map<BasedataItem, Object> getBasePKs() {
        return this.context.getBasePKs();
    }

    public Map<String, Map<Object, DynamicObject>> getBaseObjs() {
        return this.context.getBaseObjs();
    }

    public List<AttachmentPanelForImportDto> getAttachmentPanelTempUrlList() {
        return this.context.getAttachmentPanelTempUrlList();
    }

    public Set<AttachmentFieldForImportDto> getAttachmentFieldPkSet() {
        return this.context.getAttachmentFieldAttPkSet();
    }

    @Deprecated
    public void beginNewBill() {
        this.context.setMainOrgId(null);
        this.context.clearErrorInfos();
    }

    /**
     * 每次开始处理新单据时执行
     *
     * @param excelSeq 当前Excel文件的行号
     */
    public void beginNewBill(int excelSeq) {
        // The main org is cleared so that the new bill sets its own.
        this.context.setMainOrgId(null);
        this.context.clearErrorInfos();
        // Later errors are reported against this Excel row.
        this.context.setEntityExcelRowIndex(excelSeq);
        // Attachments collected for the previous bill are dropped here, so none carry over.
        this.context.getAttachmentPanelTempUrlList().clear();
        this.context.getAttachmentFieldAttPkSet().clear();
        // 清除FlexValueReader上下文
        clearFlexValueReaderContext();
    }

    private void clearFlexValueReaderContext() {
        // Each flex converter held by the context loses its reader, so a reader built for the
        // previous bill is not reused.
        for (IApiPropConverter propConverter : context.getPropConverters().values()) {
            if (propConverter instanceof ApiFlexPropConverter) {
                ((ApiFlexPropConverter) propConverter).setFlexValueReader(null);
            }

        }

    }

    public void filterBasedatas(Map<String, Object> sourceObj, DynamicObject targetObj, int rowIndex) {
        // The row mapper is built with a null third argument; only the source, the target and the
        // row index are supplied.
        RowMapper currRowMapper = new RowMapper(sourceObj, targetObj, null, rowIndex);

        // The context supplies this row's items, each pairing a converter with its cell value, in
        // the context's chosen order.
        List<ApiPropConvertItem> fieldItems = this.context.sortPropConverters(this.context.getModel().getDataEntityType(), sourceObj);
        for (ApiPropConvertItem fieldItem : fieldItems) {
            fieldItem.getPropConverter().beginParseValue(currRowMapper, fieldItem.getValue());
        }

        // This runs after every converter has seen the row.
        cacheCurrId(sourceObj, targetObj);
    }

    public void cacheBasedataPKIds() {
        // The values are copied so that sorting does not touch the context's map. They are sorted
        // ascending, so seq 1 runs before seq 5.
        List<IApiPropConverter> propConverters = new ArrayList<>(context.getPropConverters().values());
        propConverters.sort(new Comparator<IApiPropConverter>() {
            @Override
            public int compare(IApiPropConverter o1, IApiPropConverter o2) {
                return o1.getConvertSeq() - o2.getConvertSeq();
            }
        });

        for (IApiPropConverter propConverter : propConverters) {
            propConverter.endParseValue();
        }
  }

    public void convertComplexProperty(Map<String, Object> sourceObj, DynamicObject targetObj, int excelRowIndex) {
        // A null source or target is silently skipped and no error is recorded.
        if (sourceObj == null || targetObj == null) {
            return;
        }

        RowMapper currRowMapper = new RowMapper(sourceObj, targetObj, null, excelRowIndex);
        // The same per-row items as in filterBasedatas, but here each converter writes its value
        // into the target.
        List<ApiPropConvertItem> fieldItems = this.context.sortPropConverters(this.context.getModel().getDataEntityType(), sourceObj);
        for (ApiPropConvertItem fieldItem : fieldItems) {
            fieldItem.getPropConverter().setValue(currRowMapper, targetObj, fieldItem.getValue());
        }

    }

    private void cacheCurrId(Map<String, Object> sourceObj, DynamicObject targetObj) {
        // Only basedata targets are registered.
        if (!(targetObj.getDataEntityType() instanceof BasedataEntityType)) {
            return;
        }

        BasedataEntityType bdType = (BasedataEntityType) targetObj.getDataEntityType();
        Object pkValue = this.pkFieldProp.getValueFast(targetObj);
        // When the key comparator's check passes for the current value, a new id is generated: a
        // string id for VarcharProp keys, otherwise a global long id. It is written back so the
        // row keeps it.
        if (this.pkFieldProp.getValueComparator().compareValue(pkValue)) {
            pkValue = this.pkFieldProp instanceof VarcharProp ? DB.genStringIds("", 1)[0] : DB.genGlobalLongId();
            this.pkFieldProp.setValueFast(targetObj, pkValue);
        }

        String searchKey = null;
        String searchValue = null;
        // For example, source {"number":"A01"} adds an item keyed by the number property and "A01"
        // under the current main org, mapped to this row's id.
        if (sourceObj.containsKey("number")) {
            searchKey = bdType.getNumberProperty();
            searchValue = (String) sourceObj.get("number");
            BasedataItem currItem = new BasedataItem(bdType.getName(), bdType.getName(), bdType, this.getMainOrgId(), searchKey, searchValue);
            this.getBasePKs().put(currItem, pkValue);
        }

        if (sourceObj.containsKey("name")) {
            searchKey = bdType.getNameProperty();
            Object nameObj = sourceObj.get("name");
            // A multilingual name map becomes a LocaleString string. Other values go through
            // String.valueOf, so a null name becomes "null". When both number and name are given,
            // the same id is mapped twice.
            if (nameObj instanceof Map) {
                LocaleString name = LocaleString.fromMap((Map) nameObj);
                searchValue = name.toString();
            } else {
                searchValue = String.valueOf(nameObj);
            }
            BasedataItem currItem = new BasedataItem(bdType.getName(), bdType.getName(), bdType, this.getMainOrgId(), searchKey, searchValue);
            this.getBasePKs().put(currItem, pkValue);
        }

    }

    /**
     * 获取导入错误信息
     *
     * @deprecated
     */
    @Deprecated
    public List<String> getContextErrorInfos() {
        return this.context.getErrorInfos();
    }

    /**
     * 获取导入错误信息
     */
    public Map<Integer, List<String>> getContextErrorInfo() {
        return this.context.getErrorInfo();
    }

    public ModelEventProxy getModelEventProxy() {
        return modelEventProxy;
    }

    public void setModelEventProxy(ModelEventProxy modelEventProxy) {
        this.modelEventProxy = modelEventProxy;
    }

    public List<String> getDataConvertOrder() {
        return dataConvertOrder;
    }

    public void setDataConvertOrder(List<String> dataConvertOrder) {
        // The list is stored both here and in the context, so the two stay in step only through
        // this setter.
        this.dataConvertOrder = dataConvertOrder;
        this.context.setDataConvertOrder(dataConvertOrder);
    }

    public void setCheckImportable(boolean checkImportable) {
        this.context.setCheckImportable(checkImportable);
    }

    public void setContextFormShowParameterAppId(String appId) {
        // The context can be replaced with null through setApiPropConvertContext, so these setters
        // check for null first.
        if (this.context != null) {
            this.context.setFormShowParameterAppId(appId);
        }
    }

    public void setApiPropConvertContext(ApiPropConvertContext context) {
        // The replacement is used by every later call; modelEventProxy is not passed to it.
        this.context = context;
    }

    public BidiMap<Integer, Integer> getEntryRowMappingExcelRows() {
        return this.context.getEntryRowMappingExcelRows();
    }

    public void setCurrentEntryList(DynamicObjectCollection currentEntryList) {
        if (this.context != null) {
            this.context.setCurrentEntryList(currentEntryList);
        }
    }

    public void setImportEntryType(ImportEntryTypeEnum importEntryType) {
        if (this.context != null) {
            this.context.setImportEntryType(importEntryType);
        }
    }
}
