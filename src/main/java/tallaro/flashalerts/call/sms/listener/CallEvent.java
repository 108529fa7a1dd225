/*
 * Turns phone-state broadcasts into a call-state listener that blinks the torch while a call
 * rings, and turns volume-change broadcasts into a torch reset. On each phone-state broadcast the
 * receiver reads the battery level, detaches the previous listener and attaches a new
 * CallStateListener. When that listener sees ringing, it works through the outer instance's
 * fields: it picks the setting for the current ringer mode, then checks the global and call
 * toggles, the battery threshold and the do-not-disturb window. If all pass, it configures a
 * TorchController and runs it on its own thread. The static fields let later receiver instances
 * reach the listener and torch that earlier ones set up.
 */
package tallaro.flashalerts.call.sms.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import tallaro.flashalerts.call.sms.utils.SettingsStore;
import tallaro.flashalerts.call.sms.torch.TorchController;

import java.util.Calendar;

public class CallEvent extends BroadcastReceiver {

    private SettingsStore settings;
    private AudioManager audioManager;
    // Static, so the listener that replaced the one that started a blink still stops it.
    private static TorchController flash;
    /**
     * Held statically so the next phone-state broadcast can unregister it with LISTEN_NONE before
     * attaching its replacement.
     */
    private static PhoneStateListener listener;
    private Context context;
    private boolean shouldFlash;
    private int batteryLevel;

    /**
     * Times are HHMM integers from currentTime. When start is after stop, the window wraps
     * midnight: with start 2200 and stop 700, a time of 2330 gives true and 1200 gives false.
     * Equal start and stop match only that single minute.
     */
    private boolean isInDndPeriod() {
        int start = settings.getDndStart();
        int stop = settings.getDndStop();
        int now = currentTime();
        if (start < stop)
            return now <= stop && now >= start;
        else if (start > stop)
            return !(now < start && now > stop);
        else if (start == stop)
            return now == start;
        else
            return false;
    }

    public int currentTime() {
        Calendar c = Calendar.getInstance();
        // For example, 14:05 becomes 1405, which is the same form as the stored DnD start and stop
        // values.
        return c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
    }

    public int getBatteryLevel(Context ctx) {
        // Registering a null receiver returns the last sticky battery broadcast without
        // subscribing to it. Level 37 on scale 50 gives 74, and a missing extra falls back to 50.
        Intent batteryIntent = ctx.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level == -1 || scale == -1) {
            return 50;
        }
        return (int) (((float) level / (float) scale) * 100.0f);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        settings = SettingsStore.getInstance(context);
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String action = intent.getAction();

        if (action.equals("android.intent.action.PHONE_STATE")) {
            batteryLevel = getBatteryLevel(context);
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Battery is read once per broadcast, and a new listener replaces the one attached before.
            if (listener != null) telephony.listen(listener, PhoneStateListener.LISTEN_NONE);
            listener = new CallStateListener();
            telephony.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        } else if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
            flash = TorchController.getInstance();
            if (!flash.getStrobe()) {
                flash.reset();
            }
        }
    }

    private class CallStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                switch (audioManager.getRingerMode()) {
                    case AudioManager.RINGER_MODE_NORMAL:
                        CallEvent.this.shouldFlash = settings.isNormal();
                        break;
                    case AudioManager.RINGER_MODE_SILENT:
                        CallEvent.this.shouldFlash = settings.isSilent();
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        CallEvent.this.shouldFlash = settings.isVibrate();
                        break;
                    default:
                        CallEvent.this.shouldFlash = false;
                        break;
                }

                // The battery level must be strictly above the threshold, so the default threshold
                // of 0 lets any positive level through.
                if (settings.isFlashAlert() && settings.isCall() && batteryLevel > settings.getBattery() && shouldFlash) {
                    // Flashes when DnD is off, or when it is on but the current minute lies
                    // outside the window.
                    if (!settings.isDnd() || ((settings.isDnd() && !isInDndPeriod()))) {
                        flash = TorchController.configure(
                                settings.getCallOn(),
                                settings.getCallOff(),
                                0,
                                shouldFlash
                        );
                        new Thread(flash).start();
                    }
                }
            }
            // Any other call state reported to this listener resets the torch if it is running.
            else if (flash != null && flash.isRunning()) {
                flash.reset();
            }
        }
    }
}
