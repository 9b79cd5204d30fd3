/*
 * Drives ImportDataSaveNew with bills built as a web API request, then checks both the per-row
 * results and what reached the database. baseData saves the orgs, customers, group, assistant data
 * and source bill that the bills refer to, and keeps their keys in static fields for the
 * assertions. The helpers send, row and messages are shared with ApiPropConverterErrorTest. One
 * test covers a mixed valid and invalid batch, every stored field and an override by key field.
 * The other covers a bad date with and without validate-only mode.
 */
package kd.bos.form.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saves bills sent as JSON through ImportDataSaveNew, as the save web API does.
 */
public class ImportDataSaveNewTest {

	/**
	 * Primary keys of the base data; orgId also marks that baseData has run.
	 */
	static Object orgId;
	static Object c1;
	static Object c2;
	static Object c3;
	static Object groupId;
	static Object unitId;
	static Object srcBillId;

	@BeforeAll
	static void baseData() {
		// A second call, e.g. from ApiPropConverterErrorTest, returns early so the numbered base
		// data is not saved twice.
		if (orgId != null) {
			return;
		}
		RequestContext rc = RequestContext.getOrCreate();
		// Sets a user in the request context before any save runs.
		rc.setUserId("1001");
		orgId = save("bos_org", "number", "ORG01", "name", "总部");
		save("bos_org", "number", "ORG02", "name", "结算中心");
		c1 = save("apitest_customer", "number", "C001", "name", "甲客户");
		c2 = save("apitest_customer", "number", "C002", "name", "乙客户");
		c3 = save("apitest_customer", "number", "C003", "name", "丙客户");
		groupId = save("apitest_group", "number", "G01", "name", "重点客户");
		// Two assistant data rows share number U01 in groups 1001 and 1002; the test later expects
		// unit U01 to resolve to unitId, the group 1001 row.
		unitId = save("bos_assistantdata_detail", "number", "U01", "name", "按件", "group", 1001L);
		save("bos_assistantdata_detail", "number", "U01", "name", "按箱", "group", 1002L);
		srcBillId = save("apitest_srcbill", "billno", "SB001");
	}

	static Object save(String entity, Object... keyValues) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		// keyValues alternate field name and value; an odd count would throw on the missing value.
		for (int i = 0; i < keyValues.length; i += 2) {
			obj.set((String) keyValues[i], keyValues[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { obj });
		// Returns the key assigned by the save.
		return obj.getPkValue();
	}

	/**
	 * Builds the request the API reads, with option JSON, optional updateFields and the bills
	 * under datas, and runs the save operation on apitest_bill.
	 */
	static ApiResult send(String option, List<Map<String, Object>> bills, String... updateFields) {
		Map<String, Object> request = new HashMap<>();
		request.put("option", JSON.parseObject(option));
		// With no update fields the key is left out entirely rather than sent empty.
		if (updateFields.length > 0) {
			request.put("updateFields", Arrays.asList(updateFields));
		}
		request.put("datas", bills);
		ImportDataSaveNew api = new ImportDataSaveNew();
		api.setOperationNumber("save");
		api.initialize("apitest_bill", request);
		return api.execute();
	}

	static Map<String, Object> bill(String json) {
		return JSON.parseObject(json);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> row(ApiResult result, int i) {
		// Result rows follow the order the bills were sent, so index i is the i-th bill.
		return ((List<Map<String, Object>>) result.getData()).get(i);
	}

	/** The messages a bill result holds for a row number, or null. */
	@SuppressWarnings("unchecked")
	static List<Object> messages(Map<String, Object> billResult, int rowNum) {
		// convertResult maps a row number to that row's message list; a bill without errors has
		// none, giving null.
		Map<Object, Object> convertResult = (Map<Object, Object>) billResult.get("convertResult");
		if (convertResult != null) {
			// the row numbers come back as Integer keys of the parsed error map
			for (Map.Entry<Object, Object> e : convertResult.entrySet()) {
				// Keys come back as Integer, so both sides are compared as text, e.g. key 5
				// matches rowNum 5.
				if (String.valueOf(rowNum).equals(String.valueOf(e.getKey()))) {
					return (List<Object>) e.getValue();
				}
			}
		}
		return null;
	}

	@Test
	public void savesValidBillsReportsBadOnesAndOverridesByKeyField() throws Exception {
		// Exercises each converter at once: references by number, name and id, multi-references,
		// item type plus item, a date, a time, multi-select text, and entries with sub-entries.
		Map<String, Object> valid = bill("{'billno':'AP001','org':{'number':'ORG01'},'settleorg':{'name':'结算中心'},"
				+ "'remark':'首单','amount':'123.45','qty':5,'bizdate':'2024-01-15','biztime':'2024-01-15 08:30:00',"
				+ "'worktime':'09:00:00','urgent':true,'level':'A','tags':'X,Y',"
				+ "'customer':{'number':'C001'},'payer':{'name':'乙客户'},'receiver':{'id':" + c3 + "},"
				+ "'customers':[{'number':'C001'},{'number':'C002'}],'unit':{'number':'U01'},"
				+ "'custgroup':{'number':'G01'},'mastercust':{'number':'C002'},'itemtype':'apitest_group',"
				+ "'item':{'importprop':'name','name':'重点客户'},'srcbill':{'number':'SB001'},'auditnote':'不可导入',"
				+ "'entryentity':[{'itemname':'螺丝','price':'1.50','material':{'number':'C002'},"
				+ "'subentryentity':[{'lotno':'L1','lotqty':10},{'lotno':'L2','lotqty':20}]},"
				+ "{'itemname':'螺母','price':2,'material':{'number':'C003'}}]}");
		// The bad bill carries two errors, an unknown customer and a non-numeric amount, reported
		// under its rowNum 5.
		Map<String, Object> bad = bill("{'billno':'AP002','rowNum':5,'org':{'number':'ORG01'},"
				+ "'customer':{'number':'NOPE'},'amount':'abc'}");
		ApiResult result = send("{'importtype':'new','importmode':true}", new ArrayList<>(Arrays.asList(valid, bad)));

		// The call as a whole fails because one bill failed, yet the valid bill is still saved, as
		// the load below confirms.
		assertFalse(result.getSuccess());
		Map<String, Object> ok = row(result, 0);
		assertEquals(Boolean.TRUE, ok.get("success"), String.valueOf(ok));
		assertEquals("AP001", ok.get("number"));
		assertEquals("ORG01", ok.get("orgnumber"));
		Map<String, Object> failed = row(result, 1);
		assertEquals(Boolean.FALSE, failed.get("success"));
		assertNull(failed.get("id"));
		List<Object> messages = messages(failed, 5);
		// Both errors must be reported, not only the first.
		assertEquals(2, messages == null ? 0 : messages.size(), String.valueOf(failed));
		assertTrue(messages.toString().contains("编码=NOPE") && messages.toString().contains("abc"), String.valueOf(messages));

		DynamicObject stored = BusinessDataServiceHelper.loadSingle(ok.get("id"), "apitest_bill");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals(orgId, stored.getDynamicObject("org").getPkValue());
		// settleorg was sent by name, 结算中心, and resolves to ORG02.
		assertEquals("ORG02", stored.getDynamicObject("settleorg").getString("number"));
		assertEquals("首单", stored.getString("remark"));
		// compareTo ignores scale, so 123.45 matches however many decimals are stored.
		assertEquals(0, new BigDecimal("123.45").compareTo(stored.getBigDecimal("amount")));
		assertEquals(5, stored.getInt("qty"));
		// A date-only value is stored at midnight.
		assertEquals("2024-01-15 00:00:00", f.format(stored.getDate("bizdate")));
		assertEquals("2024-01-15 08:30:00", f.format(stored.getDate("biztime")));
		// "09:00:00" is stored as seconds since midnight: 9 × 3600 = 32400.
		assertEquals(9 * 3600, stored.getInt("worktime"));
		assertTrue(stored.getBoolean("urgent"));
		assertEquals("A", stored.getString("level"));
		// Multi-select text "X,Y" is stored wrapped in commas as ",X,Y,".
		assertEquals(",X,Y,", stored.getString("tags"));
		assertEquals(c1, stored.getDynamicObject("customer").getPkValue());
		assertEquals(c2, stored.getDynamicObject("payer").getPkValue());
		assertEquals(c3, stored.getDynamicObject("receiver").getPkValue());
		DynamicObjectCollection customers = stored.getDynamicObjectCollection("customers");
		assertEquals(2, customers.size());
		// Multi-reference rows keep the sent order, each holding its target under fbasedataid.
		assertEquals(c1, customers.get(0).getDynamicObject("fbasedataid").getPkValue());
		assertEquals(c2, customers.get(1).getDynamicObject("fbasedataid").getPkValue());
		assertEquals(unitId, stored.getDynamicObject("unit").getPkValue());
		assertEquals(groupId, stored.getDynamicObject("custgroup").getPkValue());
		assertEquals(c2, stored.getDynamicObject("mastercust").getPkValue());
		// With itemtype apitest_group and importprop name, the item is found by its name 重点客户 and
		// resolves to groupId.
		assertEquals(groupId, stored.getDynamicObject("item").getPkValue());
		assertEquals(srcBillId, stored.getDynamicObject("srcbill").getPkValue());
		// The stored value is empty even though the bill sent text for auditnote.
		assertEquals("", stored.getString("auditnote"));
		DynamicObjectCollection entries = stored.getDynamicObjectCollection("entryentity");
		assertEquals(2, entries.size());
		assertEquals("螺丝", entries.get(0).getString("itemname"));
		assertEquals(0, new BigDecimal("1.5").compareTo(entries.get(0).getBigDecimal("price")));
		assertEquals(c2, entries.get(0).getDynamicObject("material").getPkValue());
		DynamicObjectCollection lots = entries.get(0).getDynamicObjectCollection("subentryentity");
		assertEquals(2, lots.size());
		assertEquals("L2", lots.get(1).getString("lotno"));
		assertEquals(20, lots.get(1).getInt("lotqty"));
		assertEquals(c3, entries.get(1).getDynamicObject("material").getPkValue());
		// The second entry sent no sub-entries, so it stores none.
		assertEquals(0, entries.get(1).getDynamicObjectCollection("subentryentity").size());

		// Override finds the saved bill by billno and writes only remark, amount and customer;
		// payer is sent too but not listed.
		ApiResult override = send("{'importtype':'override','KeyFields':'billno'}", new ArrayList<>(Arrays.asList(
				bill("{'billno':'AP001','remark':'改单','amount':'200','customer':{'number':'C003'},'payer':{'number':'C003'}}"))),
				"remark", "amount", "customer");
		assertTrue(override.getSuccess(), JSON.toJSONString(override.getData()));
		assertEquals(ok.get("id"), row(override, 0).get("id"));
		DynamicObject updated = BusinessDataServiceHelper.loadSingle(ok.get("id"), "apitest_bill");
		assertEquals("改单", updated.getString("remark"));
		assertEquals(0, new BigDecimal("200").compareTo(updated.getBigDecimal("amount")));
		assertEquals(c3, updated.getDynamicObject("customer").getPkValue());
		// payer keeps c2 because it is not among the update fields.
		assertEquals(c2, updated.getDynamicObject("payer").getPkValue());
		// Entries absent from the override request stay as they were, still two rows.
		assertEquals(2, updated.getDynamicObjectCollection("entryentity").size());
	}

	@Test
	public void badDateGetsTheConverterMessageAndValidateOnlyStoresNothing() throws Exception {
		String bad = "{'billno':'AD001','rowNum':7,'org':{'number':'ORG01'},'bizdate':'notadate'}";
		String valid = "{'billno':'AD002','rowNum':8,'org':{'number':'ORG01'},'bizdate':'2024-03-01','biztime':'2024-03-01 13:45:10'}";
		// Validate-only runs first, so the stored count checks 0 before the real save makes it 1;
		// reversing the options would break these counts.
		for (String option : new String[] {"{'importtype':'new','onlyValidate':true}", "{'importtype':'new'}"}) {
			ApiResult result = send(option, new ArrayList<>(Arrays.asList(bill(bad), bill(valid))));
			assertEquals(Boolean.FALSE, row(result, 0).get("success"));
			// The bad date row gets exactly the converter's message naming the business date field
			// and the value.
			assertEquals("[\"业务日期“notadate”格式不正确\"]", String.valueOf(messages(row(result, 0), 7)));
			assertEquals(Boolean.TRUE, row(result, 1).get("success"), String.valueOf(row(result, 1)));
			assertEquals("AD002", row(result, 1).get("number"));
			// AD001 is never stored, so the count is 0 after validate-only and 1, AD002, after the
			// real save.
			assertEquals(option.contains("onlyValidate") ? 0 : 1, BusinessDataServiceHelper.load("apitest_bill", "billno",
					new QFilter[] {new QFilter("billno", "like", "AD%")}).length);
		}
		DynamicObject stored = BusinessDataServiceHelper.load("apitest_bill", "bizdate,biztime",
				new QFilter[] {new QFilter("billno", "=", "AD002")})[0];
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// bizdate keeps only the date at midnight, while biztime keeps 13:45:10.
		assertEquals("2024-03-01 00:00:00 2024-03-01 13:45:10", f.format(stored.getDate("bizdate")) + " " + f.format(stored.getDate("biztime")));
	}
}
