/*
 * Keeps a running count of rating checks in the default shared preferences and turns it into a yes
 * on each third call, so back presses three, six, nine and so on ask.
 */
package tallaro.flashalerts.call.sms.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Decides when a back press asks for a rating. The caller checks RATE itself.
 */
public class RateUtils {
    private static final String KEY_COUNT = "RATE_ASK_COUNT";

    /**
     * Counts its calls in the default preferences, where RATE lives, and answers true on every
     * third call.
     */
    public static boolean shouldShowRateDialog(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int count = prefs.getInt(KEY_COUNT, 0) + 1;
        // commit writes synchronously, so a check made right after sees the new count; nothing
        // here ever resets it.
        prefs.edit().putInt(KEY_COUNT, count).commit();
        return count % 3 == 0;
    }
}
