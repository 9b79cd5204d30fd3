/*
 * Lookup key for a base-data value already checked: the control org value and name, the base-data
 * property name, the Excel search value and the import property. Fields are set only in the
 * constructor, and equals and hashCode cover all five, so the hash stays stable in maps and sets.
 */
package kd.bos.mulimport.resolve.model;

import java.util.Objects;

/**
 * 校验好的基础资料的模型元素
 *
 */
public class MulImportCheckedBaseDataKey {

    //校验的基础资料的管控组织值
    private String ctrlOrgVal;
    //校验的基础资料的管控组织名
    private String orgPropName;

    //基础资料的显示名
    private String baseDataPropName;

    //excel中单据基础资料的值
    private String searchVal;
    //基础资料的根导入信息
    private String impProp;

    public MulImportCheckedBaseDataKey(String ctrlOrgVal, String orgPropName, String baseDataPropName, String searchVal, String impProp) {
        this.ctrlOrgVal = ctrlOrgVal;
        this.orgPropName = orgPropName;
        this.baseDataPropName = baseDataPropName;
        this.searchVal = searchVal;
        this.impProp = impProp;
    }

    public String getCtrlOrgVal() {
        return ctrlOrgVal;
    }

    public String getBaseDataPropName() {
        return baseDataPropName;
    }

    public String getSearchVal() {
        return searchVal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass test means a subclass instance never equals a base one; null fields equal
        // each other through Objects.equals. Example: keys differing only in impProp are distinct.
        if (o == null || getClass() != o.getClass()) return false;
        MulImportCheckedBaseDataKey that = (MulImportCheckedBaseDataKey) o;
        return Objects.equals(ctrlOrgVal, that.ctrlOrgVal) && Objects.equals(orgPropName, that.orgPropName) && Objects.equals(baseDataPropName, that.baseDataPropName) && Objects.equals(searchVal, that.searchVal) && Objects.equals(impProp, that.impProp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ctrlOrgVal, orgPropName, baseDataPropName, searchVal, impProp);
    }

    public String getImpProp() {
        return impProp;
    }
}
