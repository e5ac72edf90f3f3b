/*
 * Test helpers that other tests call in a fixed order: start() once at the top of each test, then
 * install, grantAccess and finishSetup as that test needs, and idle() after any step whose work
 * lands on the main looper. start() is the only method that resets shared state, and it returns
 * the application Context that every other helper takes.
 */
package seldera.cardiff.ac.uk.boomerang;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import seldera.cardiff.ac.uk.boomerang.backend.operations.BoomerangNotificationListener;
import seldera.cardiff.ac.uk.steps.StepSequence;
import seldera.cardiff.ac.uk.store.book.BookRegistry;

import java.lang.reflect.Field;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a phone gives the app and Robolectric does not until a test sets it: a launcher, the
 * installed apps, notification access, a finished setup. Also clears the storage registry's
 * static state, which Robolectric keeps between tests while each test gets new files.
 */
public class Host {

    /**
     * The reset comes before BookRegistry.init so no books cached by an earlier test survive into
     * this one. Both statics are private, so reflection reaches them, and the map is cleared in
     * place rather than replaced.
     */
    public static Context start() throws Exception {
        Field context = BookRegistry.class.getDeclaredField("appContext");
        context.setAccessible(true);
        context.set(null, null);
        Field books = BookRegistry.class.getDeclaredField("books");
        books.setAccessible(true);
        ((Map<?, ?>) books.get(null)).clear();
        // Background jobs run where they are started; their results still wait for idle()
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Context app = RuntimeEnvironment.getApplication();
        // A HOME-category activity is installed on every start so that a launcher always resolves.
        install(app, "com.example.launcher", "Launcher", Intent.CATEGORY_HOME);
        BookRegistry.init(app);
        return app;
    }

    /**
     * Registers pkg with the given label and one activity, pkg + ".Main", whose MAIN filter
     * carries the given category plus DEFAULT. For example, install(app, "com.example.mail",
     * "Mail", CATEGORY_LAUNCHER) makes com.example.mail/.Main resolve as a launchable app.
     */
    public static void install(Context context, String pkg, String label, String category) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the listener's flattened component name as the whole value of the secure setting that
     * lists enabled notification listeners, replacing any earlier value.
     */
    public static void grantAccess(Context context) {
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(context, BoomerangNotificationListener.class).flattenToString());
    }

    /**
     * Sets the current step to 3, the number of steps in the order, for the sequence named
     * "boomerang_setup_wizard".
     */
    public static void finishSetup(Context context) {
        StepSequence setup = new StepSequence(context, "boomerang_setup_wizard");
        setup.setStepOrder(new String[]{"consent", "access", "apps"});
        setup.setCurrentStep(3);
    }

    /**
     * Runs every task queued on the paused main looper, including AsyncTask results that start()
     * made run inline.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
