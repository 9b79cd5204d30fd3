// Stand-in for the host platform's class kd.bos.servicehelper.AttachmentServiceHelper.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;

/**
 * Attachments of attachment panels, kept in memory by entity, bill and panel; the files
 * themselves are in the file service.
 */
public class AttachmentServiceHelper {
	private static final Map<String, List<Map<String, Object>>> PANELS = new ConcurrentHashMap<>();

	/** The attachments of a bill's panel, each with name, path, url, size and uid. */
	public static List<Map<String, Object>> getAttachments(String entityNum, Object pkId, String attKey,
			boolean includeTemp) {
		List<Map<String, Object>> atts = PANELS.get(key(entityNum, pkId, attKey));
		List<Map<String, Object>> result = new ArrayList<>();
		if (atts != null) {
			synchronized (atts) {
				for (Map<String, Object> att : atts) {
					result.add(new HashMap<>(att));
				}
			}
		}
		return result;
	}

	/** The parameter of bindingAttachment for stored files of a bill. */
	public static Map<String, Object> genBindingParam(String entityNum, String pkId, List<AttDto> attDtos) {
		List<Map<String, Object>> atts = new ArrayList<>();
		for (AttDto dto : attDtos) {
			Map<String, Object> att = new HashMap<>();
			att.put("attKey", dto.getAttKey());
			att.put("path", dto.getPath());
			att.put("url", UrlService.getAttachmentFullUrl(dto.getPath()));
			att.put("name", dto.getPath().substring(dto.getPath().lastIndexOf('/') + 1));
			att.put("size", dto.getSize());
			att.put("uid", generateUid());
			atts.add(att);
		}
		Map<String, Object> param = new HashMap<>();
		param.put("formId", entityNum);
		param.put("pkId", pkId);
		param.put("attachments", atts);
		return param;
	}

	/** Adds the files of genBindingParam to the bill's panels. */
	@SuppressWarnings("unchecked")
	public static void bindingAttachment(Map<String, Object> param) {
		for (Map<String, Object> att : (List<Map<String, Object>>) param.get("attachments")) {
			List<Map<String, Object>> atts = PANELS.computeIfAbsent(
					key((String) param.get("formId"), param.get("pkId"), (String) att.get("attKey")),
					k -> new ArrayList<>());
			synchronized (atts) {
				atts.add(att);
			}
		}
	}

	/** Copies a temporary file into the file service and returns its new path. */
	public static String saveTempToFileService(String tempUrl, String appId, String formId, String pkId,
			String fileName, boolean isBillAtt, boolean createNewFileWhenExists) {
		RequestContext rc = RequestContext.getOrCreate();
		String path = FileNameUtils.getAttachmentFileName(rc.getTenantId(), rc.getAccountId(), appId,
				formId + "/" + pkId + "/" + replaceSpeSymbol(fileName));
		FileService service = FileServiceFactory.getAttachmentFileService();
		FileItem item = new FileItem(fileName, path, service.getInputStream(tempUrl));
		item.setCreateNewFileWhenExists(createNewFileWhenExists);
		return service.upload(item);
	}

	public static String generateUid() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The file name with characters not allowed in paths and urls replaced by "_". */
	public static String replaceSpeSymbol(String fileName) {
		return fileName == null ? null : fileName.replaceAll("[\\\\/:*?\"<>|#%&+]", "_");
	}

	private static String key(String entityNum, Object pkId, String attKey) {
		return entityNum + "|" + pkId + "|" + attKey;
	}
}
