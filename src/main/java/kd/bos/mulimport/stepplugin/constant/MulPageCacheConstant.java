/*
 * Holds string keys as compile-time constants. Most begin with mul_import, while FILE_NAME is the
 * bare word filename and MUL_AUTO_MATCH puts all_ before that prefix.
 */
package kd.bos.mulimport.stepplugin.constant;

public class MulPageCacheConstant {

  public static final String FILE_PATH = "mul_import_file_path";

  public static final String FILE_NAME = "filename";

  public static final String SHEET_NAME = "mul_import_sheet_name";

  public static final String SHEET_HEAD_NAME = "mul_import_sheet_head";

  public static final String MAIN_ENTITY_ENTRY_MAP = "mul_import_mulTreeNodeMapping";

  public static final String IMPORT_SET_FLAG = "mul_import_set_flag";

  public static final String LAST_TREE_NODE_ID = "mul_import_last_tree_node_id";

  public static final String CURRENT_NODE_FIELD_INFO = "mul_import_allFields4CurrentNode";

  /**
   * This key, MAPPING_FIELD_ITEMS and CURRENT_NODE_FIELD_MAP_INFO end in an underscore, unlike the
   * other values here.
   */
  public static final String REPLACE_VALUE_ITEMS = "mul_import_replaceValueForm_";

  public static final String MAPPING_FIELD_ITEMS = "mul_import_mappingField_";

  public static final String CURRENT_NODE_FIELD_MAP_INFO = "mul_import_mul_field_mapping_";

  public static final String MUL_CACHE_SUFFIX = "mul_import";

  /** 树形控件参数--导入实体模糊搜索关键字 */
  public static final String MUL_IMPORT_TREE_SEARCH_TEXT = "mul_import_tree_search";

  /**
   * Differs from MAIN_ENTITY_ENTRY_MAP only by the _reset suffix, so the two are separate keys.
   */
  public static final String MAIN_ENTITY_ENTRY_MAP_RESET = "mul_import_mulTreeNodeMapping_reset";
  /** 记录已经点击一键匹配页签 */
  public static final String MUL_AUTO_MATCH = "all_mul_import_auto_match";

}
