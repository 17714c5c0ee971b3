/*
 * Launcher screen that creates the shared controllers and a tracking session, then builds the
 * station list fragment and wires its clicks and pull-to-refresh. Whether the layout has a detail
 * container decides the two-pane mode. A list click stores the position in StationController and
 * then either opens MainDetailActivity with it or creates or updates a StationDetailsFragment in
 * place. Menu items open the other screens, and returning from any of them goes through onRestart,
 * which makes the list reload.
 */
package com.vellafen.stationweatherandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.obtevo.SwipeRefreshLayout;
import com.solsator.UserTracker;
import com.vellafen.controller.ChartController;
import com.vellafen.controller.SettingsController;
import com.vellafen.controller.StationController;
import com.vellafen.stationweatherandroid.charts.ChartOverviewActivity;

/**
 * The launcher. It hosts the station list and, on a tablet-size layout, the details of the
 * selected station beside it.
 */
public class MainActivity extends AppCompatActivity implements StationListFragment.OnItemClickListener {

    public boolean twoPane;
    public SwipeRefreshLayout swipeLayout;
    StationListFragment listFragment;
    StationDetailsFragment detailsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Other screens read these singletons through the no-argument getInstance().
        SettingsController.getInstance(this);
        ChartController.getInstance(this);
        // Runs on every onCreate, so a recreation after a configuration change also starts a new
        // session.
        UserTracker.getInstance(this).newSession();

        setContentView(R.layout.activity_main);
        twoPane = findViewById(R.id.detailContainer) != null;
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        // The listener reads listFragment only when called, so assigning it further down is fine.
        // It answers false while the list view does not exist yet.
        swipeLayout.scrollListener = new SwipeRefreshLayout.ScrollListener() {
            @Override
            public boolean canChildScrollUp() {
                return listFragment.stationListView != null && listFragment.stationListView.canScrollVertically(-1);
            }
        };

        // After a recreation the fragment manager has already restored the list fragment, so it is
        // looked up first to avoid adding a second copy.
        listFragment = (StationListFragment) getFragmentManager().findFragmentById(R.id.listContainer);
        if (listFragment == null) {
            listFragment = new StationListFragment();
            getFragmentManager().beginTransaction().add(R.id.listContainer, listFragment).commit();
        }
        // Both listeners are set on the found fragment as well as on a new one.
        listFragment.setOnItemClickListener(this);
        swipeLayout.setOnRefreshListener(listFragment);
    }

    /**
     * Back from another screen (added station, clip, settings or station database update): the
     * list fragment re-reads the database and shows the active clip afresh.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        listFragment.updateData();
    }

    @Override
    public void didClickOnItem(int position) {
        StationController.getInstance().lastClickedItem = position;
        if (twoPane) {
            // Redraws every visible row after lastClickedItem has changed.
            listFragment.stationListView.invalidateViews();
            // A position at or past the end of stations (e.g. 3 with three stations) stops here,
            // after the row was recorded, without touching the details.
            if (StationController.getInstance().stations.size() <= position)
                return;
            // The first click creates the fragment with the position as an argument. Later clicks
            // call update() while it is resumed, otherwise they only hand over the position. The
            // details use the support fragment manager, the list the framework one.
            if (detailsFragment == null) {
                detailsFragment = new StationDetailsFragment();
                Bundle arguments = new Bundle();
                arguments.putInt("Station", position);
                arguments.putBoolean("twoPane", true);
                detailsFragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.detailContainer, detailsFragment).commit();
            } else if (detailsFragment.isResumed()) {
                detailsFragment.update(position);
            } else {
                detailsFragment.setListViewPosition(position);
            }
        } else {
            Intent intent = new Intent(this, MainDetailActivity.class);
            intent.putExtra("Station", position);
            startActivity(intent);
        }
    }

    /**
     * The details layout names this handler; in two panes the details live in this activity.
     */
    public void switchTimeZone(View btn) {
        SettingsController.getInstance().setTimeZoneUTC(!SettingsController.getInstance().isTimeZoneUTC());
        // Only an embedded details fragment is refreshed here.
        if (detailsFragment != null)
            detailsFragment.presentDetails();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> screen = null;
        int id = item.getItemId();
        if (id == R.id.action_add_station) screen = AddStationActivity.class;
        else if (id == R.id.action_clips) screen = ClipManagerActivity.class;
        else if (id == R.id.action_map) screen = MapsActivity.class;
        else if (id == R.id.action_charts) screen = ChartOverviewActivity.class;
        else if (id == R.id.action_database) screen = DatabaseActivity.class;
        else if (id == R.id.action_settings) screen = SettingsActivity.class;
        // Ids not in the chain above fall through to the default handling.
        if (screen == null)
            return super.onOptionsItemSelected(item);
        startActivity(new Intent(this, screen));
        return true;
    }
}
