/*
 * Wraps the default SharedPreferences with typed getters and setters that either commit each write
 * at once or add it to a shared batch. A batch starts with startEditing and is written by
 * endEditing. Between those calls the setters only stage changes on the same editor. Batching
 * state lives in each instance, so a batch must be started and ended on one Prefs object, and a
 * new Prefs per call always writes immediately.
 */
package net.valrevio;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

public class Prefs {

    private static boolean HAS_MANAGED_VERSION_UPGRADE = false;

    /**
     * Creates a throwaway Prefs just to reach the default preferences. No batching state carries
     * over.
     */
    public static SharedPreferences getSharedPreferences(Context ctx) {
        return (new Prefs(ctx)).prefs;
    }

    private SharedPreferences prefs;
    private SharedPreferences.Editor sharedEditor;
    private ContentResolver resolver;
    private Context context;

    public Prefs(Context ctx) {
        this.context = ctx;
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        resolver = ctx.getContentResolver();
    }

    public void startEditing() {
        sharedEditor = prefs.edit();
    }

    /**
     * Calling this without a batch does nothing. After commit the editor is cleared, so later
     * setters go back to immediate writes.
     */
    public void endEditing() {
        if (sharedEditor != null) {
            sharedEditor.commit();
            sharedEditor = null;
        }
    }

    /**
     * With no batch open, this and the other setters build an editor, put the value and commit
     * synchronously. Inside a batch they only stage the change on sharedEditor.
     */
    public void setStringValue(String key, String value) {
        if (sharedEditor == null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(key, value);
            edit.commit();
        } else {
            sharedEditor.putString(key, value);
        }
    }
    public void setStringSetValue(String key, Set<String> value) {
        if (sharedEditor == null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putStringSet(key, value);
            edit.commit();
        } else {
            sharedEditor.putStringSet(key, value);
        }
    }


    public void setBooleanValue(String key, boolean value) {
        if (sharedEditor == null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(key, value);
            edit.commit();
        } else {
            sharedEditor.putBoolean(key, value);
        }
    }

    public void setFloatValue(String key, float value) {
        if (sharedEditor == null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putFloat(key, value);
            edit.commit();
        } else {
            sharedEditor.putFloat(key, value);
        }
    }

    public void setIntValue(String key, int value) {
        if (sharedEditor == null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(key, value);
            edit.commit();
        } else {
            sharedEditor.putInt(key, value);
        }
    }

    public void setLongValue(String key, long value) {
        if (sharedEditor == null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong(key, value);
            edit.commit();
        } else {
            sharedEditor.putLong(key, value);
        }
    }

    public void remove(String key) {
        if (sharedEditor == null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove(key);
            edit.commit();
        } else {
            sharedEditor.remove(key);
        }
    }

    public String getStringValue(String key) {
        // A missing key returns "", not null. Callers such as App test both null and length.
        return prefs.getString(key, "");
    }

    public boolean getBooleanValue(String key) {
        return prefs.getBoolean(key, false);
    }

    public float getFloatValue(String key) {
        return prefs.getFloat(key, 0);
    }

    public int getIntValue(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public long getLongValue(String key) {
        // A missing key returns 0. MainActivity relies on this to treat a never-checked version as
        // overdue.
        return prefs.getLong(key, 0);
    }

    public Set<String> getStringSet(String key) {
        // Unlike the other getters, a missing key returns null.
        return prefs.getStringSet(key, null);
    }

    public void clear() {
        if (sharedEditor == null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.clear().commit();
        } else {
            // Inside a batch this commits at once, together with any staged changes. sharedEditor
            // stays set, so later setters keep staging until endEditing.
            sharedEditor.clear().commit();
        }
    }
}
