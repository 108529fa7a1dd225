/*
 * Lists the app of every launcher activity and lets the user tick which ones are monitored, saving
 * the ticked set as JSON under the apps_list key in private preferences. On create, a background
 * task reads the saved set, drops packages that are no longer installed and writes the set back.
 * It then enumerates launcher activities and publishes each to the UI thread, where selected apps
 * are inserted ahead of unselected ones and the list is re-sorted. Tapping a row flips its
 * selection, rebuilds the saved set from all rows and commits it. On resume, the header reflects
 * the listener's static running flag.
 */
package tallaro.flashalerts.call.sms.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;

import tallaro.flashalerts.call.sms.NotificationService;
import tallaro.flashalerts.call.sms.R;
import tallaro.flashalerts.call.sms.adapter.AppAdapter;
import tallaro.flashalerts.call.sms.model.AppInfo;
import tallaro.flashalerts.call.sms.model.NamedItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManageAppActivity extends AppCompatActivity {

	private ListView appList;
	/**
	 * Assigned in onCreate before the loading task starts; the task reads it off the UI thread.
	 */
	private static SharedPreferences prefs;
	private Editor prefsEditor;

	private TextView countView;
	private TextView titleView;
	private TextView statusView;
	private AppAdapter appAdapter;

	/**
	 * Saved selection as key items. The loading task replaces it wholesale, and each tap rebuilds
	 * it from allApps.
	 */
	private ArrayList<NamedItem> selectedApps = new ArrayList<>();
	/**
	 * The same list object the adapter displays, so mutating it and then calling
	 * notifyDataSetChanged updates the rows.
	 */
	private ArrayList<AppInfo> allApps = new ArrayList<AppInfo>();
	
	@Override
	public void onBackPressed(){
		finish();
		super.onBackPressed();
	}
	
	/**
	 * The lookup throwing NameNotFoundException is what marks a package as absent; the flag only
	 * affects what the returned info carries.
	 */
	private boolean isPackageInstalled(String packagename) {
		try {
			getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} 
		catch (NameNotFoundException e) {
			return false;
		}
	}

	OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId())
			{
			case R.id.manage_app_active_container:
				openNotificationSettings();
				break;

			case R.id.manage_app_title_container_up:
				finish();
				break;
			}
		}
	};

	private void loadAds(){
		AdView adsView=(AdView) findViewById(R.id.adsView);
		AdRequest adReq=new AdRequest.Builder().build();
		adsView.loadAd(adReq);
	}
	
	/**
	 * Falls back to accessibility settings when no activity handles the listener-settings action.
	 */
	private void openNotificationSettings(){
		Intent intent = null;
		try {
			intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
			startActivityForResult(intent, 0);
		} catch (ActivityNotFoundException e) {
			intent =  new Intent("android.settings.ACCESSIBILITY_SETTINGS");
			startActivityForResult(intent, 0);
		}     
	}
	
	private void updateCount(){
		if(countView!=null&&selectedApps!=null){
			// Blank for zero, otherwise the count; three selected apps show 3.
			countView.setText(selectedApps.size()>0?""+selectedApps.size()+"":"");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_app);

		loadAds();
		
		prefs = getSharedPreferences("data1", MODE_PRIVATE);
		prefsEditor = prefs.edit();

		findViewById(R.id.manage_app_title_container_up).
		setOnClickListener(clickListener);
		findViewById(R.id.manage_app_active_container)
		.setOnClickListener(clickListener);

		countView = (TextView) findViewById(R.id.tvCount);
		titleView=(TextView) findViewById(R.id.manage_app_active_text_title);
		statusView=(TextView) findViewById(R.id.manage_app_active_text_status);

		appList=(ListView)findViewById(R.id.manage_app_listview);
		appAdapter=new AppAdapter(this,0,allApps);
		appList.setAdapter(appAdapter);
		
		// Started after the adapter is attached, so rows published by the task appear as they
		// arrive.
		new LoadAppsTask(this).execute();

		appList.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				AppInfo app;
				boolean selected=false;
				// A selected row becomes unselected and any other row becomes selected, so each
				// tap toggles just that row.
				if(allApps.get(position).isSelected()){
					app=allApps.get(position);
				}
				else{
					for(AppInfo appInfo:allApps){
						if(appInfo.isSelected()){
							
						}
					}
					app=allApps.get(position);
					selected=true;
				}
				app.setSelected(selected);
				appAdapter.notifyDataSetChanged();
				// Rebuilt from every row rather than patched, so the saved set mirrors the visible
				// ticks after each tap.
				selectedApps.clear();

				for(AppInfo appInfo:allApps){
					if(appInfo.isSelected())
					{
						selectedApps.add(appInfo.toNamedItem());
					}
				}
				updateCount();
				
				// An empty selection stores null, which removes the key, so the loader's null
				// check skips restoring next time.
				prefsEditor.putString("apps_list", selectedApps.isEmpty()?null:new Gson().toJson(selectedApps));
				prefsEditor.commit();
			}
		});
	}


	@Override
	protected void onResume() {
		// Reads the static flag that the listener service sets, so the status only refreshes when
		// this screen resumes.
		if(NotificationService.isServiceRunning){
			titleView.setText(getString(R.string.tab_to_turn_off));
			titleView.setBackgroundColor(ContextCompat.getColor(this, R.color.lollipop_seekbar_bg));
			statusView.setText("ON");
			statusView.setBackgroundColor(ContextCompat.getColor(this, R.color.status_on));
		}
		else{
			titleView.setText(getString(R.string.tab_to_turn_on));
			titleView.setBackgroundColor(ContextCompat.getColor(this, R.color.lollipop_seekbar_bg));
			statusView.setText("OFF");
			statusView.setBackgroundColor(ContextCompat.getColor(this, R.color.status_off));
		}
		super.onResume();
	}

	private class LoadAppsTask extends AsyncTask<Void, AppInfo, Void> {

		private final ManageAppActivity activity;
		
		private LoadAppsTask(ManageAppActivity activity) {
			super();
			this.activity=activity;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Restores the saved set. Iterating over a copy lets uninstalled entries be removed
			// from the original without modifying the list being looped over.
			String json=prefs.getString("apps_list", null);

			if(json!=null){
				Type type = new TypeToken<ArrayList<NamedItem>>(){}.getType();
				selectedApps = new Gson().fromJson(json, type);
				ArrayList<NamedItem>selectedClone=new ArrayList<>();
				selectedClone.addAll(selectedApps);
				// drop saved apps that are no longer installed
				for(NamedItem selected:selectedClone){
					if(!isPackageInstalled(selected.getKey()))
					{
						selectedApps.remove(selected);
					}
				}
				// Writes back the pruned set, storing null when none of the saved apps is still
				// installed.
				prefsEditor.putString("apps_list", selectedApps.isEmpty()?null:new Gson().toJson(selectedApps));
				prefsEditor.commit();
			}

			PackageManager pm = getApplicationContext().getPackageManager();
			List<PackageInfo> packs = new ArrayList<PackageInfo>();

			// Only apps with a launcher entry are listed, and a package with several launcher
			// activities yields one row per activity.
			Intent uiIntent = new Intent(Intent.ACTION_MAIN, null);
			uiIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> resolvableActs = getApplicationContext().getPackageManager()
					.queryIntentActivities(uiIntent, 0);

			allApps.clear();
			for (ResolveInfo info : resolvableActs) {
				AppInfo appInfo = new AppInfo("name","packageName");
				appInfo.setLabel(info.loadLabel(pm).toString());
				appInfo.setIcon(info.loadIcon(pm));
				appInfo.setPackageName(info.activityInfo.packageName);

				publishProgress(appInfo);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(AppInfo... values) {
			super.onProgressUpdate(values);

			// Membership is tested with NamedItem equality against the restored set.
			AppInfo appInfo=values[0];
			updateCount();

			// selected apps go before the first unselected one
			if(selectedApps.contains(appInfo.toNamedItem())){
				appInfo.setSelected(true);
				if(allApps.isEmpty()){
					allApps.add(0,appInfo);
				}
				else{
					// Scans a copy for the first unselected row. For example, [A ticked, B
					// unticked] plus a ticked C gives [A, C, B]. If every row is ticked, the loop
					// ends at the copy's size and C is appended.
					int index=0;
					ArrayList<AppInfo>allAppscopy=new ArrayList<>();
					allAppscopy.addAll(allApps);
					for(index = 0; index < allAppscopy.size(); index++){
						if(!allAppscopy.get(index).isSelected())
						{
							allApps.add(index, appInfo);
							break;
						}
					}
					if(index==allAppscopy.size()){
						allApps.add(appInfo);
					}
				}
			}
			else{
				allApps.add(appInfo);
			}

			// Sorting by AppInfo's own ordering runs after the insert, so the final order is
			// whatever that comparison gives.
			Collections.sort(allApps);
			appAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
}
