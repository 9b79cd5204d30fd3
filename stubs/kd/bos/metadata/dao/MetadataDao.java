// Stand-in for the host platform's class kd.bos.metadata.dao.MetadataDao.
package kd.bos.metadata.dao;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.Features;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.AttachmentCountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.GeoPointProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.PrintCountProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.SignatureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.businessfield.BillTypeField;
import kd.bos.metadata.entity.businessfield.CurrencyField;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.businessfield.GroupField;
import kd.bos.metadata.entity.businessfield.ItemClassField;
import kd.bos.metadata.entity.businessfield.PrintCountField;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.entity.businessfield.RefBillField;
import kd.bos.metadata.entity.businessfield.UnitField;
import kd.bos.metadata.entity.commonfield.AdminDivisionField;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.GeoPointField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.SignatureField;
import kd.bos.metadata.entity.commonfield.TextField;

/**
 * Reads stored metadata. The stand-in keeps metadata by number, so the id of a number is the
 * number itself, and entity metadata is built from the runtime entity type: one field per
 * field property of the entity and its entries.
 */
public class MetadataDao {

	public static String getIdByNumber(String number, MetaCategory category) {
		return number;
	}

	public static AbstractElement readRuntimeMeta(String id, MetaCategory category) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(id);
		if (type == null) {
			return null;
		}
		EntityMetadata meta = new EntityMetadata();
		meta.setId(id);
		meta.setKey(type.getName());
		meta.setName(type.getDisplayName());
		addFields(meta, type);
		for (EntityType entity : type.getAllEntities().values()) {
			if (entity != type) {
				addFields(meta, entity);
			}
		}
		return meta;
	}

	private static void addFields(EntityMetadata meta, EntityType entity) {
		for (IDataEntityProperty prop : entity.getProperties()) {
			if (!(prop instanceof IFieldHandle)) {
				continue;
			}
			Field<?> field = createField(prop);
			field.setId(prop.getName());
			field.setKey(prop.getName());
			field.setName(prop.getDisplayName());
			if (!prop.isDbIgnore()) {
				field.setFieldName(StringUtils.isNotBlank(prop.getAlias()) ? prop.getAlias() : prop.getName());
			}
			Features features = new Features();
			features.setImportable(((IFieldHandle) prop).isImportable());
			field.setFeatures(features);
			meta.getItems().add(field);
		}
	}

	private static Field<?> createField(IDataEntityProperty prop) {
		if (prop instanceof BillStatusProp) {
			return new BillStatusField();
		} else if (prop instanceof BooleanProp) {
			return new CheckBoxField();
		} else if (prop instanceof ComboProp) {
			return new ComboField();
		} else if (prop instanceof DateTimeProp) {
			return new DateTimeField();
		} else if (prop instanceof PictureProp) {
			return new PictureField();
		} else if (prop instanceof AttachmentProp) {
			return new AttachmentField();
		} else if (prop instanceof AttachmentCountProp) {
			return new AttachmentCountField();
		} else if (prop instanceof PrintCountProp) {
			return new PrintCountField();
		} else if (prop instanceof FlexProp) {
			return new FlexField();
		} else if (prop instanceof GeoPointProp) {
			return new GeoPointField();
		} else if (prop instanceof SignatureProp) {
			return new SignatureField();
		} else if (prop instanceof RefBillProp) {
			return new RefBillField();
		} else if (prop instanceof QtyProp) {
			return new QtyField();
		} else if (prop instanceof AmountProp) {
			return new AmountField();
		} else if (prop instanceof ItemClassProp) {
			return new ItemClassField();
		} else if (prop instanceof GroupProp) {
			return new GroupField();
		} else if (prop instanceof BillTypeProp) {
			return new BillTypeField();
		} else if (prop instanceof UnitProp) {
			return new UnitField();
		} else if (prop instanceof AssistantProp) {
			return new AssistantField();
		} else if (prop instanceof CurrencyProp) {
			return new CurrencyField();
		} else if (prop instanceof AdminDivisionProp) {
			return new AdminDivisionField();
		} else if (prop instanceof TextProp) {
			return new TextField();
		}
		return new Field<>();
	}
}
