/*
 * Imports files into an attachment panel rather than into an attachment field. The constructor
 * copies the panel's count and size limits, sort settings, allowed extensions and duplicate-name
 * flag into inherited fields. beginParseValue gathers file names from the JSON array under the
 * panel key, narrows the allowed types to the panel's extensions, and passes the names to
 * uploadAttList. execSetValue does not write to the row; it moves the prepared entries into the
 * context's panel list. The duplicate check compares against attachments already stored for the
 * saved bill.
 */
package kd.bos.form.operate.imptapi;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.servicehelper.AttachmentServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 附件面板转换器 
 */
public class ApiAttachmentPanelConverter extends ApiAttachmentPropConverter{

	
	private final String attachmentPanelKey;

	private final String attachmentPanelName;
	
	public ApiAttachmentPanelConverter(AttachmentPanelAp attachmentPanelAp) {
		this.attachmentPanelKey = attachmentPanelAp.getKey();
		this.attachmentPanelName = attachmentPanelAp.getName().getLocaleValue();
		this.maxAtmCount = attachmentPanelAp.getMaxAtmCount();
		this.maxAtmSize = attachmentPanelAp.getMaxAtmSize();
		this.sortField = attachmentPanelAp.getSortField();
		this.sortType = attachmentPanelAp.getSortType();
		this.extendName = attachmentPanelAp.getExtendName();
		this.checkDuplicateFileName = attachmentPanelAp.getCheckDuplicateFileName();
	}


	@Override
	public void beginParseValue(RowMapper rowMapper, Object val) {
		this.rowMapper = rowMapper;
		if (val == null){
			return;
		}

		// Anything that is not a non-empty JSONArray, or a panel without a key, is skipped.
		if (!(val instanceof JSONArray) || ((JSONArray)val).size() < 1 || StringUtils.isEmpty(this.attachmentPanelKey)){
			return;
		}
		//扩展名
		if (StringUtils.isNotEmpty(this.extendName)) {
			// Both the dotted and plain forms are kept, for example ".pdf,doc" gives [.pdf, doc,
			// pdf, doc]; intersected with a whitelist {pdf, doc, png}, that leaves {pdf, doc}.
			List<String> extendNameList = Arrays.asList(this.extendName.split(","));
			List<String> tmpList = new ArrayList<String>(extendNameList);
			for (String extendName : extendNameList) {
				if (extendName.startsWith(".")) {
					tmpList.add(extendName.substring(1));
				} else {
					tmpList.add(extendName);
				}
			}
			whiteTypeList = new HashSet<>(CollectionUtils.intersection(whiteTypeList, tmpList));
		}

		// Clears entries left over from the previous row before new ones are collected.
		this.attachmentPanelForImportDtoList.clear();
		JSONArray attachmentPanelJsonArray = (JSONArray)val;
		String[] attachmentFileNameArr = new String[0];
		// Each element's value is split on newlines and appended in order, for example
		// "a.pdf\nb.png" then "c.doc" gives [a.pdf, b.png, c.doc].
		for (int i=0; i<attachmentPanelJsonArray.size(); i++){
			String[] tempNameArr =attachmentPanelJsonArray.getJSONObject(i).getString(attachmentPanelKey).split("\n");
			attachmentFileNameArr = Stream.concat(Arrays.stream(attachmentFileNameArr), Arrays.stream(tempNameArr)).toArray(String[]::new);
		}
		uploadAttList(rowMapper,attachmentFileNameArr,true);
	}

	@Override
	protected List<String> checkAttachmentExistDuplicateFileName(String[] attachmentFileNameArr,DynamicObject targetObj){
		List<String> duplicateList = new ArrayList<>(2);
		// An empty list is returned when the check is off or the target bill has no primary key
		// yet.
		if (!this.checkDuplicateFileName || rowMapper.getTargetObj().getPkValue() == null){
			return duplicateList;
		}
		// Loads the stored attachments for this entity, primary key and panel key.
		List<Map<String,Object>> oldAttachments = AttachmentServiceHelper.getAttachments(this.getContext().getModel().getDataEntityType().getName(),rowMapper.getTargetObj().getPkValue(), getKey(),false);
		List<String> oldAttachmentPanelAttNameList = new ArrayList<>(oldAttachments.size());
		if (oldAttachments.size() > 0){
			for ( Map<String,Object> oldAttachment : oldAttachments){
				if (oldAttachment.get("name") instanceof String){
					oldAttachmentPanelAttNameList.add(oldAttachment.get("name").toString());
				}

			}
		}
		if (oldAttachmentPanelAttNameList.size() > 0){
			// Every stored name is compared with every new name, so a file name is added once for
			// each stored attachment that has the same name.
			for (String oldAttachmentFieldName : oldAttachmentPanelAttNameList){
				for (String attachmentFileName : attachmentFileNameArr){
					if (StringUtils.equals(oldAttachmentFieldName, attachmentFileName)){
						duplicateList.add(attachmentFileName);
					}
				}
			}
		}

		return duplicateList;
	}

	@Override
	protected void execSetValue(RowMapper rowMapper,DynamicObject activeRow, Object val) {
		// activeRow and val are ignored; the list is cleared after it is copied so the next row
		// starts empty.
		this.getContext().getAttachmentPanelTempUrlList().addAll(attachmentPanelForImportDtoList);
		attachmentPanelForImportDtoList.clear();
	}

	
	@Override
	protected String getKey() {
		return this.attachmentPanelKey;
	}

	@Override
	protected String getName() {
		return this.attachmentPanelName;
	}

	@Override
	protected String getAttType() {
		return ResManager.loadKDString("附件面板", "ImportAttachment_8", "bos-import", new Object[0]);
	}
}
