package kd.bos.imp.ext;

import kd.bos.imp.events.TemplateFilterArgs;
import kd.bos.orm.query.QFilter;

/**
 * 引入扩展插件：为某个业务对象补充引入模板的过滤条件
 */
public interface IImportExtendPlugin {

	/**
	 * 插件作用的业务对象编码
	 */
	String getBizObjectNumber();

	/**
	 * 引入模板列表的附加过滤条件，返回 null 表示不过滤
	 */
	QFilter getTemplateCustomFilter(TemplateFilterArgs templateFilterArgs);
}
