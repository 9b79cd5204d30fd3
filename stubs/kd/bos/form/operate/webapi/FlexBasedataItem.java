// Stand-in for the host platform's class kd.bos.form.operate.webapi.FlexBasedataItem.
package kd.bos.form.operate.webapi;

import java.util.Objects;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.BasedataItem;

/**
 * The base data item a flex field depends on, when the request gives its pk directly.
 */
public class FlexBasedataItem extends BasedataItem {

	private Object pkId;

	public FlexBasedataItem(String fieldKey, String entityNumber, BasedataEntityType refBDType, Long orgId,
			String searchKey, String searchValue) {
		super(fieldKey, entityNumber, refBDType, orgId, searchKey, searchValue);
	}

	public Object getPkId() {
		return this.pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && obj instanceof FlexBasedataItem
				&& Objects.equals(this.pkId, ((FlexBasedataItem) obj).pkId);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(this.pkId);
	}
}
