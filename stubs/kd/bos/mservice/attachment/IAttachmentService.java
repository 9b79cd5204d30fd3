// Stand-in for the host platform's class kd.bos.mservice.attachment.IAttachmentService.
package kd.bos.mservice.attachment;

import java.util.Map;

public interface IAttachmentService {
	/** Whether file downloads check the user's permission. */
	boolean checkFilePermission();

	/** The attachment settings (allowed and forbidden file types), or null when none are set. */
	Map<String, Object> getAttSetting();
}
