package com.zentavio.pulido.diditsnow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import darksky.DarkSkyStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part and no more. It starts the DarkSky stand-in on the app's port
 * with -Drecords (none: no snow anywhere), launches MainActivity as the launcher would and, given
 * -Dplace="name|lat|lng", presses the welcome dialog's OK and answers the place picker with that
 * place. It then prints what the screen shows and saves target/screen.png.
 * mvn test -Dtest=Start -Dplace="Boulder|40.015|-105.2705" -Drecords=snow.txt
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        HttpServer darkSky = startDarkSky(Path.of(System.getProperty("records", "/dev/null")));
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            String place = System.getProperty("place");
            if (place != null) {
                String[] parts = place.split("\\|");
                pickFromWelcome(controller, parts[0], Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
            }
            finishFetch();
            show(controller.get());
        } finally {
            darkSky.stop(0);
        }
    }

    static HttpServer startDarkSky(Path records) throws Exception {
        Uri url = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.darkSkyURLStart));
        return DarkSkyStandIn.start(url.getPort(), records);
    }

    /** The result the picker stand-in reads back with PlaceAutocomplete.getPlace. */
    static Intent placeResult(String name, double latitude, double longitude) {
        return new Intent().putExtra("name", name).putExtra("latitude", latitude).putExtra("longitude", longitude);
    }

    /** Presses the first-run welcome dialog's OK, which opens the picker, and picks the place. */
    static void pickFromWelcome(ActivityController<MainActivity> controller, String name, double latitude, double longitude) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answerPicker(controller, Activity.RESULT_OK, placeResult(name, latitude, longitude));
    }

    /** Answers the activity's pending picker request, as the picker would, pausing the activity meanwhile. */
    static void answerPicker(ActivityController<MainActivity> controller, int resultCode, Intent result) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        controller.pause();
        shadowOf(controller.get()).receiveResult(request, resultCode, result);
        controller.resume();
    }

    /** Waits for the AsyncTask started so far, then runs its onPostExecute on the main looper. */
    static void finishFetch() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(Activity activity) throws Exception {
        printTexts(activity.findViewById(android.R.id.content));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
            System.out.println("dialog: " + alert.getTitle() + " / " + alert.getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }

    private static void printTexts(View view) {
        if (view instanceof TextView) {
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
