package seldera.cardiff.ac.uk.boomerang.frontend.main.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import seldera.cardiff.ac.uk.boomerang.R;
import seldera.cardiff.ac.uk.boomerang.frontend.main.BoomerangActivity;
import seldera.cardiff.ac.uk.boomerang.utils.PermissionUtils;

/**
 * Text screen about Boomerang; TermsFragment shows its terms in the same way.
 */
public class AboutFragment extends Fragment {

    BoomerangActivity activity;

    protected int getTitle() {
        return R.string.activity_title_about;
    }

    protected int getText() {
        return R.string.about_text;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        activity = (BoomerangActivity) getActivity();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View v = inflater.inflate( R.layout.fragment_help_text, container, false );
        ((TextView) v.findViewById( R.id.help_text )).setText( getText() );
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if ( activity != null ) {
            activity.optionsMenuToUse = PermissionUtils.hasNotificationAccessBeenGranted(activity.getApplicationContext()) ?
                    R.menu.menu_top_boomerang : R.menu.menu_top_no_notifications_access;
            activity.closedToolbar.setTitle( getResources().getString( getTitle() ) );
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            if ( activity.appBarLayout != null ) {
                activity.appBarLayout.setExpanded( false, false);
            }
        }
    }
}
