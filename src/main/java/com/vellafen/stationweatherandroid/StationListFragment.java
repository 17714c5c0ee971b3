/*
 * Shows the station list inside MainActivity and keeps it in step with StationController and a
 * ReportXMLParser, registering itself as the delegate of both. onActivityCreated binds an adapter
 * over the controller's station list and refreshes it. It then parses the cached metars.xml and
 * tafs.xml, and starts station and runway database updates once they are seven days old. Results
 * come back through the delegate callbacks. The parser callbacks merge database names, IATA codes
 * and elevations and fresh reports into the existing Station objects, while the controller
 * callbacks update the title and the list. In two-pane mode many steps re-send the last clicked
 * item to the click listener so the detail pane follows the data. The host is cast to MainActivity
 * throughout, so it must be one.
 */
package com.vellafen.stationweatherandroid;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.helper.FileHelper;
import com.vellafen.Version;
import com.vellafen.controller.ReportXMLParser;
import com.vellafen.controller.RunwayController;
import com.vellafen.controller.SettingsController;
import com.vellafen.controller.StationController;
import com.vellafen.controller.WhatsNewController;
import com.vellafen.model.METAR;
import com.vellafen.model.Station;
import com.vellafen.model.TAF;
import com.vellafen.stationweatherandroid.adapters.StationListAdapter;
import com.solsator.UserTracker;

import java.util.Date;
import java.util.List;

public class StationListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, StationController.StationControllerDelegate, ReportXMLParser.ReportXmlParserDelegate
{
    /**
     * Lets the host learn which row was tapped; the position is the index into the controller's
     * station list.
     */
    public interface OnItemClickListener
    {
        abstract void didClickOnItem(int position);
    }

    private static boolean didStartUp = false;
    private OnItemClickListener clickListener;
    public void setOnItemClickListener(OnItemClickListener i)
    {
        clickListener = i;
    }

    AppCompatActivity activity;
    ReportXMLParser reportXMLParser;
    public ListView stationListView;
    public StationController stationController;
    StationListAdapter adapter;
    FrameLayout fragmentLayout;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        fragmentLayout =(FrameLayout) inflater.inflate(R.layout.fragment_station_list, container, false);
        // The inflated layout is kept so onActivityCreated can find the list view inside it.
        return fragmentLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        activity = (AppCompatActivity) getActivity();

        Version.setDevice(activity);
        UserTracker.getInstance(activity);

        stationController = StationController.getInstance(activity);
        // The controller holds a single delegate, so the latest fragment to register replaces any
        // earlier one; onDestroy clears it only while it still points here.
        stationController.delegate = this;

        reportXMLParser = new ReportXMLParser(activity);
        reportXMLParser.delegate = this;

        stationListView = (ListView) fragmentLayout.findViewById(R.id.stationListView);
        // The adapter is given the controller's own list, so changes made through the controller
        // appear after notifyDataSetChanged.
        adapter = new StationListAdapter(activity, stationController.stations, ((MainActivity) activity).twoPane);
        stationListView.setAdapter(adapter);

        registerForContextMenu(stationListView);

        stationListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // A click before the host sets a listener is ignored here.
                if (clickListener != null)
                    clickListener.didClickOnItem(i);
            }
        });

        RunwayController.getInstance(activity);

        // refresh shows the spinner and asks the controller to fetch reports through this parser;
        // the parser callbacks below merge the results.
        refresh();

        // Load the cached reports from file
        reportXMLParser.runWithXMLString(FileHelper.readFromFile("metars.xml", activity), stationController.stations);
        reportXMLParser.runWithXMLString(FileHelper.readFromFile("tafs.xml", activity), stationController.stations);

        long lastUpdateTime = SettingsController.getInstance().lastStationDatabaseUpdate.getTime();
        long currentTime = new Date().getTime();

        // 604800000 ms is 7 × 24 × 3600 × 1000; an update exactly seven days old also qualifies
        // because the test is greater-or-equal.
        if (currentTime - lastUpdateTime >= 604800000) // 7 days is in milliseconds
        {
            // When the new station list is ready, the detail pane is re-selected, the list
            // redrawn, and refresh fetches reports for the updated stations.
            stationController.updateStationList(new Runnable()
            {
                @Override
                public void run()
                {
                    if (((MainActivity) activity).twoPane)
                        clickListener.didClickOnItem(stationController.lastClickedItem);
                    adapter.notifyDataSetChanged();
                    refresh();
                }
            });
        }

        lastUpdateTime = SettingsController.getInstance().lastRunwayDatabaseUpdate.getTime();
        // The runway database keeps its own timestamp and is checked separately; its handler runs
        // the same steps whatever the boolean result is.
        if (currentTime - lastUpdateTime >= 604800000)
        {
            RunwayController.getInstance().updateRunwayDatabase(new RunwayController.RunwayCompletionHandler()
            {
                @Override
                public void run(boolean result)
                {
                    if (((MainActivity) activity).twoPane)
                        clickListener.didClickOnItem(stationController.lastClickedItem);
                    adapter.notifyDataSetChanged();
                    refresh();
                }
            });
        }

        new WhatsNewController(getActivity(), false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The controller outlives this fragment, so it must stop calling back into it.
        if (stationController.delegate == this)
            stationController.delegate = null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        if (v.getId() == R.id.stationListView)
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The menu header shows the active clip's title, not the long-pressed station.
            String title = stationController.getActiveClip().title;
            menu.setHeaderTitle(title);

            // Item ids equal array positions (0 toggles reordering, 1 removes), and
            // onContextItemSelected tests those ids; the first label depends on the current
            // reordering state.
            String[] menuItems = {(adapter.reordering) ? "Finish Reordering" : "Reorder", "Remove"};
            for (int i = 0; i < menuItems.length; i++)
            {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        int menuItemIndex = item.getItemId();

        if (menuItemIndex == 0)
        {
            // The new state is read from the old adapter before a fresh adapter is built and
            // swapped in with the flipped flag.
            boolean newState = !adapter.reordering;
            adapter = new StationListAdapter(activity, stationController.stations, ((MainActivity) activity).twoPane);
            adapter.setReordering(newState);
            stationListView.setAdapter(adapter);
        }

        if (menuItemIndex == 1)
        {
            // The station at the long-pressed position is removed by its ICAO, and the shared list
            // is redrawn.
            stationController.removeStation(stationController.stations.get(info.position).icao);
            adapter.notifyDataSetChanged();
        }

        return true;
    }

    @Override
    public void onRefresh()
    {
        refresh();
    }

    public void updateData()
    {
        // Re-reads the station database before the usual refresh.
        stationController.readStationDatabase();
        refresh();
    }

    public void refresh()
    {
        // setContent re-binds the adapter to the controller's current list before it is redrawn
        // and new reports are requested.
        adapter.setContent(stationController.stations);
        adapter.notifyDataSetChanged();
        stationController.refreshData(reportXMLParser);

        // Auto-click on the last click
        if (((MainActivity) activity).twoPane)
            clickListener.didClickOnItem(stationController.lastClickedItem);

        ((MainActivity) activity).swipeLayout.setRefreshing(true); // Show the refresh indicator while loading

        // Normally the spinner is cleared by parserFinishedWithTAFs or by the failure callback.
        if (StationController.getInstance().stations.size() == 0) // Nothing to load when there are no stations
            ((MainActivity) activity).swipeLayout.setRefreshing(false);

        // A refresh event is logged on each call, including the one at start-up and those after
        // database updates.
        UserTracker.getInstance().logEvent(UserTracker.UTEventType.UT_EVENT_TYPE_REFRESH);
    }

    // Delegate methods - StationController
    @Override
    public void stationControllerDidAddStation()
    {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void stationControllerDidFailToUpdate()
    {
        // A failed update hides the spinner, restores the clip title and shows a short toast.
        System.out.println("Update failed.");
        ((MainActivity) activity).swipeLayout.setRefreshing(false);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(stationController.getActiveClip().title);
        Toast.makeText(activity, "Update failed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void stationControllerDidUpdate()
    {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(stationController.getActiveClip().title);
    }

    @Override
    public void stationControllerDidSetClip()
    {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(stationController.getActiveClip().title);
        // Switching clips resets the selection to the first row and re-parses the cached reports
        // into the controller's current station list.
        StationController.getInstance().lastClickedItem = 0;
        reportXMLParser.runWithXMLString(FileHelper.readFromFile("metars.xml", activity), stationController.stations);
        reportXMLParser.runWithXMLString(FileHelper.readFromFile("tafs.xml", activity), stationController.stations);
    }

    @Override
    public void stationControllerDidFetchStationCorrections()
    {
        // Fetched corrections trigger the same station-list update path as the weekly check.
        stationController.updateStationList(new Runnable()
        {
            @Override
            public void run()
            {
                if (((MainActivity) activity).twoPane)
                    clickListener.didClickOnItem(stationController.lastClickedItem);
                adapter.notifyDataSetChanged();
                refresh();
            }
        });
    }

    @Override
    public void parserFinishedWithStations(List<Station> stations)
    {
        // stations contains the result and we have a reference to the existing station list via stationController
        // Now fill in additional details for the stations (both ready-made from the database, and from the parser)

        // For each station we got, get the name and iata
        for (Station s : stations)
        {
            // Each parsed station scans the database lines in order and stops at the first match,
            // so the work grows with stations times lines.
            for (String line : stationController.stationDatabase)
            {
                // <icao, iata, ..., ..., name, elevation>
                if (line.length() > 4 && line.substring(0, 4).equals(s.icao))
                {
                    String pieces[] = line.split(",");

                    s.name = pieces[4];
                    s.iata = pieces[1];

                    // Elevation is read only when a line has exactly six fields; otherwise the
                    // parsed station keeps whatever elevation it already had.
                    if (pieces.length == 6)
                        s.elevation = Double.parseDouble(pieces[5]);

                    break;
                }
            }

        }

        // Paste fresh station data to the old one
        for (Station currentStationObject : stationController.stations)
        {
            boolean foundMetar = false;

            for (Station s : stations)
            {
                // Stations are matched by ICAO, and the fresh parsed data is copied into the
                // existing object so that the adapter's references stay valid.
                if (currentStationObject.icao.equals(s.icao))
                {
                    currentStationObject.overwriteWithStation(s);
                    // foundMetar becomes true only for a match whose raw METAR is non-empty.
                    if (!currentStationObject.metar.rawMetar.equals(""))
                        foundMetar = true;
                    break;
                }
            }

            // A station with no parsed entry or an empty METAR gets placeholder text, and a METAR
            // object is created first if it has none.
            if (!foundMetar) // No METAR received: mark it as unavailable
            {
                if (currentStationObject.metar == null)
                    currentStationObject.metar = new METAR();
                currentStationObject.metar.rawMetar = "No METAR available";
            }
        }

        adapter.notifyDataSetChanged();
        if (((MainActivity) activity).twoPane)
            clickListener.didClickOnItem(stationController.lastClickedItem);
    }

    @Override
    public void parserFinishedWithTAFs(List<TAF> tafs)
    {
        ((MainActivity) activity).swipeLayout.setRefreshing(false);

        for (TAF t : tafs)
        {
            // Each TAF goes to the controller, which attaches it to the station it belongs to.
            stationController.setTAFForStation(t);
        }

        adapter.notifyDataSetChanged();
        if (((MainActivity) activity).twoPane)
            clickListener.didClickOnItem(stationController.lastClickedItem);
    }
}
