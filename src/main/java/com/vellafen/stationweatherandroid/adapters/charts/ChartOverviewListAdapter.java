/*
 * Supplies the rows of a list of regions for one chart type. The section number picks a
 * WXChart.WXChartType through chartTypeWithID, and every count and item lookup asks the shared
 * ChartController for that type's regions again. Each row shows one region string. setSection
 * switches types and refreshes the list, and the hosting activity reads getSection back to map a
 * tapped row to its region.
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

// Each section is a different type of WXChart, with different regions.
public class ChartOverviewListAdapter extends BaseAdapter {
    LayoutInflater inflater;
    int section;

    public ChartOverviewListAdapter (int s, Context c) {
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        section = s;
    }

    @Override
    public int getCount() {
        return ChartController.getInstance().regionsForChartType(WXChart.WXChartType.chartTypeWithID(section)).length;
    }

    @Override
    public Object getItem(int position) {
        return ChartController.getInstance().regionsForChartType(WXChart.WXChartType.chartTypeWithID(section))[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            // A new row is inflated only when the list has no recycled view to reuse; attachToRoot
            // false leaves adding it to the parent to the ListView.
            v = inflater.inflate(R.layout.cell_wxchart, parent, false/* attachToRoot*/);
        } else {
            v = convertView;
        }

        TextView label = (TextView) v.findViewById(R.id.label);
        String region = (String) getItem(position);
        label.setText(region);

        return v;
    }

    public void setSection(int section) {
        this.section = section;
        this.notifyDataSetChanged();
    }

    public int getSection() {
        return section;
    }
}
