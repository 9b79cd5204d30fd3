// Stand-in for the host platform's class kd.bos.form.operate.webapi.FlexValueBasedataItem.
package kd.bos.form.operate.webapi;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.property.BasedataProp;

/**
 * A base data lookup for one dimension of a flex value.
 */
public class FlexValueBasedataItem extends BasedataItem {

	private FlexValueCacheKey cacheKey;
	private BasedataProp basedataProp;
	private String bizTag;

	public FlexValueBasedataItem(String fieldKey, String entityNumber, BasedataEntityType refBDType, Long orgId,
			String searchKey, String searchValue) {
		super(fieldKey, entityNumber, refBDType, orgId, searchKey, searchValue);
	}

	public FlexValueCacheKey getCacheKey() {
		return this.cacheKey;
	}

	public void setCacheKey(FlexValueCacheKey cacheKey) {
		this.cacheKey = cacheKey;
	}

	public BasedataProp getBasedataProp() {
		return this.basedataProp;
	}

	public void setBasedataProp(BasedataProp basedataProp) {
		this.basedataProp = basedataProp;
	}

	@Override
	public String getBizTag() {
		return this.bizTag != null ? this.bizTag : super.getBizTag();
	}

	public void setBizTag(String bizTag) {
		this.bizTag = bizTag;
	}
}
