package kd.bos.mulimport.resolve.model;

/**
 * Totals summed over the entity rows of an import result: valid rows and failed rows.
 */
public class MulBuildEntryResult {

	/**
	 * Both sums start at 0 and only change by the amounts added. Nothing checks their sign or
	 * range.
	 */
	private int total;

	private int failed;

	public void addTotal(int total) {
		this.total += total;
	}

	public void addFailed(int failed) {
		this.failed += failed;
	}

	public int getTotal() {
		return total;
	}

	public int getFailed() {
		return failed;
	}
}
