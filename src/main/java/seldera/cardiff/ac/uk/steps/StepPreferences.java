package seldera.cardiff.ac.uk.steps;

import android.content.Context;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This class handles all storage and loading of preferences associated with this instance of step
 * sequence. This class ensures that the data i want to load stored matches my prefs id and then
 * ensures that whenever i change the editor i commit (remember to use commit to truly set the
 * preferences)
 */
class StepPreferences {

    final StepSequence owner;
    private String prefsName;

    public StepPreferences(StepSequence owner, String prefs_id) {
        this.owner = owner;
        // Prefixing the package name gives each prefs_id its own preferences file, for example
        // "<package>:intro".
        prefsName = owner.context.getPackageName() + ":" + prefs_id;
    }

    /**
     * commit writes synchronously and returns false if the write failed.
     */
    public boolean saveCurrentStep(int index) {
        return owner.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .edit().putInt("CURRENT_STEP", index).commit();
    }

    public boolean saveStepOrder(String[] ids) {
        // The set drops duplicate ids, so the loaded order can be shorter than the array passed
        // in.
        Set<String> order = new LinkedHashSet<String>(Arrays.asList(ids));
        return owner.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .edit().putStringSet("STEP_ORDER", order).commit();
    }

    public String[] loadStepOrder() {
        String[] step_order = null;
        Set<String> list = owner.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getStringSet("STEP_ORDER", null);

        // Null means no order has been saved yet; hasStepOrder relies on this.
        if(list != null)
            step_order = list.toArray(new String[list.size()]);

        return step_order;
    }

    public int loadCurrentStep() {
        // Defaults to 0 when no step has been saved.
        return owner.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getInt("CURRENT_STEP", 0);
    }
}
