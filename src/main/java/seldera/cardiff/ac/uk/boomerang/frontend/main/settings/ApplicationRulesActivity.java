package seldera.cardiff.ac.uk.boomerang.frontend.main.settings;

import android.os.Bundle;
import android.support.v4.b.bd;
import android.support.v7.a.ag;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import seldera.cardiff.ac.uk.boomerang.R;

/**
 * Screen that hosts the installed-application list fragment under its own toolbar.
 */
public class ApplicationRulesActivity extends ag {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_application_rules );

        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        getSupportActionBar().b( true );
        // The toolbar's navigation icon acts the same as the system back button.
        toolbar.setNavigationOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                onBackPressed();
            }
        } );

        bd fragmentManager = getSupportFragmentManager().a();
        InstalledApplicationListFragment frag = new InstalledApplicationListFragment();
        fragmentManager.a( R.id.application_list, frag );
        fragmentManager.c();
    }

    /**
     * The list fragment's onPrepareOptionsMenu clears this menu and re-inflates these items only
     * once its list has loaded.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.actions_application_list, menu );

        return true;
    }
}
