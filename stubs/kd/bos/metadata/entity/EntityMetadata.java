// Stand-in for the host platform's class kd.bos.metadata.entity.EntityMetadata.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractElement;

/**
 * The design-time metadata of an entity: its items (fields) in order.
 */
public class EntityMetadata extends AbstractElement {

	private final List<EntityItem<?>> items = new ArrayList<>();

	public List<EntityItem<?>> getItems() {
		return this.items;
	}
}
