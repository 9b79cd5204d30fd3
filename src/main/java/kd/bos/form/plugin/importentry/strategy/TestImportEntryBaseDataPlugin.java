/*
 * A listener that, before the entry template is downloaded, fills the basedatafield1 drop-down
 * with a localized first item followed by six fixed codes.
 */
package kd.bos.form.plugin.importentry.strategy;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * 下载基础资料字段对应的的数据
 */
public class TestImportEntryBaseDataPlugin implements ImportEntryTemplateListener {

  @Override
  public void beforeSetBaseData(BeforeDownloadImportEntryTemplateEvent evt) {
    evt.getBaseDataDropDownValues().put("basedatafield1",
        Arrays.asList(ResManager
                .loadKDString("客户", "TestImportEntryBaseDataPlugin_0", "bos-import",
                    new Object[0]), "0002",
            "0003", "0004", "0005", "0006", "0007"));

  }

}
