/*
 * Lists the charts in one set that share the currently selected time. setCharts stores the charts
 * and asks ChartController for their available times. setSelectedTimeId picks one of those times
 * by index, and getCount then filters the charts to that time through chartsAtTime. Each row shows
 * the chart's chartTime, then "h - ", then its altitude.
 */
package com.vellafen.stationweatherandroid.adapters.charts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellafen.controller.ChartController;
import com.vellafen.model.WXChart;
import com.vellafen.stationweatherandroid.R;

public class ChartRegionListAdapter extends BaseAdapter {
    private WXChart[] charts;
    private Integer[] times;
    private WXChart[] displayedCharts;
    /**
     * An index into times, not a time value; 0 selects the first available time.
     */
    private int selectedTimeId = 0;
    private LayoutInflater inflater;

    public ChartRegionListAdapter(WXChart[] c, Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setCharts(c);
    }

    @Override
    public int getCount() {
        // The filtered array is rebuilt here, so getItem only sees the current selection after
        // getCount has run, as the ListView does after notifyDataSetChanged. selectedTimeId must
        // be a valid index into times.
        displayedCharts = ChartController.getInstance().chartsAtTime(charts, times[selectedTimeId]);
        return displayedCharts.length;
    }

    @Override
    public Object getItem(int position) {
        return displayedCharts[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            v = inflater.inflate(R.layout.cell_wxchart, parent, false/* attachToRoot*/);
        } else {
            v = convertView;
        }

        TextView label = (TextView) v.findViewById(R.id.label);
        WXChart chart = (WXChart) getItem(position);
        label.setText(chart.chartTime + "h - " + chart.altitude);

        return v;
    }

    public void setCharts(WXChart[] c) {
        this.charts = c;
        times = ChartController.getInstance().availableTimesForCharts(c);
        this.notifyDataSetChanged();
    }

    public WXChart[] getCharts() {
        return charts;
    }

    public void setSelectedTimeId(int id) {
        selectedTimeId = id;
        this.notifyDataSetChanged();
    }

    public int getSelectedTimeId() { return selectedTimeId; }

    public Integer[] getTimes() { return times; }
}
