// Stand-in for the host platform's class kd.bos.form.operate.webapi.FlexValueCacheKey.
package kd.bos.form.operate.webapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.bos.entity.FlexEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;

/**
 * Identifies one flex value: the flex field, the base data object it depends on, and the
 * dimension names with their values, in name order.
 */
public class FlexValueCacheKey {

	private final String basePropName;
	private final String flexPropName;
	private final Object basePk;
	private final List<String> flexItems = new ArrayList<>();
	private final List<String> flexItemValues = new ArrayList<>();

	private FlexValueCacheKey(String basePropName, String flexPropName, Object basePk) {
		this.basePropName = basePropName;
		this.flexPropName = flexPropName;
		this.basePk = basePk;
	}

	public static FlexValueCacheKey create(BasedataProp baseProp, FlexProp flexProp, FlexEntityType flexEntityType,
			Map<String, Object> flexValue, Object basePk) {
		FlexValueCacheKey key = new FlexValueCacheKey(baseProp.getName(), flexProp.getName(), basePk);
		for (Map.Entry<String, Object> item : new TreeMap<>(flexValue).entrySet()) {
			key.flexItems.add(item.getKey());
			key.flexItemValues.add(item.getValue() == null ? null : item.getValue().toString());
		}
		return key;
	}

	public List<String> getFlexItems() {
		return this.flexItems;
	}

	public List<String> getFlexItemValues() {
		return this.flexItemValues;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof FlexValueCacheKey)) {
			return false;
		}
		FlexValueCacheKey other = (FlexValueCacheKey) obj;
		return Objects.equals(basePropName, other.basePropName) && Objects.equals(flexPropName, other.flexPropName)
				&& Objects.equals(basePk, other.basePk) && flexItems.equals(other.flexItems)
				&& flexItemValues.equals(other.flexItemValues);
	}

	@Override
	public int hashCode() {
		return Objects.hash(basePropName, flexPropName, basePk, flexItems, flexItemValues);
	}
}
