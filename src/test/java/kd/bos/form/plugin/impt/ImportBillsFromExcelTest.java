/*
 * Imports demo_bill rows from generated Excel files the way a user would: open the list, run
 * importdata, upload on bos_importstart, then click btnok. One test polls bos_importing until the
 * background job finishes, then checks the stored bills, the bos_importlog counts and messages,
 * and the error file written for the refused rows. The other test shows that a file naming another
 * entity is turned down at upload. demoEntities must run first: it loads the example forms and
 * seeds the two customers that the files refer to by number.
 */
package kd.bos.form.plugin.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Label;
import kd.bos.impt.Xlsx;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The job "import bills from an Excel file" on the demo entities of example/forms: list operation
 * importdata, upload on bos_importstart, btnok, bos_importing with the background import.
 */
public class ImportBillsFromExcelTest {

	/**
	 * The first sheet row names the bill in column 0 and the entry in column 5, which sits over
	 * itemname, the first entry field of the key row.
	 */
	static final Object[] HEAD = {"演示单据 # demo_bill", null, null, null, null, "明细 # entryentity"};
	/**
	 * These rows come after HEAD: a keyword row, the field keys, and then the captions, where the
	 * asterisk marks billno as must-input.
	 */
	static final Object[][] TEMPLATE = {{"引入模板"},
		{"billno", "remark", "amount", "bizdate", "customer.number", "itemname", "qty"},
		{"*单据编号", "备注", "金额", "业务日期", "客户.编码", "物料名称", "数量"}};

	@BeforeAll
	static void demoEntities() {
		// This is a JVM-wide system property, so fast import stays on for any test that runs later
		// in the same JVM.
		System.setProperty("IMPORT_FAST", "true");
		MetadataDao.addFolder(new File("example/forms"));
		// C001 is used as the marker that the customers are already stored, so running again does
		// not seed them twice.
		if (BusinessDataServiceHelper.load("demo_customer", "id", new QFilter[] {new QFilter("number", "=", "C001")}).length == 0) {
			for (String number : new String[] {"C001", "C002"}) {
				DynamicObject customer = BusinessDataServiceHelper.newDynamicObject("demo_customer");
				customer.set("number", number);
				customer.set("name", "客户" + number);
				SaveServiceHelper.save(new DynamicObject[] {customer});
			}
		}
	}

	@Test
	void storesTheGoodBillsAndLogsTheBadRows() throws Exception {
		// Excel rows count from 1: HEAD is row 1, the template rows are 2 to 4, and the data is
		// rows 5 to 10. The row without a billno (row 6) adds a second entry to B001. B003 (row 8)
		// refers to the unseeded customer C999, and B004 (row 9) has a non-numeric amount. That
		// gives 5 bills, 3 stored and 2 failed, and the log names rows 8 and 9.
		FormView start = openImportStart(HEAD,
				new Object[] {"B001", "第一张", 100.5, "2024-01-15", "C001", "螺丝", 10},
				new Object[] {null, null, null, null, null, "螺母", 20},
				new Object[] {"B002", "第二张", 200, "2024-02-01", "C002", "垫圈", 5},
				new Object[] {"B003", "客户不存在", 300, "2024-03-01", "C999", "螺栓", 1},
				new Object[] {"B004", "金额不是数字", "abc", "2024-03-02", "C001", "螺丝", 2},
				new Object[] {"B005", "第五张", 50.25, "2024-04-01", "C001", "弹簧", 3});
		start.click("btnok");
		FormView importing = start.getChild("bos_importing");
		long end = System.currentTimeMillis() + 30000;
		// The loop polls every 50 ms and stops when progressTick returns false or after 30
		// seconds. On timeout, the count assertions fail instead of the test hanging.
		while (importing.progressTick("progressbarap") && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals("3", ((Label) importing.getControl("success")).getText());
		assertEquals("2", ((Label) importing.getControl("failed")).getText());

		// The TreeMap orders the bills by billno, so the key list prints in a fixed order.
		Map<String, DynamicObject> bills = new TreeMap<>();
		QFilter mine = new QFilter("billno", "in", Arrays.asList("B001", "B002", "B003", "B004", "B005"));
		for (DynamicObject bill : BusinessDataServiceHelper.load("demo_bill", "id", new QFilter[] {mine})) {
			bills.put(bill.getString("billno"), bill);
		}
		assertEquals("[B001, B002, B005]", bills.keySet().toString());
		DynamicObject b1 = bills.get("B001");
		assertEquals("第一张", b1.getString("remark"));
		// compareTo is used because BigDecimal.equals would also compare the scale, which differs
		// between 100.50 and the stored value.
		assertEquals(0, new BigDecimal("100.50").compareTo(b1.getBigDecimal("amount")));
		assertEquals("2024-01-15", String.format("%tF", b1.getDate("bizdate")));
		assertEquals("C001", b1.getDynamicObject("customer").getString("number"));
		DynamicObjectCollection rows = b1.getDynamicObjectCollection("entryentity");
		assertEquals("螺丝 10, 螺母 20", rows.get(0).get("itemname") + " " + rows.get(0).get("qty") + ", "
				+ rows.get(1).get("itemname") + " " + rows.get(1).get("qty"));
		assertEquals("C002", bills.get("B002").getDynamicObject("customer").getString("number"));
		assertEquals(0, new BigDecimal("50.25").compareTo(bills.get("B005").getBigDecimal("amount")));

		// The page cache keeps the pk of the bos_importlog record under IMPORT_PROGRESS_ID.
		DynamicObject log = BusinessDataServiceHelper.loadSingle(importing.getPageCache().get("IMPORT_PROGRESS_ID"), "bos_importlog");
		assertEquals(5, log.getInt("total"));
		assertEquals(2, log.getInt("failed"));
		// The info object of the log data holds one entry for the single sheet. Sending it through
		// JSON again turns it into an ImportLogger, whose toString lists the row messages.
		Object info = JSON.parseObject(log.getString("data")).getJSONObject("info").values().iterator().next();
		ImportLogger logger = JSON.parseObject(JSON.toJSONString(info), ImportLogger.class);
		assertEquals("第8行：导入失败，导入时找不到客户.编码=C999的客户。\n第9行：“金额”的值“abc”不是数字；\n", logger.toString());

		List<String> errorRows = new ArrayList<>();
		try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(logger.getErrFile());
				Workbook book = new XSSFWorkbook(in)) {
			for (Row row : book.getSheetAt(0)) {
				// Rows 0 to 3 hold the heading and template rows. After them, the error file has
				// the message in column 0 and the billno in column 1, and rows without a billno
				// are skipped.
				if (row.getRowNum() > 3 && row.getCell(1) != null) {
					errorRows.add(row.getCell(1).getStringCellValue() + ": " + row.getCell(0).getStringCellValue().trim());
				}
			}
		}
		assertEquals("[B003: 导入失败，导入时找不到客户.编码=C999的客户。, B004: “金额”的值“abc”不是数字；]", errorRows.toString());
	}

	@Test
	void refusesATemplateOfAnotherEntityAtUpload() throws Exception {
		FormView start = openImportStart(new Object[] {"其他单据 # other_bill"}, new Object[] {"B009", "备注", 1, "2024-01-01", "C001", "螺丝", 1});
		assertTrue(start.getMessages().contains("error: 数据模板格式错误，请上传正确格式的数据模板。 请检查数据模板：1、数据模板与单据实体是否匹配；2、数据模板是否在第一个工作表。"),
				start.getMessages().toString());
		// The refused upload clears filepath, so the btnok that follows starts no import.
		assertEquals("", start.getModel().getValue("filepath"));
		start.click("btnok");
		assertNull(start.getChild("bos_importing"));
	}

	/** Opens the list of demo_bill, runs importdata and uploads the template with these rows. */
	private static FormView openImportStart(Object[] head, Object[]... data) throws Exception {
		// Order of the rows: HEAD, then the three template rows, then the data.
		List<Object[]> rows = new ArrayList<>();
		rows.add(head);
		for (Object[] row : TEMPLATE) {
			rows.add(row);
		}
		for (Object[] row : data) {
			rows.add(row);
		}
		byte[] file = Xlsx.xlsx(rows.toArray(new Object[0][]));
		ListView list = ListView.open("demo_bill");
		// importdata must run before the upload, because bos_importstart is opened by it as a
		// child of the list.
		list.invokeOperation("importdata");
		FormView start = list.getChild("bos_importstart");
		String url = Xlsx.upload("demo_bill.xlsx", "/import/demo_bill.xlsx", file);
		start.upload("btnupload", url);
		return start;
	}
}
