package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.field.ComboItem;

/**
 * 数据导入支持状态同步
 */
public interface IImportDataPluginSupportKS {

    /**
     * 设置请求上下文
     *
     * @param ctx 请求上下文对象
     * @param importContext 导入上下文对象
     * @param failRowSet 导入失败行号
     */
    BatchImportPlugin setContext(RequestContext ctx, ImportContext importContext, List<String> failRowSet);

    /**
     * 获取默认导入方式
     */
    String getDefaultImportType();

    /**
     * 获取选项中的覆盖字段列表
     *
     * @return ComboItem 列表
     */
    List<ComboItem> getOverrideFieldsConfig();

    /**
     * 获取默认值的key字段列表
     *
     * @return key字段
     */
    String getDefaultKeyFields();

    /**
     * 获取不能编辑的字段集合
     */
    List<String> getDefaultLockUIs();
}
