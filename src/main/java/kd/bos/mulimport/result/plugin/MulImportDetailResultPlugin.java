/*
 * Fills a modal detail form with one grid row per failed data row and shows the total count. The
 * rows come from a JSON map in the "rowInfo" custom parameter, which maps a row number to its
 * failure reason. The close button closes the view.
 */
package kd.bos.mulimport.result.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MulImportDetailResultPlugin extends AbstractFormPlugin {

    private static final String ROW = "row";
    private static final String FAILREASON = "failreason";
    private static final String ENTITYIMPORTRESULT = "entityimportresult";
    private static final String CLOSEBTN = "closebtn";
    protected static final String BOS_IMPORT = "bos-import";


    @Override
    public void initialize() {
        // Registers the close button so that its clicks reach the click method below.
        this.addClickListeners(CLOSEBTN);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String rowInfo = (String)formShowParameter.getCustomParam("rowInfo");
        // The keys arrive as strings after the JSON round trip, although the sending form builds
        // the map with integer keys (stored row plus one).
        Map<String, String> entityResultInfo = SerializationUtils.fromJsonString(rowInfo, Map.class);

        for(Map.Entry<String, String> resultEntry : entityResultInfo.entrySet()){
            String dataRowIndex = resultEntry.getKey();
            String resultInfo = resultEntry.getValue();
            // Each map entry gets a new row in the result grid, and the returned index directs
            // both setValue calls to that row.
            int entryRowIndex = getModel().createNewEntryRow(ENTITYIMPORTRESULT);
            // The key is inserted into the localized row-number template, so key "5" gives the
            // label for row 5.
            getModel().setValue(ROW, String.format(ResManager.loadKDString("第%s行", "MulImportStepPlugin_30", BOS_IMPORT),dataRowIndex), entryRowIndex);
            getModel().setValue(FAILREASON, resultInfo, entryRowIndex);
        }
        // The count is read from the grid after the loop, so it equals the number of map entries.
        int entryRowCount = getModel().getEntryRowCount(ENTITYIMPORTRESULT);
        ((Label)this.getControl("sum")).setText(String.format(ResManager.loadKDString("共%s条数据", "MulImportStepPlugin_40", BOS_IMPORT),entryRowCount));
    }

    @Override
    public void click(EventObject evt) {
        // Only Button sources are handled, and any other click source is ignored.
        if (!(evt.getSource() instanceof Button)) {
            return;
        }
        Button btn = (Button)evt.getSource();
        if (CLOSEBTN.equals(btn.getKey())) {
            this.getView().close();
        }
    }
}
