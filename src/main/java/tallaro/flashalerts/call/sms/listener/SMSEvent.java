/*
 * Blinks the torch for an incoming message, and acts on every broadcast it receives without
 * checking the action. Each call reads the battery and ringer mode and chooses the matching mode
 * setting. When the global and SMS toggles, the battery threshold and the do-not-disturb window
 * allow it, it configures a TorchController with the SMS on and off durations and the stored times
 * value, then starts it on a new thread. Unlike CallEvent, the torch reference here is an instance
 * field.
 */
package tallaro.flashalerts.call.sms.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;

import tallaro.flashalerts.call.sms.utils.SettingsStore;
import tallaro.flashalerts.call.sms.torch.TorchController;

import java.util.Calendar;

public class SMSEvent extends BroadcastReceiver {

    private SettingsStore settings;
    private AudioManager audioManager;
    private TorchController flash;
    private Context context;
    private boolean shouldFlash;
    private int batteryLevel;
    /**
     * Refers to this same instance, so every self. access below touches the same fields as an
     * unqualified one.
     */
    private SMSEvent self = this;

    /**
     * Same HHMM window test as the call receiver: start 2200 and stop 700 covers 2330 but not
     * 1200.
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
        return c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
    }

    public int getBatteryLevel(Context ctx) {
        // A null receiver returns the sticky battery broadcast, and a level or scale of -1 falls
        // back to 50.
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

        batteryLevel = getBatteryLevel(context);
        boolean sf = false;
        // Ringer modes other than normal, silent and vibrate leave sf false, which blocks the
        // flash.
        switch (self.audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                sf = self.settings.isNormal();
                break;
            case AudioManager.RINGER_MODE_SILENT:
                sf  = self.settings.isSilent();
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                sf = self.settings.isVibrate();
                break;
            default:
                sf = false;
                break;
        }
        self.shouldFlash = sf;

        if (self.settings.isFlashAlert() && self.settings.isSms() && self.batteryLevel > self.settings.getBattery() && self.shouldFlash) {
            if (!self.settings.isDnd() || ((self.settings.isDnd() && !self.isInDndPeriod()))) {
                // Passes getTimes, which defaults to 3, where the call path passes 0.
                self.flash = TorchController.configure(
                        self.settings.getSmsOn(),
                        self.settings.getSmsOff(),
                        self.settings.getTimes(),
                        self.shouldFlash
                );
                new Thread(self.flash).start();
            }
        }
    }
}
