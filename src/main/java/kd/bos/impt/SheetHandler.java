/*
 * Converts the SAX events of one worksheet's XML into plain string cell values, hands each
 * finished row to the subclass through handleRow, and collects column widths and list-type data
 * validations along the way. State is shared across callbacks: startElement resets lastContents
 * and records the cell's type and number format, characters appends text, and endElement converts
 * that text and stores it in the current ParsedRow. Before parsing starts, the caller must call
 * setSheetName, which creates the row and column holders, and setStylesTable and
 * setSharedStringsTable for styled numbers and shared-string cells. endDocument passes the
 * collected validations and sheet comments to overridable hooks.
 */
package kd.bos.impt;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.DecimalProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterReader;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

@SdkPublic
public abstract class SheetHandler extends DefaultHandler {

    /**
     * Format indexes 28 and 31 are treated as dates even when DateUtil.isADateFormat reports false
     * for them.
     */
    private final static int DATE_FORMAT_INDEX28 = 28;
    private final static int DATE_FORMAT_INDEX31 = 31;
    private final static Log log = LogFactory.getLog(SheetHandler.class);
    /**
     * Decided at the first cell of row 0 and kept for later rows; when true, cell text is not
     * trimmed after non-printing characters are removed.
     */
    private boolean isRetainSpaceParam = false;

    /**
     * Strips column letters from the end of a dimension ref, so "A1:F120" becomes "F120" and then
     * 120.
     */
    private static final Pattern UpperCacePattern = Pattern.compile("[A-Z]");
    /**
     * Removes double quotes from legacy list formulas, so "\"Yes,No\"" is stored as Yes,No.
     */
    private static final Pattern QuotationPattern = Pattern.compile("\"");
    /** 特殊字符 */
    private static final Pattern SpecCharPattern = Pattern.compile("[\n" +
            "`~!@#$^&*()+=|{}':;',\\[\\]<>/?~！@#￥……&*（）+|{}【】‘；：”“’。， 、？]"); // 中文实体字符
    /**
     * Matches characters in Unicode category C (\p{C}) that are not whitespace, so tabs, line
     * feeds and carriage returns survive the cleanup in endElement.
     */
    private static final Pattern NotPrintCharPattern = Pattern.compile("[\\p{C}&&[^\\s]&&[^\n]&&[^\r][^\t]]");// 不可见字符，除去换行及回车符
    /**
     * When true, numeric cells skip display-format rendering and keep their raw stored number.
     */
    private Boolean readOriginalNum = false;

    /**
     * 设置是否读取原始数字格式
     */
    public void setReadOriginalNum(Boolean readOriginalNum){
        this.readOriginalNum = readOriginalNum;
    }
    /**
     * These are the different kinds of cells we support.<br>
     * We keep track of the current one between the start and end.
     */
    public enum XSSFDataType {
        BOOL,
        ERROR,
        FORMULA,
        INLINESTR,
        SSTINDEX,
        NUMBER
    }

    /**
     * Used when the date's milliseconds are zero; the millisecond pattern below is used otherwise.
     */
    private final SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat msdatetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    private boolean interrupt = true;
    private boolean numberFormat = false;
    private SharedStringsTable sst;
    private StylesTable stylesTable;

    /**
     * Used to format numeric cell values.
     */
    private final DataFormatter formatter = new DataFormatter();
    /**
     * Text collected since the latest start tag; it is reset in every startElement, so at an end
     * tag it holds the text of the innermost element that started last.
     */
    private String lastContents;
    /**
     * These three fields are set when a c element starts and consumed when it ends; formatIndex
     * stays -1 and formatString null unless the cell is an untyped cell with a style.
     */
    private XSSFDataType nextDataType = XSSFDataType.NUMBER;
    private Integer index;
    private ParsedRow rowHolder;
    private ParsedCol colHolder;
    private short formatIndex; // 数据格式索引
    private String formatString; // 数字格式等类型格式

    /**
     * Deduplicated by range and validation text only, because CellValidation.equals ignores the
     * sheet name.
     */
    private final Set<CellValidation> dataValidations = new HashSet<>();
    private CellValidation currentValidation;

    private int rowCount;
    private Set<String> sheetNames = new HashSet<>();
    private String sheetName;

    /**
     * Keyed by sheet name and handed to handleSheetComments at endDocument; unlike the
     * validations, it is not cleared afterwards.
     */
    private final Map<String, CommentsTable> sheetComments = new HashMap<>();

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        // The row count is the row part of the ref's end; a single-cell ref such as "A1" has no
        // colon, so indexOf gives -1, the substring starts at 0, and the result is 1.
        if ("dimension".equals(name)) {
            String refdata = attributes.getValue("ref");
            String rowCountStr = refdata.substring(refdata.indexOf(":") + 1).toUpperCase();
            rowCountStr = UpperCacePattern.matcher(rowCountStr).replaceAll("");
            setRowCount(Integer.parseInt(rowCountStr));
        }
        if (name.equals("row")) {
            // The r attribute is 1-based, while rows are stored 0-based, so r="1" becomes row 0;
            // both values are set on the holder that this row's cells fill.
            boolean hideRow = "1".equals(attributes.getValue("hidden"));
            getRowHolder().setHideRow(hideRow);
            getRowHolder().setRowNum(Integer.parseInt(attributes.getValue("r")) - 1);
        } else if ("col".equalsIgnoreCase(name)) {
            String width = attributes.getValue("width");
            String colNumMinStr = attributes.getValue("min");
            String colNumMaxStr = attributes.getValue("max");
            // Each column from min to max, clamped to 1..16384, gets its own map holding the width
            // string; keys here are 1-based, unlike ParsedRow's 0-based cell indexes.
            if (NumberUtils.isParsable(width) && NumberUtils.isParsable(colNumMinStr) && NumberUtils.isParsable(colNumMaxStr)) {
                int colNumMin = Math.max(Integer.parseInt(colNumMinStr), 1);
                int colNumMax = Math.min(Integer.parseInt(colNumMaxStr), SpreadsheetVersion.EXCEL2007.getMaxColumns());
                for (int i = colNumMin; i <= colNumMax; i++) {
                    Map<String, Object> colProperty = new HashMap<>();
                    colProperty.put("colWidth", width);
                    getColHolder().getColProperty().put(i, colProperty);
                }
            }
        } else if (name.equals("c")) {
            //c => cell
            // Set up defaults.
            String coordinate = attributes.getValue("r");
            // getCol gives the 0-based column, so "C5" maps to index 2, which becomes the key in
            // the row's maps.
            CellReference cellReference = new CellReference(coordinate);
            this.index = (int) cellReference.getCol();
            this.nextDataType = XSSFDataType.NUMBER;
            this.formatIndex = -1;
            this.formatString = null;
            String cellType = attributes.getValue("t");
            String cellStyleStr = attributes.getValue("s");
            // An explicit t attribute decides the type; only cells without one of these types read
            // their number format from the style.
            if ("b".equals(cellType)) {
                nextDataType = XSSFDataType.BOOL;
            } else if ("e".equals(cellType)) {
                nextDataType = XSSFDataType.ERROR;
            } else if ("inlineStr".equals(cellType)) {
                nextDataType = XSSFDataType.INLINESTR;
            } else if ("s".equals(cellType)) {
                nextDataType = XSSFDataType.SSTINDEX;
            } else if ("str".equals(cellType)) {
                nextDataType = XSSFDataType.FORMULA;
            } else if (cellStyleStr != null) {
                // It's a number, but almost certainly one
                //  with a special style or format
                int styleIndex = Integer.parseInt(cellStyleStr);
                XSSFCellStyle style = stylesTable.getStyleAt(styleIndex);
                this.formatIndex = style.getDataFormat();
                this.formatString = style.getDataFormatString();
                if (formatString == null) {
                    // Falls back to the built-in format table when the style has no format string
                    // of its own.
                    formatString = BuiltinFormats.getBuiltinFormat(this.formatIndex);
                }
            }
        } else if ("dataValidation".equalsIgnoreCase(name)) {
            // Only list validations are kept; for other types currentValidation stays null, so
            // their formula1 is ignored.
            if ("list".equals(attributes.getValue("type"))) {
                currentValidation = new CellValidation(sheetName);
                currentValidation.setRange(attributes.getValue("sqref"));
            }
        } else if ("x14:dataValidation".equalsIgnoreCase(name)) {
            if ("list".equals(attributes.getValue("type"))) {
                // The range of an x14 validation is not an attribute here; it is taken from the
                // element's text when the element ends.
                currentValidation = new CellValidation(sheetName);
            }
        }
        // Clear contents cache
        lastContents = "";
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if ("formula1".equals(name)) {
            if (currentValidation != null) {
                // After the quotes are removed and the text is trimmed, an empty formula drops the
                // validation, and currentValidation is reset either way.
                String validationStr = QuotationPattern.matcher(lastContents).replaceAll("").trim();
                if (!validationStr.isEmpty()) {
                    currentValidation.setValidation(validationStr);
                    dataValidations.add(currentValidation);
                }
                currentValidation = null;
            }
        } else if ("xm:f".equalsIgnoreCase(name)) {
            if (currentValidation != null) {
                // Unlike formula1, the xm:f text is stored as-is, with quotes included.
                currentValidation.setValidation(lastContents);
            }
        } else if ("x14:dataValidation".equalsIgnoreCase(name)) {
            if (currentValidation != null) {
                // lastContents here is the text of the last child started inside this validation,
                // which is the range element that follows the formula.
                currentValidation.setRange(lastContents);
                dataValidations.add(currentValidation);
                currentValidation = null;
            }
        } else if (name.equals("c")) {
            // c => cell
            // Process the last contents as required.
            // Do now, as characters() may be called more than once
            switch (nextDataType) {
                case BOOL:
                    // Only the first character counts: '0' becomes FALSE and anything else TRUE.
                    char first = lastContents.charAt(0);
                    lastContents = first == '0' ? "FALSE" : "TRUE";
                    break;
                case ERROR:
                    // An error code such as #DIV/0! is stored as "ERROR:#DIV/0!" with surrounding
                    // quotes.
                    lastContents = "\"ERROR:" + lastContents + '"';
                    break;
                case FORMULA:
                    break;
                case INLINESTR:
                    XSSFRichTextString rtsi = new XSSFRichTextString(lastContents);
                    lastContents = rtsi.toString();
                    break;
                case SSTINDEX:
                    String sstIndex = lastContents;
                    try {
                        // On a non-numeric index the error is logged and the raw index text is
                        // kept as the value.
                        int idx = Integer.parseInt(sstIndex);
                        RichTextString richTextString = sst.getItemAt(idx);
                        String string = richTextString.getString();
                        lastContents = string == null ? "" : string;
                    } catch (NumberFormatException ex) {
                        log.error("Failed to parse SST index '" + sstIndex + "': " + ex);
                    }
                    break;
                case NUMBER:
                    if (StringUtils.isNotBlank(lastContents)) {
                        double n = Double.parseDouble(lastContents);
                        boolean isADateFormat = false;
                        try {
                            // Exceptions from the date check are logged with the format details
                            // and rethrown, which aborts the parse.
                            isADateFormat = DateUtil.isADateFormat(formatIndex, formatString);
                        } catch (Exception e) {
                            log.debug("this.formatIndex"+formatIndex + "-this.formatString:" +  formatString);
                            log.error(e);
                            throw e;
                        }
                        if (isADateFormat ||
                                DATE_FORMAT_INDEX31 == formatIndex || DATE_FORMAT_INDEX28 == formatIndex) {
                            // Uses the 1900 date system, the default time zone, and rounding to
                            // the nearest second.
                            Date date = DateUtil.getJavaDate(n, false, null, true);
                            if (date != null) {
                                String timestamp = String.valueOf(date.getTime());
                                // A timestamp ending in "000" has no millisecond part, so the
                                // value is printed without milliseconds.
                                if (timestamp.endsWith("000")) {
                                    lastContents = datetimeFormat.format(date);
                                } else {
                                    lastContents = msdatetimeFormat.format(date);
                                }

                                // A cell formatted exactly as yyyy\-mm\-dd keeps only the date
                                // part.
                                if (StringUtils.equals("yyyy\\-mm\\-dd", formatString)) {
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                    lastContents = dateFormat.format(date);
                                }

                            } else {
                                lastContents = String.valueOf(n);
                            }
                        } else { // format it

                            // Renders the number through its display format, then strips the
                            // characters in SpecCharPattern; with "#,##0.00", 1234.5 renders as
                            // "1,234.50", becomes "1234.50" and parses back to 1234.5.
                            if (!readOriginalNum && formatIndex >= 0 && StringUtils.isNotBlank(formatString)) {
                                // 区分是否作为文本格式处理 ，如果为文本格式，则取原生格式，否则依据单元格值判定
                                lastContents = SpecCharPattern.matcher(formatter.formatRawCellContents(n, formatIndex, formatString)).replaceAll("");
                                // A percent rendering such as "12.5%" is converted by DecimalProp
                                // before parsing, because the percent sign survives the stripping.
                                if (lastContents != null && lastContents.endsWith("%")) {
                                    lastContents = DecimalProp.percentToDoubleString(lastContents);
                                }
                                // Formats that show negatives in parentheses render -5 as
                                // "(5.00)"; the parentheses are stripped, giving 5, so the sign is
                                // restored from the original value.
                                boolean isNegative = n < 0 ? true : false;
                                n = Double.parseDouble(lastContents);
                                // 保留原值的负号
                                if (isNegative && n >= 0) {
                                    n = -n;
                                }
                            }
                            //如果没有显示值信息则以原生态信息为准，避免结果值为科学计数法不被识别的问题
                            lastContents = new BigDecimal(Double.toString(n)).stripTrailingZeros().toPlainString();

                        }
                    }

                    break;
                default:
                    lastContents = "(TODO: Unexpected type: " + nextDataType + ")";
                    break;
            }
            // 依据第一行第一列中的单据标识判定是否保留空格
            if (getRowHolder().getRowNum() == 0) {
                if (this.index == 0) {
                    // If the workbook has a sheet named "table", only that sheet's first cell sets
                    // the flag; otherwise the first cell of each sheet does, and the value carries
                    // over until the next check.
                    boolean isEntryImport = getSheetNames().contains("table");
                    if (!isEntryImport) {
                        isRetainSpaceParam = getRetainSpaceParam();
                    }
                    if (isEntryImport) {
                        if ("table".equals(getSheetName())) {
                            isRetainSpaceParam = getRetainSpaceParam();
                        }
                    }

                }
            }
            // Non-printing characters are always removed; trimming is skipped only when the bill
            // parameter asks to retain spaces.
            lastContents = isRetainSpaceParam ? NotPrintCharPattern.matcher(lastContents).
                    replaceAll("") : NotPrintCharPattern.matcher(lastContents).replaceAll("").trim();
            // An empty value leaves no entry in the data, types or styles maps, so callers see the
            // column as absent.
            if (lastContents.isEmpty()) {
                return;
            }
            // With the SetNULL option, the literal text NULL is stored as a null value; the key is
            // still present.
            this.getRowHolder().getData().put(index, isAllowSetNULL() && "NULL".equals(lastContents)?null:lastContents);
            this.getRowHolder().getTypes().put(index, this.nextDataType);
            // A style object is stored for every recorded cell, but it gets "fmt" only when a
            // number format was found.
            JSONObject style = new JSONObject();
            if (StringUtils.isNotBlank(formatString)) {
                style.put("fmt", formatString);
            }
            this.getRowHolder().getStyles().put(index, style);
        } else if (name.equals("row")) {
            // The subclass receives the finished row, and a fresh holder for the same sheet
            // collects the next one, so a row passed to handleRow is not modified afterwards.
            handleRow(this.getRowHolder());
            setRowHolder(new ParsedRow(sheetName));
        }
    }

    private boolean getRetainSpaceParam() {
        // Reads the text after the last '#' in the first cell, for example "abc#bill_x" gives
        // "bill_x", and looks up that id's bill parameter; a missing parameter or any exception
        // yields false.
        String billFormId = lastContents.substring(lastContents.lastIndexOf("#") + 1).trim();
        try {
            DynamicObject obj = ParameterReader.getBillParameter(billFormId);
            if (null == obj) {
                return false;
            }
            return obj.getBoolean("retainspace");
        } catch (Exception e) {
            log.error("kd.bos.impt.SheetHandler.getRetainSpaceParam", e);
            return false;
        }
    }

    @SdkInternal
    protected Map<String, Object> getOption() {
        return new HashMap<>();
    }

    /**
     * 判断导入时传递参数是否允许置空
     */
    private boolean isAllowSetNULL() {
        Map<String, Object> option = getOption();
        // Only a Boolean TRUE under "SetNULL" enables the option; the string "true" does not.
        return null != option && Boolean.TRUE.equals(option.get("SetNULL"));
    }

    public abstract void handleRow(ParsedRow row);

    /**
     * Receives the live set, which endDocument clears as soon as this returns, so an override must
     * copy anything it keeps.
     */
    public void handleDataValidation(final Set<CellValidation> dataValidations) {
        // NOOP
    }

    public void handleSheetComments(final Map<String, CommentsTable> sheetComments) {
        // NOOP
    }

    @Override
    public void endDocument() throws SAXException {
        handleDataValidation(dataValidations);
        dataValidations.clear();
        handleSheetComments(sheetComments);
    }

    public void addSheetComments(String sheetName, CommentsTable comments) {
        sheetComments.put(sheetName, comments);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Appends, because the parser may deliver one element's text over several calls.
        lastContents += new String(ch, start, length);
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    /**
     * Required before parsing cells of type "s"; the index lookup in endElement uses it directly.
     */
    public void setSharedStringsTable(SharedStringsTable sst) {
        this.sst = sst;
    }

    @SdkInternal
    public StylesTable getStylesTable() {
        return stylesTable;
    }

    @SdkInternal
    public void setStylesTable(StylesTable stylesTable) {
        this.stylesTable = stylesTable;
    }

    @SdkInternal
    public SharedStringsTable getSharedStringsTable() {
        return sst;
    }

    @SdkInternal
    public ParsedRow getRowHolder() {
        return rowHolder;
    }

    @SdkInternal
    public void setRowHolder(ParsedRow holder) {
        this.rowHolder = holder;
    }

    @SdkInternal
    public ParsedCol getColHolder() {
        return colHolder;
    }

    @SdkInternal
    public void setColHolder(ParsedCol colHolder) {
        this.colHolder = colHolder;
    }

    @SdkInternal
    public boolean isNumberFormat() {
        return numberFormat;
    }

    @SdkInternal
    public void setNumberFormat(final boolean numberFormat) {
        this.numberFormat = numberFormat;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public Set<String> getSheetNames() {
        return sheetNames;
    }

    public void setSheetNames(Set<String> sheetNames) {
        this.sheetNames = sheetNames;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        // Replaces both holders, so anything collected but not yet handed on is discarded; it must
        // be called before parsing, because startElement uses the holders without null checks.
        this.sheetName = sheetName;
        this.rowHolder = new ParsedRow(sheetName);
        this.colHolder = new ParsedCol();
    }

    /**
     * Holds one row's values, XSSF types and style objects, each keyed by 0-based column index.
     */
    public static class ParsedRow {
        private int rowNum;
        private String sheetName;
        private boolean hideRow;
        Map<Integer, String> data = new HashMap<>();
        Map<Integer, XSSFDataType> types = new HashMap<>();
        Map<Integer, JSONObject> styles = new HashMap<>();

        public ParsedRow() {
            // NOOP
        }

        public ParsedRow(String sheetName) {
            this.sheetName = sheetName;
        }

        public int getRowNum() {
            return rowNum;
        }

        public void setRowNum(int rowNum) {
            this.rowNum = rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public Map<Integer, XSSFDataType> getTypes() {
            return types;
        }

        public Map<Integer, JSONObject> getStyles() {
            return styles;
        }

        /**
         * A row counts as empty when every stored value is null or blank, including values nulled
         * by the SetNULL option.
         */
        public boolean isEmpty() {
            if (!data.isEmpty()) {
                for (String v : data.values()) {
                    if (StringUtils.isNotBlank(v)) {
                        return false;
                    }
                }
            }
            return true;
        }

        public String get(Integer i) {
            return this.data.get(i);
        }

        public String getSheetName() {
            return sheetName;
        }

        public boolean isHideRow() {
            return hideRow;
        }

        public void setHideRow(boolean hideRow) {
            this.hideRow = hideRow;
        }
    }

    /**
     * Maps a 1-based column number to properties; only "colWidth" is filled here.
     */
    public static class ParsedCol {
        Map<Integer, Map<String, Object>> colProperty = new HashMap<>();

        public Map<Integer, Map<String, Object>> getColProperty() {
            return colProperty;
        }
    }

    public static class CellValidation {
        private final String sheetName;
        private String range;
        private String validation;

        public CellValidation(final String sheetName) {
            this.sheetName = sheetName;
        }

        public String getSheetName() {
            return sheetName;
        }

        public String getRange() {
            return range;
        }

        public void setRange(final String range) {
            this.range = range;
        }

        public String getValidation() {
            return validation;
        }

        public void setValidation(final String validation) {
            this.validation = validation;
        }

        @Override
        public int hashCode() {
            int hashcode = 1;
            hashcode = 31 * hashcode + (getRange() == null ? 0 : getRange().hashCode());
            hashcode = 31 * hashcode + (getValidation() == null ? 0 : getValidation().hashCode());
            return hashcode;
        }

        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof CellValidation) || obj == null) {
                return false;
            }
            final CellValidation other = (CellValidation) obj;
            return (getRange() != null ? getRange().equals(other.getRange()) : other.getRange() == null)
                    && (getValidation() != null ? getValidation().equals(other.getValidation()) : other.getValidation() == null);
        }
    }
}
