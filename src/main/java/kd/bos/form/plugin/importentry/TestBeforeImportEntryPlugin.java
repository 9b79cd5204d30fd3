/*
 * Form plugin that, before entry import, empties the rows given for the entry key entryentity11
 * and, on loadData, sets the MODEL_INIT_LOADSPLITPAGE context variable; its other overrides only
 * call the parent.
 */
package kd.bos.form.plugin.importentry;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TestBeforeImportEntryPlugin extends AbstractFormPlugin {

    private static final String ENTRYNAME = "entryentity11";

    public void beforeImportEntry(BeforeImportEntryEventArgs e) {

        // The event source is a map keyed by entry; when the value under ENTRYNAME is a list it is
        // cleared in place, so anything reading that same list afterwards sees no rows.
        Map source = (Map)e.getSource();
        if (source.get(ENTRYNAME) != null && source.get(ENTRYNAME) instanceof List) {
            List<Map<String, Object>> mapList = (List<Map<String, Object>>)source.get(ENTRYNAME);
            mapList.clear();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    };

    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
        this.getView().getModel().putContextVariable("MODEL_INIT_LOADSPLITPAGE", true);
    };

    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {

        super.queryImportBasedata(e);
    };

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    };

}
