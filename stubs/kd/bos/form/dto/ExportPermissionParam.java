// Stand-in for the host platform's class kd.bos.form.dto.ExportPermissionParam.
package kd.bos.form.dto;

/**
 * Who asks for which permission item on which form.
 */
public class ExportPermissionParam {

	private final long userId;
	private final String formId;
	private final String permItemId;

	public ExportPermissionParam(long userId, String formId, String permItemId) {
		this.userId = userId;
		this.formId = formId;
		this.permItemId = permItemId;
	}

	public long getUserId() {
		return this.userId;
	}

	public String getFormId() {
		return this.formId;
	}

	public String getPermItemId() {
		return this.permItemId;
	}
}
