/*
 * Shows the NOTAMs of one station, reading station.notams on every call so the list follows that
 * station's current data. Rows show either the raw notamText or notamReport, chosen by the raw
 * flag, on alternating white and light blue-grey backgrounds.
 */
package com.vellafen.stationweatherandroid.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellafen.model.NOTAM;
import com.vellafen.model.Station;
import com.vellafen.stationweatherandroid.R;

public class NOTAMListAdapter extends BaseAdapter {

    LayoutInflater inflater;
    Context context;
    Station station;
    boolean raw = false;

    public NOTAMListAdapter(Station _station, Context _context) {
    	station = _station;
    	context = _context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
        
    }
    
    /**
     * Sets which text the rows show and then redraws; the plain notifyDataSetChanged keeps the
     * last choice.
     */
    public void notifyDataSetChanged(boolean _raw) {
    	raw = _raw;
    	notifyDataSetChanged();
    }
    
    public int getCount() {
    	// A station with no NOTAM list yet gives an empty view instead of a null dereference.
    	return station.notams != null ? station.notams.size() : 0;
    }

    public Object getItem(int position) {
        return station.notams.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	final NOTAM notam = station.notams.get(position);
    	
    	View notamCellView = convertView;
    	if(notamCellView == null)
            notamCellView = inflater.inflate(R.layout.cell_notams, parent, false);
        
    	TextView notamTextView = (TextView)notamCellView.findViewById(R.id.notamTextView);
    	LinearLayout notamLayout = (LinearLayout)notamCellView.findViewById(R.id.notamLayout);
    	
    	notamTextView.setText( raw ? notam.notamText : notam.notamReport);    	
    	// Even positions are white and odd ones 230, 235, 240; both branches set a color so a
    	// recycled row never keeps the other shade.
    	if (position % 2 == 0)
    		notamLayout.setBackgroundColor(Color.argb(255, 255, 255, 255));
    	else
    		notamLayout.setBackgroundColor(Color.argb(255, 230, 235, 240));
    	
        return notamCellView;
    }
}
