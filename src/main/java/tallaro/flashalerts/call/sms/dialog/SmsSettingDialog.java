/*
 * Dialog for the SMS alert settings: flash on time and off time in 50 ms steps, and how many times
 * to flash. One shared seek listener rewrites the three labels and pushes the on and off times
 * into a running test. The test button toggles a continuous TorchController run on a background
 * thread, and cancel or dismiss resets it. OK writes all three values into the MainActivity
 * settings, closes the dialog and shows an interstitial ad if one has loaded.
 */
package tallaro.flashalerts.call.sms.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import tallaro.flashalerts.call.sms.R;
import tallaro.flashalerts.call.sms.activities.MainActivity;
import tallaro.flashalerts.call.sms.torch.TorchController;

public class SmsSettingDialog extends Dialog implements android.view.View.OnClickListener{
	final SmsSettingDialog self = this;
	
	private MainActivity activity;
	
	private TextView okButton;
    private TextView cancelButton;
    private TextView testButton;
    private TextView onLengthCount;
    private TextView offLengthCount;
    private TextView timesCount;
    
    private SeekBar onSeekBar;
    private SeekBar offSeekBar;
    private SeekBar timesSeekBar;
    
    /**
     * Non-null only while a test started here is active; it holds the shared instance from
     * TorchController.configure.
     */
    private TorchController torch;
	private InterstitialAd interstitialAd;
	public SmsSettingDialog(MainActivity  activity, int theme) {
		super(activity, theme);
		this.activity = activity;		
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(true);
		this.setContentView(R.layout.dialog_sms_setting);
		interstitialAd = new InterstitialAd(getContext());
        interstitialAd.setAdUnitId(getContext().getString(R.string.interstitial_ad_unit_id));
        // Only requests an ad when none is loading or loaded, so building the dialog repeatedly
        // does not queue extra requests.
        loadAd();
		onLengthCount = (TextView) findViewById(R.id.sms_setting_onlength_count);
		
		offLengthCount = (TextView) findViewById(R.id.sms_setting_offlength_count);
		
		timesCount = (TextView) findViewById(R.id.sms_setting_times_count);
		
		okButton = (TextView) findViewById(R.id.sms_setting_bt_ok);
        cancelButton = (TextView) findViewById(R.id.sms_setting_bt_cancel);
        testButton = (TextView) findViewById(R.id.sms_setting_bt_test);
        
        
        // set-up onClick listeners...
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        testButton.setOnClickListener(this);

        
        onSeekBar = (SeekBar) findViewById(R.id.sms_setting_onlength_seekbar);
        offSeekBar = (SeekBar) findViewById(R.id.sms_setting_offlength_seekbar);
        timesSeekBar = (SeekBar) findViewById(R.id.sms_setting_times_seekbar);
        
        // seekListener is assigned by its field initializer before this constructor body runs, so
        // all three bars get a real listener.
        onSeekBar.setOnSeekBarChangeListener(seekListener);
        offSeekBar.setOnSeekBarChangeListener(seekListener);
        timesSeekBar.setOnSeekBarChangeListener(seekListener);
        
        // Inverse of (progress + 1) * 50: a stored 300 ms gives progress 5.
        onSeekBar.setProgress((activity.getSettings().getSmsOn() / 50) - 1);
        offSeekBar.setProgress((activity.getSettings().getSmsOff() / 50) - 1);
       // The count is stored as progress plus one, so 3 times gives progress 2 and the lowest
       // count is 1.
       timesSeekBar.setProgress(activity.getSettings().getTimes() - 1);
        
        onLengthCount.setText(activity.getSettings().getSmsOn() + " ms");
        offLengthCount.setText(activity.getSettings().getSmsOff() + " ms");
        
        // Labels are set from the stored values directly, because setProgress fires no callback
        // when the progress does not change.
        timesCount.setText(activity.getSettings().getTimes() + " time(s)");
        
        // Either way of closing resets the torch, so a test never keeps flashing after the dialog
        // is gone.
        this.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                if (torch != null) torch.reset();
            }
        });
        this.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                if (torch != null) torch.reset();
            }
        });
	}
	private void loadAd() {
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }
	
    @Override
	public void onClick(View v) {
		
        switch (v.getId()) {
            case R.id.sms_setting_bt_ok:
                
                // Progress p becomes (p + 1) * 50 ms, so progress 0 saves 50 ms.
                self.activity.getSettings().setSmsOn((onSeekBar.getProgress() + 1) * 50);
                self.activity.getSettings().setSmsOff((offSeekBar.getProgress() + 1) * 50);
                self.activity.getSettings().setTimes(timesSeekBar.getProgress() + 1);
                self.dismiss();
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
            case R.id.sms_setting_bt_cancel:
               
                self.dismiss();
                break;
            case R.id.sms_setting_bt_test:
                // The test passes a pulse count of 0, so it flashes continuously until stopped,
                // whatever the times bar shows.
                if (torch == null) {
                    testButton.setText(activity.getResources().getString(R.string.test_off));
                    
                    torch = TorchController.configure((onSeekBar.getProgress() + 1) * 50, 
                            (offSeekBar.getProgress() + 1) * 50, 0, false);
                    new Thread(torch).start();
                } else {
                    testButton.setText(activity.getResources().getString(R.string.test_on));
                    
                    // Stops the loop only if it is still going, then drops the reference so the
                    // next press starts a fresh run.
                    if (torch.isRunning()) {
                        torch.reset();
                    }
                    torch = null;
                }
                break;
        }
	}

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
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
                case R.id.sms_setting_onlength_seekbar:
                    // A running test picks up the new on time at its next cycle, so the user sees
                    // the change without restarting.
                    if (torch != null) torch.setOnTime((progress + 1) * 50);
                    
                    self.onLengthCount.setText((progress + 1) * 50 + " ms");
                    break;
                case R.id.sms_setting_offlength_seekbar:
                	if (torch != null) torch.setOffTime((progress + 1) * 50);
                    
                    self.offLengthCount.setText((progress + 1) * 50 + " ms");
                    break;
                // The count only updates its label; it is not passed to a running test.
                case R.id.sms_setting_times_seekbar:
                    self.timesCount.setText((progress + 1) + " time(s)");
                    break;
                default:
                    break;
            }
        }
    };
}
