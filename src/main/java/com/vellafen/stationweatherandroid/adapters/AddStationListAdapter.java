/*
 * Lists station records for the add-station screen, each record one comma-separated string whose
 * fields 0, 1 and 4 fill the ICAO, IATA and name labels. A row's check mark shows whether
 * StationController already includes the station named by field 0, and setContent swaps the whole
 * array and redraws.
 */
package com.vellafen.stationweatherandroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellafen.controller.StationController;
import com.vellafen.stationweatherandroid.R;

public class AddStationListAdapter extends BaseAdapter {
	
    LayoutInflater inflater;
    /**
     * One record per row; getView needs at least five comma-separated fields in each, or
     * components[4] throws.
     */
    public String[] content;
    
    public AddStationListAdapter(Context context, String[] _content) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
        content = _content;
    }
    
    public void setContent(String[] newContent) {
    	content = newContent;
    	notifyDataSetChanged();
    }
    
    public int getCount() {
        return content.length;
    }

    public Object getItem(int position) {
        return content[position];
    }

    /**
     * The row index doubles as the id, so ids stay tied to a record only while the array is
     * unchanged.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if(convertView == null)
            vi = inflater.inflate(R.layout.addstation_cell, parent, false);

        TextView icaoTextView = (TextView)vi.findViewById(R.id.icaoTextView);
        TextView iataTextView = (TextView)vi.findViewById(R.id.iataTextView);
        TextView nameTextView = (TextView)vi.findViewById(R.id.nameTextView);
        ImageView checkIndicator = (ImageView)vi.findViewById(R.id.checkIndicator);
        
        String[] components = content[position].split(",");
        icaoTextView.setText(components[0]);
        iataTextView.setText(components[1]);
        nameTextView.setText(components[4]);
        
        // Both branches set the image, so a recycled row never keeps the previous station's check
        // state.
        if (StationController.getInstance().includesStation(components[0]))
        	checkIndicator.setImageResource(R.drawable.check_indicator_checked);
        else
        	checkIndicator.setImageResource(R.drawable.check_indicator);

        return vi;
    }
}
