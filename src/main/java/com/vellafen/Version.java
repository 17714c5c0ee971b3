package com.vellafen;

import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

/**
 * Holds build and device flags read across the app. DEVICE_TABLET is only accurate after setDevice
 * has run.
 */
public final class Version {
    public static boolean LITE = true;
    
    public static boolean DEVICE_TABLET = false;
    public static final boolean DEBUG = false;
    
    public static void setDevice(AppCompatActivity activity) {
    
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixel = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        // The shorter side in dp from the physical horizontal dpi, so a phone in landscape stays
        // a phone. For example, 1200 px at xdpi 320 gives a scale of 2.0 and 600 dp, which counts
        // as a tablet.
        double scaleFactor = metrics.xdpi / 160.0;
        double widthDp = Math.min(widthPixel, heightPixels) / scaleFactor;
    
        if ((int)widthDp >= 600) {
            DEVICE_TABLET = true;
        } else {
            DEVICE_TABLET = false;
        }
    }
    
}
