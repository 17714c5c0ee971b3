/*
 * Lists station records given as comma-separated strings, showing fields 0, 1 and 4 as ICAO, IATA
 * and name, with a check mark when StationController includes the station. When built with
 * showDistance, the last field is read as a distance in meters and shown in kilometers or miles,
 * following SettingsController's visibility unit. Content starts out null and is set through
 * setContent, which redraws.
 */
package com.vellafen.stationweatherandroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellafen.controller.SettingsController;
import com.vellafen.controller.StationController;
import com.vellafen.stationweatherandroid.R;

import java.text.DecimalFormat;
import java.util.List;

public class DatabaseAdapter extends BaseAdapter {
	
    LayoutInflater inflater;
    public List<String> content;
    boolean showDistance;
    Context context;
    /**
     * Keeps at most one decimal and drops a trailing zero, so 5.0 prints as "5" and 12.345 as
     * "12.3".
     */
    DecimalFormat decimalFormat = new DecimalFormat("###.#");
    
    public DatabaseAdapter(Context _context, boolean _showDistance) {
    	showDistance = _showDistance;
    	context = _context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
    }
    
    public void setContent(List<String> newContent) {
    	content = newContent;
    	notifyDataSetChanged();
    }
    
    public int getCount() {
    	// Until setContent is called the list is null, and the view shows no rows.
    	if (content == null) return 0;
        return content.size();
    }

    public Object getItem(int position) {
        return content.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if(convertView == null)
            vi = inflater.inflate(R.layout.database_cell, parent, false);

        TextView icaoTextView = (TextView)vi.findViewById(R.id.icaoTextView);
        TextView iataTextView = (TextView)vi.findViewById(R.id.iataTextView);
        TextView nameTextView = (TextView)vi.findViewById(R.id.nameTextView);
        ImageView checkIndicator = (ImageView)vi.findViewById(R.id.checkIndicator);
        TextView distanceTextView = (TextView)vi.findViewById(R.id.distanceTextView);
        
        String[] components = content.get(position).split(",");
        icaoTextView.setText(components[0]);
        iataTextView.setText(components[1]);
        nameTextView.setText(components[4]);
        
        if (showDistance) {
        	// The last field, e.g. 12345, becomes 12.345 km; any unit other than kilometers
        	// divides by 1.60, giving about 7.7 mi.
        	double distance = Double.parseDouble(components[components.length - 1]) / 1000;
        	
        	if (SettingsController.getInstance().visibilityUnit != SettingsController.SCVisibilityUnit.SC_VISIBILITY_UNIT_KILOMETERS)
        		distance /= 1.60;
        	
        	distanceTextView.setText(decimalFormat.format(distance) + (SettingsController.getInstance().visibilityUnit == SettingsController.SCVisibilityUnit.SC_VISIBILITY_UNIT_KILOMETERS ? " km" : " mi"));
        }
        else {
        	distanceTextView.setText("");
        }
        
        // Set both ways so a recycled row does not keep the previous station's check state.
        if (StationController.getInstance().includesStation(components[0]))
        	checkIndicator.setImageResource(R.drawable.check_indicator_checked);
        else
        	checkIndicator.setImageResource(R.drawable.check_indicator);

        return vi;
    }
}
