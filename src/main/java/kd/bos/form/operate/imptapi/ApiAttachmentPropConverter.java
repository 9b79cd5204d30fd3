/*
 * Imports attachment-field cell values during an API import, where a cell lists file names
 * separated by newlines and each name is looked up in the import's extracted attachment directory.
 * execSetValue reads the limits from the AttachmentProp. It then calls uploadAttList, which
 * validates the batch through checkFileCanBeUploadAndCollectErrMsg and pushes each file to the
 * attachment file service. Finally bd_attachment records are saved, and their primary keys, plus
 * any already on the row, are written into the field. Validation problems are recorded per Excel
 * row in the import context rather than thrown, and upload results pass between the steps through
 * the instance's DTO lists.
 */
package kd.bos.form.operate.imptapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.export.util.ImpExpAttachmentUtil;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;

public class ApiAttachmentPropConverter extends ApiPropConverter {

    protected static final String ATT_ENTITYID = "bd_attachment";
    protected static final String ATT_NAME = "name";
    protected static final String ATT_SIZE = "size";
    protected static final String ATT_UID = "uid";
    protected static final String ATT_URL = "url";
    protected static final String ATT_TYPE = "type";
    protected static final String FILESOURCE = "filesource";
    protected static final String REGEXATTACHMENT = "\n";
    /**
     * Copied from the AttachmentProp on each execSetValue call; 0 turns the count limit off.
     */
    protected int maxAtmCount;
    /**
     * Limit in MB, compared against each file's size after rounding to two decimals; reloaded on
     * each execSetValue call like maxAtmCount.
     */
    protected int maxAtmSize;
    protected String sortField;
    protected String sortType;
    protected String extendName;
    //是否校验上传重名文件
    protected boolean checkDuplicateFileName;
    /**
     * Filled by uploadAttList only when isPanel is true; execSetValue never clears it, so its
     * entries accumulate across rows.
     */
    protected List<AttachmentPanelForImportDto> attachmentPanelForImportDtoList = new ArrayList<>();
    /**
     * Holds one entry per uploaded file in cell order; execSetValue clears it before each row and
     * later reads entry i for file name i.
     */
    protected List<AttachmentFieldForImportDto> attachmentFieldForImportDtoList = new ArrayList<>();
    protected static final String BOS_IMPORT = "bos-import";

    // 后台禁止上传的文件格式、后台允许上传的文件格式
    protected Set<String> forbiddenFileTypeList = new LinkedHashSet<>(16);
    /**
     * An empty set means no allow-list check; execSetValue may replace it with its intersection
     * with the field's extensions, and that narrowed set stays for later rows handled by this
     * instance.
     */
    protected Set<String> whiteTypeList = new LinkedHashSet<>(16);

    private static final String FBASEDATAID = "fbasedataid";

    public ApiAttachmentPropConverter() {
        init();
    }

    /**
     * Loads the global forbidden and allowed file types; a null settings map or a non-List entry
     * leaves the matching set empty, which disables that check.
     */
    private void init() {
        IAttachmentService iAttachmentService = ServiceFactory.getService(IAttachmentService.class);
        Map<String, Object> settingMap = iAttachmentService.getAttSetting();
        if (settingMap == null) {
            return;
        }
        Object forbidFileType = settingMap.get("forbidfiletype");
        Object whitelist = settingMap.get("whitelist");
        if (forbidFileType instanceof List) {
            forbiddenFileTypeList.addAll((List<String>) forbidFileType);
        }
        if (whitelist instanceof List) {
            whiteTypeList.addAll((List<String>) whitelist);
        }
    }

    /**
     * Joins the current millisecond time with a random number from 0 to 9999, for example
     * rc-upload-<millis>-42.
     */
    private String generateUid() {
        return "rc-upload-" + System.currentTimeMillis() + "-" + new SecureRandom().nextInt(10000);
    }

    protected String getAttType() {
        return ResManager.loadKDString("附件字段", "ImportAttachment_7", BOS_IMPORT);
    }

    /**
     * Returns an empty string when every file passes. The count and duplicate-name checks return
     * their single message at once, while missing, empty, type and size problems are gathered for
     * all files and joined with a full-width semicolon.
     */
    protected String checkFileCanBeUploadAndCollectErrMsg(String[] attachmentFileNameArr, RowMapper rowMapper) {

        // 限制附件数量上传
        if (maxAtmCount != 0 && attachmentFileNameArr.length > maxAtmCount) {
            // Counting is by lines in the cell, so a cell with four names fails when the field
            // allows three.
            return String.format(ResManager.loadKDString("%1$s“%2$s”中附件个数超过最大值“%3$s”个，请重新上传附件压缩包或联系管理员前往设计器修改最大附件数。", "ImportAttachment_0", BOS_IMPORT,
                    new Object[0]), getAttType(), getName(), maxAtmCount);
        }
        // 检测同附件字段中是否存在重名附件
        if (checkDuplicateFileName) {
            // Names inside the cell are compared exactly, so a, b, a yields [a].
            List<String> duplicateAttName = findDuplicate(attachmentFileNameArr);
            if (duplicateAttName.size() > 0) {
                return String.format(ResManager.loadKDString("%1$s“%2$s”不允许上传同名文件，“%3$s“上传失败，请重新上传或联系管理员关闭附件面板/附件字段的文件名重复限制。", "ImportAttachment_5", BOS_IMPORT,
                        new Object[0]), getAttType(), getName(), String.join(",", duplicateAttName));
            }
            // 检测是否与已有附件重名
            DynamicObject targetObj = rowMapper.getTargetObj();
            // Only an object with a primary key can already hold attachments to clash with.
            if (targetObj.getPkValue() != null) {
                List<String> duplicateFileNameList = checkAttachmentExistDuplicateFileName(attachmentFileNameArr, targetObj);
                if (duplicateFileNameList.size() > 0) {
                    return String.format(ResManager.loadKDString("%1$s“%2$s”不允许上传同名文件，“%3$s“上传失败，请重新上传或联系管理员关闭附件面板/附件字段的文件名重复限制。", "ImportAttachment_5", BOS_IMPORT,
                            new Object[0]), getAttType(), getName(), String.join(",", duplicateFileNameList));
                }
            }

        }

        // 限制附件大小及类型
        String attDirPath = getContext().getAttDirPath();
        List<String> errMsgList = new ArrayList<>(4);
        for (String attachmentFileName : attachmentFileNameArr) {
            // 只取文件名部分，去掉路径
            File tempFile = new File(attDirPath + File.separator, FilenameUtils.getName(attachmentFileName));
            // File.length returns 0 for a missing file, so a missing file gets only the not-found
            // message and skips the size check below, but its type is still checked.
            long fileLength = tempFile.length();
            if (!tempFile.exists()) {
                errMsgList.add(String.format(ResManager.loadKDString("%1$s“%2$s”中的附件“%3$s”在压缩包内不存在",
                        "ImportAttachment_1", BOS_IMPORT, new Object[0]), getAttType(), getName(), attachmentFileName));
            } else {
                if (fileLength == 0) {
                    // 文件内容为空
                    errMsgList.add(String.format(ResManager.loadKDString("%1$s”%2$s“中的”%3$s“，文件内容为空，不允许上传。",
                            "ImportAttachment_9", BOS_IMPORT, new Object[0]), getAttType(), getName(), attachmentFileName));
                }
            }
            // With no '.' in the name, lastIndexOf returns -1 and the whole name counts as the
            // type. The allow-list comparison is case-sensitive; the forbidden-list one ignores case.
            String fileType = tempFile.getName().substring(tempFile.getName().lastIndexOf('.') + 1);
            // An allow-list miss is reported instead of a forbidden-list match, never both for one
            // file.
            if (whiteTypeList.size() > 0 && !whiteTypeList.contains(fileType)) {
                errMsgList.add(String.format(ResManager.loadKDString("%1$s”%2$s“中的”%3$s“，不属于系统参数、设计器或文件服务器中设置的允许上传的文件类型，请重新上传或联系管理员修改限制值。",
                        "ImportAttachment_2", BOS_IMPORT, new Object[0]), getAttType(), getName(), attachmentFileName));
            } else if (forbiddenFileTypeList.size() > 0 && forbiddenFileTypeList.stream().anyMatch(fileType::equalsIgnoreCase)) {
                errMsgList.add(String.format(ResManager.loadKDString("%1$s”%2$s“中的”%3$s“，属于系统参数、设计器或文件服务器中设置的禁止上传的文件类型，请重新上传或联系管理员修改限制值。",
                        "ImportAttachment_3", BOS_IMPORT, new Object[0]), getAttType(), getName(), attachmentFileName));
            }

            // MB 四舍五入 保留两位小数
            if (fileLength != 0) {
                // Bytes are divided by 1,048,576 and rounded half-up, so 1,050,000 bytes become
                // 1.00 MB and pass a 1 MB limit, while 1,572,864 bytes become 1.50 MB and fail.
                BigDecimal fileLengthMBSize = (new BigDecimal(fileLength))
                        .divide(BigDecimal.valueOf(1024L * 1024L), 2, RoundingMode.HALF_UP);
                // Sizes above the configured maximum are rejected.
                if (fileLengthMBSize.compareTo(new BigDecimal(maxAtmSize)) > 0) {
                    errMsgList.add(String.format(ResManager
                            .loadKDString("%1$s”%2$s“中的”%3$s“大小为“%4$s”MB，超过系统参数、设计器或MC参数设置的上传附件最大值“%5$s”MB，请重新上传或联系管理员修改限制值。",
                                    "ImportAttachment_4", BOS_IMPORT, new Object[0]), getAttType(), getName(), attachmentFileName,
                            fileLengthMBSize, maxAtmSize));
                }
            }
        }
        return String.join("；", errMsgList);
    }

    /**
     * 检测附件字段是否已经存在同名附件
     *
     * @param attachmentFileNameArr
     * @param targetObj
     */
    protected List<String> checkAttachmentExistDuplicateFileName(String[] attachmentFileNameArr, DynamicObject targetObj) {
        List<String> duplicateList = new ArrayList<>(2);
        DynamicObjectCollection attDynamicObjectCollection = targetObj.getDynamicObjectCollection(getProp().getName());
        List<String> oldAttachmentFieldNameList = new ArrayList<>();
        if (attDynamicObjectCollection != null && attDynamicObjectCollection.size() > 0) {
            for (DynamicObject addDynamicObject : attDynamicObjectCollection) {
                if (addDynamicObject.containsProperty(FBASEDATAID) && addDynamicObject.getDynamicObject(FBASEDATAID) != null) {
                    DynamicObject attachMent = addDynamicObject.getDynamicObject(FBASEDATAID);
                    String name = attachMent.getLocaleString(ATT_NAME).getLocaleValue();
                    oldAttachmentFieldNameList.add(name);
                }
            }
        }
        if (oldAttachmentFieldNameList.size() > 0) {
            for (String oldAttachmentFieldName : oldAttachmentFieldNameList) {
                for (String attachmentFileName : attachmentFileNameArr) {
                    if (StringUtils.equals(oldAttachmentFieldName, attachmentFileName)) {
                        duplicateList.add(attachmentFileName);
                    }
                }
            }
        }
        return duplicateList;
    }

    protected String getKey() {
        return this.getProp().getName();
    }

    protected String getName() {
        return this.getProp().getDisplayName().getLocaleValue();
    }

    /**
     * 上传附件
     *
     * @param rowMapper
     * @param attachmentFileNameArr
     * @param isPanel               用于区分是附件面板还是附件字段
     */
    protected boolean uploadAttList(RowMapper rowMapper, String[] attachmentFileNameArr, boolean isPanel) {
        String errMsg = checkFileCanBeUploadAndCollectErrMsg(attachmentFileNameArr, rowMapper);
        if (StringUtils.isNotEmpty(errMsg)) {
            getContext().addErrorInfo(rowMapper.getExcelRowIndex(), errMsg);
            return false;
        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        for (String attachmentFileName : attachmentFileNameArr) {
            String attDirPath = getContext().getAttDirPath();
            File tempFile = new File(attDirPath + File.separator, FilenameUtils.getName(attachmentFileName));
            FileInputStream fis = null;
            try {
                AttachmentPanelForImportDto attachmentPanelForImportDto = null;
                fis = new FileInputStream(tempFile);
                // The stored file name stays the bare name, and the upload location is built from
                // it by ImpExpAttachmentUtil.
                FileItemExt fileItemExt = new FileItemExt(tempFile.getName(), ImpExpAttachmentUtil.getAttachmentRandomUrl(tempFile.getName()), fis);
                fileItemExt.setFId(getContext().getModel().getDataEntityType().getName());
                fileItemExt.setAppId(getContext().getFormShowParameterAppId());
                fileItemExt.setSource(FileSource.EXCEL_IMPORT);
                String uploadResultUrl = fileService.upload(fileItemExt);
                // execSetValue passes false, so on that path only the field list is filled.
                if (isPanel) {
                    attachmentPanelForImportDto = new AttachmentPanelForImportDto(tempFile.length(), getKey());
                    attachmentPanelForImportDto.setFilePath(uploadResultUrl);
                    attachmentPanelForImportDtoList.add(attachmentPanelForImportDto);
                } else {
                    attachmentFieldForImportDtoList.add(new AttachmentFieldForImportDto(null, uploadResultUrl));
                }

            } catch (FileNotFoundException e) {
                log.error("[导入附件面板异常：上传附件至缓存服务器---]" + e);
                return false;
            } finally {
                // Closes the stream on every path, including the early return in the catch.
                FileSecurityUtil.safeClose(fis);
            }
        }
        return true;
    }

    @Override
    protected void execSetValue(RowMapper rowMapper, DynamicObject activeRow, Object value) {
        //附件导入统一处理
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }
        // Cleared first so that index i of the list matches file i of this cell.
        attachmentFieldForImportDtoList.clear();
        this.rowMapper = rowMapper;
        AttachmentProp prop = (AttachmentProp) this.getProp();
        // 最多上传附件个数
        this.maxAtmCount = prop.getMaxAtmCount();
        // 最大附件大小(单位MB)
        this.maxAtmSize = prop.getMaxAtmSize();
        this.sortField = prop.getSortField();
        this.sortType = prop.getSortType();
        this.extendName = prop.getExtendName();
        if (StringUtils.isNotEmpty(this.extendName)) {
            // 取附件字段与系统参数中配置的附件类型交集
            List<String> extendNameList = Arrays.asList(this.extendName.split(","));
            List<String> tmpList = new ArrayList<>(extendNameList);
            for (String extendName : extendNameList) {
                if (extendName.startsWith(".")) {
                    tmpList.add(extendName.substring(1));
                } else {
                    tmpList.add(extendName);
                }
            }
            whiteTypeList = new HashSet<>(CollectionUtils.intersection(whiteTypeList, tmpList));
        }
        this.checkDuplicateFileName = prop.getCheckDuplicateFileName();

        // Each line of the cell is one file name.
        String[] attachmentFileNameArr = value.toString().split(REGEXATTACHMENT);
        boolean uploadAttListResult = uploadAttList(rowMapper, attachmentFileNameArr, false);
        if (!uploadAttListResult) {
            return;
        }
        List<DynamicObject> attachList = new ArrayList<>(16);
        // A count mismatch means some files have no upload URL; the partial results are only
        // logged, and nothing is saved for the row.
        if (attachmentFileNameArr.length != attachmentFieldForImportDtoList.size()) {
            String errMsg = String.format(ResManager.loadKDString("%1$s“%2$s”的附件“%3$s”中，存在附件上传失败（可能附件压缩包未上传），请检查日志分析。", "ImportAttachment_6", BOS_IMPORT,
                    new Object[0]), getAttType(), getName(), String.join(",", attachmentFileNameArr));
            StringBuilder sb = new StringBuilder();
            for (AttachmentFieldForImportDto attachmentFieldForImportDto : attachmentFieldForImportDtoList) {
                String attachmentPanelForImportDtoMsg = attachmentFieldForImportDto.toString();
                sb.append(attachmentPanelForImportDtoMsg);
            }
            log.error("[导入附件异常]：上传成功部分附件" + sb);
            getContext().addErrorInfo(rowMapper.getExcelRowIndex(), errMsg);
            return;
        }
        for (int i = 0; i < attachmentFileNameArr.length; i++) {
            String attDirPath = getContext().getAttDirPath();
            File tempFile = new File(attDirPath + File.separator, FilenameUtils.getName(attachmentFileNameArr[i]));
            DynamicObject attObj = BusinessDataServiceHelper.newDynamicObject(ATT_ENTITYID);
            String fileName = tempFile.getName();
            // Uses the same last-dot rule as validation, so a name without a dot becomes its own
            // type.
            String type = fileName.substring(fileName.lastIndexOf('.') + 1);
            long size = tempFile.length();
            attObj.set(ATT_NAME, fileName);
            attObj.set(ATT_SIZE, size);
            attObj.set(ATT_UID, generateUid());
            attObj.set(ATT_URL, attachmentFieldForImportDtoList.get(i).getFilePath());
            attObj.set(ATT_TYPE, type);
            attObj.set(FILESOURCE, Integer.valueOf(1));
            attObj.set("status", "B");
            attObj.set("tempfile", Integer.valueOf(1));
            attachList.add(attObj);
        }
        // 编辑单据时，导入多次，附件重复上传，导致附件字段值被覆盖的场景，需先查询出已存在的附件
        DynamicObject[] attArr = (DynamicObject[]) SaveServiceHelper.save(attachList.toArray(new DynamicObject[0]));
        // A null save result ends the row without setting the field or reporting an error.
        if (null == attArr) {
            return;
        }
        // New keys come first, and the row's existing attachment keys are appended after them, so
        // a repeated import on an edited bill adds to the field instead of replacing it.
        List<Object> pkList = Arrays.stream(attArr).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        DynamicObjectCollection attDynamicObjectCollection = activeRow.getDynamicObjectCollection(getProp().getName());
        List<Object> oldAttachmentFieldPkList = new ArrayList<>();
        if (attDynamicObjectCollection != null && attDynamicObjectCollection.size() > 0) {
            for (DynamicObject addDynamicObject : attDynamicObjectCollection) {
                if (addDynamicObject.containsProperty(FBASEDATAID) && addDynamicObject.getDynamicObject(FBASEDATAID) != null) {
                    Object pkValue = addDynamicObject.getDynamicObject(FBASEDATAID).getPkValue();
                    oldAttachmentFieldPkList.add(pkValue);
                }
            }
        }
        if (oldAttachmentFieldPkList.size() > 0) {
            pkList.addAll(oldAttachmentFieldPkList);
        }
        // Applies the combined key list through the model, with the context deciding whether
        // importability is checked.
        getContext().getModel().setFieldValueForWebApi(getProp(), activeRow, pkList, getContext().isCheckImportable());
        // This local list shadows the field of the same name: it pairs each saved key with its
        // stored URL and is added to the context's set, leaving the instance list untouched.
        List<AttachmentFieldForImportDto> attachmentFieldForImportDtoList = new ArrayList<>(attArr.length);
        for (DynamicObject dynamicObject : attArr) {
            attachmentFieldForImportDtoList.add(new AttachmentFieldForImportDto(dynamicObject.getPkValue(), dynamicObject.getString(ATT_URL)));
        }
        getContext().getAttachmentFieldAttPkSet().addAll(attachmentFieldForImportDtoList);
    }

    /**
     * Compares every pair i<j, so a name appearing n times is added n(n-1)/2 times, for example
     * three copies of a.txt give a.txt three times; null or empty input returns an empty list.
     */
    private List<String> findDuplicate(String[] attNames) {
        List<String> duplicateList = new ArrayList<>(2);
        if (attNames == null || attNames.length <= 0) {
            return duplicateList;
        }
        for (int i = 0; i < attNames.length; i++) {
            for (int j = i + 1; j < attNames.length; j++) {
                if (StringUtils.equals(attNames[i], attNames[j])) {
                    duplicateList.add(attNames[i]);
                }
            }
        }
        return duplicateList;

    }
}
