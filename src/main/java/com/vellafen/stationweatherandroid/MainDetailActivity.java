/*
 * Shows one station in a swipeable pager with a details page and, when that station has a TAF, a
 * second TAF page. The station index comes from the "Station" intent extra into position. Each
 * page fragment gets that index, either in getItem or, after a recreation, in the fragment loop in
 * onCreate. getCount reads StationController's station list to choose one or two pages, and
 * onResume hides the second page dot when there is only one. Back and up step to the previous page
 * before leaving. switchTimeZone flips the UTC setting and redraws whichever page fragments are
 * held.
 */
package com.vellafen.stationweatherandroid;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vellafen.Version;
import com.vellafen.controller.SettingsController;
import com.vellafen.controller.StationController;

public class MainDetailActivity extends AppCompatActivity {

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Index into StationController's stations list for the shown station; read by getCount,
     * getItem and the station-info menu action.
     */
    private int position;
    /**
     * Latest details page, set by getItem or by the restore loop in onCreate; switchTimeZone
     * redraws it only when it is not null.
     */
    StationDetailsFragment pagerDetailsFragment;
    StationTafFragment pagerTafFragment;
    /**
     * Page indicator dots; the listener and onResume change them after onCreate has looked them
     * up.
     */
    ImageView page1control, page2control;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_detail);

        // change layout based on device orientation
        if (getResources().getBoolean(R.bool.portrait)){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // open proper station
        mPager = findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        // The adapter is attached while position is still 0, so getCount first reports the page
        // count for the first station.
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Page 0 lights the first dot, page 1 the second, and any other page leaves both
                // dots inactive.
                if (position == 0) {
                    page1control.setImageResource(R.drawable.page_controller_active);
                    page2control.setImageResource(R.drawable.page_controller);
                } else if (position == 1) {
                    page1control.setImageResource(R.drawable.page_controller);
                    page2control.setImageResource(R.drawable.page_controller_active);
                } else {
                    page1control.setImageResource(R.drawable.page_controller);
                    page2control.setImageResource(R.drawable.page_controller);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        Intent activityStartIntent = getIntent();
        position = 0;

        if ( activityStartIntent != null ) {
            // A missing extra leaves the first station (index 0) selected.
            position = activityStartIntent.getIntExtra("Station", 0);
            if (position > 0) {
                // getCount depends on position, so the pager must re-query it once the real
                // station is known; for index 0 the first count already matches.
                mPagerAdapter.notifyDataSetChanged();
            }
        }
        // After a recreation the pager restores its pages without getItem, so the fields and the
        // station index are set here.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof StationDetailsFragment) {
                pagerDetailsFragment = (StationDetailsFragment) fragment;
                pagerDetailsFragment.setListViewPosition(position);
            } else if (fragment instanceof StationTafFragment) {
                pagerTafFragment = (StationTafFragment) fragment;
                pagerTafFragment.setListViewPosition(position);
            }
        }
        // The banner is removed in non-LITE builds and on tablets; its parent must be a
        // LinearLayout for the cast and removal to work.
        if (!Version.LITE || Version.DEVICE_TABLET ) {
            // remove the banner
            RelativeLayout adView = findViewById(R.id.adView);
            LinearLayout layout = (LinearLayout) adView.getParent();
            layout.removeView(adView);
        }
        page1control = findViewById(R.id.page1control);
        page2control = findViewById(R.id.page2control);
    }

    @Override
    public void onBackPressed() {
        // Back from a later page steps one page left; only on the first page does it leave the
        // activity.
        if (mPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // set page2control visibility: shown only when the pager has a TAF page.
        if (mPagerAdapter.getCount() == 1) {
            // Alpha 0 hides the dot but keeps its space in the layout.
            page2control.setAlpha(0f);
        } else {
            page2control.setAlpha(1f);
        }

    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_station_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            this.startActivity(intent);
            return true;
        }

        if (id == R.id.action_station_info) {
            Intent intent = new Intent(this, StationInfoActivity.class);
            // Station info opens for the same station index this screen was started with.
            intent.putExtra("Station", this.position);
            this.startActivity(intent);
            return true;
        }

        if (id == android.R.id.home) {
            // Up behaves like back: step one page left, or let the default handling act on the
            // first page.
            if (mPager.getCurrentItem() == 0) {
                return super.onOptionsItemSelected(item);
            } else {
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Gives the pager its pages, drawing on the activity's position field and keeping its fragment
     * fields up to date.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 is the details fragment and page 1 the TAF fragment; both receive the station
            // index and are stored for switchTimeZone. Other indices return null, which getCount
            // keeps from being asked for by never exceeding 2.
            if (position == 0) {
                StationDetailsFragment stationDetailsFragment = new StationDetailsFragment();
                stationDetailsFragment.setListViewPosition(MainDetailActivity.this.position);
                pagerDetailsFragment = stationDetailsFragment;
                return stationDetailsFragment;
            }
            if(position == 1) {
                StationTafFragment stationTafFragment = new StationTafFragment();
                stationTafFragment.setListViewPosition(MainDetailActivity.this.position);
                pagerTafFragment = stationTafFragment;
                return stationTafFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            // position here is the activity field. With 3 stations and position 3, 2 < 3 gives one
            // page; a station whose taf is null also gets one page; otherwise two.
            if (StationController.getInstance().stations.size()-1 < position) {
                return 1;
            }
            if (StationController.getInstance().stations.get(position).taf == null) {
                return 1;
            }
            return 2;
        }
    }

    public void switchTimeZone(View btn) {
        // The flag is flipped first so that presentDetails draws with the new time zone.
        SettingsController.getInstance().setTimeZoneUTC(!SettingsController.getInstance().isTimeZoneUTC());
        if(pagerDetailsFragment != null){
            pagerDetailsFragment.presentDetails();
        }
        if(pagerTafFragment != null){
            pagerTafFragment.presentDetails();
        }
    }

    public void upgrade(View btn) {
        try {
            // Opens the store listing URL with ACTION_VIEW; any exception, such as no app to
            // handle the intent, is printed instead of being thrown.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.vellafen.stationweatherandroid");
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
