/*
 * Main settings screen for flash alerts. It binds switches and rows to the shared SettingsStore,
 * writes each switch change straight to it, opens setting dialogs and 24-hour time pickers, and
 * sends some actions through an interstitial ad. It also asks at runtime for SMS receipt, camera
 * and phone-state access. In onCreate the store and the interstitial are set up before initViews;
 * initViews wires the listeners and then restores each switch from the store, which runs
 * switchListener. checkPermissions sends one request with code 5, and onRequestPermissionsResult
 * either accepts the answer, asks again through a dialog, or closes the screen.
 */
package tallaro.flashalerts.call.sms.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import tallaro.flashalerts.call.sms.NotificationService;
import tallaro.flashalerts.call.sms.R;
import tallaro.flashalerts.call.sms.dialog.BatterySettingDialog;
import tallaro.flashalerts.call.sms.dialog.CallSettingDialog;
import tallaro.flashalerts.call.sms.dialog.RateDialogFragment;
import tallaro.flashalerts.call.sms.dialog.SmsSettingDialog;
import tallaro.flashalerts.call.sms.utils.AdBannerLoader;
import tallaro.flashalerts.call.sms.utils.SettingsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every view field below stays null until initViews runs, so the listeners and setControlsEnabled
 * may only be used after onCreate has called initViews.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate before initViews, which reads every stored flag and time from it.
     */
    private SettingsStore prefs;

    private TextView tvBatteryPercent;
    private TextView tvCallOnOff;
    private TextView tvCallOnOff_2nd;
    private TextView tvSMSOnOff;
    private TextView tvSMSOnOff_2nd;
    private TextView tvNormalMode;
    private TextView tvVibrateMode;
    private TextView tvSilentMode;
    private TextView tvAppSetting;
    private TextView tvBattery;
    private TextView tvDNDStart;
    private TextView tvDNDEnd;
    private TextView tvDNDStartTime;
    private TextView tvDNDEndTime;

    private RelativeLayout rlCall;
    private RelativeLayout rlSMS;
    private RelativeLayout rlNormal;
    private RelativeLayout rlVibrate;
    private RelativeLayout rlSilent;
    private RelativeLayout rlAppSetting;
    private RelativeLayout rlBattery;
    private RelativeLayout rlDNDStart;
    private RelativeLayout rlDNDEnd;
    private RelativeLayout rlMoreApp;
    private RelativeLayout rlPremium;
    private RelativeLayout rlRate5Star;
    private RelativeLayout rlShare;
    private RelativeLayout rlPrivacyPolicy;
    private LinearLayout llDNDSetting;

    private android.support.v7.widget.SwitchCompat ivFlashOnOff;
    private android.support.v7.widget.SwitchCompat ivCallOnOff;
    private android.support.v7.widget.SwitchCompat ivSMSOnOff;
    private android.support.v7.widget.SwitchCompat ivNormalMode;
    private android.support.v7.widget.SwitchCompat ivVibrateMode;
    private android.support.v7.widget.SwitchCompat ivSilentMode;
    private android.support.v7.widget.SwitchCompat ivAppSetting;
    private android.support.v7.widget.SwitchCompat ivDNDTitle;

    /**
     * Holds the settings dialog opened last, so a second tap on a row while it is still showing
     * does nothing. The rlDNDStart case declares a local variable with the same name, which
     * shadows this field, so time pickers are never tracked here.
     */
    private Dialog dialog;

    /**
     * Set to true the first time onBackPressed shows the rate dialog, so the next back press
     * leaves the screen; no shown code sets it back to false.
     */
    private boolean isShowingRate;
    /**
     * Created in onCreate; its AdListener is replaced before each show, so onAdClosed does
     * whatever the last caller needs.
     */
    private InterstitialAd adsController;

    /**
     * Both buttons share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Because the dialog cannot be cancelled, the user must
     * press one of the two buttons.
     */
    private void showMessageDialog(String content, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(content)
                .setPositiveButton("OK", listener)
                .setNegativeButton("Cancel", listener)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Greys out or restores the feature controls to follow the master flash switch. ivFlashOnOff
     * itself and the store, share and policy rows are left alone, so the master switch and the
     * links always stay usable.
     */
    private void setControlsEnabled(boolean enable) {
        ivCallOnOff.setEnabled(enable);
        ivSMSOnOff.setEnabled(enable);
        ivNormalMode.setEnabled(enable);
        ivVibrateMode.setEnabled(enable);
        ivSilentMode.setEnabled(enable);
        ivAppSetting.setEnabled(enable);
        ivDNDTitle.setEnabled(enable);

        rlCall.setClickable(enable);
        rlSMS.setClickable(enable);
        rlNormal.setClickable(enable);
        rlVibrate.setClickable(enable);
        rlSilent.setClickable(enable);
        rlAppSetting.setClickable(enable);
        rlBattery.setClickable(enable);
        rlDNDStart.setClickable(enable);
        rlDNDEnd.setClickable(enable);

        // The call, SMS and DND rows open detail settings only while their own switch is on, so
        // after the blanket enable their clickability is narrowed to the stored flags. For
        // example, with flash on and call off, rlCall ends up not clickable.
        if (enable) {
            rlCall.setClickable(prefs.isCall());
            rlSMS.setClickable(prefs.isSms());
            rlDNDStart.setClickable(prefs.isDnd());
            rlDNDEnd.setClickable(prefs.isDnd());
        }

        int disable_color = ContextCompat.getColor(this, R.color.lollipop_light_text_disable);
        int enable_color = ContextCompat.getColor(this, R.color.lollipop_light_text_normal);
        if (enable) {
            tvNormalMode.setTextColor(enable_color);
            tvVibrateMode.setTextColor(enable_color);
            tvSilentMode.setTextColor(enable_color);
            tvAppSetting.setTextColor(enable_color);
            tvBattery.setTextColor(enable_color);
            tvDNDStart.setTextColor(enable_color);
            tvDNDEnd.setTextColor(enable_color);
        } else {
            tvNormalMode.setTextColor(disable_color);
            tvVibrateMode.setTextColor(disable_color);
            tvSilentMode.setTextColor(disable_color);
            tvAppSetting.setTextColor(disable_color);
            tvBattery.setTextColor(disable_color);
            tvDNDStart.setTextColor(disable_color);
            tvDNDEnd.setTextColor(disable_color);
        }

        // These label colors follow the final clickable state worked out above, not just enable.
        // So they overwrite the DND colors set in the block before: with enable true and DND off,
        // tvDNDStart is first set to the normal color and then back to the disabled one here.
        if (rlCall.isClickable()) {
            tvCallOnOff.setTextColor(enable_color);
            tvCallOnOff_2nd.setTextColor(ContextCompat.getColor(this, R.color.lollipop_seekbar_text_title));
        } else {
            tvCallOnOff.setTextColor(disable_color);
            tvCallOnOff_2nd.setTextColor(disable_color);
        }

        if (rlSMS.isClickable()) {
            tvSMSOnOff.setTextColor(enable_color);
            tvSMSOnOff_2nd.setTextColor(ContextCompat.getColor(this, R.color.lollipop_seekbar_text_title));
        } else {
            tvSMSOnOff.setTextColor(disable_color);
            tvSMSOnOff_2nd.setTextColor(disable_color);
        }

        if (rlDNDStart.isClickable()) {
            tvDNDStart.setTextColor(enable_color);
        } else {
            tvDNDStart.setTextColor(disable_color);
        }

        if (rlDNDEnd.isClickable()) {
            tvDNDEnd.setTextColor(enable_color);
        } else {
            tvDNDEnd.setTextColor(disable_color);
        }
    }

    /**
     * One listener is shared by every switch and dispatches on the button id; each case stores the
     * new state at once. It also runs when initViews restores the switches with setChecked.
     */
    private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            switch (button.getId()) {
                case R.id.ivFlashOnOff:
                    if (isChecked) {

                        // Turning the master switch on re-enables the controls, but
                        // setControlsEnabled then narrows the call, SMS and DND rows to their own
                        // stored flags.
                        prefs.setFlashAlert(true);
                        setControlsEnabled(true);

                        // The listener is replaced before the show so that closing the ad starts
                        // loading the next one. If no ad is loaded yet, the change still takes
                        // effect, just without an ad.
                        adsController.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                loadInterstitial();
                            }
                        });
                        if (adsController!=null && adsController.isLoaded()){
                            adsController.show();
                        }
                    } else {
                        prefs.setFlashAlert(false);
                        setControlsEnabled(false);

                        adsController.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                loadInterstitial();
                            }
                        });
                        if (adsController!=null && adsController.isLoaded()){
                            adsController.show();
                        }
                    }
                    break;

                // The call switch also controls whether the call details row can be clicked, and
                // its two labels take the matching colors.
                case R.id.ivCallOnOff:
                    if (isChecked) {
                        prefs.setCall(true);
                        rlCall.setClickable(true);
                        tvCallOnOff.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.lollipop_light_text_normal));
                        tvCallOnOff_2nd.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.lollipop_seekbar_text_title));
                    } else {
                        prefs.setCall(false);
                        rlCall.setClickable(false);
                        tvCallOnOff.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.lollipop_light_text_disable));
                        tvCallOnOff_2nd.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.lollipop_light_text_disable));
                    }
                    break;

                // Same pattern as the call case, for the SMS details row and its two labels.
                case R.id.ivSMSOnOff:
                    if (isChecked) {
                        prefs.setSms(true);
                        rlSMS.setClickable(true);
                        tvSMSOnOff.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.lollipop_light_text_normal));
                        tvSMSOnOff_2nd.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.lollipop_seekbar_text_title));
                    } else {
                        prefs.setSms(false);
                        rlSMS.setClickable(false);
                        tvSMSOnOff.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.lollipop_light_text_disable));
                        tvSMSOnOff_2nd.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.lollipop_light_text_disable));
                    }
                    break;

                // The normal, vibrate and silent switches only store their flag; no row or label
                // depends on them.
                case R.id.ivNormalMode:
                    if (isChecked) {
                        prefs.setNormal(true);
                    } else {
                        prefs.setNormal(false);
                    }

                    break;

                case R.id.ivVibrateMode:
                    if (isChecked) {
                        prefs.setVibrate(true);
                    } else {
                        prefs.setVibrate(false);
                    }

                    break;

                case R.id.ivSilentMode:
                    if (isChecked) {
                        prefs.setSilent(true);
                    } else {
                        prefs.setSilent(false);
                    }

                    break;

                // The DND switch controls whether both time rows can be clicked. An ad is
                // attempted only when DND is turned on, not when it is turned off.
                case R.id.ivDNDTitle:
                    if (isChecked) {
                        prefs.setDnd(true);
                        rlDNDStart.setClickable(true);
                        rlDNDEnd.setClickable(true);
                        tvDNDStart.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.lollipop_light_text_normal));
                        tvDNDEnd.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.lollipop_light_text_normal));

                        adsController.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                loadInterstitial();
                            }
                        });
                        if (adsController!=null && adsController.isLoaded()){
                            adsController.show();
                        }
                    } else {
                        prefs.setDnd(false);
                        rlDNDStart.setClickable(false);
                        rlDNDEnd.setClickable(false);
                        tvDNDStart.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.lollipop_light_text_disable));
                        tvDNDEnd.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.lollipop_light_text_disable));
                    }
                    break;
            }
        }
    };

    /**
     * One click handler is shared by every row and by ivAppSetting, and dispatches on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rlCallOnOff:
                    // Leaves without opening anything if a settings dialog is already on screen,
                    // so dialogs never stack.
                    if (dialog != null && dialog.isShowing()) {
                        return;
                    } else {
                        dialog = new CallSettingDialog(MainActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar);
                        dialog.show();
                    }

                    break;

                case R.id.rlSMSOnOff:
                    if (dialog != null && dialog.isShowing()) {
                        return;
                    } else {
                        dialog = new SmsSettingDialog(MainActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar);
                        dialog.show();
                    }

                    break;

                // Tapping the row flips the switch. setChecked then runs switchListener, which
                // stores the value, so rows and switches share one path.
                case R.id.rlNormalMode:
                    if (ivNormalMode.isChecked()) {
                        ivNormalMode.setChecked(false);
                    } else {
                        ivNormalMode.setChecked(true);
                    }

                    break;

                case R.id.rlVibrateMode:
                    if (ivVibrateMode.isChecked()) {
                        ivVibrateMode.setChecked(false);
                    } else {
                        ivVibrateMode.setChecked(true);
                    }

                    break;

                case R.id.rlSilentMode:
                    if (ivSilentMode.isChecked()) {
                        ivSilentMode.setChecked(false);
                    } else {
                        ivSilentMode.setChecked(true);
                    }

                    break;

                // Both the app-setting switch and its row lead here; onResume resets that switch's
                // checked state.
                case R.id.ivAppSetting:
                case R.id.rlAppSetting:
                    adsController.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            loadInterstitial();
                            startActivity(new Intent(MainActivity.this, ManageAppActivity.class));
                        }
                    });
                    // ManageAppActivity is started here directly only when no interstitial is
                    // loaded. On the other branch, the listener callback set just above starts it.
                    if (adsController!=null && adsController.isLoaded()){
                        adsController.show();
                    }else{
                        startActivity(new Intent(MainActivity.this, ManageAppActivity.class));
                    }

                    break;

                // Same single-dialog guard as the call and SMS rows, for the battery settings
                // dialog.
                case R.id.rlBattery:
                    if (dialog != null && dialog.isShowing()) {
                        return;
                    } else {
                        dialog = new BatterySettingDialog(MainActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar);
                        dialog.show();
                    }

                    break;

                case R.id.rlDNDStart:
                    // times are stored as hour * 100 + minute
                    int start = prefs.getDndStart();
                    // The stored value is split back into hour and minute for the picker's start
                    // position, so a stored 2230 opens at 22:30. The final true argument selects
                    // the 24-hour view.
                    TimePickerDialog dialog = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                            // Picking 7:05 stores 705 and shows "07:05"; %02d pads single digits
                            // to two places.
                            prefs.setDndStart(selectedHour*100+selectedMinute);
                            tvDNDStartTime.setText(String.format("%02d",selectedHour) + ":" + String.format("%02d",selectedMinute));
                        }
                    }, start/100, start%100, true);
                    dialog.setTitle(getString(R.string.start_time));
                    dialog.show();

                    break;

                case R.id.rlDNDEnd:
                    // The end time uses the same encoding as the start time, so a stored 1800
                    // opens the picker at 18:00.
                    int end = prefs.getDndStop();
                    TimePickerDialog dialogTimePickerE = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                            prefs.setDndStop(selectedHour*100+selectedMinute);
                            tvDNDEndTime.setText(String.format("%02d",selectedHour) + ":" + String.format("%02d",selectedMinute));
                        }
                    }, end/100, end%100, true);
                    dialogTimePickerE.setTitle(getString(R.string.end_time));
                    dialogTimePickerE.show();
                    break;

                // Tries the store app's market scheme first. If no app can handle it,
                // ActivityNotFoundException is thrown and the same listing opens as a web page
                // instead.
                case R.id.rlMoreApps:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://search?q=pub%3ASample%20Developer&c=apps")));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Developer")));

                    }

                    break;

                // Same store-then-web fallback, pointing at a separate app listing.
                case R.id.rlPremium:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.tallaro.premium")));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.tallaro.premium")
                        ));
                    }
                    break;

                // Opens this app's own listing, built from getPackageName(), with the same
                // fallback.
                case R.id.rlRate5Star:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())
                        ));
                    }

                    break;

                // Sends a plain-text store link to this app through ACTION_SEND, letting the
                // system offer any app that can share text.
                case R.id.rlShare:
                    String appPackageName = getPackageName();
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + appPackageName);
                    shareIntent.setType("text/plain");
                    startActivity(shareIntent);

                    break;

                // Opens the privacy policy page with a plain ACTION_VIEW intent.
                case R.id.rlPrivacyPolicy:
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("https://sampledeveloper.example/home"));
                    startActivity(browserIntent);

                    break;
            }
        }
    };

    private void loadInterstitial() {
        // Called from onCreate and from each listener callback. A request is built only when both
        // adsController.isLoading() and adsController.isLoaded() are false.
        if (!adsController.isLoading() && !adsController.isLoaded()) {
            // Builds a default request each time. Loading runs in the background, so isLoaded()
            // stays false until it completes, and the show calls above skip the ad until then.
            AdRequest.Builder request = new AdRequest.Builder();
            adsController.loadAd(request.build());
        }
    }

    /**
     * Returns true only when all three permissions are already granted. Otherwise it asks for the
     * missing ones in one request with code 5 and returns false. The answer arrives later in
     * onRequestPermissionsResult.
     */
    private boolean checkPermissions() {
        int read_phone = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int camera_permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int rev_permission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS);
        List<String> list = new ArrayList<>();
        if (rev_permission != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.RECEIVE_SMS);
        }

        if (camera_permission != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.CAMERA);
        }

        if (read_phone != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (list.isEmpty()) {
            return true;
        }

        // The array is sized to the list, so toArray fills it in place and returns that same
        // array.
        String[] permissions = new String[list.size()];
        String[] arr = list.toArray(permissions);
        ActivityCompat.requestPermissions(this, arr, 5);
        return false;
    }

    /**
     * Replaces the whole battery label. initViews writes the first value with a " %" suffix, so
     * callers must pass the full text they want shown.
     */
    public void setBatteryText(String message) {
        tvBatteryPercent.setText(message);
    }

    /**
     * Falls back to the singleton if it is called before onCreate has assigned prefs.
     */
    public SettingsStore getSettings() {
        return prefs != null ? this.prefs : SettingsStore.getInstance(this);
    }

    /**
     * Needs setContentView and prefs to be set first, since it looks up views and reads every
     * stored setting.
     */
    public void initViews() {
        rlCall = (RelativeLayout) findViewById(R.id.rlCallOnOff);
        rlSMS = (RelativeLayout) findViewById(R.id.rlSMSOnOff);
        rlNormal = (RelativeLayout) findViewById(R.id.rlNormalMode);
        rlVibrate = (RelativeLayout) findViewById(R.id.rlVibrateMode);
        rlSilent = (RelativeLayout) findViewById(R.id.rlSilentMode);
        rlAppSetting = (RelativeLayout) findViewById(R.id.rlAppSetting);
        rlBattery = (RelativeLayout) findViewById(R.id.rlBattery);
        rlDNDStart = (RelativeLayout) findViewById(R.id.rlDNDStart);
        rlDNDEnd = (RelativeLayout) findViewById(R.id.rlDNDEnd);

        llDNDSetting = (LinearLayout) findViewById(R.id.llDNDSetting);

        rlMoreApp = (RelativeLayout) findViewById(R.id.rlMoreApps);
        rlRate5Star = (RelativeLayout) findViewById(R.id.rlRate5Star);
        rlShare = (RelativeLayout) findViewById(R.id.rlShare);
        rlPrivacyPolicy = (RelativeLayout) findViewById(R.id.rlPrivacyPolicy);
        rlPremium = (RelativeLayout) findViewById(R.id.rlPremium);

        tvCallOnOff = (TextView) findViewById(R.id.tvCallOnOff);
        tvCallOnOff_2nd = (TextView) findViewById(R.id.tvCallOnOff_2nd);
        tvSMSOnOff = (TextView) findViewById(R.id.tvSMSOnOff);
        tvSMSOnOff_2nd = (TextView) findViewById(R.id.tvSMSOnOff_2nd);
        tvNormalMode = (TextView) findViewById(R.id.tvNormalMode);
        tvVibrateMode = (TextView) findViewById(R.id.tvVibrateMode);
        tvSilentMode = (TextView) findViewById(R.id.tvSilentMode);
        tvAppSetting = (TextView) findViewById(R.id.tvAppSetting);
        tvBattery = (TextView) findViewById(R.id.tvBattery);
        tvBatteryPercent = (TextView) findViewById(R.id.tvBatteryPercent);
        tvDNDStart = (TextView) findViewById(R.id.tvDNDStart);
        tvDNDEnd = (TextView) findViewById(R.id.tvDNDEnd);
        tvDNDStartTime = (TextView) findViewById(R.id.tvDNDStartTime);
        tvDNDEndTime = (TextView) findViewById(R.id.tvDNDEndTime);

        ivFlashOnOff = (android.support.v7.widget.SwitchCompat) findViewById(R.id.ivFlashOnOff);
        ivCallOnOff = (android.support.v7.widget.SwitchCompat) findViewById(R.id.ivCallOnOff);
        ivSMSOnOff = (android.support.v7.widget.SwitchCompat) findViewById(R.id.ivSMSOnOff);
        ivNormalMode = (android.support.v7.widget.SwitchCompat) findViewById(R.id.ivNormalMode);
        ivVibrateMode = (android.support.v7.widget.SwitchCompat) findViewById(R.id.ivVibrateMode);
        ivSilentMode = (android.support.v7.widget.SwitchCompat) findViewById(R.id.ivSilentMode);
        ivAppSetting = (android.support.v7.widget.SwitchCompat) findViewById(R.id.ivAppSetting);
        ivDNDTitle = (android.support.v7.widget.SwitchCompat) findViewById(R.id.ivDNDTitle);

        // The rows are sent to clickListener. ivAppSetting gets a click listener but no
        // checked-change listener, so its state is never stored through switchListener.
        rlCall.setOnClickListener(clickListener);
        rlSMS.setOnClickListener(clickListener);
        rlNormal.setOnClickListener(clickListener);
        rlVibrate.setOnClickListener(clickListener);
        rlSilent.setOnClickListener(clickListener);
        rlAppSetting.setOnClickListener(clickListener);
        rlBattery.setOnClickListener(clickListener);
        rlDNDStart.setOnClickListener(clickListener);
        rlDNDEnd.setOnClickListener(clickListener);

        rlMoreApp.setOnClickListener(clickListener);
        rlRate5Star.setOnClickListener(clickListener);
        rlShare.setOnClickListener(clickListener);
        rlPrivacyPolicy.setOnClickListener(clickListener);
        ivAppSetting.setOnClickListener(clickListener);
        rlPremium.setOnClickListener(clickListener);

        prefs.getCallOn();
        prefs.getCallOff();
        prefs.getSmsOn();
        prefs.getSmsOff();
        prefs.getTimes();

        // The stored battery value is shown followed by " %".
        tvBatteryPercent.setText(prefs.getBattery() + " %");

        // Splits the stored start time into hour and minute for the label, so 930 shows as
        // "09:30".
        int start = prefs.getDndStart();
        int h =  start/100;
        int m = start%100;
        tvDNDStartTime.setText(String.format("%02d",h) + ":" + String.format("%02d",m));

        // The end time uses the same split, so 2300 shows as "23:00".
        int end = prefs.getDndStop();
        int h_end = end/100;
        int m_end = end%100;
        tvDNDEndTime.setText(String.format("%02d",h_end) + ":" + String.format("%02d",m_end));

        // Listeners are attached before the switches are restored below. setChecked calls the
        // listener only when the state actually changes, so any stored value that differs from the
        // layout's initial state runs its switchListener case, including the ad attempt for flash
        // and DND.
        ivFlashOnOff.setOnCheckedChangeListener(switchListener);
        ivCallOnOff.setOnCheckedChangeListener(switchListener);
        ivSMSOnOff.setOnCheckedChangeListener(switchListener);
        ivNormalMode.setOnCheckedChangeListener(switchListener);
        ivVibrateMode.setOnCheckedChangeListener(switchListener);
        ivSilentMode.setOnCheckedChangeListener(switchListener);
        ivDNDTitle.setOnCheckedChangeListener(switchListener);

        ivFlashOnOff.setChecked(prefs.isFlashAlert());
        ivCallOnOff.setChecked(prefs.isCall());
        ivSMSOnOff.setChecked(prefs.isSms());
        ivNormalMode.setChecked(prefs.isNormal());
        ivVibrateMode.setChecked(prefs.isVibrate());
        ivSilentMode.setChecked(prefs.isSilent());
        ivDNDTitle.setChecked(prefs.isDnd());

        // Applied last so that the master flag wins over any row and label changes made by the
        // listener calls above.
        setControlsEnabled(prefs.isFlashAlert());

        ((ImageView) findViewById(R.id.imageSms)).setColorFilter(ContextCompat.getColor(this,R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        ((ImageView) findViewById(R.id.imageAppSetting)).setColorFilter(ContextCompat.getColor(this,R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        ((ImageView) findViewById(R.id.imageDNDStart)).setColorFilter(ContextCompat.getColor(this,R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        ((ImageView) findViewById(R.id.imageDNDEnd)).setColorFilter(ContextCompat.getColor(this,R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        ((ImageView) findViewById(R.id.imageRate)).setColorFilter(ContextCompat.getColor(this,R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        ((ImageView) findViewById(R.id.imageShare)).setColorFilter(ContextCompat.getColor(this,R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        ((ImageView) findViewById(R.id.imageMoreApps)).setColorFilter(ContextCompat.getColor(this,R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        ((ImageView) findViewById(R.id.imagePrivacyPolicy)).setColorFilter(ContextCompat.getColor(this,R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        ((ImageView) findViewById(R.id.imagePremium)).setColorFilter(ContextCompat.getColor(this,R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        ((ImageView) findViewById(R.id.imageCall)).setColorFilter(ContextCompat.getColor(this,R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        ((ImageView) findViewById(R.id.imageNormal)).setColorFilter(ContextCompat.getColor(this,R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        ((ImageView) findViewById(R.id.imageVibration)).setColorFilter(ContextCompat.getColor(this,R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        ((ImageView) findViewById(R.id.imageSlient)).setColorFilter(ContextCompat.getColor(this,R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        ((ImageView) findViewById(R.id.imageBattery)).setColorFilter(ContextCompat.getColor(this,R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Instead of leaving, shows the rate dialog once per screen instance. This happens only if the
     * "RATE" flag in the default shared preferences is still false and RateUtils says it is time.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean isRate = settings.getBoolean("RATE", false);
        boolean isRateDialog = tallaro.flashalerts.call.sms.util.RateUtils.shouldShowRateDialog(getApplicationContext());
        if (!isShowingRate && !isRate && isRateDialog) {
            RateDialogFragment rateDialog = new RateDialogFragment();
            rateDialog.setCancelable(true);
            rateDialog.show(getSupportFragmentManager(), "show_dialog");
            // From now on the else branch runs, so the next back press closes the screen.
            isShowingRate = !isShowingRate;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters: prefs must exist before initViews reads it, and the layout must be set before
     * findViewById. adsController must also be created before initViews, because restoring the
     * switches can run listener cases that call adsController.setAdListener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = SettingsStore.getInstance(this);
        setContentView(R.layout.activity_setting);
        adsController = new InterstitialAd(this);
        adsController.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        loadInterstitial();
        initViews();
        // Asked last, once the screen is built; the result is handled asynchronously in
        // onRequestPermissionsResult.
        checkPermissions();
    }

    /**
     * Only delegates to the superclass; nothing here is paused or saved.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Handles only code 5, the code used by checkPermissions. Any other request code is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 5: {
                // The map starts with every permission marked granted, because permissions already
                // held were never requested and so are missing from the arrays. The results then
                // override it: if only CAMERA was asked for and refused, only CAMERA ends up
                // denied.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.RECEIVE_SMS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);

                // An empty result, which Android returns when the request is interrupted, leaves
                // everything unchanged and the screen stays open.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    if (perms.get(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED &&
                            perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                            perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    } else {
                        // The rationale check is true for a permission refused without "don't ask
                        // again". In that case the dialog lets the user retry or quit; otherwise
                        // only a toast is shown and the screen closes.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {

                            showMessageDialog(getString(R.string.request_permission), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    switch (i) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Runs checkPermissions again, which asks only for the
                                            // permissions still missing and returns here with code
                                            // 5.
                                            checkPermissions();
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            // Refusing the explanation closes the screen, since
                                            // the app does not go on without these permissions.
                                            finish();
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            });
                        } else {
                            // The user can only grant the permission from the system settings now,
                            // so the toast points there before the screen closes.
                            Toast.makeText(this, getString(R.string.request_permission_settings), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each time the screen returns, for example after ManageAppActivity, the app-setting switch is
     * synced with NotificationService.isServiceRunning. That switch has no checked-change
     * listener, so this writes nothing to the store.
     */
    @Override
    protected void onResume() {
        ivAppSetting.setChecked(NotificationService.isServiceRunning);
        super.onResume();
    }

    /**
     * Requests all three banners each time the screen becomes visible again, not only on first
     * creation.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AdView adView = (AdView) findViewById(R.id.bannerAdsBottom);
        AdView adView1 = (AdView) findViewById(R.id.bannerAds1);
        AdView adView2 = (AdView) findViewById(R.id.bannerAds2);
        AdBannerLoader.loadAd(adView);
        AdBannerLoader.loadAd(adView1);
        AdBannerLoader.loadAd(adView2);
    }
}
