/*
 * Covers refreshing the weather and the station details page. A refresh is triggered by calling
 * the swipe layout's listener directly. A Proxy around StationController's delegate logs each
 * callback with the first word of the first station's raw METAR, which shows that the list hears
 * of the update only after the blanked report was replaced. Other tests make the server fail to
 * check the failure toast and the reports kept for the next start, and refresh every clip from a
 * written clips file. The remaining tests check the details page: local and UTC METAR time, the
 * banner's store link, survival of recreation, and a station removed while the page was paused.
 */
package com.vellafen.stationweatherandroid;

import static com.vellafen.stationweatherandroid.StartAndListTest.list;
import static com.vellafen.stationweatherandroid.StartAndListTest.startWithWeather;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.helper.FileHelper;
import com.valrolix.SWValroLix;
import com.vellafen.controller.SettingsController;
import com.vellafen.controller.StationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Jobs 2 (refresh weather) and 4 (station details). */
@RunWith(RobolectricTestRunner.class)
public class WeatherRefreshTest extends AppTest {

    /**
     * A swipe ends with the layout calling its refresh listener once the spinner's animation has
     * been drawn; Robolectric draws no frames, so the listener that MainActivity set is called.
     */
    private static void swipeDown(MainActivity activity) throws Exception {
        // mListener is a private field of the support library's SwipeRefreshLayout; if it is
        // renamed, getDeclaredField throws NoSuchFieldException.
        Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((OnRefreshListener) listener.get(activity.swipeLayout)).onRefresh();
    }

    @Test
    public void swipeRefreshFailsAndNextStartShowsKeptReports() throws Exception {
        MainActivity activity = startWithWeather(this);
        // Each row ends with preferred runway, headwind and crosswind. WeatherRulesTest gets 28R
        // 24/-1 for the same KSFO wind, so the crosswind appears here without its sign.
        assertTrue(list(activity), list(activity).matches("(?s)SFO\nMVFR\nSan Francisco Intl\nCIG \n2500'\nVIS \nOK\n28R\n24kt\n1kt\n"
                + "JFK\nIFR\nJohn F Kennedy Intl\nCIG \n800'\nVIS \n3.0mi\n04L\n19kt\n7kt\n"));
        // The list hears of the update once the new reports are parsed.
        StationController controller = StationController.getInstance();
        // The original delegate is kept so that the proxy can forward every call to it after
        // logging.
        StationController.StationControllerDelegate list = controller.delegate;
        List<String> updates = new ArrayList<>();
        controller.delegate = (StationController.StationControllerDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {StationController.StationControllerDelegate.class}, (proxy, method, args) -> {
                    // split(" ")[0] is the station word of the raw METAR. Because it was blanked
                    // below, a logged "KSFO" proves that the callback came after the new report
                    // was stored.
                    updates.add(method.getName() + " " + controller.stations.get(0).metar.rawMetar.split(" ")[0]);
                    return method.invoke(list, args);
                });
        // Blanking the raw METAR lets the logged word tell the old report from the new one.
        controller.stations.get(0).metar.rawMetar = "";
        swipeDown(activity);
        waitFor("the update", () -> !activity.swipeLayout.isRefreshing());
        assertEquals("[stationControllerDidUpdate KSFO]", updates.toString());

        server.setFailing(true);
        swipeDown(activity);
        // With the server failing, the refresh ends in the "Update failed" toast.
        waitFor("Update failed", () -> "Update failed".equals(ShadowToast.getTextOfLatestToast()));

        // Dropping the in-memory singletons means the next start can only show reports that were
        // kept from the earlier refresh.
        resetSingletons();
        // Preferring raw METARs changes each row to code, name, category and raw text, as the
        // pattern below expects.
        SettingsController.getInstance(activity).setPreferRawMetars(true);
        MainActivity next = startMain();
        waitFor("kept reports", () -> list(next).matches("SFO\nSan Francisco Intl\nMVFR\nKSFO \\d{6}Z 29016G24KT 10SM FEW008 BKN025 16/11 A2998\n"
                + "JFK\nJohn F Kennedy Intl\nIFR\nKJFK \\d{6}Z 05012G20KT 3SM -RA BR BKN008 OVC015 09/08 A2987\n"));
        // The new start's own refresh also fails, which makes this the second toast.
        waitFor("second failure", () -> ShadowToast.shownToastCount() == 2);
    }

    @Test
    public void allClipsAreRefreshedAndStationsWithoutMetarAreMarked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Two clips are written; the first includes KHAF, which the next pattern shows as having
        // no METAR.
        FileHelper.writeToFile("clips.csv", "Flight Clip:KSFO,KHAF:1\nBay:KSJC,KOAK\n", context);
        SettingsController.getInstance(context).setRefreshAllClips(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // HAF shows "(n/a)" and "No METAR available" in place of weather.
        waitFor("the weather", () -> list(main.get()).matches("(?s)SFO\nMVFR\n.*HAF\nHalf Moon Bay\n\\(n/a\\)\nNo METAR available\n"));

        // The clip manager activates the other clip and closes; the weather came with the first refresh.
        server.setFailing(true);
        // The server now fails, so the VFR rows for SJC and OAK can only come from the first
        // refresh, which fetched every clip.
        StationController.getInstance().setActiveClip(StationController.getInstance().clips.get(1));
        // This lifecycle sequence runs the activity through a pause and return, which makes it
        // show the newly active clip.
        main.pause().stop().restart().start().resume();
        waitFor("the Bay clip", () -> list(main.get()).matches("(?s)SJC\nVFR\nSan Jose Intl\n.*OAK\nVFR\nOakland Intl\n.*"));
        waitFor("Update failed", () -> "Update failed".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The 640x360 dp landscape qualifier is the phone-in-landscape case; the test passes only if
     * the details layout still contains adView.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void phoneInLandscapeKeepsTheLiteBanner() throws Exception {
        MainActivity main = startMain();
        main.listFragment.stationListView.performItemClick(null, 0, 0);
        ActivityController<MainDetailActivity> details = Robolectric.buildActivity(MainDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        assertNotNull(details.get().findViewById(R.id.adView));
        details.destroy();
    }

    @Test
    public void tapOnRowShowsDetailsPage() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is set so that "local" means New York, and it is restored in finally so
        // that later tests keep their own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            MainActivity main = startWithWeather(this);
            main.listFragment.stationListView.performItemClick(null, 1, 1);
            MainDetailActivity details = open(main, MainDetailActivity.class);
            View page = details.pagerDetailsFragment.getView();
            waitFor("METAR age", () -> screenText(page).contains("minutes ago"));
            // With no zone set, this formatter uses the default zone, so it gives the local time
            // the page should show before the label is tapped.
            SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.US);
            String local = hhmm.format(StationController.getInstance().stations.get(1).metar.time);
            assertTrue(screenText(page), screenText(page).matches("John F Kennedy Intl\n\\d+ minutes ago\nIFR\n" + local
                    + "\nPressure\n29.87\nInHg\nTemperature\n48 °F\nDew point\n46 °F\n050°\n12 kt\nG 20 kt\nLight Rain / Mist\n"
                    + "Clouds\nBroken 800'\nOvercast 1500'\nVisibility 3.0 mi\n"));
            assertEquals("JFK", details.getSupportActionBar().getTitle());
            assertEquals(4, ((SWValroLix) page.findViewById(R.id.valroLix)).getRunways().length);

            // Tapping the time label switches the shown time to UTC, which the formatter, now set
            // to UTC, must match.
            page.findViewById(R.id.metarTimeLabel).performClick();
            hhmm.setTimeZone(TimeZone.getTimeZone("UTC"));
            assertTrue(screenText(page).contains("\nIFR\n" + hhmm.format(StationController.getInstance().stations.get(1).metar.time) + "\n"));

            ((ViewGroup) details.findViewById(R.id.adView)).getChildAt(1).performClick();
            // The second child of the banner opens the app's store page.
            assertEquals("https://play.google.com/store/apps/details?id=com.vellafen.stationweatherandroid",
                    shadowOf(details).getNextStartedActivity().getDataString());
            details.onBackPressed();
            assertTrue(details.isFinishing());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void recreatedDetailsPageShowsItsStationAndSwitchesToUtc() throws Exception {
        MainActivity main = startWithWeather(this);
        main.listFragment.stationListView.performItemClick(null, 1, 1);
        Intent jfk = shadowOf(main).getNextStartedActivity();
        // recreate() rebuilds the activity, so the station shown afterwards must come from the
        // saved state or the intent.
        MainDetailActivity details = Robolectric.buildActivity(MainDetailActivity.class, jfk).setup().recreate().get();
        View page = details.pagerDetailsFragment.getView();
        assertTrue(screenText(page), screenText(page).startsWith("John F Kennedy Intl\n"));
        page.findViewById(R.id.metarTimeLabel).performClick();
        ImageView zone = page.findViewById(R.id.metarTimeImageView);
        assertEquals(R.drawable.time_zone_utc, shadowOf(zone.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void detailsResumeAfterTheirStationWasRemoved() throws Exception {
        MainActivity main = startWithWeather(this);
        main.listFragment.stationListView.performItemClick(null, 1, 1);
        ActivityController<MainDetailActivity> details =
                Robolectric.buildActivity(MainDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().pause();
        // KJFK is removed while the details page is paused, so resume must cope with a station
        // that no longer exists; afterwards page2control is fully transparent.
        StationController.getInstance().removeStation("KJFK");
        details.resume();
        assertEquals(0f, details.get().page2control.getAlpha(), 0);
    }
}
