package kd.bos.form.plugin;

import java.util.EventObject;

/**
 * Base of the pop-up combo edit dialogs: listens to the OK button, whose click the subclass
 * handles.
 */
public class PopComboEditPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		// Keeps the listeners the base form plugin registers before adding the OK button.
		super.registerListener(e);
		addClickListeners("btnok");
	}
}
