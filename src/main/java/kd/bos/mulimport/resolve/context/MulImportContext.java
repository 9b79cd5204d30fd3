/*
 * Adds the list of data mapping rules to the data context and derives the first-import flag from
 * it.
 */
package kd.bos.mulimport.resolve.context;

import com.alibaba.excel.support.ExcelTypeEnum;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.mulimport.resolve.model.MulImportDataMappingRule;

import org.apache.commons.collections4.CollectionUtils;

/**
 * excel上下文对象
 */
public class MulImportContext extends MulImportDataContext {

    private List<MulImportDataMappingRule> mulImportDataMappingRuleList;


    /**
     * Public, unlike its parents' protected constructors, so this is the class callers
     * instantiate.
     */
    public MulImportContext(String fileUrl, ExcelTypeEnum excelTypeEnum, IFormView view, List<MulImportDataMappingRule> mulImportDataMappingRuleList) {
        super(fileUrl, excelTypeEnum, view);
        this.mulImportDataMappingRuleList = mulImportDataMappingRuleList;
    }


    public List<MulImportDataMappingRule> getMulImportDataMappingRuleList() {
        return mulImportDataMappingRuleList;
    }

    public void setMulImportDataMappingRuleList(List<MulImportDataMappingRule> mulImportDataMappingRuleList) {
        this.mulImportDataMappingRuleList = mulImportDataMappingRuleList;
    }

    /**
     * False for a null or empty list; otherwise only the first rule's flag counts, e.g. rules
     * flagged [true, false] give true.
     */
    public boolean isFirstImport() {
        return CollectionUtils.isNotEmpty(mulImportDataMappingRuleList) && mulImportDataMappingRuleList.get(0).getFirstImport();
    }

}
