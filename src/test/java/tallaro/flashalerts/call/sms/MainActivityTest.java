/*
 * Starts MainActivity under Robolectric, clicks its rows and switches, works the dialogs they open
 * and reads back both the views and the shared SettingsStore. The helpers idle the main looper
 * after each click, so posted work and dialogs are in place before any assertion. The torch test
 * buttons are followed through CameraRecorder, as in AlertsTest. The link tests register fake
 * handler activities to expose the fallbacks, and the rating test counts back presses through the
 * default preferences that RateUtils uses.
 */
package tallaro.flashalerts.call.sms;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tallaro.flashalerts.call.sms.activities.MainActivity;
import tallaro.flashalerts.call.sms.activities.ManageAppActivity;
import tallaro.flashalerts.call.sms.dialog.CallSettingDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen and its dialogs, as a user drives them. */
public class MainActivityTest extends AppTestBase {
    private MainActivity a;

    private MainActivity start() {
        // setup drives the activity through its start-up lifecycle until it is visible.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private Dialog open(int row) {
        click(row);
        // Correct only when the click shows a dialog; otherwise it returns whatever dialog was
        // shown last.
        return ShadowDialog.getLatestDialog();
    }

    private static void press(Dialog d, int id) {
        d.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void seek(Dialog d, int id, int progress) {
        ((SeekBar) d.findViewById(id)).setProgress(progress);
    }

    private static String text(Object owner, int id) {
        // Looks the view up in a Dialog, or otherwise in the MainActivity; any other owner fails
        // the cast.
        View v = owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((MainActivity) owner).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private boolean checked(int id) {
        return ((SwitchCompat) a.findViewById(id)).isChecked();
    }

    private boolean clickable(int id) {
        return a.findViewById(id).isClickable();
    }

    private String started() {
        // getNextStartedActivity removes the intent from the queue, so each call checks exactly
        // one start.
        return shadowOf(a).getNextStartedActivity().getDataString();
    }

    @Test
    public void startShowsStoredSettingsAndAsksForMissingPermissions() {
        settings.setCall(false);
        settings.setVibrate(false);
        settings.setBattery(30);
        settings.setDndStart(2230);
        settings.setDndStop(705);
        // Only CAMERA is denied, so the request made on start lists it alone, with request code 5.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        start();
        assertTrue(checked(R.id.ivFlashOnOff));
        assertFalse(checked(R.id.ivCallOnOff));
        // With the call switch off its row is not clickable, while the SMS row, whose switch is
        // on, is.
        assertFalse(clickable(R.id.rlCallOnOff));
        assertTrue(checked(R.id.ivSMSOnOff));
        assertTrue(clickable(R.id.rlSMSOnOff));
        assertFalse(checked(R.id.ivVibrateMode));
        assertFalse(checked(R.id.ivDNDTitle));
        assertEquals("30 %", text(a, R.id.tvBatteryPercent));
        // Times are stored as hhmm and shown zero-padded: 2230 as 22:30, 705 as 07:05.
        assertEquals("22:30", text(a, R.id.tvDNDStartTime));
        assertEquals("07:05", text(a, R.id.tvDNDEndTime));
        assertEquals(5, shadowOf(a).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void bannersAreHiddenWhenNoAdLoads() {
        start();
        for (int id : new int[]{R.id.bannerAdsBottom, R.id.bannerAds1, R.id.bannerAds2}) {
            // No ad is delivered in the test, so all three banners stay gone.
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        }
    }

    @Test
    public void masterSwitchSavesAndGreysEveryRow() {
        settings.setCall(false);
        start();
        click(R.id.ivFlashOnOff);
        assertFalse(settings.isFlashAlert());
        for (int id : new int[]{R.id.ivCallOnOff, R.id.ivSMSOnOff, R.id.ivNormalMode, R.id.ivVibrateMode,
                R.id.ivSilentMode, R.id.ivAppSetting, R.id.ivDNDTitle}) {
            assertFalse(a.findViewById(id).isEnabled());
        }
        // While the master switch is off, the rows become unclickable and the battery label turns
        // the disabled colour.
        assertFalse(clickable(R.id.rlSMSOnOff));
        assertFalse(clickable(R.id.rlBattery));
        assertEquals(ContextCompat.getColor(app, R.color.lollipop_light_text_disable),
                ((TextView) a.findViewById(R.id.tvBattery)).getCurrentTextColor());

        click(R.id.ivFlashOnOff);
        assertTrue(settings.isFlashAlert());
        assertTrue(a.findViewById(R.id.ivCallOnOff).isEnabled());
        assertTrue(clickable(R.id.rlSMSOnOff));
        assertTrue(clickable(R.id.rlBattery));
        assertEquals(ContextCompat.getColor(app, R.color.lollipop_light_text_normal),
                ((TextView) a.findViewById(R.id.tvBattery)).getCurrentTextColor());
        // Rows with their own switch off stay greyed.
        assertFalse(clickable(R.id.rlCallOnOff));
        assertFalse(clickable(R.id.rlDNDStart));
    }

    @Test
    public void callAndSmsSwitchesSaveAndGreyTheirRows() {
        start();
        click(R.id.ivCallOnOff);
        assertFalse(settings.isCall());
        assertFalse(clickable(R.id.rlCallOnOff));
        click(R.id.ivSMSOnOff);
        assertFalse(settings.isSms());
        assertFalse(clickable(R.id.rlSMSOnOff));
        click(R.id.ivCallOnOff);
        assertTrue(settings.isCall());
        assertTrue(clickable(R.id.rlCallOnOff));
    }

    @Test
    public void ringerModesSaveBySwitchOrRow() {
        start();
        click(R.id.ivNormalMode);
        assertFalse(settings.isNormal());
        // Clicking a row toggles its switch just as clicking the switch does.
        click(R.id.rlVibrateMode);
        assertFalse(settings.isVibrate());
        assertFalse(checked(R.id.ivVibrateMode));
        click(R.id.rlSilentMode);
        assertFalse(settings.isSilent());
        click(R.id.rlSilentMode);
        assertTrue(settings.isSilent());
    }

    @Test
    public void callDialogSavesLengthsAndTestsTheTorch() throws Exception {
        start();
        Dialog d = open(R.id.rlCallOnOff);
        assertTrue(d instanceof CallSettingDialog);
        assertEquals("500 ms", text(d, R.id.call_setting_onlength_count));
        click(R.id.rlCallOnOff);
        // A second click on the row while the dialog is showing opens no other dialog.
        assertSame(d, ShadowDialog.getLatestDialog());
        // Lengths follow 50 ms times (progress plus one): 3 gives 200 ms and 5 gives 300 ms, as 1
        // gives 100 and 2 gives 150 in the SMS dialog.
        seek(d, R.id.call_setting_onlength_seekbar, 3);
        seek(d, R.id.call_setting_offlength_seekbar, 5);
        assertEquals("200 ms", text(d, R.id.call_setting_onlength_count));
        press(d, R.id.call_setting_bt_ok);
        assertFalse(d.isShowing());
        assertEquals(200, settings.getCallOn());
        assertEquals(300, settings.getCallOff());

        d = open(R.id.rlCallOnOff);
        seek(d, R.id.call_setting_onlength_seekbar, 0);
        // The test button toggles: the first press blinks at the unsaved 50 ms length from
        // progress 0 and relabels itself test_off, and the second press stops the blink.
        press(d, R.id.call_setting_bt_test);
        assertEquals(app.getString(R.string.test_off), text(d, R.id.call_setting_bt_test));
        CameraRecorder.awaitTorchOns(2);
        press(d, R.id.call_setting_bt_test);
        assertEquals(app.getString(R.string.test_on), text(d, R.id.call_setting_bt_test));
        CameraRecorder.awaitReleased();

        CameraRecorder.clear();
        press(d, R.id.call_setting_bt_test);
        CameraRecorder.awaitTorchOns(1);
        // Cancel dismisses the dialog and stops the running test blink without saving, so the on
        // length stays 200 despite the seek to 0.
        press(d, R.id.call_setting_bt_cancel);
        assertFalse(d.isShowing());
        CameraRecorder.awaitReleased();
        assertEquals(200, settings.getCallOn());
    }

    @Test
    public void smsDialogSavesLengthsAndTimes() throws Exception {
        start();
        Dialog d = open(R.id.rlSMSOnOff);
        assertEquals("3 time(s)", text(d, R.id.sms_setting_times_count));
        seek(d, R.id.sms_setting_onlength_seekbar, 1);
        seek(d, R.id.sms_setting_offlength_seekbar, 2);
        seek(d, R.id.sms_setting_times_seekbar, 4);
        // Times are progress plus one, so progress 4 shows 5 time(s).
        assertEquals("5 time(s)", text(d, R.id.sms_setting_times_count));
        press(d, R.id.sms_setting_bt_test);
        CameraRecorder.awaitTorchOns(1);
        press(d, R.id.sms_setting_bt_test);
        CameraRecorder.awaitReleased();
        press(d, R.id.sms_setting_bt_ok);
        assertFalse(d.isShowing());
        assertEquals(100, settings.getSmsOn());
        assertEquals(150, settings.getSmsOff());
        assertEquals(5, settings.getTimes());
    }

    @Test
    public void batteryDialogSavesTheLevelAndShowsIt() {
        start();
        Dialog d = open(R.id.rlBattery);
        // Progress 6 is shown and saved as 30 %, and the main screen's label follows once OK is
        // pressed.
        seek(d, R.id.battery_setting_onlength_seekbar, 6);
        assertEquals("30 %", text(d, R.id.battery_setting_onlength_count));
        press(d, R.id.battery_setting_bt_ok);
        assertEquals(30, settings.getBattery());
        assertEquals("30 %", text(a, R.id.tvBatteryPercent));
        assertFalse(d.isShowing());
    }

    @Test
    public void quietHoursSwitchAndTimePickers() {
        start();
        click(R.id.ivDNDTitle);
        assertTrue(settings.isDnd());
        assertTrue(clickable(R.id.rlDNDStart));
        TimePickerDialog picker = (TimePickerDialog) open(R.id.rlDNDStart);
        picker.updateTime(21, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picker's time is saved as hour times 100 plus minute: 21:45 becomes 2145 and 7:05
        // becomes 705.
        assertEquals(2145, settings.getDndStart());
        assertEquals("21:45", text(a, R.id.tvDNDStartTime));
        picker = (TimePickerDialog) open(R.id.rlDNDEnd);
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(705, settings.getDndStop());
        assertEquals("07:05", text(a, R.id.tvDNDEndTime));
    }

    @Test
    public void appSettingOpensTheAppPicker() {
        start();
        click(R.id.rlAppSetting);
        assertEquals(ManageAppActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(R.id.ivAppSetting);
        assertEquals(ManageAppActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private void handles(String pkg, IntentFilter filter) {
        ComponentName handler = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        // Implicit startActivity resolves only activities with the default category, so each fake
        // handler gets it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    @Test
    public void storeLinksFallBackToTheWebAndShareSendsTheLink() throws Exception {
        // With activity checking on, a start that no activity can handle fails, so only the
        // handlers registered here can take a link.
        shadowOf(app).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addDataScheme("https");
        handles("com.example.browser", web);
        handles("com.example.mail", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        start();
        // With only a web handler present, the rating and more-apps rows fall back to web store
        // addresses.
        click(R.id.rlRate5Star);
        assertEquals("http://play.google.com/store/apps/details?id=tallaro.flashalerts.call.sms", started());
        click(R.id.rlPremium);
        assertTrue(started().startsWith("http://play.google.com/store/apps/details?id="));
        click(R.id.rlMoreApps);
        assertTrue(started().startsWith("https://play.google.com/store/apps/developer"));
        click(R.id.rlPrivacyPolicy);
        assertTrue(started().startsWith("https://"));
        // Share sends plain text carrying this app's store page.
        click(R.id.rlShare);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=tallaro.flashalerts.call.sms",
                share.getStringExtra(Intent.EXTRA_TEXT));

        IntentFilter store = new IntentFilter(Intent.ACTION_VIEW);
        store.addDataScheme("market");
        handles("com.example.store", store);
        // Once a market handler exists, the same rows open market: links instead.
        click(R.id.rlRate5Star);
        assertEquals("market://details?id=tallaro.flashalerts.call.sms", started());
        click(R.id.rlMoreApps);
        assertTrue(started().startsWith("market://search"));
    }

    private DialogFragment pressBack() {
        // Every call starts a new activity, so the count kept in the default preferences, not the
        // activity, decides when the dialog shows; null means no rating dialog fragment was added.
        start().onBackPressed();
        ShadowLooper.idleMainLooper();
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("show_dialog");
    }

    @Test
    public void everyThirdBackPressAsksForARatingUntilRated() {
        // Presses one and two finish at once; the third shows the dialog and keeps the activity
        // open until a choice is made.
        assertEquals(null, pressBack());
        assertTrue(a.isFinishing());
        assertEquals(null, pressBack());
        DialogFragment rate = pressBack();
        assertFalse(a.isFinishing());
        assertTrue(rate.getDialog().isShowing());
        rate.getDialog().findViewById(R.id.btnNotNow).performClick();
        assertTrue(a.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("RATE", false));

        // Presses four and five finish and six asks again; after Rate stores RATE as true, the
        // ninth press, though a multiple of three, asks no more.
        pressBack();
        pressBack();
        rate = pressBack();
        rate.getDialog().findViewById(R.id.btnRate).performClick();
        assertTrue(a.isFinishing());
        assertEquals("market://details?id=tallaro.flashalerts.call.sms", started());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("RATE", false));
        pressBack();
        pressBack();
        assertEquals(null, pressBack());
        assertTrue(a.isFinishing());
    }

    @Test
    public void permissionAnswers() {
        String[] all = {Manifest.permission.RECEIVE_SMS, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE};
        // Request code 5 with every result 0, meaning granted, is accepted with no dialog and no
        // finish.
        start().onRequestPermissionsResult(5, all, new int[]{0, 0, 0});
        assertFalse(a.isFinishing());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        String[] camera = {Manifest.permission.CAMERA};
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // A denial (-1) while a rationale should be shown opens an explanation; its positive
        // button asks for CAMERA again, and its negative button finishes the activity.
        a.onRequestPermissionsResult(5, camera, new int[]{-1});
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.request_permission), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(camera, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertFalse(a.isFinishing());
        a.onRequestPermissionsResult(5, camera, new int[]{-1});
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // When no rationale should be shown, a denial shows the request_permission_settings toast
        // and finishes.
        start().onRequestPermissionsResult(5, camera, new int[]{-1});
        assertEquals(app.getString(R.string.request_permission_settings), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
