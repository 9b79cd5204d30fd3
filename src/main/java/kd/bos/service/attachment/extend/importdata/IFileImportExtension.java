package kd.bos.service.attachment.extend.importdata;

import java.io.InputStream;

/**
 * 导入加密扩展接口
 */
public interface IFileImportExtension {

    /**
     * 导入文件解密
     * @param path
     * @param sourceIn
     * @return
     */
    InputStream decode(String path, InputStream sourceIn);
}
