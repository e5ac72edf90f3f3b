package seldera.cardiff.ac.uk.filter;

import android.util.Pair;

import com.a.a.b_2;
import com.a.a.c_2;

import java.util.List;

public class NotificationFilter implements b_2 {

    private List<Pair<Class<?>, String>> componentPairs;
    private List<Class> excludedClasses = new DefaultExclusions(this);

    /**
     * Checks if a specific param is excluded
     */
    @Override
    public boolean a(c_2 param) {
        // While componentPairs is null, no pair is excluded and this returns false.
        return componentPairs != null && componentPairs.contains(new Pair<Class<?>, String>(
                param.b(),
                param.a()
        ));
    }

    /**
     * Checks if the class is in the excluded classes
     */
    @Override
    public boolean a(Class<?> param_class) {
        // Class equality is identity, so subclasses of an excluded class are not matched.
        return excludedClasses.contains(param_class);
    }
}
