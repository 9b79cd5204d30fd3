package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;

/**
 * 引入插件：可接管文件解析，并在每个数据包引入前后介入
 */
public interface IImportPlugin extends IImportDataPlugin {

	/**
	 * 初始化，params 为引入参数
	 */
	void init(Map<String, Object> params);

	/**
	 * 引入的主实体类型，返回 null 时用单据自身的类型
	 */
	MainEntityType getImportMainEntityType(String billFormId);

	/**
	 * 解析引入文件：每个数据包交给 dataHandler(数据包, 选项) 引入，其返回该包的错误信息。
	 * 返回 true 表示已解析完全部文件，不再用缺省解析。
	 */
	boolean resolve(Map<String, ImportLogger> urls,
			BiFunction<JSONObject, JSONObject, List<ImportLogger.ImportLog>> dataHandler);

	/**
	 * 引入前校验，返回 false 中断本数据包，原因写入 logs
	 */
	boolean beforeImportData(JSONObject data, JSONObject option, List<ImportLogger.ImportLog> logs);

	/**
	 * 引入数据包，返回保存成功的内码
	 */
	List<Object> importData(JSONObject data, JSONObject option, List<ImportLogger.ImportLog> logs);

	/**
	 * 引入后处理
	 */
	void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> logs);
}
