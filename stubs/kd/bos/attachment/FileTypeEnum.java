// Stand-in for the host platform's class kd.bos.attachment.FileTypeEnum.
package kd.bos.attachment;

public enum FileTypeEnum {
	ATTACHMENT, IMAGE
}
