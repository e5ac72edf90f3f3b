/*
 * Help screen hosted by BoomerangActivity. onCreateView inflates the how-to layout and makes its
 * setup pane open ApplicationRulesActivity, while onActivityCreated stores the host. Each onResume
 * retitles the host toolbar, turns on the up arrow, collapses the app bar without animation and
 * picks the options menu by whether notification access has been granted.
 */
package seldera.cardiff.ac.uk.boomerang.frontend.main.help;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import seldera.cardiff.ac.uk.boomerang.R;
import seldera.cardiff.ac.uk.boomerang.frontend.main.BoomerangActivity;
import seldera.cardiff.ac.uk.boomerang.frontend.main.settings.ApplicationRulesActivity;
import seldera.cardiff.ac.uk.boomerang.utils.PermissionUtils;

public class HowToFragment extends Fragment {

    BoomerangActivity activity;

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        // The cast throws ClassCastException if another activity hosts this fragment. The click
        // listener and onResume read this field, which is set only after onCreateView has run.
        activity = (BoomerangActivity) getActivity();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View v = inflater.inflate( R.layout.activity_how_to_boomerang, container, false );

        View setupApplicationSettings = v.findViewById(R.id.setup_application_settings_pane);
        setupApplicationSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity.getApplicationContext(), ApplicationRulesActivity.class);
                startActivity(intent);
            }
        });
        return v;
    }


    @Override
    public void onResume() {
        super.onResume();

        if ( activity != null) {
            // Recomputed on every resume, so coming back after granting access sets the field to
            // the full menu.
            activity.optionsMenuToUse = PermissionUtils.hasNotificationAccessBeenGranted(activity.getApplicationContext()) ?
                    R.menu.menu_top_boomerang : R.menu.menu_top_no_notifications_access;
            activity.closedToolbar.setTitle( getResources().getString( R.string.activity_title_help ) );
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);


            if ( activity.appBarLayout != null ) {
                activity.appBarLayout.setExpanded( false, false);
            }
        }

    }
}
