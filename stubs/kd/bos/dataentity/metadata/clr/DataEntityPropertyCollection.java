// Stand-in for the host platform's class kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The properties of an entity type in order, also found by name.
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

	private static final long serialVersionUID = 1L;

	public IDataEntityProperty get(String name) {
		for (IDataEntityProperty p : this) {
			if (p.getName() != null && p.getName().equalsIgnoreCase(name)) {
				return p;
			}
		}
		return null;
	}

	public boolean containsKey(String name) {
		return get(name) != null;
	}
}
