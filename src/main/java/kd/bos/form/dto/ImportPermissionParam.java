/*
 * Immutable set of inputs for an import permission check, filled through the nested Buidler. Each
 * setter stores one value and returns the builder for chaining, and build copies the current
 * values into a new instance. Nothing is checked or defaulted, so any value not set stays null.
 * The org id list and the result object are held by reference, not copied.
 */
package kd.bos.form.dto;

import java.util.List;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 引入功能权限校验的参数，用 Buidler 构造
 */
public class ImportPermissionParam {

	private final String bizAppId;
	private final List<Long> mainOrgIds;
	private final String realEntityId;
	private final String currentEntityId;
	private final String operateName;
	private final String permissionItemId;
	private final OperationResult result;

	/**
	 * Fields are copied at build time, so setter calls made on the builder afterwards do not
	 * change instances already built.
	 */
	private ImportPermissionParam(Buidler buidler) {
		this.bizAppId = buidler.bizAppId;
		this.mainOrgIds = buidler.mainOrgIds;
		this.realEntityId = buidler.realEntityId;
		this.currentEntityId = buidler.currentEntityId;
		this.operateName = buidler.operateName;
		this.permissionItemId = buidler.permissionItemId;
		this.result = buidler.result;
	}

	public String getBizAppId() {
		return bizAppId;
	}

	public List<Long> getMainOrgIds() {
		return mainOrgIds;
	}

	/**
	 * 实际校验权限的业务对象
	 */
	public String getRealEntityId() {
		return realEntityId;
	}

	/**
	 * 当前引入的业务对象，提示信息用它的标题
	 */
	public String getCurrentEntityId() {
		return currentEntityId;
	}

	public String getOperateName() {
		return operateName;
	}

	public String getPermissionItemId() {
		return permissionItemId;
	}

	/**
	 * 无权时错误信息写入此结果
	 */
	public OperationResult getResult() {
		// This is the same OperationResult passed to the builder, so messages written to it are
		// seen by the code that built the parameter.
		return result;
	}

	/**
	 * Values stay in the builder until build; calling build twice gives two separate instances
	 * that share the same list and result references.
	 */
	public static class Buidler {

		private String bizAppId;
		private List<Long> mainOrgIds;
		private String realEntityId;
		private String currentEntityId;
		private String operateName;
		private String permissionItemId;
		private OperationResult result;

		public Buidler setBizAppId(String bizAppId) {
			this.bizAppId = bizAppId;
			return this;
		}

		public Buidler setMainOrgIds(List<Long> mainOrgIds) {
			this.mainOrgIds = mainOrgIds;
			return this;
		}

		public Buidler setRealEntityId(String realEntityId) {
			this.realEntityId = realEntityId;
			return this;
		}

		public Buidler setCurrentEntityId(String currentEntityId) {
			this.currentEntityId = currentEntityId;
			return this;
		}

		public Buidler setOperateName(String operateName) {
			this.operateName = operateName;
			return this;
		}

		public Buidler setPermissionItemId(String permissionItemId) {
			this.permissionItemId = permissionItemId;
			return this;
		}

		public Buidler setResult(OperationResult result) {
			this.result = result;
			return this;
		}

		public ImportPermissionParam build() {
			return new ImportPermissionParam(this);
		}
	}
}
