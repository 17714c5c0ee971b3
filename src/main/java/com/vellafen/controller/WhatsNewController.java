/*
 * Shows a one-time "What's New" dialog: the constructor reads the last shown version from the
 * shared settings preferences and, when it is below VERSION or display is forced, shows the dialog
 * and stores VERSION.
 */
package com.vellafen.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

public class WhatsNewController {

    private int shownVersion;
    private Context context;
    private static String WHATS_NEW_MESSAGE = "This update fixes problems with the weather loader.";
    private static int VERSION = 27; // the what's new message of each version is shown once, unless display is forced

    public WhatsNewController(Context appContext, boolean forceDisplay) {
        context = appContext;
        read();
        // Example: a stored 26 shows the dialog and stores 27; a stored 27 shows nothing unless
        // forceDisplay is true.
        if(shownVersion < VERSION || forceDisplay) {
            displayWhatsNew();
            shownVersion = VERSION;
            write();
        }
    }

    private void write() {
        SharedPreferences prefs = context.getSharedPreferences("com.vellafen.settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("shownversion", shownVersion);
        edit.apply();
    }

    private void read() {
        SharedPreferences prefs = context.getSharedPreferences("com.vellafen.settings", Context.MODE_PRIVATE);
        // A missing key reads as 0, so a first run always shows the dialog.
        shownVersion = prefs.getInt("shownversion", 0);
    }

    private void displayWhatsNew() {

        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle("What's New");
        adb.setMessage(WHATS_NEW_MESSAGE);
        // The empty listener only supplies the OK button; clicking a dialog button dismisses it.
        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        adb.setIcon(android.R.drawable.ic_dialog_info);
        adb.show();
    }

}
