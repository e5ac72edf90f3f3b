package seldera.cardiff.ac.uk.steps;

import android.content.Context;

/**
 * Every read and write goes straight to StepPreferences, so the step index and order persist and
 * are shared by instances with the same prefs_id.
 */
public class StepSequence {

    Context context;
    private final StepPreferences store;

    public StepSequence(Context context, String prefs_id) {
        this.context = context;
        this.store = new StepPreferences(this, prefs_id);
    }

    public void setCurrentStep(int index) {
        store.saveCurrentStep(index);
    }

    public void setStepOrder(String[] ids) {
        store.saveStepOrder(ids);
    }

    public boolean hasStepOrder() {
        return store.loadStepOrder() != null;
    }

    /**
     * Advances to the next step in this instance
     * @return the new step index, or -1 if there is no step order or the end has been reached
     */
    public int nextStep() {
        int progress;
        int current_step = store.loadCurrentStep();
        String[] step_order = store.loadStepOrder();

        // The index may reach step_order.length, one past the last step, which is the state
        // isAtEnd reports; further calls then return -1 without saving.
        if(step_order != null && current_step != step_order.length) {
            progress = current_step + 1;
            store.saveCurrentStep(progress);
        } else {
            progress = -1;
        }

        return progress;
    }

    public int previousStep() {
        int progress;
        int current_step = store.loadCurrentStep();

        // The index never goes below 0; at 0 nothing is saved and -1 is returned.
        if(current_step == 0) {
            progress = -1;
        } else {
            current_step--;
            progress = current_step;
            store.saveCurrentStep(current_step);
        }

        return progress;
    }

    public int getCurrentStep(){
        return store.loadCurrentStep();
    }

    /**
     * Checks to see whether or not the step index has progressed to the end of the step order
     * @return true if the step index is at the end of the step order
     */
    public boolean isAtEnd() {
        int current_step = store.loadCurrentStep();
        String[] step_order = store.loadStepOrder();

        return step_order != null && current_step == step_order.length;
    }
}
