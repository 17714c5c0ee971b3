/*
 * Launches MainActivity and waits until every station that StationController holds has both a
 * METAR and a TAF. If a dialog is showing, it prints the dialog's text and dismisses it; it then
 * prints the first screen's text and saves that screen as a PNG. Handling the dialog first keeps
 * it out of both the printout and the picture.
 */
package com.vellafen.stationweatherandroid;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.vellafen.controller.StationController;
import com.vellafen.model.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start command (README): launches the app against the stand-in server, prints what the first
 * screen shows once the weather has arrived, and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity activity = startMain();
        waitFor("the weather", () -> {
            for (Station s : StationController.getInstance().stations)
                if (s.metar == null || s.taf == null) return false;
            return true;
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("--- dialog ---\n" + screenText(dialog.getWindow().getDecorView()));
            dialog.dismiss();
            waitFor("the dialog to close", () -> true);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("--- first screen ---\n" + screenText(root));
        // The bitmap takes the decor view's laid-out size, so a view that has not been laid out
        // yet gives a zero width or height and createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("--- screenshot: target/screenshot.png ---");
    }
}
