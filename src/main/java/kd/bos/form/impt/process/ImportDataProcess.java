package kd.bos.form.impt.process;

import kd.bos.form.IFormView;
import kd.bos.form.impt.context.MetadataContext;
import kd.bos.form.impt.context.ResultContext;

/**
 * One step of saving API import data (search ids, create, convert, save). The steps run in the
 * order of their priority on the same view and contexts.
 */
public interface ImportDataProcess {

	/**
	 * Decides where this step runs among the others; all steps share one view and the same
	 * contexts.
	 */
	ImportDataProcessPriority priority();

	/**
	 * Called once after the step is created, before any data is processed.
	 */
	void init(IFormView formView, MetadataContext metadataContext, ResultContext resultContext);

	/**
	 * Processes one batch of import data held by the contexts.
	 */
	void process(IFormView formView, MetadataContext metadataContext, ResultContext resultContext);
}
