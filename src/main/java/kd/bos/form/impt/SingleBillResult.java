/*
 * Holds the outcome of importing one bill: its row index, id, number, org number, success flag,
 * message, extra data, conversion result and attachment details. toMap flattens it into a response
 * map with lower-case keys.
 */
package kd.bos.form.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.operate.imptapi.AttachmentFieldForImportDto;
import kd.bos.form.operate.imptapi.AttachmentPanelForImportDto;

public class SingleBillResult {

    private int dIndex;
    private Object id;
    private String number;
    private String orgNumber; // 组织编码
    private boolean success;
    private String message;
    private Object data;
    // 转换到其他单据的结果
    private Object convertResult;

	/**
	 * Final and created with the object, so the getter never returns null and callers add entries
	 * to this list directly.
	 */
	private final List<AttachmentPanelForImportDto> attachmentPanelTempUrlList = new ArrayList<>();

	/**
	 * Being a HashSet, it drops duplicate attachment entries according to the DTO's equals and
	 * hashCode.
	 */
	private final Set<AttachmentFieldForImportDto> attachmentFieldPkSet = new HashSet<>();

    public int getDIndex() {
        return dIndex;
    }

    public void setDIndex(int dIndex) {
        this.dIndex = dIndex;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * "dindex" and "success" are always written. id, number, orgnumber, message, data and
     * convertResult appear only when non-null, so a consumer sees a missing key rather than a null
     * value. The attachment collections go in as the live objects, not copies.
     */
    public static Map<String, Object> toMap(SingleBillResult result) {
        Map<String, Object> ret = new HashMap<>();
        ret.put("dindex", result.getDIndex());
        if (result.getId() != null) {
            ret.put("id", result.getId());
        }
        if (result.getNumber() != null) {
            ret.put("number", result.getNumber());
        }
        if (result.getOrgNumber() != null) {
            ret.put("orgnumber", result.getOrgNumber());
        }
        ret.put("success", result.isSuccess());
        if (result.getMessage() != null) {
            ret.put("message", result.getMessage());
        }
        if (result.getData() != null) {
            ret.put("data", result.getData());
        }
        if(result.getConvertResult()!=null) {
        	ret.put("convertResult", result.getConvertResult());
        }

		// 附件
		if (result.getAttachmentPanelTempUrlList() != null) {
			ret.put("attachmentPanelTempUrlList", result.getAttachmentPanelTempUrlList());
		}

		if (result.getAttachmentFieldPkSet() != null) {
			ret.put("attachmentFieldPkSet", result.getAttachmentFieldPkSet());
		}

        return ret;
    }

    public Object getConvertResult() {
		return convertResult;
	}

	public void setConvertResult(Object convertResult) {
		this.convertResult = convertResult;
	}

	public List<AttachmentPanelForImportDto> getAttachmentPanelTempUrlList() {
		return attachmentPanelTempUrlList;
	}

	public Set<AttachmentFieldForImportDto> getAttachmentFieldPkSet() {
		return attachmentFieldPkSet;
	}

}
