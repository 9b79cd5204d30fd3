/*
 * Basedata lookup item for referenced bill fields. It forwards all arguments, including bizTag, to
 * BasedataItem, and differs from it only in the hash code.
 */
package kd.bos.form.operate.imptapi;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.BasedataItem;

public class RefBilldataItem extends BasedataItem {

    private final Boolean isRefBill = true;

    public RefBilldataItem(String fieldKey, String entityNumber, BasedataEntityType refBDType, Long orgId,
            String searchKey, String searchValue, String bizTag) {
        super(fieldKey, entityNumber, refBDType, orgId, searchKey, searchValue, bizTag);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hashcode = super.hashCode();
        hashcode = prime * hashcode + isRefBill.hashCode();
        return hashcode;
    }

}
