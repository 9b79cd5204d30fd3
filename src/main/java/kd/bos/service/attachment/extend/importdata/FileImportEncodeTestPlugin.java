/*
 * Test list plugin that takes an uploaded import file from the temp-file cache, XORs every byte
 * with a fixed key and offers the result for download. registerListener must run first so the
 * toolbar forwards upload events to upload, which reads the cached stream, passes it through
 * XORCode and saves the output back to the temp cache under a new URL. XOR with the same key
 * undoes itself, and FileImportExtensionImpl uses the same key and loop, so a file produced here
 * is turned back by that class.
 */
package kd.bos.service.attachment.extend.importdata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.EventObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 导入加解密测试插件。
 * 在列表工具栏上点击上传，上传导入文件，得到加解密后的文件
 */
public class FileImportEncodeTestPlugin extends AbstractListPlugin implements UploadListener {

    private static final Log log = LogFactory.getLog(FileImportEncodeTestPlugin.class);

    /*
    秘钥
    */
    private static final int SECRETKEY = 0x263;

    /*
    注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar encodefile = (Toolbar) this.getControl("toolbarap");
        encodefile.addUploadListener(this);
    }

    /*
    处理上传
     */
    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded URL is handled; any further files in the event are ignored.
        String url = (String) urls[0];
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream sourceIn = tempFileCache.getInputStream(url);
        InputStream targeIn = null;
        try {
            // 解密
            targeIn = XORCode(sourceIn);
        } catch (Exception e) {
            log.error("decode error is " + e);
            this.getView().showErrorNotification("decode error is " + e);
            // On failure the user sees the error and no file is saved or downloaded.
            return;
        }
        // 加密之后的文件，提供下载
        String tempFileUrl = tempFileCache.saveAsFullUrl("encodeFile.xlsx", targeIn, 60 * 60 * 2);
        this.getView().download(tempFileUrl);
        this.getView().showSuccessNotification("success");
    }

    /**
     * 异或编码
     *
     * @param in 原文件流
     * @return
     * @throws Exception
     */
    private static InputStream XORCode(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int value;
        while ((value = in.read()) != -1) {
            // ByteArrayOutputStream.write keeps only the low eight bits, so the key's higher bits
            // drop out; for example byte 0x00 becomes 0x263, written as 0x63, and XORing 0x63
            // again gives back 0x00.
            out.write(value ^ SECRETKEY);
        }
        // The whole file is held in memory; the source stream is closed here, so the caller does
        // not close it.
        ByteArrayInputStream resultIn = new ByteArrayInputStream(out.toByteArray());
        in.close();
        out.close();
        return resultIn;
    }
}
