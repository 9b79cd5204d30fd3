// Stand-in for the host platform's class kd.bos.entity.datamodel.BasedataItem.
package kd.bos.entity.datamodel;

import java.util.Objects;

import kd.bos.entity.BasedataEntityType;

/**
 * A base data lookup: which field of which entity looks up which base data type, in which org, by
 * which key and value. Used as a map key, so equal lookups share one entry.
 */
public class BasedataItem {

	private String fieldKey;
	private String entityNumber;
	private BasedataEntityType refBDType;
	private Long orgId;
	private String searchKey;
	private String searchValue;
	private String bizTag;
	private String versionControl;

	public BasedataItem(String fieldKey, String entityNumber, BasedataEntityType refBDType, String searchValue) {
		this(fieldKey, entityNumber, refBDType, null, null, searchValue, null, null);
	}

	public BasedataItem(String fieldKey, String entityNumber, BasedataEntityType refBDType, Long orgId,
			String searchKey, String searchValue) {
		this(fieldKey, entityNumber, refBDType, orgId, searchKey, searchValue, null, null);
	}

	/**
	 * The last value is the biz tag of the lookup (such as an assistant data type); no version date.
	 */
	public BasedataItem(String fieldKey, String entityNumber, BasedataEntityType refBDType, Long orgId,
			String searchKey, String searchValue, String bizTag) {
		this(fieldKey, entityNumber, refBDType, orgId, searchKey, searchValue, bizTag, null);
	}

	public BasedataItem(String fieldKey, String entityNumber, BasedataEntityType refBDType, Long orgId,
			String searchKey, String searchValue, String bizTag, String versionControl) {
		this.fieldKey = fieldKey;
		this.entityNumber = entityNumber;
		this.refBDType = refBDType;
		this.orgId = orgId;
		this.searchKey = searchKey;
		this.searchValue = searchValue;
		this.bizTag = bizTag;
		this.versionControl = versionControl;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public BasedataEntityType getRefBDType() {
		return refBDType;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getSearchKey() {
		return searchKey;
	}

	public String getSearchValue() {
		return searchValue;
	}

	public void setSearchValue(String searchValue) {
		this.searchValue = searchValue;
	}

	public String getBizTag() {
		return bizTag;
	}

	public void setBizTag(String bizTag) {
		this.bizTag = bizTag;
	}

	public String getVersionControl() {
		return versionControl;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof BasedataItem)) {
			return false;
		}
		BasedataItem other = (BasedataItem) obj;
		return Objects.equals(fieldKey, other.fieldKey) && Objects.equals(entityNumber, other.entityNumber)
				&& Objects.equals(orgId, other.orgId) && Objects.equals(searchKey, other.searchKey)
				&& Objects.equals(searchValue, other.searchValue) && Objects.equals(bizTag, other.bizTag)
				&& Objects.equals(versionControl, other.versionControl);
	}

	@Override
	public int hashCode() {
		return Objects.hash(fieldKey, entityNumber, orgId, searchKey, searchValue, bizTag, versionControl);
	}
}
