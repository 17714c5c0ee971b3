/*
 * Shows the list of station clips, one row per clip with its title, station count, printed
 * stations and a check mark on StationController's active clip. In reorder mode, set through
 * setReordering, every row after the first uses a layout with up and down arrows, and an arrow
 * click moves the clip in StationController's clips list, writes the station list and redraws. Row
 * 0 never gets arrows and row 1 cannot move up, so no clip can be moved into the first place.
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
import com.vellafen.model.StationClip;
import com.vellafen.stationweatherandroid.R;

import java.util.List;

public class ClipManagerAdapter extends BaseAdapter {
	
    LayoutInflater inflater;
    public List<StationClip> content;
    /**
     * Chooses which layout getView inflates; it is changed through setReordering so the list
     * redraws at once.
     */
    public boolean reordering = false;
    
    public ClipManagerAdapter(Context context, List<StationClip> _content) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
        content = _content;
    }

    public int getCount() {
        return content.size();
    }

    public Object getItem(int position) {
        return content.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call instead of reusing convertView, so a recycled row
        // of the other layout is never reused.
        View vi = null;
        
        if (reordering && position > 0) {
            vi = inflater.inflate(R.layout.clip_cell_reorder, parent, false);
            ImageView moveUp = (ImageView)vi.findViewById(R.id.move_up);
            if (position == 1) { // do not allow moving above the active cell
            	// A dimmed arrow at 0.2 alpha gets no click listener, so the up arrow of row 1
            	// does nothing.
            	moveUp.setAlpha((float) 0.2);
            }
            else {
            	moveUp.setAlpha((float) 1.0);
            	moveUp.setOnClickListener(new View.OnClickListener() {        		
    				public void onClick(View v) {
    					moveUp(position);
    				}
    			});
            }
            
            ImageView moveDown = (ImageView)vi.findViewById(R.id.move_down);
            // The last row cannot move down, so its down arrow is dimmed and left without a
            // listener.
            if (position == content.size() - 1) {
            	moveDown.setAlpha((float) 0.2);
            }
            else {
            	moveDown.setAlpha(1.0f);
            	moveDown.setOnClickListener(new View.OnClickListener() {        		
    				public void onClick(View v) {
    					moveDown(position);
    				}
    			});
            }
        }
        else {
        	vi = inflater.inflate(R.layout.clip_cell, parent, false);
        }

        TextView titleTextView = (TextView)vi.findViewById(R.id.clipcell_title);
        TextView countTextView = (TextView)vi.findViewById(R.id.clipcell_count);
        TextView stationsTextView = (TextView)vi.findViewById(R.id.clipcell_stations);
        ImageView checkIndicator = (ImageView)vi.findViewById(R.id.clipcell_checkIndicator);
        
        StationClip clip = content.get(position);
        titleTextView.setText(clip.title);
        countTextView.setText(String.valueOf(clip.stations.size()));
        stationsTextView.setText(clip.printedStations());
        
        // Compared by reference: only the very StationClip instance that is the active clip gets
        // the check mark.
        if (StationController.getInstance().getActiveClip() == clip)
        	checkIndicator.setImageResource(R.drawable.check_indicator_checked);
        else
        	checkIndicator.setImageResource(R.drawable.check_indicator);

        return vi;
    }
    
    /**
     * For example, moveUp(3) removes the clip at index 3 and inserts it at 2; the list is written
     * out before redrawing so the new order persists.
     */
    private void moveUp(int position) {
    	if (position > 0 && content.size() > 1) {
    		StationClip clip = StationController.getInstance().clips.get(position);
    		StationController.getInstance().clips.remove(position);
    		StationController.getInstance().clips.add(position-1, clip);
    		StationController.getInstance().writeStationList();
    		
    		notifyDataSetChanged();
    	}
    }
    
    private void moveDown(int position) {
    	if (position < content.size()-1 && content.size() > 1) {
    		StationClip clip = StationController.getInstance().clips.get(position);
    		StationController.getInstance().clips.remove(position);
    		StationController.getInstance().clips.add(position+1, clip);
    		StationController.getInstance().writeStationList();
    		
    		notifyDataSetChanged();
    	}
    }
    
    public void setReordering(boolean _reordering) {
    	reordering = _reordering;
    	notifyDataSetChanged();
    }
    
    public void setContent(List<StationClip> _content) {
    	content = _content;
    	notifyDataSetChanged();
    }
    
    public List<StationClip> getContent() {
    	return content;
    }
}
