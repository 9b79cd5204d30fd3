/*
 * Reads a bos_importentry_template record and builds the sheet layout that
 * ImportEntryModelExporter writes. The template's tree rows are grouped by parent id, and the
 * children of the root rows (pid 0) are the entries. addColumns walks each entry to collect field
 * names and column keys, recursing into sub-entries. Combo options and listener-supplied base data
 * values are gathered along the way and turned into column-oriented option sheets, added after the
 * table sheet.
 */
package kd.bos.form.exportentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.util.WorkbookUtil;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.importentry.strategy.BeforeDownloadImportEntryTemplateEvent;
import kd.bos.form.plugin.importentry.strategy.ImportEntryTemplateListener;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 由单据体引入模板（bos_importentry_template）生成下载用的 Excel 格式：每个分录一个 sheet，
 * 第 0 行 “分录名称 # 分录标识”，第 1 行备注，第 2 行字段名称（必录以 * 开头），第 3 行字段标识
 * （匹配id为 分录标识.$matchid$），其后为数据行。分录字段在前，子分录字段随后。
 * 另有 table 页（第 0 行 “单据名称#单据标识”，其后每个分录的匹配id行数），
 * 下拉选项页 dropdown_items_sheet（下拉列表字段）与 basedata_items_sheet（模板插件给出的基础资料选项）：
 * 每列第 0 行为字段标识，其下为选项。
 */
public class ImportEntryWriterBuilder {

	private static final String TEMPLATE_FORM_ID = "bos_importentry_template";
	private static final String TREE_ENTRY = "treeentryentity";
	private static final String ENTITY_NUMBER = "entitynumber";
	private static final String ENTITY_NAME = "entityname";
	private static final String PID = "pid";
	private static final String SEQ = "seq";
	private static final String IS_IMPORT = "isimport";
	private static final String IS_MUST_INPUT = "ismustinput";
	private static final String IMPORT_PROP = "importprop";
	private static final String MATCH_ID = "$matchid$";
	private static final String MUST_INPUT_MARK = "*";
	private static final String KEY_SEPARATOR = " # ";
	private static final String PLUGIN = "plugin";
	private static final String TABLE_SHEET = "table";
	private static final String DROPDOWN_SHEET = "dropdown_items_sheet";
	private static final String BASEDATA_SHEET = "basedata_items_sheet";

	public ExportWriterFormat build(String billFormId, Long templateId) {
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billFormId);
		DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, TEMPLATE_FORM_ID);
		if (template == null) {
			throw new KDBizException(ResManager.loadKDString("引入模板不存在。", "ImportEntryWriterBuilder_0", "bos-import"));
		}
		// 上级行内码 -> 下级行，按顺序号排列
		Map<String, List<DynamicObject>> children = new HashMap<>();
		DynamicObjectCollection rows = template.getDynamicObjectCollection(TREE_ENTRY);
		for (DynamicObject row : rows) {
			// Rows are grouped by the string form of pid, so later lookups use String.valueOf of a
			// row's primary key.
			children.computeIfAbsent(String.valueOf(row.getLong(PID)), k -> new ArrayList<>()).add(row);
		}
		// Each sibling list is sorted by seq, so sheets and columns follow template order.
		children.values().forEach(list -> list.sort(Comparator.comparingInt(r -> r.getInt(SEQ))));

		Map<String, EntityType> entities = mainEntityType.getAllEntities();
		ExportWriterFormat format = new ExportWriterFormat();
		List<List<String>> table = new ArrayList<>();
		table.add(Arrays.asList(mainEntityType.getDisplayName().getLocaleValue() + "#" + billFormId));
		// 字段标识 -> 下拉选项
		Map<String, List<String>> comboItems = new LinkedHashMap<>();
		List<String> allKeys = new ArrayList<>();
		for (DynamicObject root : children.getOrDefault("0", new ArrayList<>())) {
			for (DynamicObject node : children.getOrDefault(String.valueOf(root.getPkValue()), new ArrayList<>())) {
				String entryKey = node.getString(ENTITY_NUMBER);
				EntityType entryType = entities.get(entryKey);
				// Nodes naming no entity of the bill, or naming the bill head itself, are skipped.
				if (entryType == null || entryType == mainEntityType) {
					continue;
				}
				List<String> names = new ArrayList<>();
				List<String> keys = new ArrayList<>();
				addColumns(node, entryType, entities, children, names, keys, comboItems);
				// An entry with no imported field gets neither a sheet nor a table row.
				if (keys.isEmpty()) {
					continue;
				}
				// The title falls back to the entry key when the display name is missing or blank.
				String entryName = entryType.getDisplayName() != null
						&& StringUtils.isNotBlank(entryType.getDisplayName().getLocaleValue())
								? entryType.getDisplayName().getLocaleValue()
								: entryKey;
				List<List<String>> sheetRows = new ArrayList<>(4);
				List<String> head = new ArrayList<>(1);
				head.add(entryName + KEY_SEPARATOR + entryKey);
				sheetRows.add(head);
				sheetRows.add(new ArrayList<>(0));
				sheetRows.add(names);
				sheetRows.add(keys);
				// Two entries with the same display name still get separate sheets.
				format.getSheets().put(uniqueSheetName(format, entryName), sheetRows);
				allKeys.addAll(keys);
				// 模板中没有数据，匹配id行数为 0
				table.add(Arrays.asList(entryKey + "_" + MATCH_ID, "0"));
			}
		}
		format.getSheets().put(TABLE_SHEET, table);
		putItemsSheet(format, DROPDOWN_SHEET, comboItems);
		// allKeys holds the column keys of every entry sheet; the base data values are matched
		// against them.
		putItemsSheet(format, BASEDATA_SHEET, getBaseDataItems(template, allKeys));
		return format;
	}

	/**
	 * 模板插件（启用的 ImportEntryTemplateListener）给出的基础资料选项：列标识 -> 选项
	 */
	private Map<String, List<String>> getBaseDataItems(DynamicObject template, List<String> keys) {
		Map<String, List<String>> items = new LinkedHashMap<>();
		String plugins = template.getString(PLUGIN);
		if (StringUtils.isBlank(plugins)) {
			return items;
		}
		BeforeDownloadImportEntryTemplateEvent event = new BeforeDownloadImportEntryTemplateEvent(template);
		for (Object plugin : JSON.parseArray(plugins)) {
			Map<?, ?> p = (Map<?, ?>) plugin;
			// Only an Enabled value of Boolean true counts; a missing value or the string "true"
			// skips the plugin.
			if (!Boolean.TRUE.equals(p.get("Enabled"))) {
				continue;
			}
			Object listener = TypesContainer.createInstance((String) p.get("ClassName"));
			// Classes that are not ImportEntryTemplateListener are ignored, and every enabled
			// listener receives the same event object.
			if (listener instanceof ImportEntryTemplateListener) {
				((ImportEntryTemplateListener) listener).beforeSetBaseData(event);
			}
		}
		// 字段标识对应到列标识：字段本身或 字段.属性
		for (Map.Entry<String, List<String>> values : event.getBaseDataDropDownValues().entrySet()) {
			for (String key : keys) {
				// A value keyed customer fills both a column customer and a column
				// customer.number, but not a column customerx.
				if (key.equals(values.getKey()) || key.startsWith(values.getKey() + ".")) {
					items.put(key, values.getValue());
				}
			}
		}
		return items;
	}

	/**
	 * Lays the map out column by column: entry i becomes column i, with its key in row 0 and its
	 * values below. For {a: [x, y], b: [z]} the rows are [a, b], [x, z], [y], so rows can be
	 * shorter than the header. An empty map adds no sheet.
	 */
	private static void putItemsSheet(ExportWriterFormat format, String sheetName, Map<String, List<String>> items) {
		if (items.isEmpty()) {
			return;
		}
		List<List<String>> rows = new ArrayList<>();
		int col = 0;
		for (Map.Entry<String, List<String>> column : items.entrySet()) {
			List<String> values = new ArrayList<>();
			values.add(column.getKey());
			values.addAll(column.getValue());
			for (int r = 0; r < values.size(); r++) {
				if (rows.size() <= r) {
					rows.add(new ArrayList<>());
				}
				List<String> row = rows.get(r);
				// Nulls pad the row so a value lands in its own column even when earlier columns
				// had fewer values.
				while (row.size() < col) {
					row.add(null);
				}
				row.add(values.get(r));
			}
			col++;
		}
		format.getSheets().put(sheetName, rows);
	}

	/**
	 * 一个分录（及其子分录）中勾选引入的字段
	 */
	private void addColumns(DynamicObject entityNode, EntityType entityType, Map<String, EntityType> entities,
			Map<String, List<DynamicObject>> children, List<String> names, List<String> keys,
			Map<String, List<String>> comboItems) {
		List<DynamicObject> subEntityNodes = new ArrayList<>();
		for (DynamicObject node : children.getOrDefault(String.valueOf(entityNode.getPkValue()), new ArrayList<>())) {
			String number = node.getString(ENTITY_NUMBER);
			// A child that names a known entity and has children of its own is treated as a
			// sub-entry. It is handled after this entity's fields, so its columns come later.
			if (entities.containsKey(number) && children.containsKey(String.valueOf(node.getPkValue()))) {
				subEntityNodes.add(node);
				continue;
			}
			if (!node.getBoolean(IS_IMPORT)) {
				continue;
			}
			String key = columnKey(entityType, number, node.getString(IMPORT_PROP));
			String name = node.getString(ENTITY_NAME);
			// A trailing * in the stored name is dropped, and the mark is put back in front only
			// when ismustinput is set. "Qty *" with the flag gives "*Qty"; without the flag it
			// gives "Qty".
			name = name == null ? number : name.trim();
			if (name.endsWith(MUST_INPUT_MARK)) {
				name = name.substring(0, name.length() - MUST_INPUT_MARK.length()).trim();
			}
			names.add(node.getBoolean(IS_MUST_INPUT) ? MUST_INPUT_MARK + name : name);
			keys.add(key);
			// Combo options are looked up by field number, not by column key. A caption falls back
			// to the item value when the item has no name.
			IDataEntityProperty property = entityType.getProperties().get(number);
			if (property instanceof ComboProp) {
				List<String> captions = new ArrayList<>();
				for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
					captions.add(item.getName() == null ? item.getValue() : item.getName().getLocaleValue());
				}
				comboItems.put(key, captions);
			}
		}
		for (DynamicObject node : subEntityNodes) {
			EntityType subType = entities.get(node.getString(ENTITY_NUMBER));
			// Sub-entry fields come from the sub-entry's own type but go into the same name and
			// key lists.
			addColumns(node, subType, entities, children, names, keys, comboItems);
		}
	}

	/**
	 * 列标识：内码为 实体标识.$matchid$，树形上级为 pid，基础资料为 字段.匹配属性
	 */
	private String columnKey(EntityType entityType, String number, String importProp) {
		// Examples: entryentity.$matchid$ stays as it is. entryentity.pid becomes pid. customer
		// with import property number becomes customer.number. Any other number is used unchanged.
		if (number.endsWith("." + MATCH_ID)) {
			return number;
		}
		if (number.contains(".")) {
			return number.substring(number.lastIndexOf('.') + 1);
		}
		IDataEntityProperty property = entityType.getProperties().get(number);
		// The import property is appended only when the number is a property of this entity type.
		if (property != null && StringUtils.isNotBlank(importProp)) {
			return number + "." + importProp;
		}
		return number;
	}

	private static String uniqueSheetName(ExportWriterFormat format, String name) {
		// createSafeSheetName replaces characters Excel forbids and shortens long names. Repeats
		// then get (1), (2) and so on, so a second Details becomes Details(1).
		String sheetName = WorkbookUtil.createSafeSheetName(name);
		String candidate = sheetName;
		int i = 1;
		while (format.getSheets().containsKey(candidate)) {
			candidate = sheetName + "(" + i++ + ")";
		}
		return candidate;
	}
}
