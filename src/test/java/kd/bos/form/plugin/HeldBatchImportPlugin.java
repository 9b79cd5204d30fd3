package kd.bos.form.plugin;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * An import plug-in for tests that act while an import runs: batches of 100 rows, and the first
 * batch of each import waits before its save until the test lets it go.
 */
public class HeldBatchImportPlugin extends BatchImportPlugin {

	/**
	 * Released once when an import's first batch reaches beforeSave, and the test waits on it.
	 */
	static final Semaphore HELD = new Semaphore(0);

	/**
	 * Released by the test to let the held batch save. Without it, the batch goes on after 20
	 * seconds.
	 */
	static final Semaphore GO = new Semaphore(0);

	/**
	 * One flag per plug-in instance, so only the first batch it saves is held.
	 */
	private boolean held;

	@Override
	protected int getBatchImportSize() {
		return 100;
	}

	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		if (!held) {
			held = true;
			HELD.release();
			try {
				GO.tryAcquire(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		super.beforeSave(billdatas, logger);
	}
}
