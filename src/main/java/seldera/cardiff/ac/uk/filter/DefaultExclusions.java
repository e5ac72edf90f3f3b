package seldera.cardiff.ac.uk.filter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/** Contains the classes that every filter excludes */
class DefaultExclusions extends ArrayList<Class> {
    final NotificationFilter owner;

    DefaultExclusions(NotificationFilter owner) {
        this.owner = owner;
        // Added on construction, so every NotificationFilter excludes WeakReference.
        add(WeakReference.class);
    }
}
