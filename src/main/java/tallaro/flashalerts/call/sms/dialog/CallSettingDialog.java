/*
 * Dialog for choosing how long the flash stays on and off for a call alert, each in 50 ms steps,
 * and for trying those timings live. Both seek bars share one listener, which rewrites their
 * millisecond labels. While a test runs, that listener also pushes the new timing into the running
 * TorchController. The test button toggles a continuous flash on a background thread, and
 * cancelling or dismissing the dialog resets that run so the flash stops. OK writes both timings
 * into the MainActivity settings, closes the dialog and shows an interstitial ad if one has
 * loaded.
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

public class CallSettingDialog extends Dialog implements android.view.View.OnClickListener {
	final CallSettingDialog self = this;
	
	private MainActivity activity;
	
	private TextView okButton;
    private TextView cancelButton;
    private TextView testButton;
    private TextView onLengthCount;
    private TextView offLengthCount;
    
    private SeekBar onSeekBar;
    private SeekBar offSeekBar;
    
    /**
     * Non-null only while a test started from this dialog is active; it holds the shared instance
     * that TorchController.configure returns.
     */
    private TorchController torch;
	private InterstitialAd interstitialAd;
	public CallSettingDialog(final MainActivity activity, int theme) {
		super(activity, theme);
		
		this.activity = activity;
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(true);
		this.setContentView(R.layout.dialog_call_setting);
		interstitialAd = new InterstitialAd(getContext());
        interstitialAd.setAdUnitId(getContext().getString(R.string.interstitial_ad_unit_id));
        loadAd();
		onLengthCount = (TextView) findViewById(R.id.call_setting_onlength_count);
		offLengthCount = (TextView) findViewById(R.id.call_setting_offlength_count);
	    
		okButton = (TextView) findViewById(R.id.call_setting_bt_ok);
        cancelButton = (TextView) findViewById(R.id.call_setting_bt_cancel);
        testButton = (TextView) findViewById(R.id.call_setting_bt_test);
        
        // set-up onClick listeners...
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        testButton.setOnClickListener(this);
        
        onSeekBar = (SeekBar) findViewById(R.id.call_setting_onlength_seekbar);
        offSeekBar = (SeekBar) findViewById(R.id.call_setting_offlength_seekbar);
        
        // seekListener is set by a field initializer, which runs before this constructor body, so
        // it is already assigned here.
        onSeekBar.setOnSeekBarChangeListener(seekListener);
        offSeekBar.setOnSeekBarChangeListener(seekListener);
        
        // Inverse of the (progress + 1) * 50 mapping: a stored 200 ms gives progress 3, and 50 ms
        // gives progress 0.
        onSeekBar.setProgress((activity.getSettings().getCallOn() / 50) - 1);
        offSeekBar.setProgress((activity.getSettings().getCallOff() / 50) - 1);
        
        onLengthCount.setText(activity.getSettings().getCallOn() + " ms");
        offLengthCount.setText(activity.getSettings().getCallOff() + " ms");
        
        // The cancel and dismiss paths both reset the torch, so closing the dialog in either way
        // ends the flashing loop after its current sleep.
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
			case R.id.call_setting_bt_ok:
				
				// Progress p is stored as (p + 1) * 50, so the shortest time is 50 ms and never
				// zero.
				self.activity.getSettings().setCallOn((onSeekBar.getProgress() + 1) * 50);
				self.activity.getSettings().setCallOff((offSeekBar.getProgress() + 1 )* 50);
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
			case R.id.call_setting_bt_cancel:
				self.dismiss();
				break;
			case R.id.call_setting_bt_test:
				// A pulse count of zero makes TorchController flash until reset. The run goes on a
				// new thread because it sleeps between flashes.
				if (torch == null) {
					self.testButton.setText(self.activity.getResources().getString(R.string.test_off));
					
					torch = TorchController.configure((onSeekBar.getProgress() + 1) * 50, (offSeekBar.getProgress() + 1) * 50, 
							0, false);
					new Thread(torch).start();
				} else {
					self.testButton.setText(self.activity.getResources().getString(R.string.test_on));
					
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
                case R.id.call_setting_onlength_seekbar:
                    // Pushing the new time into a running torch changes the blink timing on its
                    // next sleep without restarting the test.
                    if (torch != null) torch.setOnTime((progress + 1) * 50);
                    
                	self.onLengthCount.setText((progress + 1) * 50 + " ms");
                	break;
                case R.id.call_setting_offlength_seekbar:
                	if (torch != null) torch.setOffTime((progress + 1) * 50);
                    
                	self.offLengthCount.setText((progress + 1) * 50 + " ms");
                	break;
                default:
                    break;
            }
        }
    };
}
