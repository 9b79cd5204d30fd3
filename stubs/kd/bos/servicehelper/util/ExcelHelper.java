// Stand-in for the host platform's class kd.bos.servicehelper.util.ExcelHelper.
package kd.bos.servicehelper.util;

import org.apache.poi.ss.usermodel.CellType;

public class ExcelHelper {
	public static boolean cellEqual(CellType a, CellType b) {
		return a == b;
	}
}
