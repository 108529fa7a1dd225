/*
 * Keeps the app's settings in one SharedPreferences file through a lazily created process-wide
 * singleton. Each setter writes a single key through the shared editor and commits at once. Each
 * getter reads its key with a default, so the receivers get a value even before anything has been
 * saved. The app list is stored as a JSON string and decoded with Gson.
 */
package tallaro.flashalerts.call.sms.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import tallaro.flashalerts.call.sms.model.NamedItem;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SettingsStore {

    /**
     * Created on the first getInstance call; the Context passed then is the one kept, and later
     * arguments are ignored.
     */
    private static SettingsStore instance;
    SharedPreferences.Editor editor;
    private Context context;
    private SharedPreferences prefs;

    private SettingsStore(Context cont) {
        context = cont;
        // MODE_MULTI_PROCESS asks Android to reload the file when another process has changed it.
        prefs = context.getSharedPreferences("data1", Context.MODE_MULTI_PROCESS);
        // One editor serves every setter, and commit writes synchronously before returning.
        editor = prefs.edit();
    }

    public static SettingsStore getInstance(Context context) {
        if (instance == null)
            instance = new SettingsStore(context);

        return instance;
    }

    public void setCallOn(int v) {
        editor.putInt("call_on", v);
        editor.commit();
    }

    public void setFlashAlert(boolean v) {
        editor.putBoolean("flash_alert", v);
        editor.commit();
    }

    public void setCallOff(int v) {
        editor.putInt("call_off", v);
        editor.commit();
    }

    public void setCall(boolean v) {
        editor.putBoolean("call", v);
        editor.commit();
    }

    public void setSmsOn(int v) {
        editor.putInt("sms_on", v);
        editor.commit();
    }

    public void setSms(boolean v) {
        editor.putBoolean("sms", v);
        editor.commit();
    }

    public void setSmsOff(int v) {
        editor.putInt("sms_off", v);
        editor.commit();
    }

    public void setNormal(boolean v) {
        // The key is spelled "nomal" here and in isNormal, so both must change together or the
        // saved choice is lost.
        editor.putBoolean("nomal", v);
        editor.commit();
    }

    public void setTimes(int v) {
        editor.putInt("times", v);
        editor.commit();
    }

    public void setVibrate(boolean v) {
        editor.putBoolean("vibrate", v);
        editor.commit();
    }

    public void setBattery(int v) {
        editor.putInt("battery", v);
        editor.commit();
    }

    public void setSilent(boolean v) {
        editor.putBoolean("silent", v);
        editor.commit();
    }

    public void setDndStart(int v) {
        editor.putInt("dnd_start", v);
        editor.commit();
    }

    public void setDnd(boolean v) {
        editor.putBoolean("dnd", v);
        editor.commit();
    }

    public void setDndStop(int v) {
        editor.putInt("dnd_stop", v);
        editor.commit();
    }

    /**
     * With nothing saved, flashing is enabled in every ringer mode and DnD is off.
     */
    public boolean isFlashAlert() {
        return prefs.getBoolean("flash_alert", true);
    }

    public boolean isCall() {
        return prefs.getBoolean("call", true);
    }

    public boolean isSms() {
        return prefs.getBoolean("sms", true);
    }

    public boolean isNormal() {
        return prefs.getBoolean("nomal", true);
    }

    public boolean isVibrate() {
        return prefs.getBoolean("vibrate", true);
    }

    public boolean isSilent() {
        return prefs.getBoolean("silent", true);
    }

    public boolean isDnd() {
        return prefs.getBoolean("dnd", false);
    }

    public int getCallOn() {
        return prefs.getInt("call_on", 500);
    }

    public int getCallOff() {
        return prefs.getInt("call_off", 500);
    }

    public int getSmsOn() {
        return prefs.getInt("sms_on", 500);
    }

    public int getSmsOff() {
        return prefs.getInt("sms_off", 500);
    }

    public int getTimes() {
        return prefs.getInt("times", 3);
    }

    /**
     * Compared with > in the receivers, so the default of 0 lets any positive battery level flash.
     */
    public int getBattery() {
        return prefs.getInt("battery", 0);
    }

    /**
     * Stored as HHMM integers in the same form as currentTime. Both default to 0, which makes the
     * DnD window the single minute 00:00.
     */
    public int getDndStart() {
        return prefs.getInt("dnd_start", 0);
    }

    public int getDndStop() {
        return prefs.getInt("dnd_stop", 0);
    }

    public ArrayList<NamedItem> getAppsList() {
        ArrayList<NamedItem> packages = new ArrayList<>();
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type that Gson needs to build
        // NamedItem objects.
        Type type = new TypeToken<ArrayList<NamedItem>>() {
        }.getType();
        String json = prefs.getString("apps_list", null);

        // With no saved list, an empty mutable list is returned rather than null.
        if (json == null)
            return packages;

        return gson.fromJson(json, type);
    }
}
