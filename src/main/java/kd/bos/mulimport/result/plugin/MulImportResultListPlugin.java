/*
 * Rewrites the objname column while list data is packaged for display. The stored JSON set of bill
 * numbers becomes their localized display names joined with 、, and all other columns pass through
 * unchanged.
 */
package kd.bos.mulimport.result.plugin;

import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;

public class MulImportResultListPlugin extends AbstractListPlugin {

    private static final String OBJ_NAME = "objname";

    @SuppressWarnings("unchecked")
    @Override
    public void packageData(PackageDataEvent e) {
        Object source = e.getSource();
        if (source instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc)source;
            if (OBJ_NAME.equals(columnDesc.getKey())) {
                String objName = String.valueOf(e.getFormatValue());
                // When parsing yields null, the cell keeps its raw formatted value.
                Set<String> billNumbers = SerializationUtils.fromJsonString(objName, Set.class);
                if (billNumbers == null) {
                    return;
                }
                StringBuilder showBillName = new StringBuilder();
                for (String billNumber : billNumbers) {
                    // Each bill number is resolved through the entity metadata cache to its
                    // display name in the current locale.
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
                    String billNameLocaleValue = dataEntityType.getDisplayName().getLocaleValue();
                    showBillName.append(billNameLocaleValue).append("、");
                }
                // Drops the final one-character separator, so two bills show as Name1、Name2.
                showBillName.deleteCharAt(showBillName.length()-1);
                e.setFormatValue(showBillName.toString());

            }
        }

    }
}
