// Stand-in for the host platform's class kd.bos.metadata.entity.commonfield.Field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.Features;
import kd.bos.metadata.entity.EntityItem;

/**
 * A field of entity metadata: the column it is stored in and its features (importable ...).
 */
public class Field<T> extends EntityItem<T> {

	private String fieldName;
	private Features features = new Features();

	public String getFieldName() {
		return this.fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public Features getFeatures() {
		return this.features;
	}

	public void setFeatures(Features features) {
		this.features = features;
	}
}
