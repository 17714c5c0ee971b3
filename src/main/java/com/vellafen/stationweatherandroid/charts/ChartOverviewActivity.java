/*
 * Entry screen for charts: a list of regions for one chart type, with two buttons that switch the
 * adapter between section 0 and section 1 and swap which button is highlighted. Tapping a region
 * resolves it again from ChartController for the adapter's current section. It then starts
 * ChartRegionActivity, passing the region name and section number as the "region" and "chartType"
 * extras.
 */
package com.vellafen.stationweatherandroid.charts;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.vellafen.controller.ChartController;
import com.vellafen.model.WXChart;
import com.vellafen.stationweatherandroid.R;
import com.vellafen.stationweatherandroid.adapters.charts.ChartOverviewListAdapter;

public class ChartOverviewActivity extends ActionBarActivity {
    ListView listView;
    Button windtempButton;
    Button sigwxButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart_overview);

        listView = (ListView) findViewById(R.id.listView);

        // The list starts on section 0, the same section the windtempButton selects.
        final ChartOverviewListAdapter adapter = new ChartOverviewListAdapter(0, this);
        listView.setAdapter(adapter);
        final ChartOverviewActivity activity = this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int section = adapter.getSection();
                WXChart.WXChartType chartType = WXChart.WXChartType.chartTypeWithID(section);
                // The region comes from the controller rather than from the adapter, but with the
                // same section and position, so it is the same string the tapped row displays.
                String region = ChartController.getInstance().regionsForChartType(chartType)[position];

                Intent intent = new Intent(activity, ChartRegionActivity.class);
                intent.putExtra("region", region);
                intent.putExtra("chartType", section);
                startActivity(intent);
            }
        });

        windtempButton = (Button) findViewById(R.id.windtempButton);
        sigwxButton = (Button) findViewById(R.id.sigwxButton);

        windtempButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped button gets the highlight colour and the other button the dim colour,
                // the reverse of the pair set in the sigwxButton handler.
                windtempButton.setBackgroundColor(Color.parseColor("#55224488"));
                sigwxButton.setBackgroundColor(Color.parseColor("#11000000"));
                adapter.setSection(0);
            }
        });
        sigwxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windtempButton.setBackgroundColor(Color.parseColor("#11000000"));
                sigwxButton.setBackgroundColor(Color.parseColor("#55224488"));
                adapter.setSection(1);
            }
        });
    }
}
