/*
 * Checks parsed import bills (JSON data packages paired with an ImportEntityMapping) before they
 * are saved, and fills in server URLs for picture fields. invalidBill walks the caller's list and
 * runs checkValues, then the entry-row limit, on each non-empty bill; a failing bill is removed
 * through the iterator, logged, and counted as failed along with its row span. invalidImg first
 * collects distinct picture values and uploads the matching local files into the context's shared
 * result map, then rewrites picture fields from that map and drops bills with failed images. The
 * calcColumnWidth overloads size columns at 256 units per character.
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ORMUtil;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.importentry.model.PictureCheckBase;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.param.ParameterReader;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.FileSource;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.svc.util.FileServerUtil;
import kd.bos.svc.util.SystemParamUtil;
import kd.bos.util.CollectionUtils;
import kd.bos.util.FileNameUtils;
import kd.bos.util.SecurityUtils;

import org.apache.commons.io.FilenameUtils;

/**
 * 导入工具类
 *
 */
public class ImportHelper {
	private static final Log log = LogFactory.getLog(ImportHelper.class);
	/**
	 * Resource project key passed to every ResManager.loadKDString call here.
	 */
	private static final String BOS_IMPORT = "bos-import";

	/**
	 * Key of the source row number stored in each JSON row object; used to address log messages.
	 */
	private static final String ROWNUM = "rowNum";

	/**
	 * Bytes per megabyte, used to turn MB settings into byte limits and back.
	 */
	private static final int FILE_SIZE_MB = 1024 * 1024;

	/**
	 * Bill parameter name read by entryRowLimitValid.
	 */
	public static final String BILLPARAMTER_ENTRYNUMBER_LIMIT = "import_entry_number_limit";

	/**
	 * Row limit used when the bill parameter is absent.
	 */
	public static final Integer ENTRYNUMBER_LIMIT = 20000;

	/**
	 * 校验数据, 剔除校验不通过的数据<br>
	 * 1. 必录字段未录入，这里要考虑分录行的批录入<br>
	 * 2. 行政区域是否有效<br>
	 *
	 * @param billdatas
	 * @param logger
	 */
	public static void invalidBill(List<ImportBillData> billdatas, ImportLogger logger) {
		// Uses a fresh cache, so admin-division lookups are shared only within this one call.
		invalidBill(billdatas, logger, new HashMap<>());
	}

	/**
	 * Passing the same cache across batches lets repeated division names skip the ORM lookup.
	 */
	public static void invalidBill(List<ImportBillData> billdatas, ImportLogger logger,
			Map<String, Object> cachedAdminDivision) {
		SystemParamService systemParamService = (SystemParamService) ServiceFactory
				.getService(SystemParamService.class);
		// Unless this parameter is exactly TRUE, checkValues skips the required-field,
		// unmatched-division, unmatched-combo and flex-item errors, but it still converts the
		// values it can.
		boolean importPreInvalid = Boolean.TRUE.equals(systemParamService.loadPublicParameterFromCache("importpreinvalid"));

		// Row number to missing field names. The map is shared across bills, and mustInputValid
		// clears it after logging each failing bill, so it only ever holds one bill's rows.
		Map<Integer, List<String>> needInput = new HashMap<>(billdatas.size());
		for (Iterator<ImportBillData> it = billdatas.iterator(); it.hasNext();) {
			ImportBillData bill = it.next();
			// Empty bills are not checked and stay in the list.
			if (bill.isEmpty()) {
				continue;
			}
			try {
				// A bill removed by the required-field check is not also checked for entry rows.
				if (mustInputValid(logger, cachedAdminDivision, needInput, it, bill, importPreInvalid))
					continue;
				if (entryRowLimitValid(logger, it, bill)) {
					continue;
				}
			} catch (Throwable throwable) {
				log.error(throwable);
				if (SystemParamServiceHelper.isShowStackTrace()) {
					logger.log(billdatas.get(0).getStartIndex(), throwable);// 日志中打印异常
				} else {// 打印自定义异常信息
					logger.log(billdatas.get(0).getStartIndex(),
							ResManager.loadKDString("数据包校验出现异常，请查看日志分析", "ImportHelper_5", BOS_IMPORT, new Object[0]));
				}
				// 校验出现异常数据包无效
				it.remove();
				logger.fail();// 导入失败+1
				// Row span, e.g. start 5 and end 7 counts 3 rows.
				logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);// 影响行数
			}
		}
	}

	public static void invalidImg(List<ImportBillData> billdatas, ImportLogger logger, ImportContext ctx) {
		// With no image zip, picture fields keep their raw image names.
		if (StringUtils.isEmpty(ctx.getImgZipUrl())) {
			return;
		}
		// Uploading must finish first, because the reset reads its results from the same map.
		uploadImages(billdatas, ctx);
		// 用上传后的服务器地址替换图片字段值
		reSetJsonImgUrl(billdatas, logger, ctx.getImgInfoWithServerUrl());
	}

	/**
	 * 上传压缩内的图片
	 *
	 * @param billdatas 数据包
	 * @param ctx 导入任务上下文
	 *
	 */
	private static void uploadImages(List<ImportBillData> billdatas, ImportContext ctx) {
		// Size limits per form and field, kept only for this call.
		Map<String, Long> pictureSizeCache = new HashMap<>();
		// The map belongs to the context, so results outlive this call; collectImgData skips pairs
		// already in it.
		Map<PictureCheckBase, String> imgInfoWithServerUrl = ctx.getImgInfoWithServerUrl();
		List<PictureCheckBase> pictureImportCheckInfos = collectImgData(billdatas, imgInfoWithServerUrl);
		if (pictureImportCheckInfos.isEmpty()) {
			return;
		}
		FileService imageService = FileServiceFactory.getImageFileService();
		for (PictureCheckBase checkBase : pictureImportCheckInfos) {
			// The imgDirPath option must be present; it names the local directory that holds the
			// image files.
			String uploadImgInfo = uploadImg(checkBase, imageService, ctx.getOption().get("imgDirPath").toString(), ctx,
					pictureSizeCache, imgInfoWithServerUrl);
			// Null or empty results are not stored, so reSetJsonImgUrl later reports those images
			// as missing or failed; "error"-prefixed size messages are stored.
			if (StringUtils.isNotEmpty(uploadImgInfo)) {
				imgInfoWithServerUrl.put(checkBase, uploadImgInfo);
			}
		}
		pictureSizeCache.clear();
	}

	/*
	 * 根据上传结果替换数据包中的图片字段值，替换失败的单据从数据包中剔除
	 *
	 */
	private static void reSetJsonImgUrl(List<ImportBillData> billdatas, ImportLogger logger,
			Map<PictureCheckBase, String> imgDataWithServerUrl) {
		for (Iterator<ImportBillData> it = billdatas.iterator(); it.hasNext();) {
			ImportBillData bill = it.next();
			JSONObject sourceJson = bill.getData();
			ImportEntityMapping entityMapping = bill.getEntityMapping();
			// Every picture field, entry rows included, is checked before the bill is kept or
			// dropped.
			boolean resetForBill = resetForBill(logger, imgDataWithServerUrl, sourceJson, entityMapping);
			if (!resetForBill){
				it.remove();
				logger.fail();// 导入失败+1
				logger.signTotalRow(bill.getEndIndex()-bill.getStartIndex() + 1);// 影响行数
			}
		}
	}

	/*
	 * 设置图片数据字段值为图片文件的服务器地址
	 *
	 */
	private static boolean resetForBill(ImportLogger logger, Map<PictureCheckBase, String> imgDataWithServerUrl,
			JSONObject sourceJson, ImportEntityMapping entityMapping) {
		// Scanning continues after a failure, so every failing field gets its own log line.
		boolean resetSucceed = true;
		for (Iterator<Entry<String, ImportEntityMapping.ColInfo>> it = entityMapping.getCols().entrySet()
				.iterator(); it.hasNext();) {
			Entry<String, ImportEntityMapping.ColInfo> colInfoEntry = it.next();
			String fieldKey = colInfoEntry.getKey();
			ImportEntityMapping.ColInfo colInfo = colInfoEntry.getValue();
			IDataEntityProperty prop = colInfo.getProperty();
			String value = sourceJson.getString(fieldKey);
			if (prop instanceof PictureProp && StringUtils.isNotEmpty(value)) {
				// The lookup key is built from the same property name and image name that
				// collectSingleBillImg used.
				PictureCheckBase checkBase = new PictureCheckBase(prop.getName(), value);
				String uploadInfo = imgDataWithServerUrl.get(checkBase);
				// Three cases: a URL replaces the value; null logs a missing-or-failed message; an
				// "error"-prefixed value is a size message from uploadImg.
				if (uploadInfo != null && !uploadInfo.startsWith("error")) {
					sourceJson.put(fieldKey, uploadInfo);
				} else {
					resetSucceed = false;
					if (null == uploadInfo) {
						logger.log(sourceJson.getInteger(ROWNUM),
								String.format(ResManager.loadKDString("“%1$s”字段导入失败，“%2$s”在压缩包内不存在或上传失败",
										"ImportHelper_11", BOS_IMPORT, new Object[0]), prop.getDisplayName().getLocaleValue(),
										value));
					} else {
						// Removes the prefix that uploadImg put in front of the localized message.
						uploadInfo = uploadInfo.replaceFirst("error", "");
						logger.log(sourceJson.getInteger(ROWNUM), uploadInfo);
					}
				}
			}
		}
		// Each entry row carries its own ROWNUM, so its messages point at its own source row.
		for (Iterator<Entry<String, ImportEntityMapping>> it = entityMapping.getEntries().entrySet()
				.iterator(); it.hasNext();) {
			Entry<String, ImportEntityMapping> entryMappingColInfoEntry = it.next();
			JSONArray entryJsonArray = sourceJson.getJSONArray(entryMappingColInfoEntry.getKey());
			for (int i = 0; entryJsonArray != null && i < entryJsonArray.size(); i++) {
				JSONObject entryJsonObject = entryJsonArray.getJSONObject(i);
				// The recursive call comes before && so it runs even after an earlier failure;
				// reversing the operands would skip later rows and their log lines.
				resetSucceed = resetForBill(logger, imgDataWithServerUrl, entryJsonObject,
						entryMappingColInfoEntry.getValue()) && resetSucceed;
			}
		}
		return resetSucceed;
	}

	/**
	 * Returns a URL on success, an "error"-prefixed message when the file is too large, and null
	 * otherwise: already resolved, no directory, no file, not a decodable image, or IOException.
	 */
	private static String uploadImg(PictureCheckBase checkBase, FileService service, String imgDirPath,
			ImportContext ctx, Map<String, Long> pictureSizeCache,
			Map<PictureCheckBase, String> imgDataWithServerUrl) {
		// Null keeps the caller from overwriting the result already stored.
		if (null != imgDataWithServerUrl.get(checkBase)) {
			return null;
		}
		if (StringUtils.isEmpty(imgDirPath)
				|| !new File(FilenameUtils.getFullPath(SecurityUtils.normalize(imgDirPath)),
						FilenameUtils.getName(SecurityUtils.normalize(imgDirPath))).isDirectory()) {
			return null;
		}
		InputStream imageIn = null;
		InputStream imageInTemp = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			String imgUrlContext = SerializationUtils.toJsonString(imgDataWithServerUrl);
			log.debug("current imgUrlContext is:" + imgUrlContext);
			long allowedSize = getAllowedSizeOfImg(ctx.getBillFormId(), checkBase.getPropName(), pictureSizeCache);
			// Only the file-name part of the cell value is used, so any directory parts are
			// dropped.
			File f = new File(imgDirPath + File.separator, FilenameUtils.getName(checkBase.getImageName()));
			if (!f.exists()) { // 文件不存在，直接返回空
				return null;
			}
			long fileLength = f.length();
			// A zero limit counts as no limit. Example: limit 5242880 bytes and file 6000000
			// bytes; the file is rejected and 5242880/1048576 is reported as 5 MB.
			if (allowedSize != 0 && allowedSize < fileLength) {
				BigDecimal allowedSizeMB = new BigDecimal(allowedSize).divide(new BigDecimal(FILE_SIZE_MB), 0,
						RoundingMode.HALF_DOWN);
				String pictureFieldName = getPictureFieldName(ctx.getBillFormId(), checkBase.getPropName());
				return String.format(ResManager.loadKDString(
						"error图片压缩包中%1$s，超过系统参数、设计器中图片字段“%2$s”或MC参数设置的上传图片最大值%3$sMb。", "ImportHelper_15", BOS_IMPORT,
						new Object[0]), checkBase.getImageName(), pictureFieldName, allowedSizeMB);
			}
			String fileName = f.getName();
			imageIn = Files.newInputStream(f.toPath());
			// The file is read into memory once, giving two independent streams: ImageIO.read uses
			// one, and the upload starts the other from byte zero.
			byteArrayOutputStream = cloneInputStream(imageIn);
			imageIn.close();
			imageIn = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
			imageInTemp = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
			// Stops ImageIO from writing temporary cache files to disk.
			ImageIO.setUseCache(false);
			// Null means no registered reader recognised the bytes, so the file is not treated as
			// an image.
			BufferedImage read = ImageIO.read(imageIn);
			if (read == null) {
				// 校验图像是否有效
				log.error("image in is null");
				return null;
			}
			RequestContext requestContext = RequestContext.getOrCreate();
			// A short UUID directory before the file name gives the same file name a distinct
			// storage path on each upload.
			String path = FileNameUtils.getImageFileName(requestContext.getTenantId(),
					requestContext.getAccountId(), ctx.getAppId(), ctx.getBillFormId(), 0L,
					Uuid8.generateShortUuid() + "/" + fileName);
			String url = service.upload(FileServerUtil.createFileItem(fileName, path, imageInTemp, FileSource.EXCEL_IMPORT));
			// A blank URL is only logged; uploadImages does not store an empty one.
			if (StringUtils.isBlank(url)) {
				log.error("upload image failed");
			}
			return url;
		} catch (IOException e) {
			log.error("[导入图片上传图片失败：]" + e);
			return null;
		} finally {
			// All three streams are closed whatever the outcome.
			FileSecurityUtil.safeClose(imageInTemp);
			FileSecurityUtil.safeClose(imageIn);
			FileSecurityUtil.safeClose(byteArrayOutputStream);
		}
	}

	/*
	 * 根据表id和图片字段属性的名字，获取当前单据允许上传图片的最大值 ；在设计器和系统参数中优先取值小的值，如果获取为0，则返回MC中设置的上传图片最大值
	 *
	 */
	private static long getAllowedSizeOfImg(String formId, String fieldName, Map<String, Long> pictureSizeCache) {
		// One cache entry per form and picture field.
		String key = "formId:" + formId + ",fieldName:" + fieldName;
		if (null != pictureSizeCache.get(key)) {
			return pictureSizeCache.get(key);
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
		Map<String, IDataEntityProperty> map = entityType.getAllFields();
		// The field's limit is in MB; this cast needs fieldName to be a PictureProp of that form.
		long propSetSizeByte = ((PictureProp) map.get(fieldName)).getMaxImgSize();
		propSetSizeByte = propSetSizeByte * FILE_SIZE_MB;
		long sysSize = 0;
		FileService fileService = FileServiceFactory.getImageFileService();
		// A file-service limit of 0 becomes 52428800 bytes, which is 50 × 1048576.
		long mcSizeByte = fileService.maxUploadSize() == 0 ? 52428800 : fileService.maxUploadSize();
		Map<String, Object> pubSysParam = ParameterReader.loadPublicParameterFromCache();
		if (pubSysParam != null) {
			Object sizeMb = pubSysParam.get("maxuploadimagesize");
			// maxuploadimagesize is in MB; if it is missing or "0", the service limit is used.
			if (sizeMb == null || "0".equals(sizeMb.toString())) {
				sysSize = mcSizeByte;
			} else {
				sysSize = Long.parseLong(String.valueOf(sizeMb));
				sysSize *= FILE_SIZE_MB;
			}
		}
		// sysSize stays 0 only when the parameter map is null.
		if (sysSize == 0) {
			sysSize = mcSizeByte;
		} else {
			sysSize = Math.min(sysSize, mcSizeByte);
		}
		long returnValue;
		// Example: field 2 MB gives 2097152; system 10 MB gives 10485760 (below 52428800); the
		// result is min = 2097152. A field setting of 0 gives 10485760.
		if (propSetSizeByte == 0) {
			returnValue = sysSize;
		} else {
			returnValue = Math.min(propSetSizeByte, sysSize);
		}
		pictureSizeCache.put(key, returnValue);
		log.debug("getAllowedSizeOfImg id:" + key + ",and size:" + returnValue);
		return returnValue;
	}

	private static String getPictureFieldName(String formId, String fieldName) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
		Map<String, IDataEntityProperty> map = entityType.getAllFields();
		// Display name for the size error message.
		return map.get(fieldName).getDisplayName().toString();
	}

	/**
	 * Copies the whole stream into memory in 1024-byte chunks until read returns -1; the caller
	 * closes the input.
	 */
	private static ByteArrayOutputStream cloneInputStream(InputStream input) throws IOException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = input.read(buffer)) > -1) {
				baos.write(buffer, 0, len);
			}
			baos.flush();
			return baos;
		} catch (IOException e) {
			log.error(e);
			throw e;
		}
	}

	/**
	 * 收集压缩包中图片字段的名称
	 *
	 */
	private static List<PictureCheckBase> collectImgData(List<ImportBillData> billdatas,
			Map<PictureCheckBase, String> imgDataWithServerUrl) {
		// Distinct image name and property pairs not yet in the map, in the order they are met.
		List<PictureCheckBase> checkBaseList = new ArrayList<>();
		for (Iterator<ImportBillData> it = billdatas.iterator(); it.hasNext(); ) {
			ImportBillData bill = it.next();
			ImportEntityMapping entityMapping = bill.getEntityMapping();
			JSONObject sourceJson = bill.getData();
			collectSingleBillImg(checkBaseList, imgDataWithServerUrl, entityMapping, sourceJson);
		}
		return checkBaseList;
	}

	/**
	 *
	 * @param checkBaseList 单据的图片信息实体
	 * @param imgInfoWithServerUrl 保存的是表单数据的图片信息和上传到服务器后对应路径
	 * @param entityMapping entityType
	 * @param sourceJson 表单数据
	 */
	private static void collectSingleBillImg(List<PictureCheckBase> checkBaseList,
			Map<PictureCheckBase, String> imgInfoWithServerUrl, ImportEntityMapping entityMapping,
			JSONObject sourceJson) {
		for (Entry<String, ImportEntityMapping.ColInfo> colInfoEntry : entityMapping.getCols().entrySet()) {
			String fieldKey = colInfoEntry.getKey();
			ImportEntityMapping.ColInfo colInfo = colInfoEntry.getValue();
			IDataEntityProperty prop = colInfo.getProperty();
			String value = sourceJson.getString(fieldKey);
			if (prop instanceof PictureProp && StringUtils.isNotEmpty(value)) {
				PictureCheckBase checkBase = new PictureCheckBase();
				checkBase.setImageName(value);
				checkBase.setPropName(prop.getName());
				// Pairs resolved in earlier calls are skipped, and duplicates in this call are
				// filtered out, so an image used by many rows is uploaded once.
				if (imgInfoWithServerUrl.get(checkBase) == null) {
					List<PictureCheckBase> repeatList = getExistCheckImageInfo(checkBaseList, value, prop.getName());
					if (CollectionUtils.isEmpty(repeatList)) {
						checkBaseList.add(checkBase);
					}
				}
			}
			// This runs inside the column loop, so entries are revisited once per column; the two
			// checks above keep those visits from adding duplicates.
			for (Iterator<Entry<String, ImportEntityMapping>> it = entityMapping.getEntries().entrySet()
					.iterator(); it.hasNext(); ) {
				Entry<String, ImportEntityMapping> entryMappingColInfoEntry = it.next();
				JSONArray entryJsonArray = sourceJson.getJSONArray(entryMappingColInfoEntry.getKey());
				if (entryJsonArray != null && !entryJsonArray.isEmpty()) {
					for (int i = 0; i < entryJsonArray.size(); i++) {
						JSONObject entryJsonObject = entryJsonArray.getJSONObject(i);
						collectSingleBillImg(checkBaseList, imgInfoWithServerUrl, entryMappingColInfoEntry.getValue(),
								entryJsonObject);
					}
				}
			}
		}
	}

	private static List<PictureCheckBase> getExistCheckImageInfo(List<PictureCheckBase> checkBaseList, String imageName,
			String propName) {
		// Linear scan; the caller only tests whether the result is empty.
		return checkBaseList.stream().filter(
				item -> item.getImageName().equals(imageName) && item.getPropName().equals(propName))
				.collect(Collectors.toList());
	}

	private static boolean mustInputValid(ImportLogger logger, Map<String, Object> cachedAdminDivision,
			Map<Integer, List<String>> needInput, Iterator<ImportBillData> it, ImportBillData bill,
			boolean importPreInvalid) {
		// The counter starts at the bill's first row; checkValues advances it for entry rows that
		// have no ROWNUM.
		if (!checkValues(bill.getEntityMapping(), bill.getData(), needInput, logger,
				new ReferenceInteger(bill.getStartIndex()), cachedAdminDivision, importPreInvalid)) {
			// Each row's missing fields are joined into one message.
			if (!needInput.isEmpty()) { // 记录必录项未录入的行
				for (Entry<Integer, List<String>> required : needInput.entrySet()) {
					logger.log(required.getKey(), String.format(
							ResManager.loadKDString("数据行或者分录行存在必录项未录入：%s。", "ImportHelper_4", BOS_IMPORT, new Object[0]),
							String.join("，", required.getValue())));
				}
				needInput.clear();
			}
			logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);// 影响行数
			logger.fail();// 导入失败+1
			it.remove();
			return true;
		}
		return false;
	}

	private static boolean entryRowLimitValid(ImportLogger logger, Iterator<ImportBillData> it, ImportBillData bill) {
		// Maps each entry key to its sub-entry keys. Only these two levels are counted against the
		// limit.
		Map<String, List<String>> entityKeyMap = new HashMap<>();
		for (Entry<String, ImportEntityMapping> entrySet : bill.getEntityMapping().getEntries().entrySet()) {
			LinkedList<String> zentryEntityKeys = new LinkedList<>();
			entityKeyMap.putIfAbsent(entrySet.getKey(), zentryEntityKeys);
			zentryEntityKeys.addAll(entrySet.getValue().getEntries().keySet());
		}
		// Returns true without removing or counting the bill, so invalidBill simply moves on to
		// the next bill.
		if (bill.getEntityMapping().getEntityType() == null){
			log.warn("bill.getEntityMapping().getEntityType() is null ,entryRowLimitValid result is true");
			return true;
		}
		Optional<Object> billParam = SystemParamUtil.getBillParam(bill.getEntityMapping().getEntityType().getName(),
				BILLPARAMTER_ENTRYNUMBER_LIMIT);
		// The parameter value is parsed through toString; 20000 when absent.
		int entryNumberLimit = Integer.parseInt(billParam.orElse(ENTRYNUMBER_LIMIT).toString());
		// Example: two entries with 100 rows each, and each row holding a 3-row sub-entry, gives
		// 200 + 600 = 800.
		int currentRow = 0;
		for (Entry<String, List<String>> entrySet : entityKeyMap.entrySet()) {
			Object entryJsonArr = bill.getData().get(entrySet.getKey());
			// Missing or non-array values add nothing.
			if (!(entryJsonArr instanceof JSONArray)) {
				continue;
			}
			currentRow += ((JSONArray) entryJsonArr).size();
			for (Object jsonEntryDatum: (JSONArray) entryJsonArr) {
				for (String zentryKey : entrySet.getValue()) {
					// Each entry element is cast to JSONObject.
					Object zentryJsonArr = ((JSONObject)jsonEntryDatum).get(zentryKey);
					if (!(zentryJsonArr instanceof JSONArray)) {
						continue;
					}
					currentRow += ((JSONArray) zentryJsonArr).size();
				}
			}
		}
		// Strictly greater, so a count equal to the limit passes.
		if (currentRow > entryNumberLimit) {
			logger.log(bill.getStartIndex(),
					String.format(ResManager.loadKDString(
							"单据分录行数超过导入分录限制，当前限制数 %s 条，请修改单据分录或修改单据参数配置。", "ImportHelper_10",
							BOS_IMPORT, new Object[0]), entryNumberLimit));
			it.remove();
			logger.fail();// 导入失败+1
			logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);// 影响行数
			return true;
		}
		return false;
	}

	/**
	 * 计算字段实际的列宽<br>
	 *
	 * @param caption
	 * @param defColWidth
	 * @return
	 */
	public static int calcColumnWidth(String caption, int defColWidth) {
		int colWidth = 0;
		try {
			// 以标题中占的字节数, 和字段默认的宽度字长, 加上2个字, 取大者
			colWidth = Math.max(256 * defColWidth / 8 * 2, (caption.getBytes("GBK").length + 12) * 256);
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform charset with a smaller margin of 8.
			colWidth = (caption.getBytes().length + 8) * 256;
		}
		// Capped at 51200, which is 200 characters.
		return Math.min(colWidth, 200 * 256);
	}

	/**
	 * 根据控件显示宽度计算字段实际的列宽<br>
	 *
	 * @param caption
	 * @param defColWidth
	 * @param designatedColWidth
	 * @return
	 */
	public static int calcColumnWidth(String caption, int defColWidth, double designatedColWidth) {
		// 控件有显示宽度时，用显示宽度计算列宽
		if (designatedColWidth > 0)
			return (int) (designatedColWidth * 8 * 32);
		// Example: designated width 10.5 gives (int) 2688 and never reaches here; zero or less
		// falls through.
		return calcColumnWidth(caption, defColWidth);
	}

	/**
	 * Returns false if any check fails, but keeps going so every problem is logged. It rewrites
	 * data in place: division names to ids, combo names to values, and boolean text to Boolean.
	 */
	@SuppressWarnings("unchecked")
	private static boolean checkValues(ImportEntityMapping mapping, JSONObject data, Map<Integer, List<String>> needInput,
			ImportLogger logger, ReferenceInteger index, Map<String, Object> cachedAdminDivision,
			boolean importPreInvalid) {
		boolean isValid = true;
		// A missing data object counts as valid.
		if (data == null)
			return true;
		Object val = null;
		for (Iterator<Entry<String, ImportEntityMapping.ColInfo>> it = mapping.getCols().entrySet()
				.iterator(); it.hasNext();) {
			Entry<String, ImportEntityMapping.ColInfo> col = it.next();
			String fieldKey = col.getKey();
			ImportEntityMapping.ColInfo colInfo = col.getValue();
			String displayName = colInfo.getDisplayName();
			IDataEntityProperty prop = colInfo.getProperty();
			val = data.get(fieldKey);
			// 字段在数据包中存在但值为null时直接跳过
			if (data.containsKey(fieldKey) && val == null) {
				continue;
			}
			// An empty Map, such as an empty flex value, counts as blank.
			if (StringUtils.isBlank(val) || (val instanceof Map && ((Map<?, ?>) val).isEmpty())) {
				// 值为空（含空Map）时检查必录项
				if (colInfo.isMustInput() && importPreInvalid) {
					List<String> needInputFields = needInput.computeIfAbsent(index.getValue(), k -> new ArrayList<>(32));
					needInputFields.add(colInfo.getDisplayName());
					isValid = false;
				}
				continue;
			}
			if (prop instanceof AdminDivisionProp) {
				// The value must be a String. Slashes become underscores for the lookup, e.g.
				// "A/B/C" becomes "A_B_C".
				String fullName = ((String) val).replace('/', '_');
				Object adminId = cachedAdminDivision.get(fullName);
				if (adminId == null) {
					adminId = ORMUtil.getAdminDivisionByName(fullName);
					cachedAdminDivision.put(fullName, adminId);
				}
				// With the parameter off, an unmatched name is left as text and raises no error.
				if (StringUtils.isNotBlank(adminId)) {
					data.put(fieldKey, adminId);
				} else if (importPreInvalid) {
					// 可能不存在
					logger.log(index.getValue(),
							String.format(
									ResManager.loadKDString("%1$s填写不正确，系统中无法匹配到%2$s，请修改后重新导入。", "ImportHelper_13",
											BOS_IMPORT, new Object[0]),
									displayName, val));
					isValid = false;
				}
			} else if (prop instanceof ComboProp) {
				List<ValueMapItem> items = ((ComboProp) prop).getComboItems();
				if (items != null && !items.isEmpty()) {
					// Display names are mapped to stored option values.
					Set<String> values = getComboValues(prop, (String) val, items);
					if (StringUtils.isNotBlank(val) && values.isEmpty() && importPreInvalid) {
						logger.log(index.getValue(),
								String.format(ResManager.loadKDString("“%1$s”匹配不到下拉选项：%2$s。", "ImportHelper_14",
										BOS_IMPORT, new Object[0]), prop.getDisplayName(), val));
						isValid = false;
					}
					// With the parameter off, an unmatched value is left as the original text.
					if (StringUtils.isNotBlank(val) && values.isEmpty() && !importPreInvalid) {
						continue;
					}
					// Example: multi-select "Red,Blue" matching values 1 and 2 becomes "1,2";
					// unmatched parts are dropped without error once at least one part matches.
					data.put(fieldKey, String.join(",", values));
				}
			} else if (prop instanceof BooleanProp) {
				Set<String> trueSet = new HashSet<>(
						Arrays.asList(ResManager.loadKDString("是", "ImportHelper_0", BOS_IMPORT, new Object[0]),
								ResManager.loadKDString("真", "ImportHelper_1", BOS_IMPORT, new Object[0]),
								ResManager.loadKDString("勾选", "ImportHelper_2", BOS_IMPORT, new Object[0]),
								ResManager.loadKDString("对", "ImportHelper_3", BOS_IMPORT, new Object[0]), "true",
								"yes", "ok"));
				// Lowercased before matching, so "Yes" is true and any other text is false.
				data.put(fieldKey, trueSet.contains(((String) val).toLowerCase()));
			} else if (prop instanceof FlexProp) {
				// 柔性字段校验项目中的name和number必须填写一项
				if (val instanceof Map && importPreInvalid)  {
					Map<String, Object> flexItem = (Map<String, Object>) val;
					for (Entry<String, Object> entry : flexItem.entrySet()) {
						Object valObj = entry.getValue();
						// Each flex item given as an empty Map is logged separately.
						if (valObj instanceof Map && ((Map<?, ?>) valObj).isEmpty()) {
							String msg = colInfo.getDisplayName() + ":\"" + entry.getKey() + "\"";
							msg = String.format(
									ResManager.loadKDString("%s的编码或名称至少填一项", "ImportHelper_9", BOS_IMPORT, new Object[0]),
									msg);
							logger.log(index.getValue(), msg);
							isValid = false;
						}
					}
				}
			}
		}
		for (Iterator<Entry<String, ImportEntityMapping>> it = mapping.getEntries().entrySet()
				.iterator(); it.hasNext();) {
			Entry<String, ImportEntityMapping> subMapping = it.next();
			JSONArray rows = data.getJSONArray(subMapping.getKey());
			if (rows == null || rows.isEmpty())
				continue;
			int size = rows.size();
			for (int i = 0; i < size; i++) {
				JSONObject dataObj = rows.getJSONObject(i);
				// Rows without ROWNUM share the parent counter. Example: a bill starting at 10
				// with three such rows checks them as 10, 11 and 12, and the counter ends at 13;
				// mappings that have sub-entries do not advance it.
				Integer rowNum = dataObj.getInteger(ROWNUM);
				if (rowNum == null) { // 分录行没有行号时沿用当前行号
					// The recursive call comes first, so later rows are still checked after a
					// failure.
					isValid = checkValues(subMapping.getValue(), dataObj, needInput, logger, index, cachedAdminDivision,
							importPreInvalid) && isValid;
					// 表示没有多层分录，行号要自增下
					if (subMapping.getValue().getEntries().size() == 0) {
						index.setValue(index.getValue() + 1);
					}
				} else
					isValid = checkValues(subMapping.getValue(), dataObj, needInput, logger,
							new ReferenceInteger(rowNum), cachedAdminDivision, importPreInvalid) && isValid;
			}
		}
		return isValid;
	}

	public static Set<String> getComboValues(IDataEntityProperty prop, String val, List<ValueMapItem> items) {
		// No trimming is done, so "A, B" looks for " B".
		List<String> cellValueSplit = Arrays.asList(val.split(","));
		Set<String> values = new LinkedHashSet<>();
		boolean mtfMtText = prop instanceof MulComboProp;
		// 将名称转换成值，多选下拉框按逗号拆分逐项转换，单选只取第一项
		if (mtfMtText) {
			for (String cellValue : cellValueSplit) {
				findAndInsertComboValue(items, values, cellValue);
			}
		} else {
			// A single-select only uses the first segment, e.g. "A,B" only matches "A".
			String cellValue = cellValueSplit.get(0);
			findAndInsertComboValue(items, values, cellValue);
		}
		return values;
	}

	private static void findAndInsertComboValue(List<ValueMapItem> items, Set<String> values, String cellValue) {
		Optional<ValueMapItem> optionalValueMapItem = items.stream()
				.filter(item -> StringUtils.equals(cellValue, item.getName().getLocaleValue())).findFirst();
		optionalValueMapItem.ifPresent(valueMapItem -> values.add(valueMapItem.getValue()));
	}

}
