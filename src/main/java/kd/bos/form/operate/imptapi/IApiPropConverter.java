/*
 * Defines the per-field import converter contract and the factory that builds converters. create
 * resolves a field key to an entity property, picks a converter class by the property's type, and
 * falls back to an attachment panel when no property matches. It then binds the shared context and
 * the property. Within a bill, converters are driven in this order: beginParseValue for each row,
 * endParseValue once across converters sorted by getConvertSeq, and then setValue.
 */
package kd.bos.form.operate.imptapi;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.AttachmentPanelAp;

import org.apache.commons.collections4.CollectionUtils;

public interface IApiPropConverter {

 Log log = LogFactory.getLog(IApiPropConverter.class);

 IDataEntityProperty getProp();

 int getConvertSeq();

 void beginParseValue(RowMapper rowMapper, Object cellValue);

 void endParseValue();

 void setValue(RowMapper rowMapper, DynamicObject targetObj, Object cellValue);

 static IApiPropConverter create(ApiPropConvertContext context, String propName) {
  IDataEntityProperty prop;
  // A dotted key such as "entryentity.qty" is resolved as entity "entryentity", then property
  // "qty" among that entry's properties. Only the first two segments are used.
  if (propName.contains(".")) {
   try {
    String[] entryPropArray = propName.split("\\.");
    String entryNumber = entryPropArray[0];
    String propNumber = entryPropArray[1];
    EntityType entryType = (EntityType) context.getModel().getDataEntityType().getAllEntities().get(entryNumber);
    prop = (IDataEntityProperty) entryType.getProperties().get(propNumber);
   } catch (Exception e) {
    log.warn("IApiPropConverter get IDataEntityProperty error is " + e);
    prop = context.getModel().getProperty(propName);
   }
  } else {
   prop = context.getModel().getProperty(propName);
  }
  ApiPropConverter apiConvertProperty = null;
  // Unresolved properties, and properties the context does not mark for update, get a converter
  // that does nothing.
  if (prop == null || !context.isNeedUpdate(prop)) {
   apiConvertProperty = new ApiNullPropConverter();
  } else if (prop instanceof MainOrgProp) {
    apiConvertProperty = new ApiMainOrgPropConverter();
  } else if (prop instanceof OrgProp) {
    apiConvertProperty = new ApiOrgPropConverter();
  } else if (prop instanceof AttachmentProp) {
    apiConvertProperty = new ApiAttachmentPropConverter();
  } else if (prop instanceof MulBasedataProp) {
    apiConvertProperty = new ApiMulBasedataPropConverter();
  } else if (prop instanceof FlexProp) {
    apiConvertProperty = new ApiFlexPropConverter();
  } else if (prop instanceof ItemClassProp) {
    apiConvertProperty = new ApiItemClassPropConverter();
  } else if (prop instanceof GroupProp) {
    apiConvertProperty = new ApiGroupPropConverter();
  } else if (prop instanceof MasterBasedataProp) {
    apiConvertProperty = new ApiMasterPropConverter();
  } else if (prop instanceof AssistantProp) {
    apiConvertProperty = new ApiAssistantPropConverter();
  } else if (prop instanceof BasedataProp) {
    apiConvertProperty = new ApiBasedataPropConverter();
  } else if (prop instanceof RefBillProp) {
    apiConvertProperty = new ApiRefBilldataPropConverter();
  } else if (prop instanceof DecimalProp) {
    apiConvertProperty = new ApiDecimalPropConverter();
  } else if (prop instanceof EntryProp) {
    apiConvertProperty = new ApiEntryPropConverter();
  } else if (prop instanceof ComboProp) {
    apiConvertProperty = new ApiComboPropConverter();
  }  else if(prop instanceof PKFieldProp){
    // Only a primary key field named "id", in any case, gets the key converter; other key fields
    // use the base converter.
    if (StringUtils.equalsIgnoreCase(prop.getName(), "id")){
      apiConvertProperty = new ApiPkPropConverter();
    } else {
      apiConvertProperty = new ApiPropConverter();
    }
  } else if (prop instanceof DateTimeProp) {
    apiConvertProperty = new ApiDateTimePropConverter();

  } else if (prop instanceof TimeProp) {
    apiConvertProperty = new ApiTimePropConverter();
  } else if (prop instanceof ISimpleProperty && prop instanceof IFieldHandle) {
    apiConvertProperty = new ApiPropConverter();
  } else {
   apiConvertProperty = new ApiNullPropConverter();
  }

  // Only when no property was found and panels exist, the key is matched exactly against panel
  // keys. A match replaces the null converter chosen above, while the property stays null.
  if (prop == null && CollectionUtils.isNotEmpty(context.getAttachmentPanelAps())) {
   Optional<AttachmentPanelAp> attachmentPanelAp = context.getAttachmentPanelAps().stream()
           .filter(i -> StringUtils.equals(i.getKey(), propName)).findFirst();
   if (attachmentPanelAp.isPresent()) {
    apiConvertProperty = new ApiAttachmentPanelConverter(attachmentPanelAp.get());
   }
  }

  // Every converter, including the no-op ones, receives the context and the property, which may be
  // null.
  apiConvertProperty.setContext(context);
  apiConvertProperty.setProp(prop);
  return apiConvertProperty;
 }
}
