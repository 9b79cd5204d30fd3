// Stand-in for the host platform's class kd.bos.form.operate.webapi.BizBasedataPk.
package kd.bos.form.operate.webapi;

import java.util.List;

/**
 * The outcome of a base data lookup by business key: the one pk found, or the pks found with the
 * error to report (none or more than one).
 */
public class BizBasedataPk {

	private final Object pk;
	private final List<?> pks;
	private final String error;

	public BizBasedataPk(Object pk) {
		this.pk = pk;
		this.pks = null;
		this.error = null;
	}

	public BizBasedataPk(List<?> pks, String error) {
		this.pk = null;
		this.pks = pks;
		this.error = error;
	}

	public Object getPk() {
		return this.pk;
	}

	public List<?> getPks() {
		return this.pks;
	}

	public String getError() {
		return this.error;
	}
}
