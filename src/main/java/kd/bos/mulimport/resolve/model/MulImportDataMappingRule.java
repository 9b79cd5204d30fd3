/*
 * Describes how one Excel sheet maps onto one entity of a bill. It records the sheet and its
 * parent sheet, where the data starts, and which columns hold the contact values that link a row
 * to its parent row. It also maps column indexes to field properties and holds nested rules for
 * child sheets, so rules form a tree. The factory builds a populated rule through the private
 * constructor. That constructor validates the sheet name and entity numbers and classifies the
 * entity as HEAD, ENTRY or SUB_ENTRY from metadata. It also derives dotted unique keys for the
 * current and parent entity.
 */
package kd.bos.mulimport.resolve.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.exception.KDBizException;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * 数据解析sheet对象
 *
 */
public class MulImportDataMappingRule implements Serializable {

    private static final long serialVersionUID = -5783212813146732570L;

    // 字段映射方式
    private MulImportTypeEnum importType;

    // 更新规则标识
    private String dataReplaceRuleField;

    // 父单据sheet index
    private int parentDataSheetIndex;
    // 父单据sheet name
    private String parentDataSheetName;
    //本单据sheet index
    int dataSheetIndex;
    // 本单据sheet name
    private String dataSheetName;

    //本单据数据开始行
    private int startRow;
    //本单据数据开始列
    private int startCol;

    /**
     * Set through setFirstImport and read through getFirstImport; nothing else in this class uses
     * it.
     */
    private boolean isFirstImport;

    /**
     * Stored from the factory argument and returned as is.
     */
    private List<MulImportCollectModel> needCollectColIndexList;

    //父单据 联系人所在列index
    private Integer parentContactFieldCol;

    //本单据 联系人所在列index
    private Integer contactFieldCol;

    //子单据body规则
    private List<MulImportDataMappingRule> contactRules;

    // excel列index和字段属性属性Mapping
    private final BidiMap<Integer, MulImportPropColMapping> excelCol2PropInfoMap = new DualHashBidiMap<>();

    /**
     * Set only during construction. It stays null when the entity exists in metadata but is
     * neither a SubEntryType nor an EntryType.
     */
    private MulImportResolveTypeEnum mulImportResolveTypeEnum;
    // 子单据体待解析的父单据名
    private String parentEntityNumber;
    // 待解析实体名名称
    private String mainEntityNumber;
    // 当前数据表名称
    private String currentEntityNumber;
    /**
     * Dotted path from the bill down to this entity. With main "bill", entry "e1" and sub-entry
     * "s1", the key is "bill" for the head, "bill.e1" for e1 and "bill.e1.s1" for s1.
     */
    private String currentUniqueEntityKey;
    /**
     * Key of the parent entity, built the same way: "bill.e1" for a sub-entry under e1, "bill" for
     * an entry, and null for the head.
     */
    private String parentUniqueEntityKey;

    /**
     * Leaves every field unset except excelCol2PropInfoMap, which is final and created at
     * declaration, so it is never null.
     */
    public MulImportDataMappingRule() {
    }

    /**
     * Checks the sheet name first, then classifies the entity, and only then copies the other
     * arguments. A failing check therefore throws before any field beyond the entity numbers is
     * set.
     */
    private MulImportDataMappingRule(String MainEntityName, String currentEntityName, int parentDataSheetIndex, String parentDataSheetName, int dataSheetIndex, String dataSheetName, int startRow,int startCol, List<MulImportCollectModel> needCollectColIndexList, Integer parentContactFieldCol,Integer contactFieldCol,
                                     List<MulImportDataMappingRule> contactRules, BidiMap<Integer, MulImportPropColMapping> excelCol2PropInfoMap,MulImportTypeEnum importType,String dataReplaceRuleField) {
        // An empty sheet name is rejected with the localized MulImportResolve_3 message.
        if (StringUtils.isEmpty(dataSheetName)) {
            throw new KDBizException(ResManager.loadKDString("\u5bfc\u5165\u6761\u4ef6\u6784\u9020\u5931\u8d25","MulImportResolve_3","bos-import", new Object[0]));
        }

        setMulImportResolveTypeEnum(MainEntityName, currentEntityName);

        this.parentDataSheetIndex = parentDataSheetIndex;
        this.parentDataSheetName = parentDataSheetName;
        this.dataSheetIndex = dataSheetIndex;
        this.dataSheetName = dataSheetName;
        this.startRow = startRow;
        this.startCol = startCol;
        this.needCollectColIndexList = needCollectColIndexList;
        this.parentContactFieldCol = parentContactFieldCol;
        this.contactFieldCol = contactFieldCol;
        this.contactRules = contactRules;

        // The entries are copied into this rule's own map, so later changes to the caller's map do
        // not reach the rule.
        this.excelCol2PropInfoMap.putAll(excelCol2PropInfoMap);

        this.importType = importType;
        this.dataReplaceRuleField = dataReplaceRuleField;

    }

    /**
     * The only way to obtain a populated rule. The contactSheets argument becomes contactRules.
     */
    public static MulImportDataMappingRule createMulImportDataMappingRule(String MainEntityName, String currentEntityName, int parentDataSheetIndex, String parentDataSheetName, int dataSheetIndex, String dataSheetName,
                                                                          int startRow, int startCol, List<MulImportCollectModel> needCollectColIndexList,
                                                                          Integer parentContactFieldCol, Integer contactFieldCol, List<MulImportDataMappingRule> contactSheets,
                                                                          BidiMap<Integer, MulImportPropColMapping> excelCol2PropInfoMap,MulImportTypeEnum importType,String dataReplaceRuleField) {
        return new MulImportDataMappingRule(MainEntityName, currentEntityName, parentDataSheetIndex, parentDataSheetName, dataSheetIndex, dataSheetName, startRow, startCol, needCollectColIndexList,
                parentContactFieldCol, contactFieldCol, contactSheets, excelCol2PropInfoMap,importType,dataReplaceRuleField);
    }

    /**
     * Records the entity numbers and decides the resolve level. Each invalid input throws a
     * KDBizException with the same MulImportResolve_3 message.
     */
    private void setMulImportResolveTypeEnum(String mainEntityNumber, String currentEntityNumber) {

        if (StringUtils.isEmpty(mainEntityNumber) || StringUtils.isEmpty(currentEntityNumber)) {
            throw new KDBizException(ResManager.loadKDString("\u5bfc\u5165\u6761\u4ef6\u6784\u9020\u5931\u8d25","MulImportResolve_3","bos-import", new Object[0]));
        }

        this.currentEntityNumber = currentEntityNumber;
        this.mainEntityNumber = mainEntityNumber;

        // When the current entity is the main entity the rule is HEAD. It returns before any
        // metadata lookup and leaves parentEntityNumber and parentUniqueEntityKey null.
        if (StringUtils.equals(currentEntityNumber, mainEntityNumber)) {
            this.mulImportResolveTypeEnum = MulImportResolveTypeEnum.HEAD;
            this.currentUniqueEntityKey = mainEntityNumber;
            return;
        }

        // Any other entity must be found in the main entity's metadata, which must define at least
        // one entity.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(mainEntityNumber);
        if (dataEntityType == null || dataEntityType.getAllEntities().size() == 0) {
            throw new KDBizException(ResManager.loadKDString("\u5bfc\u5165\u6761\u4ef6\u6784\u9020\u5931\u8d25","MulImportResolve_3","bos-import", new Object[0]));
        }

        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();

        // A current entity number missing from the metadata's entity map is rejected.
        if (allEntities.get(currentEntityNumber) == null) {
            throw new KDBizException(ResManager.loadKDString("\u5bfc\u5165\u6761\u4ef6\u6784\u9020\u5931\u8d25","MulImportResolve_3","bos-import", new Object[0]));
        }

        // SubEntryType is tested before EntryType, so a type matching both is classed as
        // SUB_ENTRY.
        if (allEntities.get(currentEntityNumber) instanceof SubEntryType) {
            this.mulImportResolveTypeEnum = MulImportResolveTypeEnum.SUB_ENTRY;
            // The parent entity name comes from metadata, not from the sheet layout, and is also
            // used to build both keys.
            this.parentEntityNumber = allEntities.get(currentEntityNumber).getParent().getName();
            this.currentUniqueEntityKey = mainEntityNumber+"."+parentEntityNumber+"."+currentEntityNumber;
            this.parentUniqueEntityKey = mainEntityNumber+"."+parentEntityNumber;
        }else if (allEntities.get(currentEntityNumber) instanceof EntryType) {
            this.mulImportResolveTypeEnum = MulImportResolveTypeEnum.ENTRY;
            this.parentEntityNumber = allEntities.get(currentEntityNumber).getParent().getName();
            this.currentUniqueEntityKey = mainEntityNumber+"."+currentEntityNumber;
            this.parentUniqueEntityKey = mainEntityNumber;
        }
    }

    public MulImportResolveTypeEnum getMulImportResolveTypeEnum() {
        return mulImportResolveTypeEnum;
    }

    public String getCurrentEntityNumber() {
        return currentEntityNumber;
    }

    public String getParentEntityNumber() {
        return parentEntityNumber;
    }

    public int getParentDataSheetIndex() {
        return parentDataSheetIndex;
    }

    public String getParentDataSheetName() {
        return parentDataSheetName;
    }

    public String getMainEntityNumber() {
        return mainEntityNumber;
    }

    public int getDataSheetIndex() {
        return dataSheetIndex;
    }

    public String getDataSheetName() {
        return dataSheetName;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getStartCol() {return startCol;}

    public List<MulImportCollectModel> getNeedCollectColIndexList() {
        return needCollectColIndexList;
    }

    public Integer getParentContactFieldCol() {
        return parentContactFieldCol;
    }

    public Integer getContactFieldCol() {
        return contactFieldCol;
    }


    /**
     * Rules for child sheets, as passed to the factory.
     */
    public List<MulImportDataMappingRule> getContactRules() {
        return contactRules;
    }

    /**
     * Returns the rule's own map, so changes made through it alter this rule.
     */
    public BidiMap<Integer, MulImportPropColMapping> getExcelCol2PropInfoMap() {
        return excelCol2PropInfoMap;
    }


    public MulImportTypeEnum getImportType() {
        return importType;
    }

    public void setImportType(MulImportTypeEnum importType) {
        this.importType = importType;
    }

    public String getDataReplaceRuleField(){
        return dataReplaceRuleField;
    }

    /**
     * Reads metadata on every call using the stored entity numbers, so it needs a rule built
     * through the factory, where both numbers are set.
     */
    public EntityType getEntityType() {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(mainEntityNumber);
        return dataEntityType.getAllEntities().get(currentEntityNumber);
    }

    public String getCurrentUniqueEntityKey() {
        return currentUniqueEntityKey;
    }

    public String getParentUniqueEntityKey() {
        return parentUniqueEntityKey;
    }

    public void setFirstImport(boolean firstImport) {
        isFirstImport = firstImport;
    }
    public boolean getFirstImport() {
        return isFirstImport;
    }
}
