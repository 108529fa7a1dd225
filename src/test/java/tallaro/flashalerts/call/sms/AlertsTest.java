/*
 * Drives the app's broadcast receivers and notification listener under Robolectric and watches the
 * torch through CameraRecorder, which counts torch-ons and releases made on the blink thread. Each
 * test starts from phone(), which fixes the ringer mode, the battery, the blink lengths and the
 * local time. A test then sends a broadcast or posts a notification and either waits for torch-ons
 * and a release or asks blinked() whether any blink began. Settings are changed between sends on
 * the SettingsStore from AppTestBase, so one test checks several cases in turn.
 */
package tallaro.flashalerts.call.sms;

import android.app.Notification;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import tallaro.flashalerts.call.sms.listener.SMSEvent;
import tallaro.flashalerts.call.sms.model.NamedItem;
import tallaro.flashalerts.call.sms.torch.TorchController;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The receivers and the notification listener, driven as Android drives them. */
public class AlertsTest extends AppTestBase {
    private TelephonyManager telephony;
    private AudioManager audio;

    @Before
    public void phone() {
        telephony = app.getSystemService(TelephonyManager.class);
        audio = app.getSystemService(AudioManager.class);
        // Tests start from normal ringer mode and an 80 % battery; 50 ms on and off lengths keep
        // every blink run short.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        battery(80, 100);
        settings.setCallOn(50);
        settings.setCallOff(50);
        settings.setSmsOn(50);
        settings.setSmsOff(50);
        // The local time is set to 12:00:05 so that the quiet-hours windows below are fixed.
        long msOfDay = System.currentTimeMillis() % 86400000L;
        // msOfDay is UTC time into the day; the offset moves it to noon plus 5 s, and folding
        // offsets above 12 h back by a day keeps the zone within about 12 h either way. Example:
        // at 00:00:01 UTC msOfDay is 1000 and the offset is 43204000, over 12 h, so it becomes
        // -43196000, and local time is 1000 - 43196000 plus a day, 43205000 ms, which is 12:00:05.
        // The 5 s start leaves almost a minute of test time inside 12:00.
        long offset = 12 * 3600000L + 5000 - msOfDay;
        if (offset > 12 * 3600000L) offset -= 86400000L;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Noon"));
    }

    private void battery(int level, int scale) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // A negative level sends no level or scale extras, to test a missing reading; the
        // broadcast is sticky, so a later read of the battery state still gets it.
        if (level >= 0) intent.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale);
        app.sendStickyBroadcast(intent);
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        // Runs the receivers queued on the main looper before returning, so a test can assert
        // right after a send.
        ShadowLooper.idleMainLooper();
    }

    /** Tells whether the torch came on, then stops it and clears the counts. */
    private static boolean blinked() throws InterruptedException {
        // Polls up to 30 times at 10 ms intervals, so a negative answer costs about 300 ms of real
        // time.
        for (int i = 0; i < 30 && CameraRecorder.torchOns == 0; i++) Thread.sleep(10);
        boolean blinked = CameraRecorder.torchOns > 0;
        CameraRecorder.clear();
        return blinked;
    }

    private boolean smsBlinks() throws InterruptedException {
        send("android.provider.Telephony.SMS_RECEIVED");
        return blinked();
    }

    private boolean smsBlinksInWindow(int start, int stop) throws InterruptedException {
        settings.setDndStart(start);
        settings.setDndStop(stop);
        return smsBlinks();
    }

    private static StatusBarNotification posted(String pkg) {
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, new Notification(),
                Process.myUserHandle(), null, 0L);
    }

    /** The notification listener, bound as Android binds it, with com.example.chat selected. */
    private NotificationService listenerForChat() {
        // commit writes the selection, a one-item JSON list, synchronously before the service is
        // created and bound.
        app.getSharedPreferences("data1", 0).edit().putString("apps_list",
                new Gson().toJson(Arrays.asList(new NamedItem("Chat", "com.example.chat")))).commit();
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onBind(new Intent(NotificationListenerService.SERVICE_INTERFACE));
        return service;
    }

    @Test
    public void ringingCallBlinksUntilTheCallStateChanges() throws Exception {
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        send("android.intent.action.PHONE_STATE");
        CameraRecorder.awaitTorchOns(3);
        assertTrue(TorchController.getInstance().isRunning());

        // Off-hook is set without any new broadcast, so ending the run here shows a call-state
        // listener, not only the broadcast, stops the blink.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        CameraRecorder.awaitReleased();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, CameraRecorder.lastMode);

        CameraRecorder.clear();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        settings.setCall(false);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        send("android.intent.action.PHONE_STATE");
        assertFalse(blinked());
    }

    @Test
    public void eachPhoneStateBroadcastLeavesOneCallListener() throws Exception {
        send("android.intent.action.PHONE_STATE");
        send("android.intent.action.PHONE_STATE");
        // getListenersForFlags is a private Robolectric method reached by reflection; next()
        // throws if no listener is registered, and hasNext() is false only if exactly one is.
        Method listeners = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
        listeners.setAccessible(true);
        Iterator<?> registered = ((Iterable<?>) listeners.invoke(shadowOf(telephony),
                PhoneStateListener.LISTEN_CALL_STATE)).iterator();
        registered.next();
        assertFalse(registered.hasNext());
    }

    @Test
    public void smsBlinksTheStoredNumberOfTimes() throws Exception {
        settings.setTimes(4);
        send("android.provider.Telephony.SMS_RECEIVED");
        CameraRecorder.awaitReleased();
        assertEquals(4, CameraRecorder.torchOns);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, CameraRecorder.lastMode);
    }

    @Test
    public void notificationOfASelectedAppBlinksFiveTimes() throws Exception {
        NotificationService service = listenerForChat();

        // A package outside the selected list is dropped at once: no run starts and no torch comes
        // on.
        service.onNotificationPosted(posted("com.example.other"));
        assertFalse(TorchController.getInstance().isRunning());
        assertEquals(0, CameraRecorder.torchOns);

        service.onNotificationPosted(posted("com.example.chat"));
        CameraRecorder.awaitReleased();
        assertEquals(5, CameraRecorder.torchOns);
    }

    @Test
    public void quietHoursHoldOnlyWhileDndIsOn() throws Exception {
        // Times are hhmm integers and it is now 12:00. With DND off, 11:00-13:00 does not block.
        // With it on, a window blocks when it covers noon, including windows that wrap past
        // midnight (23:00-13:00, 11:00-01:00), while 22:00-07:00 does not.
        assertTrue(smsBlinksInWindow(1100, 1300));
        settings.setDnd(true);
        assertFalse(smsBlinksInWindow(1100, 1300));
        assertTrue(smsBlinksInWindow(1300, 1400));
        assertFalse(smsBlinksInWindow(2300, 1300));
        assertFalse(smsBlinksInWindow(1100, 100));
        assertTrue(smsBlinksInWindow(2200, 700));
        // A window whose start equals its stop blocks at its own minute, 12:00-12:00, but
        // 13:00-13:00 does not block at noon.
        assertFalse(smsBlinksInWindow(1200, 1200));
        assertTrue(smsBlinksInWindow(1300, 1300));
    }

    @Test
    public void callsAndNotificationsKeepQuietHoursToo() throws Exception {
        settings.setDnd(true);
        // 22:00-13:00 covers noon, so both a chat notification and a ringing call are held back.
        settings.setDndStart(2200);
        settings.setDndStop(1300);
        NotificationService service = listenerForChat();
        service.onNotificationPosted(posted("com.example.chat"));
        assertFalse(blinked());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        send("android.intent.action.PHONE_STATE");
        assertFalse(blinked());

        settings.setDndStop(700);
        service.onNotificationPosted(posted("com.example.chat"));
        assertTrue(blinked());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // No broadcast is sent here: the call-state listener registered by the earlier PHONE_STATE
        // broadcast sees the new ringing state and starts the blink.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(blinked());
    }

    @Test
    public void batteryMustBeAboveTheThreshold() throws Exception {
        settings.setBattery(50);
        // The level is divided by the scale and must be strictly above the threshold. 51 of 100
        // blinks at 50 and 50 of 100 does not, while 30 of 50, which is 60 %, passes 55.
        battery(51, 100);
        assertTrue(smsBlinks());
        battery(50, 100);
        assertFalse(smsBlinks());
        battery(30, 50);
        settings.setBattery(55);
        assertTrue(smsBlinks());
        // A broadcast with no level blocks at a threshold of 55 but not at 49.
        battery(-1, -1);
        assertFalse(smsBlinks());
        settings.setBattery(49);
        assertTrue(smsBlinks());
    }

    @Test
    public void eachRingerModeHasItsOwnSwitch() throws Exception {
        int[] modes = {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT};
        for (int mode : modes) {
            audio.setRingerMode(mode);
            // Each mode is blocked when only its own switch is off and blinks when only its own is
            // on, so a switch counts only for its own mode.
            settings.setNormal(mode != AudioManager.RINGER_MODE_NORMAL);
            settings.setVibrate(mode != AudioManager.RINGER_MODE_VIBRATE);
            settings.setSilent(mode != AudioManager.RINGER_MODE_SILENT);
            assertFalse("mode " + mode, smsBlinks());
            settings.setNormal(mode == AudioManager.RINGER_MODE_NORMAL);
            settings.setVibrate(mode == AudioManager.RINGER_MODE_VIBRATE);
            settings.setSilent(mode == AudioManager.RINGER_MODE_SILENT);
            assertTrue("mode " + mode, smsBlinks());
        }
    }

    @Test
    public void masterAndSmsSwitchesStopSmsBlinks() throws Exception {
        settings.setFlashAlert(false);
        assertFalse(smsBlinks());
        settings.setFlashAlert(true);
        settings.setSms(false);
        assertFalse(smsBlinks());
    }

    @Test
    public void volumeChangeStopsOnlyABlinkThatIsNotAStrobe() throws Exception {
        // A true last argument to configure makes a strobe; a volume change leaves that run going,
        // and CameraRecorder.clear stops it.
        new Thread(TorchController.configure(50, 50, 0, true)).start();
        CameraRecorder.awaitTorchOns(1);
        send("android.media.VOLUME_CHANGED_ACTION");
        assertTrue(TorchController.getInstance().isRunning());
        CameraRecorder.clear();

        new Thread(TorchController.configure(50, 50, 0, false)).start();
        CameraRecorder.awaitTorchOns(1);
        send("android.media.VOLUME_CHANGED_ACTION");
        CameraRecorder.awaitReleased();
        assertFalse(TorchController.getInstance().isRunning());
    }

    @Test
    public void aSecondRunWhileOneRunsDoesNothing() throws Exception {
        TorchController torch = TorchController.configure(50, 50, 0, false);
        new Thread(torch).start();
        CameraRecorder.awaitTorchOns(1);
        // run() on the test thread while the same controller is already running returns at once,
        // without releasing the camera.
        torch.run();
        assertFalse(CameraRecorder.released);
        assertTrue(torch.isRunning());
    }

    @Test
    public void aRunStartedRightAfterAResetWaitsForTheOldOne() throws Exception {
        CountDownLatch firstTorchOn = new CountDownLatch(1);
        // The first run is held inside its first torch-on, so the reset and the second run happen
        // while its torch is still lit.
        CameraRecorder.holdTorch = firstTorchOn;
        Thread first = new Thread(TorchController.configure(50, 50, 0, false));
        first.start();
        CameraRecorder.awaitTorchOns(1);
        TorchController.getInstance().reset();
        Thread second = new Thread(TorchController.configure(50, 50, 1, false));
        second.start();
        // The 300 ms join gives the second run time to reach the camera if it does not wait for
        // the first; only after that is the first run freed.
        second.join(300);
        firstTorchOn.countDown();
        first.join(5000);
        second.join(5000);
        assertFalse(CameraRecorder.releasedLit);
        assertEquals(2, CameraRecorder.torchOns);
    }
}
