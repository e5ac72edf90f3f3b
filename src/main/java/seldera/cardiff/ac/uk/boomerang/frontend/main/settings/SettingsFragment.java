package seldera.cardiff.ac.uk.boomerang.frontend.main.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDataStore;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.TwoStatePreference;

import seldera.cardiff.ac.uk.boomerang.R;
import seldera.cardiff.ac.uk.boomerang.backend.config.BoomerangConfig;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_ui.SettingsUpdateEvent;
import seldera.cardiff.ac.uk.boomerang.backend.operations.notifications.types.PersistentBoomerangNotification;
import seldera.cardiff.ac.uk.boomerang.frontend.main.BoomerangActivity;
import seldera.cardiff.ac.uk.boomerang.utils.PermissionUtils;
import seldera.cardiff.ac.uk.boomerang.utils.PreferenceUtils;
import seldera.cardiff.ac.uk.store.book.BookRegistry;

import java.util.Calendar;

/**
 * The user's settings. Most are default shared preferences; the prompt's active time (seconds)
 * and the BLOCK action live in the "preferences" book, where the notification code reads them.
 * Each change is logged, and the persistent notification is rebuilt, or hidden, to match.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    private final PreferenceDataStore preferencesBook = new PreferenceDataStore() {
        @Override
        public void putString(String key, String value) {
            BookRegistry.getBook("preferences").write(key, Integer.parseInt(value));
        }

        @Override
        public String getString(String key, String defValue) {
            Integer value = BookRegistry.getBook("preferences").read(key, null);
            return value == null ? defValue : String.valueOf(value);
        }

        @Override
        public void putBoolean(String key, boolean value) {
            BookRegistry.getBook("preferences").write(key, value);
        }

        @Override
        public boolean getBoolean(String key, boolean defValue) {
            return BookRegistry.getBook("preferences").read(key, defValue);
        }
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (!BookRegistry.isInitialized()) BookRegistry.init(getContext());
        addPreferencesFromResource(R.xml.preferences);

        ListPreference activeTime = (ListPreference) findPreference("promptActiveDuration");
        activeTime.setPreferenceDataStore(preferencesBook);
        activeTime.setValue(String.valueOf(PreferenceUtils.getSaveNotificationActiveTime(getContext())));
        TwoStatePreference allowBlock = (TwoStatePreference) findPreference("allowBlockFromNotification");
        allowBlock.setPreferenceDataStore(preferencesBook);
        allowBlock.setChecked(BookRegistry.getBook("preferences").read("allowBlockFromNotification", false));

        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            getPreferenceScreen().getPreference(i).setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final Context context = getContext().getApplicationContext();
        long now = Calendar.getInstance().getTimeInMillis();
        BookRegistry.getBook(BoomerangConfig.getBookNameForLogging(BoomerangConfig.BOOK_SETTINGS_UPDATE))
                .write(String.valueOf(now), new SettingsUpdateEvent(now, preference.getKey(), newValue));

        // The new value is stored once this returns, and the notification reads it
        getView().post(new Runnable() {
            @Override
            public void run() {
                if (getPreferenceManager().getSharedPreferences().getBoolean("persistentNotification", true)) {
                    PersistentBoomerangNotification.show(context, PersistentBoomerangNotification.getInstance(context));
                } else {
                    PersistentBoomerangNotification.hide(context);
                }
            }
        });
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        BoomerangActivity activity = (BoomerangActivity) getActivity();
        activity.optionsMenuToUse = PermissionUtils.hasNotificationAccessBeenGranted(activity.getApplicationContext()) ?
                R.menu.menu_top_boomerang : R.menu.menu_top_no_notifications_access;
        activity.closedToolbar.setTitle(getResources().getString(R.string.activity_title_settings));
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (activity.appBarLayout != null) {
            activity.appBarLayout.setExpanded(false, false);
        }
    }
}
