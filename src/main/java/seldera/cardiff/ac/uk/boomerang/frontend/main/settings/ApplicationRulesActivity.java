/*
 * Hosts the app whitelist screen. The toolbar's up arrow behaves like the back button, and the
 * body is an InstalledApplicationListFragment placed in the application_list container. The
 * activity inflates the list's action menu, but the fragment clears and rebuilds that menu once
 * its list has loaded.
 */
package seldera.cardiff.ac.uk.boomerang.frontend.main.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import seldera.cardiff.ac.uk.boomerang.R;

public class ApplicationRulesActivity extends AppCompatActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_application_rules );

        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        // The up arrow has no parent activity to return to, so it takes the same path as the
        // system back button.
        toolbar.setNavigationOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                onBackPressed();
            }
        } );

        // replace swaps out any fragment already in the container, such as one the fragment
        // manager restored after recreation, so only one list is shown.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        InstalledApplicationListFragment frag = new InstalledApplicationListFragment();
        fragmentTransaction.replace( R.id.application_list, frag );
        fragmentTransaction.commit();
    }

    /**
     * The fragment's onPrepareOptionsMenu clears these items and inflates them again only after
     * its list has loaded.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.actions_application_list, menu );

        return true;
    }
}
