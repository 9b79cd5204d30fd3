package kd.bos.entity.plugin;

/**
 * 引入数据插件的标记接口：引入服务按插件名创建它，是 BatchImportPlugin 时走新引入
 */
public interface IImportDataPlugin {
}
