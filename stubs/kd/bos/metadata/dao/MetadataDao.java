// Stand-in for the host platform's class kd.bos.metadata.dao.MetadataDao.
package kd.bos.metadata.dao;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.Features;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.AttachmentCountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.GeoPointProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.PrintCountProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.SignatureProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.property.VarcharProp;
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
 *
 * Forms and entities are kept in data files "<id>.json" (see RUNTIME.md): in the folders added
 * with addFolder, else the classpath resources "forms/<id>.json". This class reads them and
 * builds the entity types and operations from them.
 */
public class MetadataDao {

	private static final List<File> FOLDERS = new CopyOnWriteArrayList<>();
	private static final Map<String, JSONObject> FORMS = new ConcurrentHashMap<>();

	/** Adds a folder of form data files; its files come before the classpath ones. */
	public static void addFolder(File folder) {
		FOLDERS.add(0, folder);
	}

	/** The data file of the form or entity with this id, or null when there is none. */
	public static JSONObject readForm(String id) {
		if (id == null) {
			return null;
		}
		JSONObject form = FORMS.get(id);
		if (form == null) {
			String text = readText(id + ".json");
			if (text == null) {
				return null;
			}
			form = JSON.parseObject(text);
			FORMS.put(id, form);
		}
		return form;
	}

	private static String readText(String name) {
		try {
			for (File folder : FOLDERS) {
				File file = new File(folder, name);
				if (file.isFile()) {
					return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				}
			}
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			InputStream in = (loader != null ? loader : MetadataDao.class.getClassLoader()).getResourceAsStream("forms/" + name);
			if (in == null) {
				return null;
			}
			try (InputStream stream = in) {
				return org.apache.commons.io.IOUtils.toString(stream, StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read form data file " + name, e);
		}
	}

	/** The entity type of a form data file: head, fields, entries and sub-entries, pk "id". */
	public static MainEntityType buildEntityType(JSONObject form) {
		String modelType = form.getString("modelType");
		MainEntityType type;
		if ("BaseFormModel".equals(modelType)) {
			BasedataEntityType basedataType = new BasedataEntityType();
			basedataType.setNumberProperty(form.getString("billNo"));
			basedataType.setNameProperty(form.getString("name"));
			type = basedataType;
		} else if ("BillFormModel".equals(modelType)) {
			type = new BillEntityType();
		} else {
			type = new MainEntityType();
		}
		if (type instanceof BillEntityType) {
			((BillEntityType) type).setBillNo(form.getString("billNo"));
		}
		type.setName(form.getString("id"));
		type.setDisplayName(new LocaleString(form.getString("caption")));
		type.setAppId(form.getString("appId"));
		fillEntity(type, form);
		if ("text".equals(form.getString("pkType"))) {
			// a text primary key (e.g. entity numbers) in place of the long id
			VarcharProp pk = new VarcharProp();
			pk.setName("id");
			type.addProperty(pk);
			type.setPrimaryKey(pk);
		}
		return type;
	}

	/** The type of a bill referred to by a refbill field: a base data type whose number is the bill number. */
	public static BasedataEntityType buildRefBillType(JSONObject form) {
		JSONObject copy = form.clone();
		copy.put("modelType", "BaseFormModel");
		return (BasedataEntityType) buildEntityType(copy);
	}

	private static void fillEntity(EntityType type, JSONObject json) {
		LongProp pk = new LongProp();
		pk.setName("id");
		type.addProperty(pk);
		type.setPrimaryKey(pk);
		if (type instanceof EntryType) {
			type.addProperty(new DynamicSimpleProperty("seq", Integer.class, 0));
		}
		JSONArray fields = json.getJSONArray("fields");
		for (int i = 0; fields != null && i < fields.size(); i++) {
			JSONObject field = fields.getJSONObject(i);
			DynamicProperty prop = createProp(field);
			prop.setName(field.getString("key"));
			prop.setDisplayName(new LocaleString(field.containsKey("caption") ? field.getString("caption") : prop.getName()));
			addProperty(type, prop);
			if (prop instanceof MainOrgProp && type instanceof MainEntityType) {
				((MainEntityType) type).setMainOrg(prop.getName());
			}
			if (prop instanceof BillStatusProp && type instanceof BillEntityType) {
				((BillEntityType) type).setBillStatus(prop.getName());
			}
		}
		JSONArray entries = json.getJSONArray("entries");
		for (int i = 0; entries != null && i < entries.size(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			boolean sub = type instanceof EntryType;
			EntityType entryType = sub ? new SubEntryType(entry.getString("key"))
					: entry.getBooleanValue("tree") ? new TreeEntryType(entry.getString("key")) : new EntryType(entry.getString("key"));
			entryType.setDisplayName(new LocaleString(entry.containsKey("caption") ? entry.getString("caption") : entryType.getName()));
			fillEntity(entryType, entry);
			if (entryType instanceof TreeEntryType) {
				// a tree entry row points to its parent row by "pid" (0 for a top row)
				LongProp pid = new LongProp();
				pid.setName("pid");
				entryType.addProperty(pid);
			}
			EntryProp prop = sub ? new SubEntryProp(entryType.getName(), entryType) : new EntryProp(entryType.getName(), entryType);
			prop.setDisplayName(entryType.getDisplayName());
			entryType.setParent(type);
			type.addProperty(prop);
		}
	}

	/** Adds the property; a base data field gets its companion "<name>_id" for the pk. */
	private static void addProperty(DynamicObjectType type, DynamicProperty prop) {
		type.addProperty(prop);
		if (prop instanceof BasedataProp) {
			DynamicSimpleProperty refId = new DynamicSimpleProperty(prop.getName() + "_id", Object.class, null);
			type.addProperty(refId);
			((BasedataProp) prop).setRefIdProp(refId);
		}
	}

	/** The property of a field of the given type, with the settings of the field. */
	private static DynamicProperty createProp(JSONObject field) {
		String fieldType = field.getString("type");
		String ref = field.getString("ref");
		switch (fieldType == null ? "text" : fieldType) {
		case "text":
		case "largetext":
			TextProp text = "text".equals(fieldType) ? new TextProp() : new LargeTextProp();
			// a text field reads as empty text until set
			text.setDefaultValue("");
			return fieldProp(text, field);
		case "muliltext":
			return fieldProp(new MuliLangTextProp(), field);
		case "integer":
			FieldProp integer = new FieldProp();
			integer.setPropertyType(Integer.class);
			integer.setDefaultValue(0);
			integer.setDbType(java.sql.Types.INTEGER);
			return fieldProp(integer, field);
		case "decimal":
			DecimalProp decimal = new DecimalProp();
			if (field.containsKey("scale")) {
				decimal.setScale(field.getIntValue("scale"));
			}
			return fieldProp(decimal, field);
		case "date":
			return fieldProp(new DateProp(), field);
		case "datetime":
			return fieldProp(new DateTimeProp(), field);
		case "modifytime":
			return fieldProp(new ModifyDateProp(), field);
		case "createtime":
			return fieldProp(new CreateDateProp(), field);
		case "time":
			return fieldProp(new TimeProp(), field);
		case "boolean":
			return fieldProp(new BooleanProp(), field);
		case "combo":
		case "mulcombo":
		case "billstatus":
			ComboProp combo = "mulcombo".equals(fieldType) ? new MulComboProp()
					: "billstatus".equals(fieldType) ? new BillStatusProp() : new ComboProp();
			JSONArray items = field.getJSONArray("items");
			for (int i = 0; items != null && i < items.size(); i++) {
				JSONObject item = items.getJSONObject(i);
				combo.getComboItems().add(new ValueMapItem(item.getString("value"), new LocaleString(item.getString("caption"))));
			}
			return fieldProp(combo, field);
		case "basedata":
			return basedataProp(new BasedataProp(), ref, field);
		case "org":
			return basedataProp(new OrgProp(), ref != null ? ref : "bos_org", field);
		case "mainorg":
			return basedataProp(new MainOrgProp(), ref != null ? ref : "bos_org", field);
		case "creator":
			return basedataProp(new CreaterProp(), ref != null ? ref : "bos_user", field);
		case "modifier":
			return basedataProp(new ModifierProp(), ref != null ? ref : "bos_user", field);
		case "assistant":
			AssistantProp assistant = new AssistantProp();
			assistant.setAsstTypeId(field.getString("asstTypeId"));
			return basedataProp(assistant, ref, field);
		case "group":
			return basedataProp(new GroupProp(), ref, field);
		case "masterbasedata":
			return basedataProp(new MasterBasedataProp(), ref, field);
		case "itemclass":
			ItemClassProp itemClass = new ItemClassProp();
			itemClass.setTypePropName(field.getString("typeProp"));
			return basedataProp(itemClass, ref, field);
		case "refbill":
			RefBillProp refBill = new RefBillProp();
			refBill.setBillEntityId(ref);
			return fieldProp(refBill, field);
		case "mulbasedata":
		case "attachment":
			MulBasedataProp mul = "attachment".equals(fieldType) ? new AttachmentProp() : new MulBasedataProp();
			DynamicObjectType itemType = new DynamicObjectType(field.getString("key"));
			LongProp itemPk = new LongProp();
			itemPk.setName("pkid");
			itemType.addProperty(itemPk);
			itemType.setPrimaryKey(itemPk);
			BasedataProp refProp = basedataProp(new BasedataProp(), ref != null ? ref : "bd_attachment", new JSONObject());
			refProp.setName("fbasedataid");
			addProperty(itemType, refProp);
			mul.setItemType(itemType);
			mul.setMustInput(field.getBooleanValue("mustInput"));
			mul.setImportable(!Boolean.FALSE.equals(field.getBoolean("importable")));
			return mul;
		case "picture":
			return fieldProp(new PictureProp(), field);
		default:
			throw new IllegalArgumentException("Unknown field type " + fieldType + " of " + field.getString("key"));
		}
	}

	private static FieldProp fieldProp(FieldProp prop, JSONObject field) {
		prop.setMustInput(field.getBooleanValue("mustInput"));
		prop.setImportable(!Boolean.FALSE.equals(field.getBoolean("importable")));
		if (field.containsKey("default")) {
			prop.setDefaultValue(field.get("default"));
		}
		return prop;
	}

	private static BasedataProp basedataProp(BasedataProp prop, String ref, JSONObject field) {
		prop.setBaseEntityId(ref);
		return (BasedataProp) fieldProp(prop, field);
	}

	/** The operations of a form data file: the key of its save operation. */
	public static Operations buildOperations(JSONObject form) {
		Operations operations = new Operations();
		JSONArray ops = form.getJSONArray("operations");
		for (int i = 0; ops != null && i < ops.size(); i++) {
			JSONObject op = ops.getJSONObject(i);
			if ("save".equals(op.getString("type")) && operations.getSave() == null) {
				operations.setSave(op.getString("key"));
			}
		}
		return operations;
	}

	/** The operation of this key in a form data file, or null. */
	public static JSONObject getOperation(JSONObject form, String operationKey) {
		JSONArray ops = form == null ? null : form.getJSONArray("operations");
		for (int i = 0; ops != null && i < ops.size(); i++) {
			if (ops.getJSONObject(i).getString("key").equals(operationKey)) {
				return ops.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * The category is ignored and the number comes back unchanged. The platform looks up the
	 * stored metadata id, which differs from the number.
	 */
	public static String getIdByNumber(String number, MetaCategory category) {
		return number;
	}

	/**
	 * The category is ignored here, and entity metadata is always built from the cached runtime
	 * type. The platform reads the stored metadata of that category.
	 */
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
			if (!(prop instanceof IFieldHandle) || prop == entity.getPrimaryKey()) {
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
