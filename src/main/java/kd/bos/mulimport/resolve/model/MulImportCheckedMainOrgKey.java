/*
 * Record of one main business org value read from an Excel row, with the import property it came
 * from and, once resolved, its id. It defines no equals or hashCode, so collections compare
 * instances by identity.
 */
package kd.bos.mulimport.resolve.model;

/**
 * 校验好的主业务组织的模型元素
 *
 */
public class MulImportCheckedMainOrgKey {

    //校验的主业务组织名
    private String mainOrgName;
    //对应excel中真实的有效行
    private int excelRow;
    //excel中获取的主业务组织值
    private String mainOrgValue;
    //单据字段对应主业务组织导入信息
    private String importProp;

    //主业务组织的id
    private Object mainOrgId;

    public MulImportCheckedMainOrgKey(String mainOrgName, int excelRow, String mainOrgValue, String importProp) {
        this.mainOrgName = mainOrgName;
        this.excelRow = excelRow;
        this.mainOrgValue = mainOrgValue;
        this.importProp = importProp;
    }

    public String getMainOrgName() {
        return mainOrgName;
    }

    public String getMainOrgValue() {
        return mainOrgValue;
    }


    public Object getMainOrgId() {
        return mainOrgId;
    }

    public int getExcelRow() {
        return excelRow;
    }

    /**
     * mainOrgId is the only field changed after construction; it is null until this runs.
     */
    public void setMainOrgId(Object mainOrgId) {
        this.mainOrgId = mainOrgId;
    }

    public String getImportProp() {
        return importProp;
    }
}
