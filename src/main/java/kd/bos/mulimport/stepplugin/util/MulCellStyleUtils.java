/*
 * Sets up EasyExcel cell styles. setCommonStyle gives a style an 11-point font whose name comes
 * from ResManager under the bos-import project. setErrorColStyle builds the same font with colour
 * index 10 and also widens one column of the sheet being written. Each method puts a new font on
 * the passed style and returns that same style object.
 */
package kd.bos.mulimport.stepplugin.util;

import com.alibaba.excel.write.handler.context.CellWriteHandlerContext;
import com.alibaba.excel.write.metadata.holder.WriteSheetHolder;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;

import kd.bos.dataentity.resource.ResManager;

/**
 * 共用单元格样式的构造类
 */
public class MulCellStyleUtils {
    /**
     * Project key handed to ResManager.loadKDString for the font name lookup.
     */
    private final static String BOS_IMPORT = "bos-import";

    public static WriteCellStyle setCommonStyle(WriteCellStyle style) {
        WriteFont headWriteFont = new WriteFont();
        //设置字体大小
        headWriteFont.setFontHeightInPoints((short) 11);
        //设置字体
        headWriteFont.setFontName(ResManager.loadKDString("等线", "BOS_IMPORT_13", BOS_IMPORT));
        //设置样式字体
        style.setWriteFont(headWriteFont);
        return style;
    }

    public static WriteCellStyle setErrorColStyle(WriteCellStyle style, CellWriteHandlerContext context, Integer columnIndex) {
        WriteFont headWriteFont = new WriteFont();
        headWriteFont.setFontName(ResManager.loadKDString("等线", "BOS_IMPORT_13", BOS_IMPORT));
        headWriteFont.setFontHeightInPoints((short) 11);
        //红色
        headWriteFont.setColor((short) 10);
        style.setWriteFont(headWriteFont);
        WriteSheetHolder sheetHolder = context.getWriteSheetHolder();
        // POI widths are in 1/256 of a character, so 15000 is roughly 58 characters. The width
        // applies to the whole column, not only the cell in context.
        sheetHolder.getSheet().setColumnWidth(columnIndex, 15000);
        return style;
    }
}
