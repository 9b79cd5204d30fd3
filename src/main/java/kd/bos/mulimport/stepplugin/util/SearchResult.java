/*
 * Holds one tree search outcome: the matched TreeNode, a success flag and an integer error code.
 * Each setter returns the same instance, so calls can be chained.
 */
package kd.bos.mulimport.stepplugin.util;

import kd.bos.entity.tree.TreeNode;

public class SearchResult {
	//匹配的实体列表
	private TreeNode data;
	//是否匹配成功(单个、整组)
	private boolean isSuccess;
	//错误码
	private int errorCode;

	/**
	 * Fields start as null, false and 0.
	 */
	public SearchResult() {}

	public SearchResult(TreeNode data, boolean isSuccess, int errorCode) {
		this.data = data;
		this.isSuccess = isSuccess;
		this.errorCode = errorCode;
	}

	public TreeNode getData() {
		return data;
	}

	public SearchResult setData(TreeNode data) {
		this.data = data;
		return this;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public SearchResult setSuccess(boolean success) {
		isSuccess = success;
		return this;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public SearchResult setErrorCode(int errorCode) {
		this.errorCode = errorCode;
		return this;
	}
}
