package kd.bos.form.exportentry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.util.WorkbookUtil;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 由单据体引入模板（bos_importentry_template）生成下载用的 Excel 格式：每个分录一个 sheet，
 * 第 0 行 “分录名称 # 分录标识”，第 1 行备注，第 2 行字段名称（必录以 * 开头），第 3 行字段标识，
 * 其后为数据行。分录字段在前，子分录字段随后。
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
			children.computeIfAbsent(String.valueOf(row.getLong(PID)), k -> new ArrayList<>()).add(row);
		}
		children.values().forEach(list -> list.sort(Comparator.comparingInt(r -> r.getInt(SEQ))));

		Map<String, EntityType> entities = mainEntityType.getAllEntities();
		ExportWriterFormat format = new ExportWriterFormat();
		for (DynamicObject root : children.getOrDefault("0", new ArrayList<>())) {
			for (DynamicObject node : children.getOrDefault(String.valueOf(root.getPkValue()), new ArrayList<>())) {
				String entryKey = node.getString(ENTITY_NUMBER);
				EntityType entryType = entities.get(entryKey);
				if (entryType == null || entryType == mainEntityType) {
					continue;
				}
				List<String> names = new ArrayList<>();
				List<String> keys = new ArrayList<>();
				addColumns(node, entryType, entities, children, names, keys);
				if (keys.isEmpty()) {
					continue;
				}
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
				format.getSheets().put(uniqueSheetName(format, entryName), sheetRows);
			}
		}
		return format;
	}

	/**
	 * 一个分录（及其子分录）中勾选引入的字段
	 */
	private void addColumns(DynamicObject entityNode, EntityType entityType, Map<String, EntityType> entities,
			Map<String, List<DynamicObject>> children, List<String> names, List<String> keys) {
		List<DynamicObject> subEntityNodes = new ArrayList<>();
		for (DynamicObject node : children.getOrDefault(String.valueOf(entityNode.getPkValue()), new ArrayList<>())) {
			String number = node.getString(ENTITY_NUMBER);
			if (entities.containsKey(number) && children.containsKey(String.valueOf(node.getPkValue()))) {
				subEntityNodes.add(node);
				continue;
			}
			if (!node.getBoolean(IS_IMPORT)) {
				continue;
			}
			String key = columnKey(entityType, number, node.getString(IMPORT_PROP));
			String name = node.getString(ENTITY_NAME);
			name = name == null ? number : name.trim();
			if (name.endsWith(MUST_INPUT_MARK)) {
				name = name.substring(0, name.length() - MUST_INPUT_MARK.length()).trim();
			}
			names.add(node.getBoolean(IS_MUST_INPUT) ? MUST_INPUT_MARK + name : name);
			keys.add(key);
		}
		for (DynamicObject node : subEntityNodes) {
			EntityType subType = entities.get(node.getString(ENTITY_NUMBER));
			addColumns(node, subType, entities, children, names, keys);
		}
	}

	/**
	 * 列标识：内码为 实体标识_id，树形上级为 pid，基础资料为 字段.匹配属性
	 */
	private String columnKey(EntityType entityType, String number, String importProp) {
		if (number.endsWith("." + MATCH_ID)) {
			return number.substring(0, number.length() - MATCH_ID.length() - 1) + "_id";
		}
		if (number.contains(".")) {
			return number.substring(number.lastIndexOf('.') + 1);
		}
		IDataEntityProperty property = entityType.getProperties().get(number);
		if (property != null && StringUtils.isNotBlank(importProp)) {
			return number + "." + importProp;
		}
		return number;
	}

	private static String uniqueSheetName(ExportWriterFormat format, String name) {
		String sheetName = WorkbookUtil.createSafeSheetName(name);
		String candidate = sheetName;
		int i = 1;
		while (format.getSheets().containsKey(candidate)) {
			candidate = sheetName + "(" + i++ + ")";
		}
		return candidate;
	}
}
