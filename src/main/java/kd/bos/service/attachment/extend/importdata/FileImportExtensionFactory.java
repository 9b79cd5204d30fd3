/*
 * Chooses the IFileImportExtension for the current tenant by reading a class name from a
 * per-tenant system property and creating it by reflection. When the property is blank, or the
 * class cannot be loaded, cast or created, it falls back to a default that returns the stream
 * untouched.
 */
package kd.bos.service.attachment.extend.importdata;

import java.io.InputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;

/**
 * 导入加解密扩展工厂
 */
public class FileImportExtensionFactory {
    private static final Log logger = LogFactory.getLog(FileImportExtensionFactory.class);

    /*
       实现类全路径,全局配置项
    */
    private static final String CLASSNAME_KEY = "file.import.ext.impl.classname";

    /**
     * 获取导入加密扩展
     * @return
     */
    public static IFileImportExtension getFileImportExtension() {
        String className = SystemPropertyUtils.getProptyByTenant(CLASSNAME_KEY,
                RequestContext.get().getTenantId());
        if (StringUtils.isNotBlank(className)) {
            try {
                // newInstance needs an accessible no-argument constructor; any failure here is
                // only logged and the default is returned, so a wrong class name does not stop the
                // import.
                return (IFileImportExtension) Class.forName(className).newInstance();
            } catch (Exception e) {
                logger.error("init class " + className + " error:", e);
            }
        }
        return getDefaultFileImportExtension();
    }

    public static IFileImportExtension getDefaultFileImportExtension() {
        return new DefaultFileImportExtension();
    }

    /**
     * 导入加密默认实现类
     * 修改添加全局变量 file.import.ext.impl.classname
     */
    static class DefaultFileImportExtension implements IFileImportExtension {

        @Override
        public InputStream decode(String path, InputStream sourceIn) {
            // Pass-through: the path is ignored and the same stream is returned.
            return sourceIn;
        }
    }
}
