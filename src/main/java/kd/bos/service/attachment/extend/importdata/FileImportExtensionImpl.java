/*
 * Decodes an uploaded import file by first copying the stream into a temporary .xlsx file, then
 * reading that file back and XORing each byte with a fixed key into an in-memory stream. The temp
 * file is deleted in the finally block once decode finishes. If any step throws, the error is
 * logged and the original sourceIn object is returned instead of a decoded stream.
 */
package kd.bos.service.attachment.extend.importdata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.FileUtils;

/**
 * 导入加解密实现类
 */
public class FileImportExtensionImpl implements IFileImportExtension {

    private static final Log log = LogFactory.getLog(FileImportExtensionImpl.class);

    /*
        秘钥
     */
    private static final int SECRETKEY = 0x263;

    @Override
    public InputStream decode(String path, InputStream sourceIn) {
        File tempFile = null;
        try {
            tempFile = writeToTempFile(sourceIn);
            FileInputStream fileInputStream = new FileInputStream(tempFile);
            return XORCode(fileInputStream);
        }catch (Exception e) {
            log.error("decode error is ： " + e);
        }finally {
            if (tempFile != null) {
                // Deleting here is possible because XORCode has already read every byte into
                // memory and closed the file stream, so the returned stream does not depend on the
                // file.
                tempFile.delete();
            }
        }
        return sourceIn;
    }

    /**
     * 写入临时文件
     * @return
     */
    private File writeToTempFile(InputStream sourceInputStream) {
        File tempFile = null;
        try {
            // The random UUID prefix keeps concurrent imports from choosing similar temp file
            // names.
            tempFile = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
            FileUtils.copyInputStreamToFile(sourceInputStream, tempFile);
        }catch (IOException e) {
            // The IOException is only logged, so the returned file may be null or partly written;
            // decode then either fails when opening it and falls back to sourceIn, or decodes
            // whatever was copied.
            log.error("excelSecurityVerification writeToTempFile error is " + e);
        }
        return tempFile;
    }


    /**
     * 异或编码
     * @param in
     * @return
     * @throws Exception
     */
    private static InputStream XORCode(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int value;
        while((value = in.read()) != -1) {
            // Same key and loop as the test plugin, so bytes it encoded come back to their
            // original values here.
            out.write(value ^ SECRETKEY);
        }
        ByteArrayInputStream resultIn = new ByteArrayInputStream(out.toByteArray());
        in.close();
        out.close();
        return resultIn;
    }

}
