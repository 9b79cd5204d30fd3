// Stand-in for the host platform's class kd.bos.servicehelper.coderule.CodeRuleServiceHelper.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

/** Numbers each entity's objects from its own counter: 000001, 000002, ... */
public class CodeRuleServiceHelper {
	private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

	public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
		return new CodeRuleInfo(entityNumber);
	}

	/** The number getNumber would give next, without taking it. */
	public static String readNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
		return format(counter(codeRule).get() + 1);
	}

	public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
		return format(counter(codeRule).incrementAndGet());
	}

	private static AtomicLong counter(CodeRuleInfo codeRule) {
		return COUNTERS.computeIfAbsent(codeRule.getEntityNumber(), k -> new AtomicLong());
	}

	private static String format(long n) {
		return String.format("%06d", n);
	}
}
