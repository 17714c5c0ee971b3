/*
 * Lists the NOTAMs of the station whose index arrives as the "Station" extra, in a list whose
 * adapter is bound to that station. A fetch through NOTAMController runs once on create and again
 * each time the radio selection changes. Its completion refreshes the adapter in raw or report
 * form and shows the count.
 */
package com.vellafen.stationweatherandroid;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.vellafen.controller.NOTAMController;
import com.vellafen.controller.StationController;
import com.vellafen.model.NOTAM;
import com.vellafen.model.Station;
import com.vellafen.stationweatherandroid.adapters.NOTAMListAdapter;

import java.util.List;

public class NotamsActivity extends AppCompatActivity {
    Station station;
    ListView listView;
    int position;
    NOTAMController notamController;
    NOTAMListAdapter adapter;
    RadioGroup radioGroup;
    TextView notamCountTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notams);
        if (getResources().getBoolean(R.bool.portrait)){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        Intent intent = getIntent();
        if (intent != null ) {
            // The index selects from StationController's stations list, and its icao code titles
            // the action bar.
            position = intent.getIntExtra("Station", 0);
            station = StationController.getInstance().stations.get(position);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setTitle(station.icao + " NOTAMs");
            }
        }
        listView = findViewById(R.id.notamsListView);
        radioGroup = findViewById(R.id.notamTypeRadioGroup);
        notamCountTextView = findViewById(R.id.notamCountTextView);
        adapter = new NOTAMListAdapter(station, this);
        listView.setAdapter(adapter);
        notamController = new NOTAMController(this);
        // The default selection is set before the listener is attached, so it does not trigger a
        // fetch; the explicit refreshNOTAMs call below does the first one.
        this.radioGroup.check(R.id.reportRadioButton);
        this.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                refreshNOTAMs();
            }
        });
        refreshNOTAMs();

    }

    /**
     * Passes true to the adapter when the raw button is checked and false for report; the count
     * comes from the returned list, e.g. 12 gives "12 NOTAMs".
     */
    public void refreshNOTAMs(){
        notamController.fetchNOTAMs(station, new NOTAMController.NOTAMCompletionHandler() {
            @Override
            public void run(List<NOTAM> notams) {
                adapter.notifyDataSetChanged(radioGroup.getCheckedRadioButtonId() == R.id.rawRadioButton);
                notamCountTextView.setText(notams.size() + " NOTAMs");
            }
        });
    }
}
