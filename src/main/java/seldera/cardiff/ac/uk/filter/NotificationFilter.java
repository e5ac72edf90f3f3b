/*
 * Tells Gson which fields and classes to leave out when serialising.
 */
package seldera.cardiff.ac.uk.filter;

import android.util.Pair;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.util.List;

public class NotificationFilter implements ExclusionStrategy {

    private List<Pair<Class<?>, String>> componentPairs;
    private List<Class> excludedClasses = new DefaultExclusions(this);

    /**
     * Checks if a specific param is excluded
     */
    @Override
    public boolean shouldSkipField(FieldAttributes param) {
        // Skips a field only if its declaring class and name together match an entry; while
        // componentPairs is null, no field is skipped.
        return componentPairs != null && componentPairs.contains(new Pair<Class<?>, String>(
                param.getDeclaringClass(),
                param.getName()
        ));
    }

    /**
     * Checks if the class is in the excluded classes
     */
    @Override
    public boolean shouldSkipClass(Class<?> param_class) {
        // Uses exact class equality, so a subclass of an excluded class is not skipped.
        return excludedClasses.contains(param_class);
    }
}
