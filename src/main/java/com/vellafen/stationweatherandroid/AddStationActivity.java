/*
 * Lets the user search the station list and save a station by tapping it. The list comes from
 * StationController's database, or from a raw resource when that is null. Each keystroke rebuilds
 * resultList from stationList by rules chosen on query length and hands it to the adapter. A tap
 * reads the row from resultList, asks the controller to add the station's first field, and shows a
 * notice when the lite build already has three or more stations.
 */
package com.vellafen.stationweatherandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.helper.FileHelper;
import com.vellafen.Version;
import com.vellafen.controller.StationController;
import com.vellafen.stationweatherandroid.adapters.AddStationListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AddStationActivity extends AppCompatActivity {
	
	/**
	 * Each entry is one comma-separated station line; the searches test where the query occurs in
	 * it, at index 0, at index 5 or anywhere.
	 */
	String[] stationList;
	/**
	 * Rows on screen, in display order. The click handler indexes this array by row, so it must
	 * always be the array last passed to the adapter.
	 */
	String[] resultList = { };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_station);
		
		ActionBar actionBar = getSupportActionBar();
		if(actionBar!=null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		// The portrait resource flag locks portrait; otherwise the screen is held in landscape,
		// following the sensor between its two landscape sides.
		if(getResources().getBoolean(R.bool.portrait))
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		
		// Prefer the controller's loaded database and parse the raw file only when the controller
		// has none.
		if(stationList == null) {
			long time1, time2;
			time1 = System.currentTimeMillis();
			stationList = StationController.getInstance().stationDatabase;
			if(stationList == null)
				stationList = FileHelper.readArrayFromFile(R.raw.stationlist, this);
			time2 = System.currentTimeMillis();
		}
		
		final ListView listView = (ListView) findViewById(R.id.addStationListView);
		// The adapter starts with the empty array, so nothing is listed until the user types.
		final AddStationListAdapter adapter = new AddStationListAdapter(this, resultList);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View v, int position, final long id) {		
				// The saved key is the text before the first comma of the tapped row.
				String station = resultList[position].split(",")[0];
				if(!StationController.getInstance().addStation(station)){
					// A refused add explains itself only in the lite build with three or more
					// saved stations; any other refusal shows nothing.
					if(Version.LITE && StationController.getInstance().stations.size()>2) {
			        	final AlertDialog alertDialog = new AlertDialog.Builder(AddStationActivity.this).create();
			        	alertDialog.setTitle("Info");
			        	alertDialog.setMessage("This version is limited to 3 saved stations. Please buy the full version if you wish to use an unlimited number of saved stations.");
			        	alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", 
			        	        new DialogInterface.OnClickListener() {
			        	            public void onClick(DialogInterface dialog, int which) {
			        	                dialog.dismiss();
			        	            }
			        	        });
			        	alertDialog.show();
					}
				}
				// Redraw the rows after the add attempt, whatever its outcome.
				adapter.notifyDataSetChanged();
			}
		});
		
		final TextView searchStationTextView = (TextView) findViewById(R.id.searchStationTextView);
		searchStationTextView.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				resultList = new String[]{};
				// Upper-casing the query and every entry makes all the searches case-insensitive.
				String query = searchStationTextView.getText().toString().toUpperCase().trim();
				int queryLength = query.length();
				List<String> filteredStationList = new ArrayList<String>();
				// Examples: "" lists nothing, "ABCDE" (5 or more characters) matches anywhere,
				// "AB" or "ABCD" take the prefix rules, and "ABC" takes the three-letter-code
				// rules.
				if (queryLength != 0) {
					if(queryLength>4){
						// filter on name
						for(String station : stationList) {
							if(station.toUpperCase().contains(query)) {
								filteredStationList.add(station);
							}
						}						
					} else if (queryLength!=3) {
						// filter on ICAO
						for(String station : stationList) {
							if(station.toUpperCase().indexOf(query)==0) {
								filteredStationList.add(station);
							}
						}
						Comparator<String> comparator = new Comparator<String>() {
	                        public int compare(String s1, String s2) { 
	                        	// Sorts by the first four characters, so every matched entry needs
	                        	// at least four characters or substring throws.
	                        	return s1.substring(0, 4).compareTo(s2.substring(0, 4));
	                        }};
		                Collections.sort(filteredStationList,comparator);

		                // filter on matches at any other position
						for(String station : stationList) {
							// indexOf reports the first occurrence, so entries already taken as
							// prefix matches (index 0) are not added twice; these follow in
							// database order, unsorted.
							if(station.toUpperCase().indexOf(query)>0) {
								filteredStationList.add(station);
							}
						}						
					} else {
						// filter on the three-letter code starting at position 5
						for(String station : stationList) {
							// Only matches starting exactly at index 5 count here.
							if(station.toUpperCase().indexOf(query,5)==5) {
								filteredStationList.add(station);
							}
						}
						Comparator<String> comparator = new Comparator<String>() {
	                        public int compare(String s1, String s2) { 
	                        	// Sorts by the second comma-separated field; an entry without a
	                        	// comma would throw here.
	                        	return s1.split(",")[1].compareTo(s2.split(",")[1]);
	                        }};
		                Collections.sort(filteredStationList,comparator);
		                
		                // second prio
		                List<String> thisPrioFilteredStationList = new ArrayList<String>();
						for(String station : stationList) {
							// Entries that begin with the three-letter query come after the
							// index-5 matches, sorted by their first four characters.
							if(station.toUpperCase().indexOf(query)==0) {
								thisPrioFilteredStationList.add(station);
							}
						}
						Comparator<String> comparator2 = new Comparator<String>() {
	                        public int compare(String s1, String s2) { 
	                        	return s1.substring(0, 4).compareTo(s2.substring(0, 4));
	                        }};
		                Collections.sort(thisPrioFilteredStationList,comparator2);
		                filteredStationList.addAll(thisPrioFilteredStationList);

		                // third prio
						for(String station : stationList) {
							// The search starts at 6, and a station already listed above, by its
							// IATA code or ICAO prefix, is not listed again.
							int index = station.toUpperCase().indexOf(query,6); 
							if(index!=0 && index!=5 && index!=-1 && !filteredStationList.contains(station)) {
								filteredStationList.add(station);
							}
						}
					}
				}
				// An empty match list gives an empty array instead of a zero-length toArray
				// result.
				if(filteredStationList.size()==0) {
					resultList = new String[]{};						
				} else {
					resultList = new String[filteredStationList.size()];
					resultList = filteredStationList.toArray(resultList);
				}
				// The adapter and the click handler now both see the same new array.
				adapter.setContent(resultList);
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_add_station, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
