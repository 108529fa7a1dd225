/*
 * Dialog that lets the user pick a battery percentage in steps of five on a seek bar and writes it
 * into the MainActivity settings. The constructor builds the views, sets the bar from the stored
 * value and starts loading an interstitial ad. The seek listener keeps the percent label in step
 * with the bar. OK saves the value, updates the activity's battery text, closes the dialog and
 * shows the ad if it has loaded; cancel only closes the dialog.
 */
package tallaro.flashalerts.call.sms.dialog;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import tallaro.flashalerts.call.sms.R;
import tallaro.flashalerts.call.sms.activities.MainActivity;

public class BatterySettingDialog extends Dialog implements android.view.View.OnClickListener{
	final BatterySettingDialog self=this;
	@SuppressWarnings("unused")
	private MainActivity activity;
	private SeekBar levelSeekBar;

	private TextView percentText;
	private TextView okButton;
    private TextView cancelButton;
	private InterstitialAd interstitialAd;
	public BatterySettingDialog(MainActivity activity, int theme) {
		super(activity, theme);
		this.activity = activity;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(true);
		this.setContentView(R.layout.dialog_battery_setting);
		interstitialAd = new InterstitialAd(getContext());
        interstitialAd.setAdUnitId(getContext().getString(R.string.interstitial_ad_unit_id));
        loadAd();
		percentText = (TextView) findViewById(R.id.battery_setting_onlength_count);
		okButton = (TextView) findViewById(R.id.battery_setting_bt_ok);
        cancelButton = (TextView) findViewById(R.id.battery_setting_bt_cancel);
		levelSeekBar = (SeekBar) findViewById(R.id.battery_setting_onlength_seekbar);
		SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                switch (seekBar.getId()) {
                    case R.id.battery_setting_onlength_seekbar:
                        
                        // Each progress step is five percent, so progress 7 shows 35 %.
                        percentText.setText(5*progress + " %");
                        break;
                    default:
                        break;
                }
            }
        };
        // set-up onClick listeners...
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        
        levelSeekBar.setOnSeekBarChangeListener(mSeekListener);
        
        // Dividing by five maps the stored percent onto the bar, and integer division truncates,
        // so a stored 37 lands on progress 7. The listener is attached first, so this call
        // rewrites the label whenever the progress actually changes.
        levelSeekBar.setProgress(activity.getSettings().getBattery()/5);
        
        // Set after setProgress because setProgress fires no callback when the progress stays the
        // same (for example a stored 0 on a fresh bar). This shows the stored value as it is, not
        // the rounded-down one.
        percentText.setText(activity.getSettings().getBattery() + " %");
	}
	private void loadAd() {
       
        // Requests a new ad only when none is loading or already loaded, so repeated calls never
        // stack requests.
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }
    @Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.battery_setting_bt_ok:
                
                // Saved as progress times five, so a saved value is always a multiple of five.
                self.activity.getSettings().setBattery((levelSeekBar.getProgress())*5);
                activity.setBatteryText((levelSeekBar.getProgress()*5) + " %");
                self.dismiss();
                // After the shown ad is closed, the listener starts loading the next one, so a
                // later OK can show an ad again.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        // Load the next interstitial.
                        loadAd();
                    }
        
                });
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
                break;
            // Cancel closes the dialog without touching the settings.
            case R.id.battery_setting_bt_cancel:
                self.dismiss();
                break;
        }
	}

}
