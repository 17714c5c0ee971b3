/*
 * Shows the single chart that ChartController holds in chartToDisplay, which the caller must set
 * before starting this activity. onCreate asks the controller to fetch the chart. The update
 * callback sets the title and a toast according to the result, then hands the chart's image,
 * rotated by its displayRotation, to the zoomable image view.
 */
package com.vellafen.stationweatherandroid.charts;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;
import android.widget.Toast;

import com.obtevo.TouchImageView;
import com.vellafen.controller.ChartController;
import com.vellafen.model.WXChart;
import com.vellafen.stationweatherandroid.R;

public class ChartDisplayActivity extends ActionBarActivity {
    WebView webView;
    TouchImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart_display);
        setTitle("Loading Chart...");

        webView = (WebView) findViewById(R.id.webView);
        imageView = (TouchImageView) findViewById(R.id.imageView);

        final WXChart chart = ChartController.getInstance().chartToDisplay;

        final ChartDisplayActivity activity = this;
        ChartController.getInstance().fetchChart(chart, new ChartController.ChartUpdateListener() {
            @Override
            public void onChartUpdate(WXChart chart, boolean success) {
                // A failed fetch still shows whatever image the chart already had and warns that
                // it is cached; with no image the title becomes "No Data".
                if (!success) {
                    if (chart.chartImage != null) {
                        Toast.makeText(activity, "Caution: Could not load chart, showing cached data.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, "Failed to load chart.", Toast.LENGTH_LONG).show();
                        activity.setTitle("No Data");
                    }
                } else {
                    // The cache is written only after a successful fetch.
                    ChartController.getInstance().writeCache();
                    setTitle(chart.name);
                }
                imageView.setImageBitmap(chart.imageRotatedByDegrees(chart.chartImage, chart.displayRotation));
            }
        });
    }
}
