/*
 * Drives the app through its screens in one Robolectric run and renders each one to a PNG.
 * Host.start() resets storage first, and the setup screen is captured before setup is marked
 * finished. One mail notification is then posted and saved through the listener service, so the
 * later screens have content. save() idles the main looper before each capture, so work queued by
 * the preceding clicks or fragment switches appears in the image. The key returned by the post is
 * what the reminder screen opens on.
 */
package seldera.cardiff.ac.uk.boomerang;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import seldera.cardiff.ac.uk.boomerang.backend.operations.BoomerangNotificationListener;
import seldera.cardiff.ac.uk.boomerang.frontend.main.BoomerangActivity;
import seldera.cardiff.ac.uk.boomerang.frontend.main.reminders.ReminderActivity;
import seldera.cardiff.ac.uk.boomerang.frontend.main.settings.ApplicationRulesActivity;
import seldera.cardiff.ac.uk.boomerang.frontend.setup.SetupActivity;

import seldera.cardiff.ac.uk.store.book.BookRegistry;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under its host: opens the launcher activity as a phone with notification
 * access and a finished setup would, and writes a PNG of each screen to target/screens. Run by
 * the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreen {

    /**
     * Lays out the window's decor view at a fixed 1080 by 1920 pixels and draws it into a bitmap
     * of the same size, so every PNG has the same dimensions. A file of the same name is
     * overwritten.
     */
    private static void save(Activity activity, String name) throws Exception {
        Host.idle();
        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File folder = new File("target/screens");
        // The result of mkdirs is not checked; a folder that already exists is fine.
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screens/" + name + ".png");
    }

    @Test
    public void start() throws Exception {
        Context context = Host.start();
        // Captured before finishSetup, while setup is still unfinished.
        save(Robolectric.buildActivity(SetupActivity.class).setup().get(), "setup");
        Host.finishSetup(context);
        Host.grantAccess(context);

        // A mail app whose notification the user saved from its prompt
        Host.install(context, CaptureTest.MAIL, "Mail", Intent.CATEGORY_LAUNCHER);
        // The mail package is marked true in the whitelist book before the post, the same state
        // ReminderTest sets up before saving.
        BookRegistry.getBook(CaptureTest.WHITELIST).write(CaptureTest.MAIL, true);
        // The listener posts a prompt for the mail notification, and that prompt is the only
        // active notification. Sending its first action answers the prompt with SAVE, which stores
        // the notification under the returned key.
        String key = CaptureTest.post(Robolectric.buildService(BoomerangNotificationListener.class).create().get(),
                CaptureTest.MAIL, CaptureTest.mail(context).build(), System.currentTimeMillis());
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getActiveNotifications()[0].getNotification().actions[0].actionIntent.send();

        BoomerangActivity main = Robolectric.buildActivity(BoomerangActivity.class).setup().get();
        save(main, "main");
        // Each drawer item id is paired by index with the file name in names, so both arrays must
        // keep the same length and order.
        int[] screens = {R.id.navigation_drawer_item_boomerang, R.id.navigation_drawer_item_settings,
                R.id.navigation_drawer_item_how_to, R.id.navigation_drawer_item_about, R.id.navigation_drawer_item_terms};
        String[] names = {"saved", "settings", "how_to", "about", "terms"};
        for (int i = 0; i < screens.length; i++) {
            // Setting the public field and calling showFragment swaps the content directly instead
            // of clicking through the navigation drawer.
            main.currentFragmentToShow = screens[i];
            main.showFragment();
            save(main, names[i]);
        }
        // The reminder screen reads its notification key from the nKey extra; the key saved above
        // gives it a real notification to show.
        save(Robolectric.buildActivity(ReminderActivity.class, new Intent().putExtra("nKey", key)).setup().get(), "reminder");
        save(Robolectric.buildActivity(ApplicationRulesActivity.class).setup().get(), "app_rules");
    }
}
