/*
 * Shows the station database in two tabs, one with stations near the device and one with a search
 * field. onCreate tracks the pager's fragments, converts each database entry's coordinates to
 * signed decimal degrees, and requests one location update. When the location arrives, stations
 * within 1000 km are measured by the haversine formula, sorted nearest first, and given to the
 * first fragment's adapter. onResume repeats the request and onPause cancels it; tapping a row in
 * either tab opens the detail screen for that entry.
 */
package com.vellafen.stationweatherandroid;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.vellafen.controller.StationController;
import com.vellafen.stationweatherandroid.adapters.DatabaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DatabaseActivity extends ActionBarActivity implements ActionBar.TabListener{
	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ViewPager mViewPager;
	public LocationManager locationManager;
	LocationListener locationListener;
	/**
	 * Converted entries with their distance in meters appended as a last comma-separated field,
	 * sorted nearest first.
	 */
	public List<String> closestLocations;
	/**
	 * Filled by getItem in creation order, or after a recreation with the fragments that the pager
	 * restored without getItem. The location callback treats index 0 as the around-me tab.
	 */
	public List<DatabaseFragment> fragments = new ArrayList<DatabaseFragment>();
	/**
	 * Same length as the database; entries with fewer than five fields leave nulls, all at the
	 * end.
	 */
	public String[] convertedStationList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a recreation the pager reuses these restored fragments without calling getItem, so
		// they are collected here.
		for (Fragment fragment : getSupportFragmentManager().getFragments())
			fragments.add((DatabaseFragment) fragment);
		setContentView(R.layout.activity_database);
		
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.container);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		// Page swipes select the matching tab, and onTabSelected moves the pager on tab taps.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			actionBar.addTab(actionBar.newTab().setText(mSectionsPagerAdapter.getPageTitle(i)).setTabListener(this));
		}
	
		// Conversion must come first, because the location callback reads convertedStationList.
		convertStationList();
		updateLocation();
	}
	
	public void convertStationList(){
		System.out.println("Converting station list...");

		convertedStationList = new String[StationController.getInstance().stationDatabase.length];

		// i advances only for converted entries, so output has no gaps before the trailing nulls.
		int i = 0;
		for (String entry : StationController.getInstance().stationDatabase){
			String[] entrySplit = entry.split(",");
			if(entrySplit.length>=5){
				String lat = entrySplit[2];
				String lon = entrySplit[3];
				// degrees and minutes to decimal degrees, negative for south and west
				double latDec = Double.parseDouble(lat.substring(0,2)) + ( Double.parseDouble(lat.substring(3,5)) / 60 );
				// Longitude has three degree digits, so "045-15W" gives 45 + 15/60 = 45.25, then
				// -45.25.
				double lonDec = Double.parseDouble(lon.substring(0,3)) + ( Double.parseDouble(lon.substring(4,6)) / 60 );
				// The whole text from index 5 must be exactly "S"; any other suffix keeps the
				// value positive.
				if(lat.substring(5).equals("S"))
					latDec = latDec * -1;
				if(lon.substring(6).equals("W"))
					lonDec = lonDec * -1;
				
				// Fields after the fifth are dropped from the converted entry.
				convertedStationList[i] = entrySplit[0]+","+entrySplit[1]+","+latDec+","+lonDec+","+entrySplit[4];
				i++;			
			}
		}
		System.out.println("station list converted.");

	}
	
	public void updateLocation(){
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A request that is still waiting for its fix is replaced by the new one.
		if (locationListener != null)
			locationManager.removeUpdates(locationListener);
		// Network is tried first, then GPS, and passive when neither is enabled.
		String provider = LocationManager.NETWORK_PROVIDER;
		if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			provider = LocationManager.GPS_PROVIDER;
		}
		if(!locationManager.isProviderEnabled(provider)){
			provider = LocationManager.PASSIVE_PROVIDER;
		}
		
		try{
			final DatabaseActivity activity = this;
			// With a null looper the callback runs on this thread's looper.
			locationManager.requestSingleUpdate(provider, locationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					closestLocations = new ArrayList<String>();
					LatLng ownLocation = new LatLng(location.getLatitude(), location.getLongitude());
					
					for (String entry : convertedStationList){
						// entries skipped during conversion remain empty
						if(entry == null)
							continue;
						String[] entrySplit = entry.split(",");
						LatLng stationLocation = new LatLng(Double.parseDouble(entrySplit[2]),Double.parseDouble(entrySplit[3]));
						double distance = distanceBetweenLocations(stationLocation,ownLocation);
						// 1000000 meters is 1000 km; farther stations are left out of the
						// around-me list.
						if(distance<1000000)
							closestLocations.add(entry+","+distance);
					}
					
					// Sorts on the appended distance, the last field, so commas elsewhere in the
					// entry do not matter.
					Collections.sort(closestLocations,new Comparator<String>(){
						public int compare(String s1,String s2){
							String[] s1split = s1.split(",");
							String[] s2split = s2.split(",");
							double distance1 = Double.parseDouble(s1split[s1split.length-1]);
							double distance2 = Double.parseDouble(s2split[s2split.length-1]);
							if(distance1>distance2)
								return 1;
							if(distance2>distance1)
								return -1;
							return 0;
						}
					});
					
					// Fills the around-me tab and stops its indeterminate progress bar.
					fragments.get(0).adapter.setContent(closestLocations);
					fragments.get(0).databaseProgressBar.setIndeterminate(false);
				}

				public void onProviderDisabled(String provider) {
					// Losing the chosen provider only shows a message; no further request is made.
					Toast.makeText(activity, "Could not determine location", Toast.LENGTH_LONG).show();
				}
				public void onProviderEnabled(String provider) {}
				public void onStatusChanged(String provider, int status, Bundle extras) {}
				
				private double distanceBetweenLocations(LatLng location1, LatLng location2){
					int radiusEarth = 6371;
					// Example: a one-degree latitude difference is 0.017453 radians, giving 6371 ×
					// 0.017453 × 1000 ≈ 111195 meters.
					double distanceLatRad = degreesToRadians(location2.latitude  - location1.latitude );
					double distanceLonRad = degreesToRadians(location2.longitude - location1.longitude);
					double lat1Rad		   = degreesToRadians(location1.latitude );
					double lat2Rad		   = degreesToRadians(location2.latitude );
					 
					double haversineFormula = 
							Math.sin(distanceLatRad / 2) * Math.sin(distanceLatRad / 2) +
							Math.sin(distanceLonRad / 2) * Math.sin(distanceLonRad / 2) *
							Math.cos(lat1Rad) * Math.cos(lat2Rad); 
					double c = 2 * Math.atan2(Math.sqrt(haversineFormula), Math.sqrt(1 - haversineFormula));
					 
					return radiusEarth * c *1000; // convert to meters
				}
				private double degreesToRadians(double d){
					// Dividing by 180/π equals multiplying by π/180.
					return d / (180/Math.PI);
				}
			}, null);
		}catch(Exception e){
			// A failed request, for example without location permission, is only printed, so the
			// around-me list stays empty and its bar keeps spinning.
			e.printStackTrace();
		}		
	}
	
	@Override protected void onResume() {
		super.onResume();
		// onResume also follows onCreate, so on first start a second single update is requested,
		// in place of the first.
		updateLocation();
		// Both adapters are refreshed only when both fragments are tracked.
		if (fragments.size()==2) {
			fragments.get(0).adapter.notifyDataSetChanged();
			fragments.get(1).adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// onResume requests a new update.
		locationManager.removeUpdates(locationListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_database, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed without any action.
		return id == R.id.action_settings || super.onOptionsItemSelected(item);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Keeps the pager on the page of the tapped tab.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Section numbers start at 1, so section 1 is the around-me page at position 0 and
			// section 2 is search.
			DatabaseFragment fragment = DatabaseFragment.newInstance(position + 1,getApplicationContext());
			fragments.add(fragment);
			return fragment;
		}

		@Override
		public int getCount() {
			// Show 2 total pages.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return "AROUND ME";
			case 1:
				return "SEARCH";
			}
			// Only positions 0 and 1 have titles.
			return null;
		}
	}

	public static class DatabaseFragment extends Fragment {
		private static final String ARG_SECTION_NUMBER = "section_number";
		EditText textView;
		int position;
		Context context;
		DatabaseAdapter adapter;
		ProgressBar databaseProgressBar;
		ListView listView;
		
		public static DatabaseFragment newInstance(int sectionNumber, Context context) {
			DatabaseFragment fragment = new DatabaseFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			// position and context are plain fields, while the arguments bundle holds only the
			// section number. onCreateView sets both again, as a fragment that the system
			// recreates gets only its arguments.
			fragment.position = sectionNumber;
			fragment.context = context;
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_database, container, false);
			// Read from the arguments so a recreated fragment keeps its section.
			position = getArguments().getInt(ARG_SECTION_NUMBER);
			context = getActivity().getApplicationContext();
			textView = ((EditText) rootView.findViewById(R.id.database_search_field));
			
			// The around-me page collapses the search field to zero height and gets no text
			// watcher.
			if(this.position == 1) {
				textView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					0
				));
			} else {
				textView.addTextChangedListener(new TextWatcher() {
					EditText searchStationTextView = textView;
					// The watcher searches the raw database entries, read when it is created, not
					// the converted list.
					String[] stationList = StationController.getInstance().stationDatabase;
					String[] resultList;
					@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
						resultList = new String[]{};
						String query = searchStationTextView.getText().toString().toUpperCase().trim();
						int queryLength = query.length();
						List<String> filteredStationList = new ArrayList<String>();
						// Same length rules as the add-station search: 5 or more characters match
						// anywhere, 1, 2 or 4 use prefixes, 3 uses index 5.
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
			                        	return s1.substring(0, 4).compareTo(s2.substring(0, 4));
			                        }};
				                Collections.sort(filteredStationList,comparator);

				                // filter on matches at any other position
								for(String station : stationList) {
									if(station.toUpperCase().indexOf(query)>0) {
										filteredStationList.add(station);
									}
								}						
							} else {
								// filter on the three-letter code starting at position 5
								for(String station : stationList) {
									if(station.toUpperCase().indexOf(query,5)==5) {
										filteredStationList.add(station);
									}
								}
								Comparator<String> comparator = new Comparator<String>() {
			                        public int compare(String s1, String s2) { 
			                        	return s1.split(",")[1].compareTo(s2.split(",")[1]);
			                        }};
				                Collections.sort(filteredStationList,comparator);
				                
				                // second prio
				                List<String> thisPrioFilteredStationList = new ArrayList<String>();
								for(String station : stationList) {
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
									// A station already listed above, by its IATA code or ICAO
									// prefix, is not listed again.
									int index = station.toUpperCase().indexOf(query,6); 
									if(index!=0 && index!=5 && index!=-1 && !filteredStationList.contains(station)) {
										filteredStationList.add(station);
									}
								}
							}
						}
						// The list goes to the adapter as built, even when it is empty.
						adapter.setContent(filteredStationList);
					}
					@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override public void afterTextChanged(Editable s) {}
				});
			}
			
			// Create a new ListAdapter    		
    		listView = ((ListView) rootView.findViewById(R.id.database_search_result));
    		// The flag passed is true only for the around-me page.
    		adapter = new DatabaseAdapter(context,(this.position == 1));
    		listView.setAdapter(adapter);
    		databaseProgressBar = ((ProgressBar) rootView.findViewById(R.id.databaseProgressBar));
    		// The around-me bar spins until the location callback turns it off.
    		if(this.position == 1){
    			databaseProgressBar.setIndeterminate(true);
    			databaseProgressBar.setMax(100);
    			databaseProgressBar.setProgress(0);
    		}
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
					Intent i = new Intent(context, DatabaseDetailActivity.class);
					// Here position is the tapped row, not the section field; the detail screen
					// gets the adapter's element at that row.
					i.putExtra("ICAO", adapter.content.get(position));
					startActivity(i);
				}
			});
			
			return rootView;
		
		}
	}
}
