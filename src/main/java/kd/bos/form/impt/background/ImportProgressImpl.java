/*
 * Reports the progress of a background import task to the schedule task store, keyed by the task
 * id given at construction. Each feedback call merges values into one shared custData map, then
 * pushes the current progress, description and that map through the task DAO's updateProgress.
 * fail and feedbackLogId both go through feedbackCustData, while complete writes only the custom
 * data through updateCustomData. Entries are never removed from custData, so an "err" or "logid"
 * written once is sent with every later update.
 */
package kd.bos.form.impt.background;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.schedule.executor.ExecutorService;

public class ImportProgressImpl implements ImportProgress{
	public static final String BOS_IMPORT = "bos-import";
	private final String taskId;
	private int progress;
	private String desc;
	private final Map<String, Object> custData = new HashMap<String, Object>();
	
	public ImportProgressImpl(String taskId){
		this.taskId = taskId;
	}
	
	@Override
	public void feedbackProgress(JSONObject progressJson) {
		Integer currRow = progressJson.getInteger("curRowNum");
		progressJson.getInteger("totalRowNum");
		Integer handlecount = progressJson.getInteger("total");
		progressJson.getInteger("totalRow");

		Integer progress = progressJson.getInteger("progress");
		// A missing "progress" value sets the stored progress to 0 rather than keeping the
		// previous value.
		this.progress = Optional.ofNullable(progress).orElseGet(new Supplier<Integer>() {
			@Override
			public Integer get() {
				return 0;
			}
		});
		
		//自定数字
		putNum((key)-> {
			// Numeric keys are stored as strings, and absent keys leave earlier values untouched:
			// after {"curRowNum":5} and then {"total":9}, custData holds both "5" and "9".
			Integer value;
			if((value =  progressJson.getInteger(key)) != null) {
				custData.put(key, String.valueOf(value));
			}
		}, "curRowNum","totalRowNum","total","totalRow","progress","failed");
	
		//自定义字符
		putNum((key) -> {
			String value;
			// The "err" text is copied only when it is non-empty, so a blank err never overwrites
			// an earlier one.
			if(StringUtils.isNotEmpty((value = progressJson.getString(key)))) {
				custData.put(key, value);
			}
		},"err");
		
	// Progress bar prompt content
	this.desc = String.format(ResManager.loadKDString("已处理 %1$s 条/%2$s 张单据", "ImportDataProgressFormPlugin_2", BOS_IMPORT),currRow,handlecount);
	// The current row number and the "total" count fill the two placeholders of the localized
	// message.
	ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(this.taskId, this.progress, this.desc, this.custData);
	}
	
	/**
	 * Applies the consumer to each key in the given order; it serves both the numeric keys and the
	 * string keys.
	 */
	private void putNum(Consumer<String> consumer, String... keys) {
		for(String key: keys) {
			consumer.accept(key);
		}
	}
	
	@Override
	public void feedbackCustData(Map<String, Object> data) {
		// A null map skips the merge but still republishes the current progress, description and
		// data.
		if(data != null) this.custData.putAll(data);
		ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(this.taskId, this.progress, this.desc, this.custData);
	}
	
	@Override
	public void fail(String err) {
		Map<String,Object> data = new HashMap<>();
		data.put("err", err);
		this.feedbackCustData(data);
	}
	
	@Override
	public void feedbackLogId(Object logId) {
		Map<String,Object> data = new HashMap<>();
		data.put("logid", logId);
	    this.feedbackCustData(data);
	}
	
	@Override
	public void complete() {
	   // Progress and description stay as they were last reported; only the accumulated custom
	   // data is written.
	   ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(taskId, this.custData);
	}
}
