/*
 * Keeps one shared tracker that gives the install a lasting anonymous user id and a session
 * counter, both saved in private preferences, and starts a Volley request queue.
 * getInstance(Context) must run before the no-argument form. newSession raises and saves the
 * counter, and the enums give event and device kinds fixed integer codes.
 */
package com.solsator;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.UUID;

public class UserTracker {

    private static UserTracker ourInstance;//Singleton

    Context context;
    RequestQueue queue;

    private int session;
    private String scriptURLString;
    private String user;

    /**
     * Only the first call builds the tracker; later calls ignore the context passed in.
     */
    public static UserTracker getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new UserTracker(context);
        }
        return ourInstance;
    }

    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static UserTracker getInstance() {

        return ourInstance;
    }

    private UserTracker(Context context) {

        // Holding the application context keeps an activity from living as long as this singleton.
        this.context = context.getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("com.sampledev.vellafen.usertracker", Context.MODE_PRIVATE);

        session = pref.getInt("session", 0);
        scriptURLString = "http://tracker.example/log.php";

        user = pref.getString("user", null);
        // On first start no id is saved, so a random UUID prefixed "A_" is made and stored, and
        // later starts read the same value back.
        if (user == null) {
            user = "A_" + UUID.randomUUID().toString();

            // save user to prefs
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("user", user);
            editor.apply();
        }

        queue = Volley.newRequestQueue(context.getApplicationContext());
        queue.start();
    }

    public void newSession() {

        // The counter reads 0 when nothing is saved, so the first call stores 1.
        session++;
        SharedPreferences pref = context.getSharedPreferences("com.sampledev.vellafen.usertracker", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();// Storing integer
        editor.putInt("session", session);
        editor.apply();

    }

    public void logEvent(UTEventType type) {
    }

    public enum UTEventType {
        /// refresh
        UT_EVENT_TYPE_REFRESH(1),
        /// user open the review screen
        UT_EVENT_TYPE_REVIEW_SCREEN_PRESENTED(2),
        /// user has clicked the review button
        UT_EVENT_TYPE_REVIEW_BUTTON_HIT(3),
        /// user has clicked the email feedback button
        UT_EVENT_TYPE_EMAIL_BUTTON_HIT(4),
        /// user has clicked on the house ad
        UT_EVENT_TYPE_HOUSE_AD_CLICKED(5),
        /// map has been requested
        UT_EVENT_TYPE_MAP_REQUESTED(6),
        /// upgrade via restriction
        UT_EVENT_TYPE_UPGRADE_PAID_VIA_RESTRICTION(7);

        int id;

        UTEventType(int i) {
            id = i;
        }
    }

    public enum UTDevice {
        UT_DEVICE_ANDROID_PHONE_FREE(101),
        UT_DEVICE_ANDROID_PHONE_PAID(102),
        UT_DEVICE_ANDROID_TABLET_FREE(103),
        UT_DEVICE_ANDROID_TABLET_PAID(104);

        int id;

        UTDevice(int i) {
            id = i;
        }
    }

}
