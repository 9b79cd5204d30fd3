/*
 * Picks a converter for an entity property by testing its runtime type against a fixed chain of
 * property classes, then hands the shared import context to whatever it created. The first
 * matching branch wins, so the order matters wherever one property class derives from another.
 * Properties that match no branch, flex fields, and primary-key fields not named id all fall back
 * to the plain base converter.
 */
package kd.bos.mulimport.resolve.convert;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.mulimport.resolve.context.MulImportContext;

/**
 * 字段赋值转化器工厂
 *
 */
public class MulImportPropConvertFactory {

    /**
     * Never returns null: when no specialized converter was chosen the base converter is used, and
     * the context is set on every result, which addErrorInfo later relies on.
     */
    public static MulImportPropConvert newInstance(IDataEntityProperty property, MulImportContext mulImportContext) {
        MulImportPropConvert mulImportPropConvert = null;
        // Main organization is tested before general organization, and multi-select basedata
        // before the other basedata kinds, so a property that passes more than one test gets the
        // earlier converter.
        if (property instanceof MainOrgProp) {
            mulImportPropConvert = new MulImportMainOrgPropConvert(property);
        } else if (property instanceof OrgProp ) {
            mulImportPropConvert = new MulImportOrgPropConvert(property);
        } else if (property instanceof MulBasedataProp) {
            mulImportPropConvert = new MulImportMulBaseDataPropConvert(property);
        } else if (property instanceof FlexProp) {
            // 弹性域字段使用默认转化器
        } else if (property instanceof ItemClassProp) {
            mulImportPropConvert = new MulImportItemClassPropConvert(property);
        } else if (property instanceof GroupProp) {
            mulImportPropConvert = new MulImportGroupPropConvert(property);
        } else if (property instanceof MasterBasedataProp) {
            mulImportPropConvert = new MulImportMasterBaseDataPropConvert(property);
        } else if (property instanceof AssistantProp) {
            mulImportPropConvert = new MulImportAssistantPropConvert(property);
        } else if (property instanceof BasedataProp) {
            mulImportPropConvert = new MulImportBaseDataPropConvert(property);
        } else if (property instanceof RefBillProp) {
            mulImportPropConvert = new MulImportRefBillPropConvert(property);
        } else if (property instanceof DecimalProp) {
            mulImportPropConvert = new MulImportDecimalPropConvert(property);
        } else if (property instanceof ComboProp) {
            mulImportPropConvert = new MulImportComboPropConvert(property);
        } else if (property instanceof PKFieldProp) {
            // Only a key property named id, in any letter case, gets the key converter; any other
            // key property stays null here and is given the default converter below.
            if (StringUtils.equalsIgnoreCase(property.getName(), "id")) {
                mulImportPropConvert = new MulImportPKPropConvert(property);
            }
        } else if (property instanceof DateTimeProp) {
            mulImportPropConvert = new MulImportDateTimePropConvert(property);
        } else if (property instanceof TimeProp) {
            mulImportPropConvert = new MulImportTimePropConvert(property);
        } else if (property instanceof BooleanProp) {
            mulImportPropConvert = new MulImportBooleanPropConvert(property);
        } else if (property instanceof AdminDivisionProp) {
            mulImportPropConvert = new MulImportAdminDivisionPropConvert(property);
        } else if (property instanceof MuliLangTextProp) {
            mulImportPropConvert = new MulImportMuliLangTextPropConvert(property);
        } else if (property instanceof ISimpleProperty && property instanceof IFieldHandle) {
            mulImportPropConvert = new MulImportPropConvert(property);
        }
        if (mulImportPropConvert == null) {
            mulImportPropConvert = new MulImportPropConvert(property);
        }
        mulImportPropConvert.setMulImportContext(mulImportContext);
        return mulImportPropConvert;
    }

}
