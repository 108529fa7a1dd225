/*
 * Listens for posted notifications and flashes the torch on a new thread when the posting package
 * is in the monitored list and every configured condition holds. onBind loads the settings store
 * and app list, and onCreate caches the application context. Each posted notification re-reads the
 * settings, ringer mode and battery level before deciding. The static running flag is set on
 * create or bind and cleared on destroy, so the settings screen can show whether the listener is
 * active.
 */
package tallaro.flashalerts.call.sms;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import tallaro.flashalerts.call.sms.model.NamedItem;
import tallaro.flashalerts.call.sms.utils.SettingsStore;
import tallaro.flashalerts.call.sms.torch.TorchController;

import java.util.ArrayList;
import java.util.Calendar;

@TargetApi(18)
public class NotificationService extends NotificationListenerService {
	
	
	private String className = this.getClass().getSimpleName();
	private TorchController flashTask;
	private SettingsStore settings;
	public ArrayList<NamedItem> monitoredApps;
	private AudioManager audioManager;

	private int batteryLevel;
	private boolean shouldFlash;
	public static boolean isServiceRunning;

	private boolean appMatched=false;
	private NotificationService self=this;
	private Context appContext;

	private String getNotificationPackage(StatusBarNotification sbn) {
		return sbn.getPackageName();
	}
	
	/**
	 * Start and stop are HHMM values, and when start is after stop the range wraps past midnight.
	 * For example, with start 2200 and stop 700, 2330 passes the first test and 630 the second,
	 * while 1200 fails both. Equal bounds match only that exact minute.
	 */
	private boolean isInQuietHours() {
		int start = settings.getDndStart();
		int stop = settings.getDndStop();
		int now = currentTimeValue();
		boolean isInRange = true;

		if (start < stop) {
			isInRange = now >= start && now <= stop;

		}else if (start > stop) {
			isInRange = now >= start || now <= stop;

		}else if(start == stop){
			isInRange = now == start;
		}else{
			isInRange=false;
		}
		return isInRange;
	}

	// time of day encoded as HHMM
	public int currentTimeValue() {
		Calendar calendar = Calendar.getInstance();
		// For example, 9:05 gives 905 and 23:59 gives 2359.
		return calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
	}

	public int getBatteryLevel(Context mContext) {

		// A null receiver returns the sticky battery intent without registering anything. Missing
		// extras yield 50; otherwise level 45 of scale 200 gives 22 after truncation.
		Intent batteryIntent = mContext.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		if(level == -1 || scale == -1) {
			return 50;
		}
		return (int)(((float)level / (float)scale) * 100.0f); }
	
	@Override
	public IBinder onBind(Intent intent) {
		isServiceRunning=true;
		settings=SettingsStore.getInstance(this);
		monitoredApps=settings.getAppsList();
		return super.onBind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.appContext=this.getApplicationContext();
		isServiceRunning = true;
	}
	
	@Override
	public void onDestroy() {
		isServiceRunning = false;
		super.onDestroy();
	}
	
	@Override
	public void onNotificationPosted(StatusBarNotification notification) {
		String notificationPackage = getNotificationPackage(notification);
		// Uses settings before it is refreshed below, so onBind must have run first. Re-reading
		// the list on every notification lets selection changes take effect without rebinding.
		monitoredApps=settings.getAppsList();
		appMatched = false;
		for (NamedItem app : monitoredApps) {
			String appKey=app.getKey();
			if (appKey.equals(notificationPackage)) {
				appMatched = true;
				break;
			}
		}

		this.settings = SettingsStore.getInstance(appContext);
		this.audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		this.batteryLevel = getBatteryLevel(appContext);

		// Each ringer mode has its own enabled switch, and any other mode does not flash.
		switch (self.audioManager.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				if (!self.settings.isSilent()) {
					self.shouldFlash=false;
					break;
				}
				self.shouldFlash=true;
				break;

			case AudioManager.RINGER_MODE_NORMAL:
				if (!self.settings.isNormal()) {
					self.shouldFlash=false;
					break;
				}
				self.shouldFlash=true;
				break;

			case AudioManager.RINGER_MODE_VIBRATE:
				if (!self.settings.isVibrate()) {
					self.shouldFlash=false;
					break;
				}
				self.shouldFlash=true;
				break;
			default:
				self.shouldFlash=false;
				break;
		}
		
		
		// Flashes only if alerts are on, the battery is strictly above the threshold, the ringer
		// mode allows it, the app matched, and quiet hours are either off or not in effect now.
		// Each qualifying notification starts its own thread.
		if((self.settings.isFlashAlert()&&self.batteryLevel>self.settings.getBattery() 
				&&self.shouldFlash
				&&appMatched)&&(!self.settings.isDnd()
				||(self.settings.isDnd()&&!isInQuietHours())))
		{
			self.flashTask=TorchController.configure(500, 500, 5, shouldFlash);
			new Thread(self.flashTask).start();
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification notification) {
		
	}

}
