package kd.bos.form.impt.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.impt.ImportBillResult;
import kd.bos.form.impt.SingleBillResult;

/**
 * The results of one API import call as the steps produce them: per row the create result and
 * the bill result, the converted bills to save with their ids, the save result and the API result.
 */
public class ResultContext {

	/**
	 * Keyed by row index. A row with no entry is treated as not failed by prepareDataEntity.
	 */
	private final Map<Integer, ImportBillResult> resultsForCreateDataEntity = new HashMap<>();

	/**
	 * Bill results by row index: the result of row i is at position i.
	 */
	private final List<SingleBillResult> singleBillResults = new ArrayList<>();

	/**
	 * Result of converting the row being converted.
	 */
	private OperationResult resultForConvertMapToDataEntity;

	/**
	 * Only successfully converted bills, in row order. Both lists are returned live, not copied.
	 */
	private final List<DynamicObject> billObjs = new ArrayList<>();

	/**
	 * Insertion order is kept, and two rows that load the same bill add its id once.
	 */
	private final Set<String> pkIds = new LinkedHashSet<>();

	private OperationResult resultForSaveBillObjs;

	private ApiResult apiResult;

	/**
	 * Sets the create result of a row, replacing one set before.
	 */
	public void addResultsForCreateDataEntity(int rowIndex, ImportBillResult importBillResult) {
		resultsForCreateDataEntity.put(rowIndex, importBillResult);
	}

	/**
	 * Null when no create result was recorded for the row.
	 */
	public ImportBillResult getResultForCreateDataEntity(int rowIndex) {
		return resultsForCreateDataEntity.get(rowIndex);
	}

	/**
	 * Puts the bill result of a row at its row index.
	 */
	public void addSingleBillResult(int rowIndex, SingleBillResult billResult) {
		// Pads with nulls so rows can be added in any order, e.g. row 3 into an empty list gives
		// [null, null, null, r3]. Rows never added stay null.
		while (singleBillResults.size() <= rowIndex) {
			singleBillResults.add(null);
		}
		singleBillResults.set(rowIndex, billResult);
	}

	public List<SingleBillResult> getSingleBillResult() {
		return singleBillResults;
	}

	public OperationResult getResultForConvertMapToDataEntity() {
		return resultForConvertMapToDataEntity;
	}

	public void setResultForConvertMapToDataEntity(OperationResult resultForConvertMapToDataEntity) {
		this.resultForConvertMapToDataEntity = resultForConvertMapToDataEntity;
	}

	public void addBillObj(DynamicObject billObj) {
		billObjs.add(billObj);
	}

	public List<DynamicObject> getBillObjs() {
		return billObjs;
	}

	public void addPkId(String pkId) {
		pkIds.add(pkId);
	}

	public Set<String> getPkIds() {
		return pkIds;
	}

	/**
	 * Null when nothing was saved.
	 */
	public OperationResult getResultForSaveBillObjs() {
		return resultForSaveBillObjs;
	}

	public void setResultForSaveBillObjs(OperationResult resultForSaveBillObjs) {
		this.resultForSaveBillObjs = resultForSaveBillObjs;
	}

	public ApiResult getApiResult() {
		return apiResult;
	}

	public void setApiResult(ApiResult apiResult) {
		this.apiResult = apiResult;
	}
}
