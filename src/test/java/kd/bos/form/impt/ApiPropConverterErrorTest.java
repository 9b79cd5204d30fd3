/*
 * Sends bills through the save API that each carry exactly one unconvertible value. It checks that
 * every bill fails, gets no id, and reports exactly one message containing the bad value under
 * that bill's row number. Base data and the request and result helpers come from
 * ImportDataSaveNewTest.
 */
package kd.bos.form.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.api.ApiResult;

/**
 * The converters' error paths: each bill carries one bad value and must fail, unsaved, with that
 * value's message under its own row.
 */
public class ApiPropConverterErrorTest {

	@BeforeAll
	static void baseData() {
		// Reuses the shared setup, which returns at once if it already ran, so numbers such as
		// C001 are not saved twice.
		ImportDataSaveNewTest.baseData();
	}

	/** Sends one bill per value, each at its own rowNum from 10 on, and checks each row's message. */
	private static void assertRowErrors(String... billAndMessage) {
		List<Map<String, Object>> bills = new ArrayList<>();
		// Arguments come in pairs of bill JSON and expected message fragment; pair n gets billno
		// ERR(10+n) and rowNum 10+n, e.g. the third pair gets ERR12 and row 12.
		for (int i = 0; i < billAndMessage.length; i += 2) {
			Map<String, Object> bill = JSON.parseObject(billAndMessage[i]);
			bill.put("billno", "ERR" + (10 + i / 2));
			bill.put("rowNum", 10 + i / 2);
			bills.add(bill);
		}
		ApiResult result = ImportDataSaveNewTest.send("{'importtype':'new'}", bills);
		// The whole call reports failure because every bill in it fails.
		assertFalse(result.getSuccess());
		for (int i = 0; i < billAndMessage.length; i += 2) {
			Map<String, Object> row = ImportDataSaveNewTest.row(result, i / 2);
			assertEquals(Boolean.FALSE, row.get("success"), billAndMessage[i]);
			assertFalse(row.containsKey("id"), billAndMessage[i]);
			List<Object> messages = ImportDataSaveNewTest.messages(row, 10 + i / 2);
			// Exactly one message is required, so a converter that also raised a second error
			// would fail the check.
			assertTrue(messages != null && messages.size() == 1 && messages.get(0).toString().contains(billAndMessage[i + 1]),
					billAndMessage[i] + " -> " + row);
		}
	}

	@Test
	public void referencesThatFindNothingAreReported() {
		// Each pair names a reference whose target does not exist: by number, by numeric number,
		// inside a multi-reference list, by id, an org, and an item type with no matching data.
		assertRowErrors(
				"{'srcbill':{'number':'SB404'}}", "SB404",
				"{'srcbill':{'number':404}}", "404",
				"{'customers':[{'number':'C001'},{'number':'C404'}]}", "C404",
				"{'customer':{'id':'9999'}}", "9999",
				"{'org':{'number':'ORG404'}}", "ORG404",
				"{'itemtype':'apitest_nothing','item':{'number':'G01'}}", "“资料”未传入合法值");
	}

	@Test
	public void malformedValuesAreReported() {
		// In the fifth pair the entry's own rowNum 14 equals the bill's assigned row 14, so its
		// message is looked up under 14.
		assertRowErrors(
				"{'amount':'1.234'}", "1.234",
				"{'level':'Q'}", "Q",
				"{'biztime':'2024-13-45 08:00:00'}", "2024-13-45",
				"{'worktime':'25:61'}", "25:61",
				"{'entryentity':[{'id':'abc','itemname':'x','rowNum':14}]}", "abc");
	}
}
