/*
 * Counts, for one entity, the rows imported, the rows failed and the related failures per sheet
 * name; each add or recode call adds one to a count.
 */
package kd.bos.mulimport.result.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 实体导入的总数、失败数及各sheet的关联失败数统计
 */
public class MulBillDataFailCount {

    private String entityName;

    private int total;

    private int failed;

    private Map<String,Integer> sheetContactFailed = new HashMap<>();

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void addTotal(){
        setTotal(getTotal()+1);
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public void addFailedNum(){
        setFailed(getFailed()+1);
    }

    public Map<String, Integer> getSheetContactFailed() {
        return sheetContactFailed;
    }

    /**
     * The sheet must already have an entry, since its stored count is unboxed before one is added.
     */
    public void recodeContactFailed(String sheetName){
        //使sheetName的失败数+1
        Map<String, Integer> sheetContactFailed = getSheetContactFailed();
        Integer failed = sheetContactFailed.get(sheetName);
        failed++;
        sheetContactFailed.put(sheetName,failed);
    }
}
