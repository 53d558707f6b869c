/*
 * Static getters and setters over one private SharedPreferences file, "DidItSnowPrefs", each
 * pairing a key with a default that the getter returns when the key was never written. Settings
 * reads and writes the hours and units positions here. Coordinates are kept as the raw 64-bit
 * pattern of each double in long entries, because SharedPreferences has no double type and a float
 * would lose precision. Every setter uses apply, so the in-memory value changes at once and a
 * following getter sees it, while the disk write happens in the background.
 */
package com.zentavio.pulido.diditsnow;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

public class Utilities {

    /*
    Hourly Accumulation Preferences
     */
    public static int getAccumHoursSettingFromPref(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("DidItSnowPrefs", Context.MODE_PRIVATE);
        // Default 1 when "SaveHours" has never been written.
        return sharedPref.getInt("SaveHours", 1);
    }

    public static void setAccumHoursSettingToPref(Context context, int hours) {
        SharedPreferences.Editor settingsEditor = context.getSharedPreferences("DidItSnowPrefs", Context.MODE_PRIVATE).edit();
        settingsEditor.putInt("SaveHours", hours);
        settingsEditor.apply();
    }

    /*
    Place Location
     */
    public static LatLng getLatLngFromPref(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("DidItSnowPrefs", Context.MODE_PRIVATE);
        // The default goes through the same bit encoding as stored values, so longBitsToDouble
        // turns it back into 181.0 when no location was saved. 181 is outside both the latitude
        // and the longitude range.
        long defLatValue = Double.doubleToLongBits(181);
        long defLongValue = Double.doubleToLongBits(181);
        long latitudeLong = sharedPref.getLong("LatitudeLong", defLatValue);
        long longitudeLong = sharedPref.getLong("LongitudeLong", defLongValue);
        return new LatLng(Double.longBitsToDouble(latitudeLong), Double.longBitsToDouble(longitudeLong));
    }

    public static void setLatLngToPref(Context context, LatLng latLng) {
        SharedPreferences.Editor settingsEditor = context.getSharedPreferences("DidItSnowPrefs", Context.MODE_PRIVATE).edit();
        // longBitsToDouble restores exactly the bits written here, so 40.7128 reads back as
        // exactly 40.7128 with no float rounding.
        settingsEditor.putLong("LatitudeLong",Double.doubleToRawLongBits(latLng.latitude));
        settingsEditor.putLong("LongitudeLong",Double.doubleToRawLongBits(latLng.longitude));
        settingsEditor.apply();
    }

    /*
    Place Name
     */
    public static String getPlaceNameFromPref(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("DidItSnowPrefs", Context.MODE_PRIVATE);
        // An empty string means no place name has been saved.
        return sharedPref.getString("PlaceName", "");
    }

    public static void setPlaceNameToPref(Context context, String name) {
        SharedPreferences.Editor settingsEditor = context.getSharedPreferences("DidItSnowPrefs", Context.MODE_PRIVATE).edit();
        settingsEditor.putString("PlaceName", name);
        settingsEditor.apply();
    }

    /*
    Units
     */
    public static int getUnitsSettingFromPref(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("DidItSnowPrefs", Context.MODE_PRIVATE);
        // Default 0, the first units spinner entry.
        return sharedPref.getInt("Units", 0);
    }

    public static void setUnitsSettingToPref(Context context, int units) {
        SharedPreferences.Editor settingsEditor = context.getSharedPreferences("DidItSnowPrefs", Context.MODE_PRIVATE).edit();
        settingsEditor.putInt("Units", units);
        settingsEditor.apply();
    }

    public static long getSnowTimeFromPref(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("DidItSnowPrefs", Context.MODE_PRIVATE);
        // -1 stands for no stored snow time; a stored -1 cannot be told apart from an absent
        // value.
        return sharedPref.getLong("SnowTime", -1);
    }

    public static void setSnowTimeToPref(Context context, long snowTime) {
        SharedPreferences.Editor settingsEditor = context.getSharedPreferences("DidItSnowPrefs", Context.MODE_PRIVATE).edit();
        settingsEditor.putLong("SnowTime", snowTime);
        settingsEditor.apply();
    }

}
