/*
 * Finds the registered multi-entity import extension plugin whose scheme number matches the one
 * given. The first match in the list is returned. No registered plugins, no match, or any
 * exception during lookup all give null, and an exception is logged.
 */
package kd.bos.mulimport.extplugin;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections.CollectionUtils;

/**
 * 获取多实体导入插件
 */
public class MulImportExtPluginService {
    
    private static final Log log = LogFactory.getLog(MulImportExtPluginService.class);
    
    /**
     * 根据方案编码，获取插件对象
     */
    public IMulImportPlugin getPlugin(String schemeNumber) {
        try {
            //获取多实体导入插件
            PluginProxy<IMulImportPlugin> proxyExtPlugins = PluginProxy.create(null, IMulImportPlugin.class, "BOS_MUL_IMPORT_PLUGIN");
            List<IMulImportPlugin> importPlugins = proxyExtPlugins.getPlugins();
            if (CollectionUtils.isEmpty(importPlugins)) {
                return null;
            }
            
            for (IMulImportPlugin mulPlugin : importPlugins) {
                // Comparison uses StringUtils.equals. When several plugins share a scheme number,
                // list order decides which one wins.
                if (StringUtils.equals(mulPlugin.getSchemeNumber(), schemeNumber)) {
                    return mulPlugin;
                }
            }
        } catch (Exception e) {
            log.error("多实体导入插件获取异常", e);
        }
        
        return null;
    }
    
    public void fireSetBaseData(IMulImportPlugin plugin, String entityNumber) {
    }
}
