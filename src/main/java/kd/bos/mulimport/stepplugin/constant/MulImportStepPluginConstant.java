/*
 * Collects string keys as public compile-time constants. Java copies such values into each class
 * that reads them when that class is compiled, so a changed value only reaches a caller once the
 * caller is rebuilt.
 */
package kd.bos.mulimport.stepplugin.constant;

public class MulImportStepPluginConstant {
    public static final String GUIDE_CONTENT = "guidecontent";
    public static final String FIRST_TAB = "tabpageap";
    /**
     * SECOND_TAB to FOURTH_TAB take the FIRST_TAB text with the suffixes 1, 2 and 3, which keeps
     * the four tab keys distinct.
     */
    public static final String SECOND_TAB = "tabpageap1";
    public static final String THIRD_TAB = "tabpageap2";
    public static final String FOURTH_TAB = "tabpageap3";
    public static final String TO_IMPORT_ENTITY = "mulbasedatafield";
    public static final String FIRST_IMPORT_SHEET = "firstimportsheetcombo";
    public static final String IMPORT_SHEET = "detailsheetchoose";
    public static final String LOWER_RELATION = "withlowerrelation";
    public static final String SUPER_RELATION = "withsuperrelation";
    public static final String KEY_TREE = "entitychoosetree";
    public static final String FIELD_MAPPING_ENTRY = "fieldmapppingentry";
    public static final String SELECT_REPLACE_VALUE = "datareplacevalue";
    public static final String SELECT_REPLACE_VALUE_SHOW = "datareplacevalueshow";
    public static final String BARITE_PREV = "bariteprev";
    public static final String BARITE_NEXT = "baritenext";
    public static final String BARITE_DOWNLOADSCHEMEFILE = "downloadschemefile";
    public static final String BARITE_OPENTIPS = "opentips";
    public static final String BARITE_CLOSETIPS = "closetips";
    public static final String BARITE_TIPSCONTENT = "tipscontent";
    public static final String BARITE_CANCEL = "baritecancel";
    public static final String BARITE_IMPORT = "bariteimport";
    public static final String SAVE_SCHEME = "savescheme";
    public static final String IMPORT_SAVE = "importandsave";
    /**
     * The _S keys are their base keys with a trailing 1, and the _2 keys are their base keys with
     * a trailing 2. Every value in this class differs from every other, so no two constants name
     * the same key.
     */
    public static final String SAVE_SCHEME_S = "savescheme1";
    public static final String IMPORT_SAVE_S = "importandsave1";
    public static final String PROGRESSBARAP = "progressbarap";
    public static final String SAVE_SCHEME_2 = "savescheme2";
    public static final String IMPORT_SAVE_2 = "importandsave2";
    public static final String SAVE_NEW_SCHEME = "savenewscheme";
    public static final String SAVE_NEW_SCHEME_S = "savenewscheme1";
    /** 方案校验失败备份文件名 **/
    public static final String BARITE_SCHEME_OLD_FILE = "schemeoldfile";

    public static final String IMPORTTYPECHOOSE = "importtypechoose";

    /**
     * Unlike the lowercase values above, this key is written in uppercase with underscores.
     */
    public static final String START_KEY = "CHECK_MUL_IMPORT_START_KEY";
}
