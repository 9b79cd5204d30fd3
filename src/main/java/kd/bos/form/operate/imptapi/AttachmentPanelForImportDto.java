/*
 * Serializable holder for one attachment panel entry during import. The panel key and file size
 * are fixed by the constructor, and the file path is attached later through its setter.
 */
package kd.bos.form.operate.imptapi;

import java.io.Serializable;

/**
 * description: 附件关系
 */
public class AttachmentPanelForImportDto implements Serializable {

    /**
     * This is the only mutable field; it stays null until setFilePath is called.
     */
    private String filePath;

    private final Long fileSize;

    private final String attachmentPanelKey;

    public AttachmentPanelForImportDto(Long fileSize, String attachmentPanelKey) {
        this.fileSize = fileSize;
        this.attachmentPanelKey = attachmentPanelKey;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public String getAttachmentPanelKey() {
        return attachmentPanelKey;
    }

    @Override
    public String toString() {
        return "AttachmentPanelForImportDto{" +
                "filePath='" + filePath + '\'' +
                ", fileSize=" + fileSize +
                ", attachmentPanelKey='" + attachmentPanelKey + '\'' +
                '}';
    }

}
