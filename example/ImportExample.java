import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Label;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The host's part of the job "import bills from an Excel file", on the stand-in runtime: register the
 * demo entities, store two customers, open the list of demo_bill, run its operation importdata,
 * upload the file on the import dialog, click btnok, wait for the background task, print the
 * stored bills and the import log.
 *
 * Run from the project's root (README, "Example"):
 * java -cp "target/classes:$(cat target/cp.txt)" example/ImportExample.java [file.xlsx]
 */
public class ImportExample {

	/** The bundled sample: 3 good bills (B001 with 2 entry rows) and 2 bad ones (B003, B004). */
	static final Object[][] SAMPLE = {
		{"演示单据 # demo_bill", null, null, null, null, "明细 # entryentity"},
		{"引入模板"},
		{"billno", "remark", "amount", "bizdate", "customer.number", "itemname", "qty"},
		{"*单据编号", "备注", "金额", "业务日期", "客户.编码", "物料名称", "数量"},
		{"B001", "第一张", 100.5, "2024-01-15", "C001", "螺丝", 10},
		{null, null, null, null, null, "螺母", 20},
		{"B002", "第二张", 200, "2024-02-01", "C002", "垫圈", 5},
		{"B003", "客户不存在", 300, "2024-03-01", "C999", "螺栓", 1},
		{"B004", "金额不是数字", "abc", "2024-03-02", "C001", "螺丝", 2},
		{"B005", "第五张", 50.25, "2024-04-01", "C001", "弹簧", 3},
	};

	public static void main(String[] args) throws Exception {
		// Without an argument the bundled SAMPLE is written to a new temporary workbook. A path
		// that is given is used as is.
		File file = args.length > 0 ? new File(args[0]) : writeXlsx(SAMPLE, File.createTempFile("demo_bill", ".xlsx"));
		// The host's set-up: the demo entities, two customers, and the fast save (ImportDataSaveNew)
		System.setProperty("IMPORT_FAST", "true");
		MetadataDao.addFolder(new File("example/forms"));
		// C001 and C002 are stored so the customer.number column can resolve. B003 refers to C999,
		// which is never stored, so it is one of the two bad bills.
		for (String[] c : new String[][] {{"C001", "客户一"}, {"C002", "客户二"}}) {
			DynamicObject customer = BusinessDataServiceHelper.newDynamicObject("demo_customer");
			customer.set("number", c[0]);
			customer.set("name", c[1]);
			SaveServiceHelper.save(new DynamicObject[] {customer});
		}

		// The user's part: list, importdata, upload, btnok, wait for the background task
		ListView list = ListView.open("demo_bill");
		list.invokeOperation("importdata");
		FormView start = list.getChild("bos_importstart");
		String url;
		try (InputStream in = new FileInputStream(file)) {
			// The file goes to the attachment file service first. The dialog's upload control
			// receives only the url that comes back.
			url = FileServiceFactory.getAttachmentFileService().upload(new FileItem(file.getName(), "/import/" + file.getName(), in));
		}
		start.upload("btnupload", url);
		start.click("btnok");
		FormView importing = start.getChild("bos_importing");
		// Without a bos_importing child the import never started, and the start dialog's messages
		// give the reason.
		if (importing == null) {
			System.out.println("import not started: " + start.getMessages());
			return;
		}
		// Polls every 200 ms while progressTick returns true, but for no more than 60 s in all.
		long end = System.currentTimeMillis() + 60000;
		while (importing.progressTick("progressbarap") && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}

		System.out.println("\nprogress page: succeeded " + ((Label) importing.getControl("success")).getText() + ", failed "
				+ ((Label) importing.getControl("failed")).getText());
		System.out.println("\n== stored bills");
		for (DynamicObject bill : BusinessDataServiceHelper.load("demo_bill", "id", null)) {
			DynamicObject customer = bill.getDynamicObject("customer");
			System.out.println(bill.get("billno") + " | " + bill.get("remark") + " | " + bill.get("amount") + " | "
					+ String.format("%tF", bill.getDate("bizdate")) + " | " + (customer == null ? null : customer.get("number")));
			for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
				System.out.println("    " + row.get("itemname") + " x " + row.get("qty"));
			}
		}
		System.out.println("\n== import log");
		for (DynamicObject log : BusinessDataServiceHelper.load("bos_importlog", "id", null)) {
			System.out.println(log.get("billno") + ": total " + log.get("total") + ", failed " + log.get("failed"));
			JSONObject data = JSON.parseObject(log.getString("data"));
			// A log with no data has no per-file info, so an empty collection is walked instead.
			for (Object o : data == null ? new JSONObject().values() : data.getJSONObject("info").values()) {
				// The JSON round trip turns the parsed map back into an ImportLogger.
				ImportLogger logger = JSON.parseObject(JSON.toJSONString(o), ImportLogger.class);
				System.out.print(logger);
				System.out.println("error file: " + logger.getErrFile());
				printRows(logger.getErrFile());
			}
		}
	}

	/** Prints the data rows (after the 4 header rows) of a file in the file service. */
	static void printRows(String url) throws Exception {
		if (url == null) {
			return;
		}
		DataFormatter fmt = new DataFormatter();
		try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
				Workbook wb = new XSSFWorkbook(in)) {
			for (Row row : wb.getSheetAt(0)) {
				// Rows 0 to 3 are the template header: the entity title, the remark, the field
				// keys and the field names.
				if (row.getRowNum() < 4) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				for (Cell cell : row) {
					sb.append(sb.length() == 0 ? "    " : " | ").append(fmt.formatCellValue(cell).trim());
				}
				if (sb.length() > 0) {
					System.out.println(sb);
				}
			}
		}
	}

	/** Writes the rows to the first sheet of a new workbook; numbers as numeric cells. */
	static File writeXlsx(Object[][] rows, File file) throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			Sheet sheet = wb.createSheet("sheet1");
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					Object v = rows[r][c];
					// Numbers become numeric cells, so 100.5 stays numeric. A null leaves no cell
					// at all, which gives B001's second entry row its empty bill columns.
					if (v instanceof Number) {
						row.createCell(c).setCellValue(((Number) v).doubleValue());
					} else if (v != null) {
						row.createCell(c).setCellValue(v.toString());
					}
				}
			}
			wb.write(out);
		}
		return file;
	}
}
