/*
 * Shows how much snow fell at a saved place over a chosen number of hours, using hourly Dark Sky
 * data. A place picked through PlaceAutocomplete is saved in preferences. DarkSkyJsonTask reads it
 * back, downloads one to three hourly blocks with getJSONforSNOW, sums them through
 * parseJSONforSnow and parseDarkSkyHourlyArray, then shows the total and the report time. onResume
 * prompts for a place, only converts the shown number to new units, or fetches again, guided by
 * newSnowDataNeeded and the report time saved after each successful fetch. isReturned carries
 * state from onActivityResult into the next onResume.
 */
package com.zentavio.pulido.diditsnow;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.JsonReader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code for the place picker; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    /**
     * Centimetres per inch; Dark Sky totals are kept in inches and converted to cm only for
     * display.
     */
    private static final double INCH2CMFACTOR = 2.54;
    /**
     * Three decimals, e.g. 3.81 shows as 3.810; onResume parses this text back to convert units,
     * so it must stay readable by Scanner in the same locale.
     */
    private static final String SNOWACCUMFORMAT = "%.3f";
    /**
     * 86400 seconds; doInBackground uses it to move its request time back by one day and then two.
     */
    private static final int SECONDSINDAY = 60*60*24;
    public static final String PREFS_NAME = "DidItSnowPrefs";

    private TextView dateTimeDisplay;
    private TextView totalSnowAccumDisplay;
    private TextView snowAccumUnits;
    private ProgressDialog pd;
    /**
     * Task whose onPreExecute ran most recently; onDestroy cancels it.
     */
    private DarkSkyJsonTask darkSkyTask;
    /**
     * True from a successful return from the place picker to the end of the next onResume, so that
     * onResume neither fetches nor prompts a second time; Android delivers onActivityResult before
     * onResume.
     */
    private boolean isReturned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().setRequestAgent("android_studio:ad_template").build();
        mAdView.loadAd(adRequest);

        ImageButton myButton = findViewById(R.id.EditLocationButton);
        myButton.setOnClickListener(this);
        TextView myTextView = findViewById(R.id.PoweredBy);
        myTextView.setOnClickListener(this);

        dateTimeDisplay = findViewById(R.id.dateTimeDisplay);
        totalSnowAccumDisplay = findViewById(R.id.TotalSnowAccum);
        snowAccumUnits = findViewById(R.id.SnowAccumUnits);
        isReturned = false;
        // An empty snow total means nothing has been shown yet; onResume and the refresh menu item
        // fetch whenever they see it.
        dateTimeDisplay.setText("");
        totalSnowAccumDisplay.setText("");

        // Fills the place labels from preferences if a place was saved earlier.
        updatePlaceDisplay();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);

                String placeName = place.getName().toString();
                LatLng latlng = place.getLatLng();

                // The saved values are compared with the picked place so that picking the same
                // place again starts no download.
                LatLng origLatLng = Utilities.getLatLngFromPref(this);
                String origPlace = Utilities.getPlaceNameFromPref(this);

                // Set even when the place is unchanged, so the onResume that follows neither
                // fetches nor shows the welcome dialog; a cancelled picker leaves it false.
                isReturned = true;

                    // place was set, but different
                if (!latlng.equals(origLatLng)||(!origPlace.equals(placeName))){
                    // Saved before the task starts because doInBackground reads the coordinates
                    // back from preferences.
                    Utilities.setPlaceNameToPref(this,placeName);
                    Utilities.setLatLngToPref(this,latlng);
                    updatePlaceDisplay();
                    new DarkSkyJsonTask().execute();
                }

             }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_settings:
                Intent intent = new Intent(MainActivity.this, Settings.class);
                startActivity(intent);
                break;
            case R.id.action_refresh:
                // Fetches only when nothing is shown or newSnowDataNeeded finds the saved report
                // time stale; otherwise a toast says there is no new snow.
                if (totalSnowAccumDisplay.getText().equals("")||newSnowDataNeeded()) {
                    new DarkSkyJsonTask().execute();
                } else {
                    Toast.makeText(this,getResources().getString(R.string.noNewSnow),Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.action_help:
                AlertDialog.Builder confirm = new AlertDialog.Builder(this);
                confirm.setPositiveButton(android.R.string.ok, null).setTitle(getText(R.string.HelpText).toString()).setMessage(getText(R.string.help_text).toString());
                confirm.setPositiveButton(getText(R.string.OKText).toString(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            case R.id.action_about:
                SpannableString s = new SpannableString(getText(R.string.about_info).toString());
                // Turns web addresses and similar text in the about string into clickable spans.
                Linkify.addLinks(s, Linkify.ALL);
                AlertDialog.Builder confirmAbout = new AlertDialog.Builder(this);
                AlertDialog myDialog = confirmAbout.setPositiveButton(android.R.string.ok, null).setTitle(getText(R.string.app_name).toString()).
                        setMessage(s).
                        setPositiveButton(getText(R.string.OKText).toString(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();    }}).show();
                // The message view exists only after show(), so it is looked up here; the movement
                // method makes taps on the links open them.
                TextView myText = myDialog.findViewById(android.R.id.message);
                myText.setMovementMethod(LinkMovementMethod.getInstance());
                break;
            case R.id.action_bug:
                AlertDialog.Builder confirmBugReport = new AlertDialog.Builder(this);
                AlertDialog myMessage = confirmBugReport.setPositiveButton(android.R.string.ok, null).
                        setTitle(getText(R.string.ReportBugTitle).toString()).
                        setMessage(getText(R.string.report_bug_text).toString()).
                        setPositiveButton(getText(R.string.OKText).toString(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The single recipient comes from a string resource; the subject
                                // is the app name plus the bug-reporting text.
                                String[] myAddresses = {getString(R.string.myemail)};
                                Intent myIntent = new Intent(Intent.ACTION_SEND);
                                myIntent.setData(Uri.parse("mailto:"));
                                myIntent.setType("text/plain");
                                myIntent.putExtra(Intent.EXTRA_EMAIL, myAddresses);
                                myIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)+" - "+getString(R.string.BugReporting));
                                // On success this screen finishes; when no app can send the
                                // message, the toast shows and the screen stays.
                                try {
                                    startActivity(myIntent);
                                    finish();
                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(MainActivity.this, getString(R.string.NoEmail), Toast.LENGTH_SHORT).show();
                                }
                                dialog.dismiss();
                            }
                        }
                        ).setNegativeButton(getText(R.string.CancelText).toString(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }
                        ).show();
                break;
            case R.id.action_review:
                // Opens the store listing through its market scheme; when no app handles that
                // scheme, the same listing opens through the web address.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.zentavio.pulido.diditsnow"))
                    );
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.zentavio.pulido.diditsnow"))
                    );
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume(){
        super.onResume();
            // get existing preference settings
        String placeFromPref = Utilities.getPlaceNameFromPref (this);
        String currUnits = snowAccumUnits.getText().toString();
        // Two-character units label from settings, e.g. "cm", compared below with the label now on
        // screen.
        String unitsPrefs = getUnitsSetting2Char();

            // skip when returning from the place search
        if (!isReturned){
            // An empty saved name means no place was ever picked; the welcome dialog's OK button
            // clicks the location button, which opens the picker.
            if (placeFromPref.equals("")){
                    SpannableString s = new SpannableString(getText(R.string.InitialDialog).toString());
                    AlertDialog.Builder confirm = new AlertDialog.Builder(this);
                    AlertDialog myAlert = confirm.setPositiveButton(android.R.string.ok, null).setTitle(getText(R.string.Welcome).toString()).setMessage(s).
                            setPositiveButton(getText(R.string.OKText).toString(), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    findViewById(R.id.EditLocationButton).performClick();
                                }
                            }).show();
                    // Looked up after show() so the dialog's message view exists; this makes links
                    // in the welcome text tappable.
                    TextView myText1 = myAlert.findViewById(android.R.id.message);
                    myText1.setMovementMethod(LinkMovementMethod.getInstance());
             } else if (!totalSnowAccumDisplay.getText().equals("")&&!newSnowDataNeeded()){
                if (!currUnits.equals(unitsPrefs)){
                    snowAccumUnits.setText(unitsPrefs);
                    // Read back in the default locale that String.format wrote it in.
                    double currSnowAccum = new Scanner(totalSnowAccumDisplay.getText().toString()).nextDouble();
                    // Only two units are handled: a number labelled cm becomes inches and anything
                    // else becomes cm, e.g. 2.540 cm becomes 1.000 and 1.000 in becomes 2.540.
                    if (currUnits.equals("cm")) {
                        currSnowAccum =  currSnowAccum  /  INCH2CMFACTOR;
                    } else {
                        currSnowAccum =  currSnowAccum  *  INCH2CMFACTOR;
                    }
                    // if conversion between units update on the display
                    totalSnowAccumDisplay.setText(String.format(SNOWACCUMFORMAT,currSnowAccum));
                }
            } else{
                // Nothing is shown yet or the data is stale, so a new download starts.
                new DarkSkyJsonTask().execute();
            }
        }
        // Cleared here so that only the one onResume after the picker is skipped.
        isReturned = false;
    }

    @Override
    protected void onDestroy() {
        // A download still running belongs to this screen; a recreated screen fetches again in
        // onResume, as nothing is shown yet.
        if (darkSkyTask != null) {darkSkyTask.cancel(true);}
        // Dismissing before the activity goes away keeps the dialog's window from outliving it.
        if (pd != null && pd.isShowing()) {pd.dismiss();}
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Opens the place search as an overlay; its result arrives in onActivityResult under
        // PLACE_AUTOCOMPLETE_REQUEST_CODE.
        if (v.getId() == R.id.EditLocationButton) {
            try {
                Intent intent =
                        new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                                .build(this);
                startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
            } catch (GooglePlayServicesRepairableException e) {
                Toast.makeText(this, getString(R.string.NoPlayServices), Toast.LENGTH_LONG).show();
            } catch (GooglePlayServicesNotAvailableException e) {
                Toast.makeText(this, getString(R.string.NoPlayServices), Toast.LENGTH_LONG).show();
            }
        }
        // The attribution text opens the Dark Sky powered-by page in a viewer app.
        if (v.getId() == R.id.PoweredBy){
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://darksky.net/poweredby/"))
            );
        }
    }

    /**
     * Runs one download-and-parse cycle: no parameters are read, no progress is published, and the
     * result holds inches plus a report time that is negative on failure.
     */
    private class DarkSkyJsonTask extends AsyncTask<String, String, DataParseDarkSky>  {

         // shows a non-cancelable progress dialog while working in background
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Recorded so onDestroy can cancel this run; a later task overwrites it.
            darkSkyTask = this;
            pd = new ProgressDialog(MainActivity.this);
            pd.setMessage(getText(R.string.connectingMessage));
            // Not cancelable, so the user waits for onPostExecute, the only place that dismisses
            // it.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected DataParseDarkSky doInBackground(String... params) {
                // connection to DarkSky API
            LatLng latlng = Utilities.getLatLngFromPref(MainActivity.this);
            // The path is the key, then latitude,longitude, then a trailing comma to which each
            // request appends a Unix time.
            String baseURL = getText(R.string.darkSkyURLStart).toString()+getText(R.string.darkSkyKey).toString()+"/"+String.valueOf(latlng.latitude)+","+String.valueOf(latlng.longitude)+",";
            String queryURL = "?exclude="+getText(R.string.darkSkyURLExclude);

                // start and end time for the accumulation period
            Long darkSkyStartTime = Math.round((System.currentTimeMillis() - TimeUnit.HOURS.toMillis(getAccumHoursValue())) / 1000.0);
            Long darkSkyEndTime = Math.round(System.currentTimeMillis() / 1000.0);

            // The first request names the window end; the requests below name times one and two
            // days earlier.
            String url = baseURL + String.valueOf(darkSkyEndTime)+ queryURL;
            String jsonSnow = getJSONforSNOW(url);
            double totalSnowAccumInch;
            long timeSnowReportedInSeconds;

            if(jsonSnow != null) {
                DataParseDarkSky darkSkySnow = parseJSONforSnow(jsonSnow, darkSkyStartTime, darkSkyEndTime);
                totalSnowAccumInch = darkSkySnow.snowAccumInch;
                timeSnowReportedInSeconds = darkSkySnow.dateTimeInSec;
                // A negative time means the window start lies before the first hour of this block,
                // so the previous day is fetched and its hours inside the window are added to the
                // total.
                if (timeSnowReportedInSeconds<0) {
                    url = baseURL + String.valueOf(darkSkyEndTime-SECONDSINDAY)+ queryURL;
                    jsonSnow = getJSONforSNOW(url);
                    // If this download fails, the negative time from the block before is kept, so
                    // onPostExecute reports an error.
                    if(jsonSnow != null) {
                        darkSkySnow = parseJSONforSnow(jsonSnow, darkSkyStartTime, darkSkyEndTime);
                        totalSnowAccumInch = totalSnowAccumInch + darkSkySnow.snowAccumInch;
                        timeSnowReportedInSeconds = darkSkySnow.dateTimeInSec;
                        // The start is still earlier than this block, so a third block two days
                        // back is fetched; e.g. a 48-hour window can need blocks for today,
                        // yesterday and the day before.
                        if (timeSnowReportedInSeconds<0) {
                            url = baseURL + String.valueOf(darkSkyEndTime-SECONDSINDAY*2)+ queryURL;
                            jsonSnow = getJSONforSNOW(url);
                            if(jsonSnow != null) {
                                darkSkySnow = parseJSONforSnow(jsonSnow, darkSkyStartTime, darkSkyEndTime);
                                totalSnowAccumInch = totalSnowAccumInch + darkSkySnow.snowAccumInch;
                                timeSnowReportedInSeconds = darkSkySnow.dateTimeInSec;
                                // Three blocks still do not reach the window start, so the partial
                                // sum is dropped and the negative time makes onPostExecute report
                                // an error.
                                if (timeSnowReportedInSeconds<0) {
                                    totalSnowAccumInch = 0;
                                }
                            }
                        }
                    }
                }
            } else{
                // The download failed; onPostExecute treats the negative time as a connection
                // error.
                totalSnowAccumInch = 0;
                timeSnowReportedInSeconds = -1;
            }
            
            return (new DataParseDarkSky(timeSnowReportedInSeconds,totalSnowAccumInch));
        }

        @Override
        protected void onPostExecute(DataParseDarkSky myDataParseDarkSky) {
            double totalSnowAccumInch = myDataParseDarkSky.snowAccumInch;
            long timeSnowReportedInSeconds = myDataParseDarkSky.dateTimeInSec;
            super.onPostExecute(myDataParseDarkSky);

                // removes the progress dialogue
            if (pd.isShowing()) {
                pd.dismiss();
            }

            String prefUnits = getUnitsSetting2Char();
                // update the latest snow accumulation, if something found
            if (timeSnowReportedInSeconds>=0){
                double snowAccum;
                if (prefUnits.equals("cm")){
                    // Totals arrive in inches; e.g. 1.5 in becomes 3.81 and shows as 3.810.
                    snowAccum = totalSnowAccumInch * INCH2CMFACTOR;
                } else {
                    snowAccum = totalSnowAccumInch;
                }
                totalSnowAccumDisplay.setText(String.format(SNOWACCUMFORMAT,snowAccum));
                // Seconds times 1000 in long arithmetic gives the milliseconds that Date expects.
                Date timeSnowReported = new Date(1000 * timeSnowReportedInSeconds);
                // Weekday, month, day, 12-hour time, AM/PM marker and zone, in the device's
                // default locale and time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd hh:mm aa z");
                String date = dateFormat.format(timeSnowReported);
                dateTimeDisplay.setText(date);
                    // set last snow time so future refreshes only done once per hour
                Utilities.setSnowTimeToPref(MainActivity.this,timeSnowReportedInSeconds);
                // The label matches the units the number was just converted to; on a failure the
                // shown number keeps its old units, and so does the label.
                snowAccumUnits.setText(prefUnits);
            } else {
                Toast.makeText(MainActivity.this,getResources().getString(R.string.ConnectionError),Toast.LENGTH_LONG).show();
            }
            if (pd.isShowing()) {pd.dismiss();}
        }
    }

    /**
     * Downloads the whole response body as text and returns null on a malformed address or any I/O
     * failure; getInputStream throws IOException for HTTP error statuses, so those also give null.
     */
    private String getJSONforSNOW(String url){
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        try {
            URL connectURL = new URL(url);
            urlConnection = (HttpURLConnection) connectURL.openConnection();
            // Five seconds each for connecting and for every read, so a dead network ends the task
            // instead of keeping the dialog open.
            urlConnection.setConnectTimeout(5 * 1000);
            urlConnection.setReadTimeout(5 * 1000);
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder buffer = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
            {
                buffer.append(line);
                // readLine strips line endings, so one newline is added back after each line.
                buffer.append("\n");
            }

            return buffer.toString();

        }
        catch(MalformedURLException e){
            return null;
        }
        catch(IOException e){
            return null;
        }
        finally{
            // Runs after either return path, so the connection is released whether the read
            // finished or failed.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (reader != null){
                try{
                    reader.close();
                }
                catch (final IOException e){
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Walks an hourly data array, summing precipAccumulation for hours whose time is in
     * [startTime, endTime), and picks a report time. That time is the hour at or before startTime
     * when the block spans it, -1 when startTime precedes the first hour, and the last hour read
     * when startTime is at or after it. With hours 0, 3600 and 7200 and startTime 5000, it returns
     * 3600, and only the 7200 hour is summed, provided it is before endTime.
     */
    private DataParseDarkSky parseDarkSkyHourlyArray(JsonReader reader, Long startTime, Long endTime){
        double totalSnowAccum = 0.0;
        // -1 before the first hour, so a startTime earlier than that hour records -1 as the report
        // time.
        long prevHourDateTime =-1;
        long finalTimeChecked=-1;
        // 0 means no report time has been chosen yet; it is replaced after the loop.
        long dateTime = 0;
        try {
            reader.beginArray();
            while (reader.hasNext()){
                reader.beginObject();
                // Reset for each hour, so an hour without precipAccumulation adds nothing.
                double hourSnowAccum = 0.0;
                long time;
                while (reader.hasNext()){
                    String name = reader.nextName();
                    switch (name) {
                        case "time":
                            time = reader.nextLong(); // Unix time (GMT)
                            // True only when startTime is at or after the previous hour and before
                            // this one; for the first hour the previous value is -1.
                            if ((startTime >= prevHourDateTime)&&(startTime < time)) {
                                dateTime = prevHourDateTime;
                            }
                            prevHourDateTime = time;
                            break;
                        case "precipAccumulation":
                            hourSnowAccum = reader.nextDouble(); // inches
                            break;
                        default:
                            reader.skipValue();
                            break;
                    }
                }
                reader.endObject();
                // Summing waits until the object ends because time and precipAccumulation can
                // appear in either order.
                finalTimeChecked = prevHourDateTime;
                if ((finalTimeChecked >= startTime) && (finalTimeChecked < endTime)) {
                    totalSnowAccum += hourSnowAccum;
                }
            }
            reader.endArray();
        }
        catch (IOException e){
            // keep what was read before the failure
            finalTimeChecked = prevHourDateTime;
        }
        // No pair of hours bracketed startTime, so the last hour read is used; it stays -1 only
        // when no hour was read.
        if (dateTime==0) {dateTime=finalTimeChecked;}

        return (new DataParseDarkSky(dateTime,totalSnowAccum));
    }

    /**
     * Finds hourly.data in the response and hands it to parseDarkSkyHourlyArray, skipping every
     * other member at both levels.
     */
    private DataParseDarkSky parseJSONforSnow(String myJSON,Long startTime, Long endTime){

        JsonReader reader = new JsonReader(new StringReader(myJSON));

        // Returned as is when no hourly data array is found: time 0 and no snow.
        DataParseDarkSky myDataParseDarkSky = new DataParseDarkSky(0L,0.0);

        try {
            reader.beginObject();
            while (reader.hasNext()){
                String name = reader.nextName();
                switch (name) {
                    case "hourly":
                        reader.beginObject();
                        while (reader.hasNext()){
                            String name2 = reader.nextName();
                            switch (name2) {
                                case "data":
                                    myDataParseDarkSky = parseDarkSkyHourlyArray(reader, startTime, endTime);
                                    break;
                                default:
                                    reader.skipValue();
                                    break;
                            }
                        }
                        reader.endObject();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        }
        catch (IOException e){

        }
        // After a read error, whatever was parsed before it is returned.
        return myDataParseDarkSky;
    }

    /**
     * Compares the saved report time with the current window start: timeSinceSnow is now, minus
     * the chosen hours, minus the saved time. With a window start of 10:20 and a saved hour of
     * 10:00 it is 1200 s, so no fetch; with a start of 11:05 it is 3900 s and a fetch is due. A
     * negative value, such as after a longer accumulation period is chosen, also asks for a fetch.
     */
    private boolean newSnowDataNeeded(){
        Long timeNowInSeconds = Math.round(System.currentTimeMillis() / 1000.0);
        long snowTime = Utilities.getSnowTimeFromPref(this);
        long timeSinceSnow = timeNowInSeconds-getAccumHoursValue()*3600 - snowTime;
            // return true if checking for snow for the first time
            // or if this is an update in the hourly data
        return (timeSinceSnow >= 3600) || (timeSinceSnow < 0);
    }

    /**
     * Settings store an index; the matching entry of the AccumHours string array is parsed as the
     * number of hours.
     */
    private int getAccumHoursValue(){
        int accumHoursPrefSetting = Utilities.getAccumHoursSettingFromPref(this);
        String[] accumHoursArray = getResources().getStringArray(R.array.AccumHours);
        return Integer.valueOf(accumHoursArray[accumHoursPrefSetting]);
    }

    private void updatePlaceDisplay(){
        TextView placeName = findViewById(R.id.CityState);
        TextView latLngText = findViewById(R.id.LatLong);
        LatLng latlng = Utilities.getLatLngFromPref(this);
        // Seven decimals in the default locale, e.g. 12.5 becomes 12.5000000.
        String myLatLongPlace = String.format("%.7f",latlng.latitude)+", "+String.format("%.7f",latlng.longitude);
        String prefPlaceName = Utilities.getPlaceNameFromPref(this);
        // With no saved name, both labels keep their current text.
        if (!prefPlaceName.equals("")){
            latLngText.setText(myLatLongPlace);
            placeName.setText(prefPlaceName);
        }
    }

    private String getUnitsSetting2Char(){
        int prefUnits = Utilities.getUnitsSettingFromPref(this);
        String[] unitsInArray = getResources().getStringArray(R.array.Units);
        // Settings store an index into the Units array; the first two characters of that entry,
        // e.g. "cm", are what the rest of the class compares.
        return unitsInArray[prefUnits].substring(0,2);
    }

}
