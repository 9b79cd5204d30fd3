/*
 * Opens the import Excel file as a FileInputStream when constructed. As an AutoCloseable it suits
 * try-with-resources: close shuts the stream and, if requested, deletes the file.
 */
package kd.bos.mulimport.resolve.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.KDBizException;
import kd.bos.util.SecurityUtils;

import org.apache.commons.io.FilenameUtils;

/**
 * 多数据项导入文件对象
 */
public class MulImportFile implements AutoCloseable{

    private String excelPath;

    private FileInputStream in;

    private boolean deleteFile;

    /**
     * An empty path throws a KDBizException. A path with no file behind it makes FileInputStream
     * throw FileNotFoundException. The path is normalized, then split into directory and file name
     * before opening.
     */
    public MulImportFile(String excelPath,boolean deleteFile) throws FileNotFoundException {
        if (StringUtils.isEmpty(excelPath)) {
            throw new KDBizException(ResManager.loadKDString("\u65e0\u6cd5\u83b7\u53d6\u6587\u4ef6\u6d41","BOS_IMPORT_16","bos-import", new Object[0]));
        }
        this.excelPath = excelPath;
        in = new FileInputStream(new File(FilenameUtils.getFullPath(SecurityUtils.normalize(excelPath)), FilenameUtils.getName(SecurityUtils.normalize(excelPath))));
        this.deleteFile = deleteFile;
    }

    /**
     * Returns the one stream opened in the constructor; it is never reopened, so after close it
     * cannot be read again.
     */
    public FileInputStream getInputStream() throws FileNotFoundException {
        return this.in;
    }

    @Override
    public void close() throws Exception {
        FileSecurityUtil.safeClose(in);
        // Deletes only when deleteFile was true and a path is set, using excelPath as given.
        if (deleteFile && StringUtil.isNotEmpty(excelPath)) {
            FileSecurityUtil.safeDeleteFile(new File(excelPath));
        }
    }
}
