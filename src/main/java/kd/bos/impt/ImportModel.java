package kd.bos.impt;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * 数据导入插件的依赖包说明
 */
@SdkModule(name = "kd.bos.svc.import", desc = "单据导入模块", includePackages = {
		"kd.bos.form.impt", "kd.bos.form.operate", "kd.bos.form.plugin" })
public class ImportModel implements Module {

}
