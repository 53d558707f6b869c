/*
 * Shows two spinners preset from stored preferences and writes their selected positions back when
 * the user leaves through the action bar or the back button. The spinner index itself is what gets
 * stored, so the order of entries in each spinner fixes the meaning of the saved numbers. The ad
 * banner is requested on creation and has no further role.
 */
package com.zentavio.pulido.diditsnow;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Settings extends AppCompatActivity {

    private Spinner hoursSpinner;
    private Spinner unitsSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .setRequestAgent("android_studio:ad_template").build();
        mAdView.loadAd(adRequest);
        hoursSpinner = findViewById(R.id.AccumHoursSpinner);
        int accumHours = Utilities.getAccumHoursSettingFromPref(this);
        // The stored value is a spinner position; with nothing saved the getter returns 1, so the
        // second entry is preselected.
        hoursSpinner.setSelection(accumHours);
        unitsSpinner = findViewById(R.id.UnitsSpinner);
        int units = Utilities.getUnitsSettingFromPref(this);
        unitsSpinner.setSelection(units);
        ActionBar actionbar = getSupportActionBar();
        // If the activity has no action bar, actionbar is null, the resulting exception is
        // swallowed, and the screen opens without an up arrow.
        try {
            actionbar.setHomeButtonEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowHomeEnabled(true);
        }catch(Exception e){}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, not only the home arrow, saves and closes the screen.
        saveSettings();
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Saving runs before finish and super so the choices are stored while the spinners are
        // still readable.
        saveSettings();
        finish();
        super.onBackPressed();
    }

    private void saveSettings() {
        Utilities.setAccumHoursSettingToPref(this, hoursSpinner.getSelectedItemPosition());
        Utilities.setUnitsSettingToPref(this, unitsSpinner.getSelectedItemPosition());
    }
}
