/*
 * Wraps the app's default SharedPreferences with typed getters and setters that never throw to the
 * caller. Each getter returns the given default, or 0, an empty string or false in the
 * one-argument forms, when the key is missing or the read fails; each setter writes through an
 * editor with apply and logs any failure. The float and long setters also report whether the write
 * was queued.
 */
package pl.lorriro.plant.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

@SuppressWarnings("WeakerAccess")
public class SPSettings {

    private final String LOG_TAG = "SPSettings";

    public SharedPreferences settings;
    public Gson gs;

    @SuppressWarnings("unused")
    public SPSettings(Context context)
    {
        // Default preferences file for the context's package, shared with any other code using
        // PreferenceManager.
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        gs = new Gson();
    }

    public String getString(String name)
    {
        return getString(name, "");
    }

    public String getString(String name, String defaultValue)
    {
        try {
            // A key stored with a different type makes SharedPreferences throw ClassCastException,
            // caught here so the default is returned instead.
            return settings.getString(name, defaultValue);
        } catch (Exception ex){
            Log.e(LOG_TAG, "ERROR: GET_S: " + ex.getMessage());
            return defaultValue;
        }
    }

    public void setString(String name, String value)
    {
        try{
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(name, value);
            // apply updates the in-memory values at once and writes to disk in the background, so
            // a later get sees the value right away.
            editor.apply();
        }catch(Exception ex){
            Log.e(LOG_TAG, "ERROR SET_S: " + ex.getMessage());
        }
    }

    @SuppressWarnings("unused")
    public float getFloat(String name) { return getFloat(name, 0f); }

    public float getFloat(String name, float defaultValue) {
        try {
            return settings.getFloat(name, defaultValue);
        } catch(Exception ex) {
            Log.e(LOG_TAG, "ERROR: GET_S" + ex.getMessage());
            return defaultValue;
        }
    }

    /**
     * Returns true once apply is called, which does not confirm the disk write.
     */
    public boolean setFloat(String name, float value) {
        try {
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat(name, value);
            editor.apply();
            return true;
        } catch(Exception ex) {
            Log.e(LOG_TAG, "ERROR SET_S: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Zero doubles as the missing-key value, so a stored 0 and an absent key read the same.
     */
    public long getLong(String name) { return getLong(name, 0L); }

    public long getLong(String name, long defaultValue) {
        try {
            return settings.getLong(name, defaultValue);
        } catch(Exception ex) {
            Log.e(LOG_TAG, "ERROR: GET_S" + ex.getMessage());
            return defaultValue;
        }
    }

    public boolean setLong(String name, long value) {
        try {
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(name, value);
            editor.apply();
            return true;
        } catch(Exception ex) {
            Log.e(LOG_TAG, "ERROR SET_S: " + ex.getMessage());
        }
        return false;
    }

    public Integer getInt(String name) { return getInt(name, 0); }

    public Integer getInt(String name, int defaultValue) {
        try {
            return settings.getInt(name, defaultValue);
        } catch(Exception ex) {
            Log.e(LOG_TAG, "ERROR: GET_S" + ex.getMessage());
            return defaultValue;
        }
    }

    /**
     * A null value fails when unboxed for putInt; the exception is caught and only logged.
     */
    public void setInt(String name, Integer value){
        try {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(name, value);
            editor.apply();
        } catch(Exception ex) {
            Log.e(LOG_TAG, "ERROR SET_S: " + ex.getMessage());
        }
    }

    public Boolean getBoolean(String name){

        return getBoolean(name, false);
    }

    /**
     * A null defaultValue fails when unboxed for getBoolean, so the catch returns null.
     */
    public Boolean getBoolean(String name, Boolean defaultValue){
        try{
            return settings.getBoolean(name, defaultValue);
        } catch(Exception ex) {
            Log.e(LOG_TAG, "ERROR: GET_B: " + ex.getMessage());
            return defaultValue;
        }
    }

    /**
     * As with setInt, a null value is logged rather than stored.
     */
    public void setBoolean(String name, Boolean value){
        try {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(name, value);
            editor.apply();
        } catch(Exception ex) {
            Log.e(LOG_TAG, "ERROR SET_B: " + ex.getMessage());
        }
    }
}
