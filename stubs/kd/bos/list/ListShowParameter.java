// Stand-in for the host platform's class kd.bos.list.ListShowParameter.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * The parameter to open a bill list: the bill form shown, its filter, selection mode.
 */
public class ListShowParameter extends FormShowParameter {

	private String billFormId;
	private Long billTypeId;
	private ListFilterParameter listFilterParameter = new ListFilterParameter();
	private boolean multiSelect = true;
	private boolean lookUp;

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public Long getBillTypeId() {
		return billTypeId;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	public void setListFilterParameter(ListFilterParameter listFilterParameter) {
		this.listFilterParameter = listFilterParameter;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	/**
	 * True when the list is opened to pick base data (F7).
	 */
	public boolean isLookUp() {
		return lookUp;
	}
}
