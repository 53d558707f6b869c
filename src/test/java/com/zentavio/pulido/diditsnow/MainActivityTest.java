/*
 * Robolectric tests that drive MainActivity the way a user would: picking a place, fetching snow
 * totals, changing settings and using each menu item. Each test writes hourly snow records to a
 * temp file, which a local HTTP server from Start.startDarkSky rereads on every forecast request.
 * The test launches the activity, answers the place picker through the Start helpers, waits for
 * the background fetch with finishFetch, and then checks views, preferences, toasts and started
 * intents. Records must be written before the fetch that should see them. The view and menu
 * helpers only work after launch has set controller.
 */
package com.zentavio.pulido.diditsnow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import static com.zentavio.pulido.diditsnow.Start.answerPicker;
import static com.zentavio.pulido.diditsnow.Start.finishFetch;
import static com.zentavio.pulido.diditsnow.Start.placeResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Records and picks both use these coordinates, and the server matches records within 0.01
     * degrees, so every record written here belongs to the picked place.
     */
    private static final double LAT = 40.015;
    private static final double LNG = -105.2705;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Unix seconds; for example now = 7300 gives hour = 7300 - 100 = 7200. JUnit builds a new
     * instance for each test, so each test gets its own values.
     */
    private final long now = System.currentTimeMillis() / 1000;
    /** Start of the hour holding now. */
    private final long hour = now - now % 3600;
    private Path records;
    /**
     * Reassigned when a test restarts the server, so that stopDarkSky stops the instance that is
     * actually running.
     */
    private HttpServer darkSky;
    /**
     * Set by launch; text, clickMenu and openSettings all read the activity through it.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void startDarkSky() throws Exception {
        // A new empty file per test, so no snow is recorded anywhere until snow appends lines.
        records = Files.createTempFile("snow", ".txt");
        darkSky = Start.startDarkSky(records);
    }

    @After
    public void stopDarkSky() throws Exception {
        darkSky.stop(0);
        Files.delete(records);
    }

    private void snow(long hourStart, double inches) throws Exception {
        // One line in the server's format: latitude, longitude, start of the hour, inches.
        // Appending lets calls accumulate.
        Files.writeString(records, LAT + " " + LNG + " " + hourStart + " " + inches + "\n", StandardOpenOption.APPEND);
    }

    private MainActivity launch() {
        // setup runs create, start and resume, so the first-run welcome dialog is already showing
        // when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Launches with no place, presses the welcome dialog's OK and picks Boulder; waits for the fetch. */
    private MainActivity launchAndPick() throws Exception {
        launch();
        Start.pickFromWelcome(controller, "Boulder", LAT, LNG);
        // Waits for the background fetch that the pick started and applies its result, so callers
        // can read the totals directly.
        finishFetch();
        return controller.get();
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private static long fetches() {
        // Counts every progress dialog shown during the test, and the tests treat that count as
        // the number of fetches started.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
    }

    private static String date(long seconds) {
        // Formats Unix seconds as milliseconds in the default locale and zone, so it matches the
        // screen text only if the app uses the same pattern.
        return new SimpleDateFormat("EEE MMM dd hh:mm aa z").format(new Date(1000 * seconds));
    }

    private void clickMenu(int id) {
        shadowOf(controller.get()).clickMenuItem(id);
    }

    @Test
    public void launchShowsMainScreenAndWelcomeOpensPicker() {
        MainActivity activity = launch();
        assertEquals("Ad", text(R.id.adView));
        assertEquals(app.getString(R.string.NoPlace), text(R.id.CityState));
        assertEquals(app.getString(R.string.NoLatLong), text(R.id.LatLong));
        assertEquals("", text(R.id.TotalSnowAccum));
        ShadowAlertDialog welcome = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.Welcome), welcome.getTitle());
        assertEquals(app.getString(R.string.InitialDialog), welcome.getMessage().toString());

        // Pressing OK should open the place picker for a result; idle runs what the click posted
        // to the main looper before the request is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void pickedPlaceIsSavedAndShownSamePlaceAndCancelKeepIt() throws Exception {
        snow(hour - 3600, 0.5);
        MainActivity activity = launchAndPick();
        // The pick is saved to preferences as well as shown on screen.
        assertEquals("Boulder", Utilities.getPlaceNameFromPref(app));
        assertEquals(new LatLng(LAT, LNG), Utilities.getLatLngFromPref(app));
        assertEquals("Boulder", text(R.id.CityState));
        // Coordinates are shown with seven decimals each.
        assertEquals("40.0150000, -105.2705000", text(R.id.LatLong));
        assertEquals("0.500", text(R.id.TotalSnowAccum));

        // Recorded after the first fetch, so 0.500 staying on screen proves that neither
        // re-picking the same place nor cancelling fetched again.
        snow(hour - 7200, 1.0);
        activity.findViewById(R.id.EditLocationButton).performClick();
        answerPicker(controller, Activity.RESULT_OK, placeResult("Boulder", LAT, LNG));
        activity.findViewById(R.id.EditLocationButton).performClick();
        answerPicker(controller, Activity.RESULT_CANCELED, null);
        finishFetch();
        // Only the first pick's progress dialog was ever shown.
        assertEquals(1, fetches());
        assertEquals("0.500", text(R.id.TotalSnowAccum));
        assertEquals("Boulder", text(R.id.CityState));
    }

    @Test
    public void fetchSumsWholeHoursOfTheWindow() throws Exception {
        snow(hour - 24 * 3600, 1.0);        // holds the window start: partial, left out
        snow(hour - 23 * 3600, 0.5);        // yesterday, in the window
        snow(hour - 3600, 0.25);
        snow(hour, 0.125);                  // began before now
        snow(hour + 3600, 2.0);             // at or after now: left out
        launchAndPick();
        // 0.5 + 0.25 + 0.125 = 0.875; the 1.0 at the window start and the 2.0 after now are not
        // counted.
        assertEquals("0.875", text(R.id.TotalSnowAccum));
        assertEquals("in", text(R.id.SnowAccumUnits));
        // The shown date and the saved snow time are both the start of the 24-hour window.
        assertEquals(date(hour - 24 * 3600), text(R.id.dateTimeDisplay));
        assertEquals(hour - 24 * 3600, Utilities.getSnowTimeFromPref(app));
    }

    @Test
    public void fortyEightHoursReachBackTwoMoreDays() throws Exception {
        // Setting 2 is the 48-hour window: 0.5 + 0.25 = 0.75, and the 1.0 at hour - 48h is left
        // out as the window start.
        Utilities.setAccumHoursSettingToPref(app, 2);
        snow(hour - 48 * 3600, 1.0);
        snow(hour - 47 * 3600, 0.5);
        snow(hour - 30 * 3600, 0.25);
        launchAndPick();
        assertEquals("0.750", text(R.id.TotalSnowAccum));
        assertEquals(date(hour - 48 * 3600), text(R.id.dateTimeDisplay));
    }

    @Test
    public void serverDownShowsConnectionErrorAndRefreshFetchesWhenNothingShown() throws Exception {
        // With the server down, the fetch fails with a connection error toast and leaves both
        // fields empty.
        darkSky.stop(0);
        launchAndPick();
        assertEquals(app.getString(R.string.ConnectionError), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.TotalSnowAccum));
        assertEquals("", text(R.id.dateTimeDisplay));

        // Binds the app's port again; refresh fetches because nothing is shown yet.
        darkSky = Start.startDarkSky(records);
        snow(hour - 3600, 0.5);
        clickMenu(R.id.action_refresh);
        finishFetch();
        assertEquals("0.500", text(R.id.TotalSnowAccum));
    }

    @Test
    public void refreshFetchesOnlyOnceANewHourIsDue() throws Exception {
        launchAndPick();
        // Straight after a fetch no new hour is due, so refresh only toasts and no second progress
        // dialog appears.
        clickMenu(R.id.action_refresh);
        assertEquals(app.getString(R.string.noNewSnow), ShadowToast.getTextOfLatestToast());
        assertEquals(1, fetches());

        // Moving the saved snow time back one hour makes a new hour due, so the next refresh
        // fetches and picks up the new record.
        Utilities.setSnowTimeToPref(app, Utilities.getSnowTimeFromPref(app) - 3600);
        snow(hour - 3600, 0.5);
        clickMenu(R.id.action_refresh);
        finishFetch();
        assertEquals(2, fetches());
        assertEquals("0.500", text(R.id.TotalSnowAccum));
    }

    private Settings openSettings() {
        clickMenu(R.id.action_settings);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
        // Pauses the main screen as leaving it would, so controller.resume later acts as returning
        // from settings.
        controller.pause();
        return Robolectric.buildActivity(Settings.class, intent).setup().get();
    }

    @Test
    public void settingsSaveOnBackAndMainScreenConvertsOrFetches() throws Exception {
        snow(hour - 3600, 0.5);
        snow(hour - 40 * 3600, 1.0);
        launchAndPick();
        Settings settings = openSettings();
        Spinner hours = settings.findViewById(R.id.AccumHoursSpinner);
        Spinner units = settings.findViewById(R.id.UnitsSpinner);
        // Position 1 is the default hours choice and position 0 the default unit.
        assertEquals(1, hours.getSelectedItemPosition());
        assertEquals(0, units.getSelectedItemPosition());
        units.setSelection(1);
        // Back saves the spinner choices to preferences before Settings finishes.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertEquals(1, Utilities.getUnitsSettingFromPref(app));
        controller.resume();
        // A unit change alone is converted locally: 0.5 in × 2.54 = 1.270 cm, and the fetch count
        // stays at 1.
        assertEquals(String.format("%.3f", 0.5 * 2.54), text(R.id.TotalSnowAccum));
        assertEquals("cm", text(R.id.SnowAccumUnits));
        assertEquals(1, fetches());

        settings = openSettings();
        units = settings.findViewById(R.id.UnitsSpinner);
        assertEquals(1, units.getSelectedItemPosition());
        units.setSelection(0);
        ((Spinner) settings.findViewById(R.id.AccumHoursSpinner)).setSelection(2);
        settings.onBackPressed();
        controller.resume();
        finishFetch();
        // Changing the hours to position 2 fetches again, now including the 1.0 from 40 hours
        // back: 0.5 + 1.0 = 1.500 in.
        assertEquals(2, fetches());
        assertEquals("1.500", text(R.id.TotalSnowAccum));
        assertEquals("in", text(R.id.SnowAccumUnits));
    }

    @Test
    @Config(qualifiers = "de")
    public void unitsChangeWithCommaDecimalsAndFailedFetchKeepsShownUnit() throws Exception {
        snow(hour - 3600, 0.5);
        launchAndPick();
        Utilities.setUnitsSettingToPref(app, 1);
        controller.pause().resume();
        // Under the German locale the decimal mark is a comma: 0.5 × 2.54 shows as 1,270.
        assertEquals("1,270", text(R.id.TotalSnowAccum));
        assertEquals("cm", text(R.id.SnowAccumUnits));

        Utilities.setUnitsSettingToPref(app, 0);
        // Makes a fetch due while the server is down, so the unit change back to inches comes with
        // a failed fetch.
        Utilities.setSnowTimeToPref(app, Utilities.getSnowTimeFromPref(app) - 3600);
        darkSky.stop(0);
        controller.pause().resume();
        finishFetch();
        assertEquals(app.getString(R.string.ConnectionError), ShadowToast.getTextOfLatestToast());
        // After the failure the screen keeps the last total and its unit, in cm, even though
        // inches are now saved.
        assertEquals("1,270", text(R.id.TotalSnowAccum));
        assertEquals("cm", text(R.id.SnowAccumUnits));
    }

    @Test
    public void rotationDuringFetchLeavesItToTheNewScreen() throws Exception {
        snow(hour - 3600, 0.5);
        CountDownLatch hold = new CountDownLatch(1);
        // AsyncTask's serial executor runs one task at a time in order, so this blocking task
        // holds back the fetch queued by the pick until after the activity is recreated.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { hold.await(); } catch (InterruptedException e) { }
        });
        launch();
        Start.pickFromWelcome(controller, "Boulder", LAT, LNG);
        MainActivity old = controller.get();
        controller.recreate();
        hold.countDown();
        finishFetch();
        // The destroyed activity is never updated; only the recreated one shows the result.
        assertEquals("", ((TextView) old.findViewById(R.id.TotalSnowAccum)).getText().toString());
        assertEquals("0.500", text(R.id.TotalSnowAccum));
    }

    @Test
    public void helpShowsHelpText() {
        launch();
        clickMenu(R.id.action_help);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.HelpText), shadowOf(help).getTitle());
        assertEquals(app.getString(R.string.help_text), shadowOf(help).getMessage().toString());
        assertEquals(app.getString(R.string.OKText), help.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void aboutShowsClickableLinks() {
        launch();
        clickMenu(R.id.action_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_name), shadowOf(about).getTitle());
        TextView message = about.findViewById(android.R.id.message);
        // The about text must hold URL spans and a link movement method so that its links respond
        // to taps.
        assertTrue(((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length > 0);
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
    }

    private AlertDialog bugReport() {
        clickMenu(R.id.action_bug);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void bugReportMailsAndCloses() {
        launch();
        bugReport().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK should start a send intent addressed to the app's email with a subject built from the
        // app name, then finish the activity.
        Intent mail = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(app.getString(R.string.myemail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(app.getString(R.string.app_name) + " - BugReporting", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void bugReportWithoutMailAppToastsAndCancelOnlyCloses() {
        launch();
        // Makes Robolectric resolve started intents; with no mail app registered, the send intent
        // fails, so a toast appears and the activity stays open.
        shadowOf(app).checkActivities(true);
        AlertDialog dialog = bugReport();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.NoEmail), ShadowToast.getTextOfLatestToast());
        assertFalse(controller.get().isFinishing());

        dialog = bugReport();
        // Cancel only dismisses the dialog: nothing is started and the activity stays open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void reviewOpensStoreElseWebPage() {
        launch();
        clickMenu(R.id.action_review);
        // Without checkActivities the store intent is started unresolved.
        assertEquals("market://details?id=com.zentavio.pulido.diditsnow", shadowOf(controller.get()).getNextStartedActivity().getDataString());

        String web = "https://play.google.com/store/apps/details?id=com.zentavio.pulido.diditsnow";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser for just this web intent; once activities are checked, the store
        // link no longer resolves and the web page is started instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(app).checkActivities(true);
        clickMenu(R.id.action_review);
        assertEquals(web, shadowOf(controller.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void poweredByOpensDarkSkyPage() {
        MainActivity activity = launch();
        activity.findViewById(R.id.PoweredBy).performClick();
        // Tapping the PoweredBy view opens the DarkSky page in a VIEW intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://darksky.net/poweredby/", intent.getDataString());
    }
}
