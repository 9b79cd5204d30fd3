// Stand-in for the host platform's class kd.bos.entity.FlexEntityType.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.flex.FlexProperty;

/**
 * The type of the values of a flex field: one property per dimension.
 */
public class FlexEntityType extends EntityType {

	private final List<FlexProperty> flexProperties = new ArrayList<>();

	public FlexEntityType() {
	}

	public FlexEntityType(String name) {
		super(name);
	}

	@Override
	protected void copyTo(EntityType copy) {
		super.copyTo(copy);
		((FlexEntityType) copy).flexProperties.addAll(flexProperties);
	}

	/** The dimensions. */
	public List<FlexProperty> getFlexProperties() {
		return flexProperties;
	}
}
