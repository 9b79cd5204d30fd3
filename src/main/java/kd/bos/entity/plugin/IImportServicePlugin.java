package kd.bos.entity.plugin;

import java.util.List;
import java.util.function.BiFunction;

import com.alibaba.fastjson.JSONObject;

/**
 * 旧式引入插件：各方法以返回的文本表示错误
 */
public interface IImportServicePlugin extends IImportPlugin {

	/**
	 * 解析引入文件：每个数据包交给 dataHandler(数据包, 选项)，其返回错误信息。
	 * 返回 null 表示已解析完全部文件，否则返回未能解析的原因。
	 */
	String resolve(List<String> urls, BiFunction<JSONObject, JSONObject, String> dataHandler);

	/**
	 * 引入前校验，返回非空文本即中断本数据包
	 */
	String beforeImportData(JSONObject data, JSONObject option);

	/**
	 * 引入数据包，返回 null 表示未处理
	 */
	String importData(JSONObject data, JSONObject option);
}
