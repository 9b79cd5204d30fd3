package kd.bos.form.impt.process;

import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.form.IFormView;
import kd.bos.form.impt.context.MetadataContext;
import kd.bos.form.impt.context.ResultContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Base of the import steps: keeps the view, the contexts and the model's event proxy of the batch
 * being processed, and runs doProcess on them.
 */
public abstract class AbstractImportDataProcess implements ImportDataProcess {

	protected final Log log = LogFactory.getLog(getClass());

	protected IFormView formView;

	protected MetadataContext metadataContext;

	protected ResultContext resultContext;

	/**
	 * Event proxy of the view's model; null when the model has none.
	 */
	protected ModelEventProxy modelEventProxy;

	@Override
	public void init(IFormView formView, MetadataContext metadataContext, ResultContext resultContext) {
		setContexts(formView, metadataContext, resultContext);
	}

	@Override
	public void process(IFormView formView, MetadataContext metadataContext, ResultContext resultContext) {
		// The contexts are set again before doProcess, so a step always works on the batch passed
		// here, not on the one given to init.
		initForSingleBatch(formView, metadataContext, resultContext);
		doProcess();
	}

	/**
	 * Prepares a batch; subclasses reset their per-batch state here after calling this.
	 */
	protected void initForSingleBatch(IFormView formView, MetadataContext metadataContext, ResultContext resultContext) {
		setContexts(formView, metadataContext, resultContext);
	}

	/**
	 * Does the work of the step on the current batch.
	 */
	protected abstract void doProcess();

	private void setContexts(IFormView formView, MetadataContext metadataContext, ResultContext resultContext) {
		this.formView = formView;
		this.metadataContext = metadataContext;
		this.resultContext = resultContext;
		// Read again for every batch, so the proxy always belongs to the model of the view passed
		// last.
		this.modelEventProxy = formView.getModel().getService(ModelEventProxy.class);
	}
}
