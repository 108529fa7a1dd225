/*
 * Each test starts ManageAppActivity against a package manager holding two fake launcher apps
 * besides the app's own entry, then reads the list rows, the counter and the keys held in
 * settings. The helpers share the activity and list fields, so start() must run before rows, tap
 * or count. A second start() moves them to the new activity, while settings keep what the first
 * one saved.
 */
package tallaro.flashalerts.call.sms;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import tallaro.flashalerts.call.sms.activities.ManageAppActivity;
import tallaro.flashalerts.call.sms.model.AppInfo;
import tallaro.flashalerts.call.sms.model.NamedItem;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app picker lists launcher apps, saves the selection and shows the listener status. */
public class ManageAppActivityTest extends AppTestBase {
    private ManageAppActivity a;
    private ListView list;

    @Before
    public void launcherApps() {
        // Runs any AsyncTask background step inline, so only its main-thread result stays posted,
        // and the idle in start() then delivers it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Zoo goes in before Chat, so the alphabetical rows the tests expect do not follow install
        // order.
        install("com.example.zoo", "Zoo");
        install("com.example.chat", "Chat");
    }

    /**
     * Without the MAIN/LAUNCHER filter the package is installed but not returned by a
     * launcher-intent query; nonLocalizedLabel gives the label without any string resource.
     */
    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    private void start() {
        // setup() takes the activity to resumed and visible; idling the main looper then runs what
        // it posted before the list is looked up.
        a = Robolectric.buildActivity(ManageAppActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        list = a.findViewById(R.id.manage_app_listview);
    }

    /**
     * Each row is rendered fresh through the adapter and its name text read; a trailing + marks a
     * selected AppInfo, so Chat+ means the Chat row is checked.
     */
    private List<String> rows() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.row_app_layout_tv_name);
            labels.add(name.getText() + (((AppInfo) list.getAdapter().getItem(i)).isSelected() ? "+" : ""));
        }
        return labels;
    }

    /**
     * Goes through the list's item click listener, as a user tap would.
     */
    private void tap(int position) {
        shadowOf(list).performItemClick(position);
    }

    private String count() {
        return ((TextView) a.findViewById(R.id.tvCount)).getText().toString();
    }

    /**
     * Package names as persisted in settings, in their stored order.
     */
    private List<String> saved() {
        List<String> keys = new ArrayList<>();
        for (NamedItem item : settings.getAppsList()) keys.add(item.getKey());
        return keys;
    }

    /**
     * Rows sit at Chat 0, Flash Alerts 1, Zoo 2. Tapping 2 then 0 selects both, tapping each again
     * deselects it, and the saved keys follow every step.
     */
    @Test
    public void listsLauncherAppsAndSavesTheSelection() {
        start();
        assertEquals(List.of("Chat", "Flash Alerts", "Zoo"), rows());
        tap(2);
        assertEquals("1", count());
        assertEquals(List.of("com.example.zoo"), saved());
        tap(0);
        assertEquals("2", count());
        assertEquals(List.of("Chat+", "Flash Alerts", "Zoo+"), rows());
        tap(2);
        assertEquals(List.of("com.example.chat"), saved());
        tap(0);
        // With nothing selected the counter is empty rather than 0.
        assertEquals("", count());
        assertEquals(List.of(), saved());
    }

    @Test
    public void reopeningRestoresTheSelectionOfInstalledApps() {
        start();
        tap(0);
        tap(2);
        // Settings still hold both keys here; the next launch must drop Chat's row and its saved
        // key.
        shadowOf(app.getPackageManager()).deletePackage("com.example.chat");
        start();
        assertEquals(List.of("Flash Alerts", "Zoo+"), rows());
        assertEquals("1", count());
        assertEquals(List.of("com.example.zoo"), saved());
    }

    @Test
    public void statusFollowsTheListenerAndOpensItsSettings() {
        start();
        assertEquals("OFF", ((TextView) a.findViewById(R.id.manage_app_active_text_status)).getText().toString());
        // Set before a fresh start() so the new activity reads it when it launches.
        NotificationService.isServiceRunning = true;
        start();
        assertEquals("ON", ((TextView) a.findViewById(R.id.manage_app_active_text_status)).getText().toString());
        assertEquals(app.getString(R.string.tab_to_turn_off),
                ((TextView) a.findViewById(R.id.manage_app_active_text_title)).getText().toString());
        a.findViewById(R.id.manage_app_active_container).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(a).getNextStartedActivity().getAction());
        // From here Robolectric throws ActivityNotFoundException for an intent that no activity
        // resolves. Only the accessibility screen below resolves, so the second click ends on
        // accessibility settings rather than listener settings.
        shadowOf(app).checkActivities(true);
        ComponentName accessibility = new ComponentName("com.android.settings", "com.android.settings.Accessibility");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(accessibility);
        IntentFilter settingsAction = new IntentFilter("android.settings.ACCESSIBILITY_SETTINGS");
        // Implicit startActivity matches only filters that carry the default category.
        settingsAction.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(accessibility, settingsAction);
        a.findViewById(R.id.manage_app_active_container).performClick();
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.manage_app_title_container_up).performClick();
        assertTrue(a.isFinishing());
    }
}
