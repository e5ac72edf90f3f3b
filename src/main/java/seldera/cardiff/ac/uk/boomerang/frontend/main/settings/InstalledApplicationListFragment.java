/*
 * Shows each launchable app with a checkbox and stores ticked package names as true entries in a
 * whitelist book from BookRegistry. Every change is also written as a
 * BoomerangApplicationListEvent to the "app" logging book, keyed by its millisecond timestamp.
 * LoadApplicationsTask queries launcher activities off the main thread, drops blacklisted packages
 * and sorts by display name, optionally then by ticked state, and onPostExecute builds a fresh
 * adapter. Menu actions bulk-add, bulk-remove or change the sort and then reload, while a single
 * checkbox tap writes at once without reloading. The whitelist field is opened lazily by
 * _initBoomerangPreferences, which each method here calls before using it.
 */
package seldera.cardiff.ac.uk.boomerang.frontend.main.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import seldera.cardiff.ac.uk.store.book.BookRegistry;
import seldera.cardiff.ac.uk.store.book.Book;
import seldera.cardiff.ac.uk.logging.Logger;
import seldera.cardiff.ac.uk.boomerang.R;
import seldera.cardiff.ac.uk.boomerang.backend.config.BoomerangConfig;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_ui.BoomerangApplicationListEvent;
import seldera.cardiff.ac.uk.boomerang.utils.PreferenceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lets the user tick launchable apps in or out of the whitelist book. Each change is also logged
 * as an event: APP_LIST_EVENT_ADD marks additions and APP_LIST_EVENT_REMOVE removals.
 */
public class InstalledApplicationListFragment extends Fragment {

    /**
     * Book name shared with WhitelistComparator so that both open the same whitelist book.
     */
    public static final String WHITELIST_PREFS = "seldera.cardiff.ac.uk.boomerang.applicationWhitelist";

    CardView applicationListContent;
    ApplicationListAdapter applicationListAdapter;
    RecyclerView mRecyclerView;
    ProgressBar loadingBar;
    /**
     * Set in onAttach and used by LoadApplicationsTask, so a load must not start before the
     * fragment is attached.
     */
    Context context;
    /**
     * When true, ticked apps are listed before unticked ones, each group in display-name order;
     * the value is read from preferences on attach and saved again when the user changes it.
     */
    boolean sortByBoomerangd;
    /**
     * Null until _initBoomerangPreferences runs; after that it caches the book named
     * WHITELIST_PREFS.
     */
    private Book whitelist;

    /**
     * A blacklist of package names that override all other code in determining the applications that the user should see.
     */
    private static final List<String> globalBlacklist = Arrays.asList( "com.android.settings", "com.google.android.launcher",
            "com.google.android.inputmethod", "seldera.cardiff.ac.uk.boomerang" );

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        this.context = context;
        // Read here so that the first load already uses the sort order the user last chose.
        sortByBoomerangd = PreferenceUtils.getSortAppListBySelected( context );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Without this call the fragment's onPrepareOptionsMenu and onOptionsItemSelected would
        // not be invoked.
        setHasOptionsMenu( true );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        View view = inflater.inflate( R.layout.fragment_installed_application_list, container, false );

        loadingBar = (ProgressBar) view.findViewById( R.id.application_list_loading );
        applicationListContent = (CardView) view.findViewById( R.id.application_list_content );
        mRecyclerView = (RecyclerView) view.findViewById( R.id.application_list_recycler_view );

        // The progress bar stays visible until onPostExecute hides it and shows the list card.
        new LoadApplicationsTask().execute();

        return view;
    }

    @Override
    public void onPrepareOptionsMenu( Menu menu ) {
        // The menu is cleared first so that, before loading finishes, no action can run against an
        // adapter that is still null.
        menu.clear();
        if ( applicationListAdapter != null && applicationListAdapter.applications != null ) {
            this.getActivity().getMenuInflater().inflate( R.menu.actions_application_list, menu );
        }
        super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            case R.id.application_list_select_all:
                try {
                    // Opens the whitelist book before the loop reads from it.
                    _initBoomerangPreferences();

                    List<String> packageNames = new ArrayList<>();
                    for ( ResolveInfo application : applicationListAdapter.applications ) {
                        String packageName = application.activityInfo.applicationInfo.packageName;

                        // Only packages that are not yet ticked are written and logged. For
                        // example, with 5 listed apps of which 2 are already ticked, 3 entries are
                        // written and the event carries 3 names.
                        if ( !whitelist.read( packageName, false ) ) {
                            whitelist.write( packageName, true );
                            packageNames.add( packageName );
                        }

                    }
                    // The registry was already initialised by _initBoomerangPreferences, so this
                    // check normally finds it ready.
                    if ( !BookRegistry.isInitialized() ) {
                        BookRegistry.init( getContext() );
                    }
                    long timestamp = Calendar.getInstance().getTimeInMillis();
                    BookRegistry.getBook( BoomerangConfig.getBookNameForLogging( "app" ) )
                            .write( String.valueOf( timestamp ), new BoomerangApplicationListEvent(
                                    BoomerangApplicationListEvent.APP_LIST_EVENT_ADD,
                                    timestamp,
                                    packageNames.toArray( new String[packageNames.size()] )
                            ) );
                    // Reloading rebuilds the adapter so that the checkboxes and the ticked-first
                    // order show the new state.
                    new LoadApplicationsTask().execute();
                } catch ( Exception e ) {
                    // ignored
                }
                break;
            case R.id.application_list_select_none:
                try {
                    _initBoomerangPreferences();

                    // Every stored key is removed, including packages that are not currently
                    // listed, and the same list of names is logged as removed.
                    List<String> packageNames = whitelist.getKeys();
                    for ( String notActiveApplicationName : packageNames ) {
                        whitelist.delete( notActiveApplicationName );
                    }

                    if ( !BookRegistry.isInitialized() ) {
                        BookRegistry.init( getContext() );
                    }
                    long timestamp = Calendar.getInstance().getTimeInMillis();
                    BookRegistry.getBook( BoomerangConfig.getBookNameForLogging( "app" ) )
                            .write( String.valueOf( timestamp ), new BoomerangApplicationListEvent(
                                    BoomerangApplicationListEvent.APP_LIST_EVENT_REMOVE,
                                    timestamp,
                                    packageNames.toArray( new String[packageNames.size()] )
                            ) );

                    new LoadApplicationsTask().execute();
                } catch ( Exception e ) {
                    // ignored
                }
                break;
            case R.id.application_list_sort_by_active:
                try {
                    // The new order is applied by a full reload and then saved so that the next
                    // onAttach restores it.
                    sortByBoomerangd = true;
                    new LoadApplicationsTask().execute();

                    PreferenceUtils.setSortAppListBySelected( getContext(), true );
                } catch ( Exception e ) {
                    // ignored
                }
                break;
            case R.id.application_list_sort_by_name:
                try {
                    sortByBoomerangd = false;
                    new LoadApplicationsTask().execute();

                    PreferenceUtils.setSortAppListBySelected( getContext(), false );
                } catch ( Exception e ) {
                    // ignored
                }
                break;
        }
        return super.onOptionsItemSelected( item );
    }

    /**
     * Lazily initialises the shared BookRegistry and caches the whitelist book; calling it again
     * does nothing.
     */
    private void _initBoomerangPreferences() {
        if ( !BookRegistry.isInitialized() ) {
            BookRegistry.init( getContext() );
        }
        if ( this.whitelist == null ) {
            this.whitelist = BookRegistry.getBook( WHITELIST_PREFS );
        }
    }

    public boolean isApplicationWhitelisted( String packageName ) {
        _initBoomerangPreferences();
        // A package with no entry reads as false, so new apps start out unticked.
        return whitelist.read( packageName, false );
    }

    /**
     * Marks a single package and logs it as APP_LIST_EVENT_ADD. The list is not reloaded.
     */
    public void addApplicationBoomerang( String packageName ) {
        Logger.printLine( "ADDING SINGLE PACKAGE" );

        _initBoomerangPreferences();
        whitelist.write( packageName, true );

        // The same timestamp serves as both the log key and the event time.
        long timestamp = Calendar.getInstance().getTimeInMillis();
        BookRegistry.getBook( BoomerangConfig.getBookNameForLogging( "app" ) )
                .write( String.valueOf( timestamp ), new BoomerangApplicationListEvent(
                        BoomerangApplicationListEvent.APP_LIST_EVENT_ADD,
                        timestamp,
                        new String[]{ packageName }
                ) );
    }

    /**
     * Logs APP_LIST_EVENT_REMOVE even when the package was not in the whitelist.
     */
    public void removeApplicationBoomerang( String packageName ) {
        Logger.printLine( "REMOVING SINGLE PACKAGE" );
        _initBoomerangPreferences();
        // delete is only called for a key that exists; the event is written either way.
        if ( whitelist.exist( packageName ) ) {
            whitelist.delete( packageName );
        }

        long timestamp = Calendar.getInstance().getTimeInMillis();
        BookRegistry.getBook( BoomerangConfig.getBookNameForLogging( "app" ) )
                .write( String.valueOf( timestamp ), new BoomerangApplicationListEvent(
                        BoomerangApplicationListEvent.APP_LIST_EVENT_REMOVE,
                        timestamp,
                        new String[]{ packageName }
                ) );
    }

    /**
     * Removes the applications whose package is on the global blacklist from the given list.
     *
     * @param applications The list of applications to evaluate
     * @return A validated list of applications
     */
    public static List<ResolveInfo> validateApplicationList( List<ResolveInfo> applications ) {
        // Sized to the input because usually only a few entries are dropped.
        ArrayList<ResolveInfo> validatedApplications = new ArrayList<>( applications.size() );

        for ( int i = 0; i < applications.size(); i++ ) {
            ResolveInfo current = applications.get( i );
            // Matching is on whole package names, not prefixes. For example, an input of 3 apps
            // that includes com.android.settings returns the other 2 in their original order.
            if ( !globalBlacklist.contains( current.activityInfo.packageName ) ) {
                validatedApplications.add( current );
            }
        }

        return validatedApplications;
    }

    /**
     * Fallback used when the PackageManager query fails: it runs the shell command "pm list
     * packages" and resolves a launch activity for each package it prints.
     */
    public static List<ResolveInfo> backupGetPackageNames( PackageManager manager ) {
        List<ResolveInfo> applications = new ArrayList<>();
        Process process;
        BufferedReader bufferedReader = null;
        String line;
        try {
            process = Runtime.getRuntime().exec( "pm list packages" );
            bufferedReader = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
            while ( ( line = bufferedReader.readLine() ) != null ) {
                try {
                    // Each line looks like "package:com.example.app", and the text after the first
                    // ':' is the package name; an exception for one line skips only that line.
                    applications.add( manager.resolveActivity( manager.getLaunchIntentForPackage( line.substring( line.indexOf( ':' ) + 1 ) ), 0 ) );

                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
            // Waited for only once its whole output is read, so it never blocks on a full pipe.
            process.waitFor();
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        // The reader is closed outside the try block so that it is also closed when exec or
        // reading failed partway through.
        if ( bufferedReader != null ) {
            try {
                bufferedReader.close();
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }
        return applications;
    }

    /**
     * An adapter used by a recycler view to show all the applications on a user's device, and their respective whitelisting status.
     */
    class ApplicationListAdapter extends RecyclerView.Adapter<ApplicationListAdapter.ApplicationHolder> {

        /**
         * Assigned through the constructor or setApplications; a null list gives a count of zero.
         */
        List<ResolveInfo> applications;
        /**
         * Set in onCreateViewHolder, which RecyclerView always runs before binding any holder that
         * uses it.
         */
        PackageManager packageManager;


        @Override
        public void onBindViewHolder( ApplicationHolder holder, int i ) {
            final ApplicationInfo applicationInfo = applications.get( i ).activityInfo.applicationInfo;
            holder.applicationName.setText( packageManager.getApplicationLabel( applicationInfo ) );
            holder.applicationIcon.setImageDrawable( applicationInfo.loadIcon( packageManager ) );
            // A recycled holder still has the previous row's listener at this point, so setChecked
            // may fire it for the old package.
            holder.applicationActiveCheckBox.setChecked( isApplicationWhitelisted( applicationInfo.packageName ) );
            holder.applicationActiveCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                    // isPressed is true only for a real touch, so programmatic setChecked calls,
                    // including the one above on a recycled row, never write to the whitelist or
                    // the log.
                    if ( buttonView.isPressed() ) {
                        if ( isChecked ) {
                            addApplicationBoomerang( applicationInfo.packageName );
                        } else {
                            removeApplicationBoomerang( applicationInfo.packageName );
                        }
                    }
                }
            } );
        }

        @Override
        public ApplicationHolder onCreateViewHolder( ViewGroup viewGroup, int i ) {
            // Fetched on each holder creation; it is the same manager every time, so reassigning
            // it is harmless.
            packageManager = viewGroup.getContext().getPackageManager();
            return new ApplicationHolder(
                    LayoutInflater.from( viewGroup.getContext() ).inflate( R.layout.content_application_list_item, viewGroup, false )
            );
        }

        @Override
        public int getItemCount() {
            return ( applications == null ? 0 : applications.size() );
        }

        public void setApplications( List<ResolveInfo> applications ) {
            this.applications = applications;
        }

        /**
         * The list is taken as a raw type; onPostExecute passes an empty list and then sets the
         * real one.
         */
        public ApplicationListAdapter( List applications ) {
            this.applications = applications;
        }

        public class ApplicationHolder extends RecyclerView.ViewHolder {
            public View view;
            public TextView applicationName;
            public ImageView applicationIcon;
            public AppCompatCheckBox applicationActiveCheckBox;

            public ApplicationHolder( View view ) {
                super( view );
                this.view = view;
                applicationName = (TextView) view.findViewById( R.id.application_list_item_name );
                applicationIcon = (ImageView) view.findViewById( R.id.application_list_item_icon );
                applicationActiveCheckBox = (AppCompatCheckBox) view.findViewById( R.id.application_list_item_active );
            }
        }
    }

    /**
     * Loads the app list on a background thread and installs it in the recycler view on the main
     * thread; each menu action starts a new task.
     */
    class LoadApplicationsTask extends AsyncTask<Void, List<ResolveInfo>, List<ResolveInfo>> {

        @Override
        protected List<ResolveInfo> doInBackground( Void... params ) {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent( Intent.ACTION_MAIN, null );
            // ACTION_MAIN with CATEGORY_LAUNCHER matches only activities that appear in the
            // launcher, so background-only packages are never listed.
            intent.addCategory( Intent.CATEGORY_LAUNCHER );

            List<ResolveInfo> applications;

            try {
                applications = InstalledApplicationListFragment.validateApplicationList( packageManager.queryIntentActivities( intent, 0 ) );
                Collections.sort( applications, new ResolveInfo.DisplayNameComparator( packageManager ) );
                if ( sortByBoomerangd ) {
                    // Collections.sort is stable, so ticked and unticked apps each keep the
                    // display-name order from the previous sort.
                    Collections.sort( applications, new WhitelistComparator( packageManager, context ) );
                }
            } catch ( Exception e ) {
                // If the query or the sort throws, the shell listing is used instead and sorted in
                // the same way.
                applications = InstalledApplicationListFragment.backupGetPackageNames( packageManager );
                Collections.sort( applications, new ResolveInfo.DisplayNameComparator( packageManager ) );
                if ( sortByBoomerangd ) {
                    Collections.sort( applications, new WhitelistComparator( packageManager, context ) );
                }
            }

            return applications;
        }

        @Override
        protected void onPostExecute( List<ResolveInfo> applications ) {
            super.onPostExecute( applications );

            loadingBar.setVisibility( View.GONE );
            applicationListContent.setVisibility( View.VISIBLE );

            try {
                // Asks for the menu to be rebuilt; onPrepareOptionsMenu inflates the actions only
                // when applicationListAdapter holds a list, and a failure here is ignored so the
                // list still appears.
                getActivity().supportInvalidateOptionsMenu();
            } catch ( Exception e ) {
                // ignored
            }

            mRecyclerView.setHasFixedSize( true );
            mRecyclerView.setLayoutManager( new LinearLayoutManager( context ) );
            // A new adapter is built on every load rather than updating the old one, so each
            // reload fully rebinds the checkboxes.
            applicationListAdapter = new ApplicationListAdapter( new ArrayList( 0 ) );
            applicationListAdapter.setApplications( applications );
            mRecyclerView.setAdapter( applicationListAdapter );
            mRecyclerView.getAdapter().notifyItemRangeChanged( 0, mRecyclerView.getAdapter().getItemCount() );
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }

    }

    /**
     * Orders ResolveInfo entries by whitelist status only, ticked first, and treats entries with
     * the same status as equal.
     */
    public static class WhitelistComparator implements Comparator<ResolveInfo> {

        private final Collator mCollator = Collator.getInstance();
        private PackageManager mPM;
        private Book whitelist;

        public WhitelistComparator( PackageManager pm, Context context ) {

            mPM = pm;
            // PRIMARY strength compares base letters only, which is enough to tell the strings
            // "true" and "false" apart.
            mCollator.setStrength( Collator.PRIMARY );
            if ( !BookRegistry.isInitialized() ) {
                BookRegistry.init( context );
            }
            // Opens the same book the fragment writes to, so the sort reflects the latest ticks.
            this.whitelist = BookRegistry.getBook( InstalledApplicationListFragment.WHITELIST_PREFS );
        }

        @Override
        public final int compare( ResolveInfo first, ResolveInfo second ) {
            Boolean firstSelected = whitelist.read( first.activityInfo.packageName, false );
            Boolean secondSelected = whitelist.read( second.activityInfo.packageName, false );
            // Selected applications ("true") sort before unselected ones ("false")
            return mCollator.compare( String.valueOf( secondSelected ), String.valueOf( firstSelected ) );
        }
    }
}
