package kd.bos.mulimport.extplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point bound to one import scheme number, with optional hooks for resolving base data
 * from a row and for thread setup.
 */
public interface IMulImportPlugin {
    
    /**
     * 导入方案号
     *
     * @return 导入方案号
     */
    String getSchemeNumber();
    
    /**
     * 通导入编码获取基础资料
     *
     * @return 返回基础资料
     */
    default DynamicObject setBaseData(Map<Integer, String> curRowData, String value) {
        return null;
    }


    /**
     * 导入多线程设置
     */
    default void setThread4Import() {
    }
}
