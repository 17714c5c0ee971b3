/*
 * Shows the charts for the region and chart type passed in the "region" and "chartType" extras,
 * with one button for each available time. The buttons are built from the adapter's times in
 * order, so button index i maps to selectedTimeId i. Tapping a button highlights it, dims the rest
 * and tells the adapter to filter to that time. Tapping a chart row stores the chart in
 * ChartController.chartToDisplay and starts ChartDisplayActivity, which reads it from there.
 */
package com.vellafen.stationweatherandroid.charts;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.vellafen.controller.ChartController;
import com.vellafen.model.WXChart;
import com.vellafen.stationweatherandroid.R;
import com.vellafen.stationweatherandroid.adapters.charts.ChartRegionListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChartRegionActivity extends ActionBarActivity {
    ListView listView;
    LinearLayout buttonLayout;

    /**
     * Holds every time button created in onCreate, so that a tap can dim all of them.
     */
    List<Button> buttons = new ArrayList<Button>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart_region);

        listView = (ListView) findViewById(R.id.listView);
        buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);

        Intent intent = getIntent();
        String region = intent.getStringExtra("region");
        // A missing chartType extra falls back to type ID 0.
        int chartTypeInt = intent.getIntExtra("chartType", 0);
        WXChart.WXChartType chartType = WXChart.WXChartType.chartTypeWithID(chartTypeInt);

        WXChart[] charts = ChartController.getInstance().chartsForRegion(region, chartType);
        setTitle(region);

        final ChartRegionListAdapter adapter = new ChartRegionListAdapter(charts, this);
        listView.setAdapter(adapter);

        final ChartRegionActivity activity = this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WXChart chart = (WXChart) adapter.getItem(position);
                Intent intent = new Intent(activity, ChartDisplayActivity.class);
                // This must be set before startActivity, since ChartDisplayActivity reads the
                // chart in onCreate rather than from the intent.
                ChartController.getInstance().chartToDisplay = chart;
                startActivity(intent);
            }
        });

        // Set up buttons
        Integer[] times = adapter.getTimes();
        int i = 0;
        for (Integer time : times) {
            final Button btn = new Button(this);
            btn.setText(String.format(Locale.US, "%dh", time));

            // Only the first button starts highlighted, which matches the adapter's default
            // selectedTimeId of 0.
            if (buttons.size() == 0) {
                btn.setBackgroundColor(Color.parseColor("#55224488"));
            } else {
                btn.setBackgroundColor(Color.parseColor("#11000000"));
            }

            // Width 0 with weight 1 splits the row evenly; for example, three times give each
            // button a third.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            btn.setLayoutParams(layoutParams);

            final int thisButtonTimeId = i;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (Button btn : buttons) {
                        btn.setBackgroundColor(Color.parseColor("#11000000"));
                    }
                    // After the loop, btn means the captured button that was tapped, not the loop
                    // variable, so only that button ends highlighted.
                    btn.setBackgroundColor(Color.parseColor("#55224488"));
                    adapter.setSelectedTimeId(thisButtonTimeId);
                }
            });

            buttonLayout.addView(btn);
            buttons.add(btn);
            i++;
        }
    }
}
