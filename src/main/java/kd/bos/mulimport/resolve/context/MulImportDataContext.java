/*
 * Collects the intermediate results of an import as maps grouped by whether base-data permission
 * is checked: lookup inputs and fetched records for organisation, main organisation and base-data
 * fields, plus data dictionary code mappings, collected update records and per-entity queues of
 * assembled data. The class has no setters, so each map keeps its instance and the getters always
 * return that live object for callers to fill and read. All maps but the queue map are created
 * with the object; the queue map is built on the first getEntityData call.
 */
package kd.bos.mulimport.resolve.context;

import com.alibaba.excel.support.ExcelTypeEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.form.IFormView;
import kd.bos.mulimport.resolve.model.MulImportCheckedBaseDataKey;
import kd.bos.mulimport.resolve.model.MulImportCheckedMainOrgKey;
import kd.bos.mulimport.resolve.model.MulImportConvertData;

/**
 * 业务的过程性结果
 */
public class MulImportDataContext extends MulImportCacheContext {



    /**
     * Protected; reached through MulImportContext.
     */
    protected MulImportDataContext(String fileUrl, ExcelTypeEnum excelTypeEnum, IFormView view) {
        super(fileUrl, excelTypeEnum, view);
    }

    /**
     * 如果未校验基础资料权限，存储分录基础资料字段的题头组织
     */
    private Map<String, Set<String>> orgList4SearchNoCtrl = new HashMap<>();
    /**
     * 如果未校验基础资料权限，存储主资料基础资料字段的题头主业务组织
     */
    private Map<String, Set<String>> mainOrgList4SearchNoCtrl = new HashMap<>();
    /**
     * 如果未校验基础资料权限，获取到的高级资料映射
     */
    private Map<String, DynamicObject> orgDynMapNoCtrl = new HashMap<>();
    /**
     * Starts empty and is filled and read only through getMainOrgDynMapNoCtrl.
     */
    private Map<String, DynamicObject> mainOrgDynMapNoCtrl = new HashMap<>();
    /**
     * 如果未校验基础资料权限，存储基础资料字段的组织
     * 第一级Map.key:基础资料字段编码，第一级map.value:（第二级map.key:enumName 值编码名称，第二级map.value:组织编码）
     */
    private Map<String, Map<String, Set<String>>> baseDataListMap4SearchNoCtrl = new HashMap<>();
    /**
     * 如果未校验基础资料权限，获取到的基础资料映射
     */
    private Map<BasedataItem, DynamicObject> BaseDataDynMapNoCtrl = new HashMap<>();

    /**
     * Null until the first getEntityData call; no getter exposes the whole map.
     */
    private Map<String, Queue<MulImportConvertData>> assembledEntityData;


    /**
     * Each getter hands back the same map instance every time.
     */
    public Map<String, Set<String>> getOrgList4SearchNoCtrl() {
        return orgList4SearchNoCtrl;
    }

    public Map<String, Set<String>> getMainOrgList4SearchNoCtrl() {
        return mainOrgList4SearchNoCtrl;
    }

    public Map<String, DynamicObject> getOrgDynMapNoCtrl() {
        return orgDynMapNoCtrl;
    }

    public Map<String, DynamicObject> getMainOrgDynMapNoCtrl() {
        return mainOrgDynMapNoCtrl;
    }

    public Map<String, Map<String, Set<String>>> getBaseDataListMap4SearchNoCtrl() {
        return baseDataListMap4SearchNoCtrl;
    }

    public Map<BasedataItem, DynamicObject> getBaseDataDynMapNoCtrl() {
        return BaseDataDynMapNoCtrl;
    }

    /**
     * 获取已装配的实体数据
     *
     * @return 实体数据暂存对象队列
     */
    public Queue<MulImportConvertData> getEntityData(String entityNumber) {
        // The map is created lazily on first request rather than with the other fields.
        if (assembledEntityData == null) {
            assembledEntityData  = new HashMap<>();
        }
        // computeIfAbsent returns the existing queue for a repeated entity number, so two calls
        // with "a" share one FIFO LinkedBlockingQueue with no fixed capacity.
        return assembledEntityData.computeIfAbsent(entityNumber, data -> new LinkedBlockingQueue<>());
    }


    /**
     * 主数据原版SDK查出来的主数据
     * key:主数据字段编码，value:Set<查找依据>
     */
    private Map<String, Set<MulImportCheckedMainOrgKey>> checkedMainOrgMap4Search = new HashMap<>();
    /**
     * 主数据原版SDK查出来的主数据 （higtPk为空的）
     * key:主数据字段编码，value:Map<实体字段编码+实体字段值,DynamicObject>
     */
    private Map<String, Map<String, DynamicObject>> checkedMainOrgMapDynMap = new HashMap<>();
    /**
     * 主数据原版SDK查出来的组织
     * key:查找依据 Map.value: 第一级map key:资料字段编码，value:Map<实体字段编码,Map<枚举名,Set<编码名>>>
     */
    private Map<String, Map<String, Map<String, Set<String>>>> checkedOrgMap4Search = new HashMap<>();
    /**
     * 主数据原版SDK查出来的主数据
     * 第一级map key:主数据字段编码，第二级map key:实体字段-组织编码,第二级map value:Map<String,DynamicObject>
     */
    private Map<String, Map<String, Map<String, DynamicObject>>> checkedOrgDynMap = new HashMap<>();
    /**
     * 资料原版SDK查出来的资料
     * key:基础资料字段编码，value:Set<查找依据>
     */
    private Map<String, Set<MulImportCheckedBaseDataKey>> checkedBaseDataMap4Search = new HashMap<>();
    /**
     * 原版SDK查出来的资料
     * key:基础资料项，value:DynamicObject
     */
    private Map<BasedataItem, DynamicObject> checkedBaseDataDynMap = new HashMap<>();
    /**
     * 数据字典 jsonCode字段映射 实体编码：文本std  ->编码db
     */
    private Map<String, Map<String, String>> redundancyFieldMap = new HashMap<>();
    /**
     * 数据字典 jsonCode字段映射 题头/分录拥有相同的编码的文本和编码不中间表
     * key: 编码db   value实际转换值 Map<编码db,编码std>
     */
    private Map<String, Map<String, String>> entryRedundancyMiddleMap = new HashMap<>();

    /**
     * Live map; entries added by callers stay in the context.
     */
    public Map<String, Map<String, String>> getEntryRedundancyMiddleMap() {
        return entryRedundancyMiddleMap;
    }

    public Map<String, Set<MulImportCheckedMainOrgKey>> getCheckedMainOrgMap4Search() {
        return checkedMainOrgMap4Search;
    }


    public Map<String, Map<String, Map<String, Set<String>>>> getCheckedOrgMap4Search() {
        return checkedOrgMap4Search;
    }

    public Map<String, Set<MulImportCheckedBaseDataKey>> getCheckedBaseDataMap4Search() {
        return checkedBaseDataMap4Search;
    }

    public Map<String, Map<String, String>> getRedundancyFieldMap() {
        return redundancyFieldMap;
    }

    public Map<String, Map<String, DynamicObject>> getCheckedMainOrgMapDynMap() {
        return checkedMainOrgMapDynMap;
    }

    public Map<String, Map<String, Map<String, DynamicObject>>> getCheckedOrgDynMap() {
        return checkedOrgDynMap;
    }

    public Map<BasedataItem, DynamicObject> getCheckedBaseDataDynMap() {
        return checkedBaseDataDynMap;
    }

    /**
     * 更新数据收集对象
     */
    private Map<String, Map<String, List<DynamicObject>>> collectedUpdateData = new HashMap<>();

    /**
     * Three levels deep, two string keys then a list of records; callers create inner maps and
     * lists themselves.
     */
    public Map<String, Map<String, List<DynamicObject>>> getCollectedUpdateData() {
        return collectedUpdateData;
    }
}
