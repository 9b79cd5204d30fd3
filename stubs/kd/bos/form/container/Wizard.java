// Stand-in for the host platform's class kd.bos.form.container.Wizard.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.StepsOption;

/**
 * A wizard control: its steps and the current step.
 */
public class Wizard extends Container {

	private List<StepsOption> stepsOptions = new ArrayList<>();
	private Map<String, Object> currentStep;

	public List<StepsOption> getStepsOptions() {
		return stepsOptions;
	}

	public void setWizardStepsOptions(List<StepsOption> stepsOptions) {
		this.stepsOptions = stepsOptions;
	}

	public void setWizardCurrentStep(Map<String, Object> currentStep) {
		this.currentStep = currentStep;
	}
}
