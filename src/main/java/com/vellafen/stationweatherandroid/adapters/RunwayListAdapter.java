/*
 * Shows one row per runway that RunwayController returns for the station's ICAO code, pairing each
 * runway with its oppositeRunway as the right-hand end. Each row shows designators, headings
 * passed through trueToMagneticForHeading and padded to three digits, length and width, displaced
 * thresholds, and the headwind and crosswind parts of the station's METAR wind relative to the
 * left runway. Units follow SettingsController's visibility unit: kilometers means meters, any
 * other setting means feet.
 */
package com.vellafen.stationweatherandroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellafen.controller.RunwayController;
import com.vellafen.controller.SettingsController;
import com.vellafen.model.Runway;
import com.vellafen.model.Station;
import com.vellafen.stationweatherandroid.R;

import java.text.DecimalFormat;
import java.util.List;

public class RunwayListAdapter extends BaseAdapter {
	
    LayoutInflater inflater;
    Station station;
    String string_station;
    Context context;
    List<Runway> runways;
   
    public RunwayListAdapter(Station _station, Context _context) {
    	context = _context;
    	string_station = _station.icao;
    	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    	        
        // Fetched once here; getCount reports zero rows when the controller returns null.
        runways = RunwayController.getInstance(context).runwaysForAirport(_station.icao);
        station = _station;
    }

    public int getCount() {
        return (runways != null ? runways.size() : 0);
    }

    public Object getItem(int position) {
        return runways.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

    	Runway leftRunway = runways.get(position);
    	// May be null, in which case the right designator, heading and displaced threshold stay
    	// blank.
    	Runway rightRunway = leftRunway.oppositeRunway;
    	
        View runwayCellView = convertView;
        if(runwayCellView == null)
        	runwayCellView = inflater.inflate(R.layout.cell_runway, parent, false);

        TextView leftDesignatorTextView = (TextView)runwayCellView.findViewById(R.id.leftDesignatorTextView);
        TextView leftHeadingTextView = (TextView)runwayCellView.findViewById(R.id.leftHeadingTextView);
        TextView rightDesignatorTextView = (TextView)runwayCellView.findViewById(R.id.rightDesignatorTextView);
        TextView rightHeadingTextView = (TextView)runwayCellView.findViewById(R.id.rightHeadingTextView);
        TextView headwindTextView = (TextView)runwayCellView.findViewById(R.id.headwindTextView);
        ImageView headwindImageView = (ImageView)runwayCellView.findViewById(R.id.headwindImageView);
        TextView crosswindTextView = (TextView)runwayCellView.findViewById(R.id.crosswindTextView);
        ImageView crosswindImageView = (ImageView)runwayCellView.findViewById(R.id.crosswindImageView);
        ImageView separatorImageView = (ImageView)runwayCellView.findViewById(R.id.separatorImageView);
        TextView runwayDimTextView = (TextView)runwayCellView.findViewById(R.id.runwayDimTextView);
        TextView displacedThresholdLeftTextView = (TextView)runwayCellView.findViewById(R.id.displacedLeftTextView);
        TextView displacedThresholdRightTextView = (TextView)runwayCellView.findViewById(R.id.displacedRightTextView);
        ImageView displacedThresholdLeftImageView = (ImageView)runwayCellView.findViewById(R.id.displacedLeftImageView);
        ImageView displacedThresholdRightImageView = (ImageView)runwayCellView.findViewById(R.id.displacedRightImageView);
        
        // Pads headings to three digits, so 45 prints as "045".
        DecimalFormat decimalFormat = new DecimalFormat("000");
        
        // Every label and icon below is set on each call, because a recycled cell still holds the
        // previous runway's values.
        leftDesignatorTextView.setText(leftRunway.designator);
        leftHeadingTextView.setText(decimalFormat.format(station.trueToMagneticForHeading(leftRunway.heading())) + "°");
        
        boolean metric;
        metric = (SettingsController.getInstance(context).visibilityUnit == SettingsController.SCVisibilityUnit.SC_VISIBILITY_UNIT_KILOMETERS ?
        		true : false);
        
        // Rounds to whole units, giving text such as "3000x45 m" in meters or "9843x148'" in feet.
        runwayDimTextView.setText(
        		"" + (metric ? Math.round(leftRunway.getLength_m()) : Math.round(leftRunway.length_ft)) +
        		"x" + (metric ? Math.round(leftRunway.getWidth_m()) : Math.round(leftRunway.width_ft)) +
        		(metric ? " m" : "'")
        );
        
        // left side displaced threshold
        if (leftRunway.displaced_threshold_ft > 0) {
        	// Whether to show it is decided on the feet value even when meters are displayed;
        	// otherwise the text is cleared and the icon hidden with alpha 0, which still keeps
        	// its space in the layout.
        	displacedThresholdLeftTextView.setText(
        			"" + (metric ? String.valueOf(Math.round(leftRunway.getDisplaced_threshold_m())) + "m" :
        				String.valueOf(Math.round(leftRunway.displaced_threshold_ft)) + "'")
        	);
        	displacedThresholdLeftImageView.setAlpha(1.0f);
        }
        else {
        	displacedThresholdLeftTextView.setText("");
            displacedThresholdLeftImageView.setAlpha(0.0f);
        }
        
        // right side displaced threshold
        if (rightRunway != null && rightRunway.displaced_threshold_ft > 0) {
        	displacedThresholdRightTextView.setText(
        			"" + (metric ? String.valueOf(Math.round(rightRunway.getDisplaced_threshold_m())) + "m" :
        				String.valueOf(Math.round(rightRunway.displaced_threshold_ft)) + "'")
        	);
        	displacedThresholdRightImageView.setAlpha(1.0f);
        }
        else {
            displacedThresholdRightTextView.setText("");
            displacedThresholdRightImageView.setAlpha(0.0f);
        }
        
        if (rightRunway != null) {
        	rightDesignatorTextView.setText(rightRunway.designator);
        	rightHeadingTextView.setText(decimalFormat.format(station.trueToMagneticForHeading(rightRunway.heading())) + "°");
        }
        else {
        	rightDesignatorTextView.setText("");
        	rightHeadingTextView.setText("");
        }
        
        // Without a METAR all three values are 0, which falls into the component branch below and
        // hides both components, since each comes out below 1.
        double windDir = station.metar != null ? station.metar.windDirection : 0;
        double windSpeed = station.metar != null ? station.metar.windSpeed : 0;
        double windGust = station.metar != null ? station.metar.windGust : 0;
        
        // The wind angle uses the runway's raw heading(), not the converted value shown in the
        // heading label.
        double rwyBrg = leftRunway.heading();
        
        // A zero direction with nonzero speed is shown as variable wind, e.g. "VRB 8kt", with both
        // arrows, the crosswind text and the separator hidden.
        if (windDir == 0 && windSpeed != 0) {
            headwindImageView.setAlpha(0.0f);
            crosswindImageView.setAlpha(0.0f);
            crosswindTextView.setText("");
            
            headwindTextView.setText("VRB " + Math.round(windSpeed) + "kt");
            separatorImageView.setAlpha(0.0f);
        }
        else {
         
            // For wind 270 at 10kt on runway heading 240 the angle is 30°, giving crosswind sin·10
            // = 5 and headwind cos·10 ≈ 8.66, shown as "9kt".
            double offAngle = windDir - rwyBrg;
            
            // convert from degrees to radians
            offAngle *= Math.PI/180;
        
            double crossWnd = Math.sin(offAngle) * windSpeed;
            double headWnd = Math.cos(offAngle) * windSpeed;
            
            double crossWndG = Math.sin(offAngle) * windGust;
            double headWndG = Math.cos(offAngle) * windGust;
            
            boolean hw = false;
            boolean cw = false;
            
            // Components under 1kt in size count as none: the icon is hidden, the text cleared and
            // the separator stays off.
            if (Math.abs(headWnd) < 1) {
            	headwindImageView.setAlpha(0.0f);
            	headwindTextView.setText("");
            }
            else {
            	hw = true;
            	headwindImageView.setAlpha(1.0f);
            	// A negative component is a tailwind, e.g. wind 060 on heading 240 gives
            	// cos(-180°) = -1 and "10kt" with the opposite arrow.
            	if (headWnd > 0) // headwind
            		headwindImageView.setImageResource(R.drawable.runway_wind_hwc);
            	else // tailwind
            		headwindImageView.setImageResource(R.drawable.runway_wind_hwc_opp);
            
            	headwindTextView.setText(Math.round(Math.abs(headWnd)) + "kt");
                // A gust of 0, which is also the value without a METAR, adds nothing; gust 20 in
                // the 30° example appends " G 17kt".
                if (Math.abs(headWndG) > 0)
                	headwindTextView.setText(headwindTextView.getText() + " G " + Math.round(Math.abs(headWndG)) + "kt");
            }
            
            if (Math.abs(crossWnd) < 1) {
            	crosswindImageView.setAlpha(0.0f);
            	crosswindTextView.setText("");
            }
            else {
            	cw = true;
            	crosswindImageView.setAlpha(1.0f);
        	
            	// The sign of the sine picks the arrow: positive crosswinds use the up image and
            	// negative ones the down image, so the 30° example gives 5kt up.
            	if (crossWnd > 0)
            		crosswindImageView.setImageResource(R.drawable.runway_wind_cwc_up);
            	else
            		crosswindImageView.setImageResource(R.drawable.runway_wind_cwc_down);
            	
            	crosswindTextView.setText(Math.round(Math.abs(crossWnd)) + "kt");
            	if (Math.abs(crossWndG) > 0)
            		crosswindTextView.setText(crosswindTextView.getText() + " G " + Math.round(Math.abs(crossWndG)) + "kt");
            }
            
            // The separator appears only when both components are shown.
            if (hw && cw)
            	separatorImageView.setAlpha(1.0f);
            else
            	separatorImageView.setAlpha(0.0f);
        }
        
        return runwayCellView;
    }
}
