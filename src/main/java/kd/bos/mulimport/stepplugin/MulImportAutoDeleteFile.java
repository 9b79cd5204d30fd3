/*
 * Acts as the close callback of the multi-import tab opened from the scheme list, and removes the
 * uploaded file from attachment storage when the tab closes.
 */
package kd.bos.mulimport.stepplugin;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 自动删除文件类
 */
public class MulImportAutoDeleteFile implements ICloseCallBack {
	private static final Log log = LogFactory.getLog(MulImportAutoDeleteFile.class);

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		if (closedCallBackEvent.getActionId().equals("closeMulImportTab")) {
			Object returnData = closedCallBackEvent.getReturnData();
			// Return data that is not a Map, including null, is ignored and nothing is deleted.
			if (returnData instanceof Map) {
				Map<String, String> param = (Map<String, String>) returnData;
				String path = param.get("path");// 文件全路径
				// Deletes only when a path is present and "isOpenScheme" is blank, so a tab
				// flagged isOpenScheme keeps its file.
				if (StringUtils.isNotBlank(path) && StringUtils.isBlank(param.get("isOpenScheme"))) {
					FileServiceFactory.getAttachmentFileService().delete(path);
				}
			}
		}
	}

}
