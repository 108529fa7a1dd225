/*
 * Gives every test class a freshly reset app under Robolectric, with CameraRecorder standing in
 * for the camera. JUnit runs this @Before ahead of a subclass's own, so AlertsTest.phone writes
 * into the new settings.
 */
package tallaro.flashalerts.call.sms;

import android.Manifest;
import android.app.Application;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tallaro.flashalerts.call.sms.utils.SettingsStore;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh application: the settings singleton, which keeps the first context it is
 * given, is cleared, the torch stopped, and the app's permissions granted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraRecorder.class)
public abstract class AppTestBase {
    protected Application app;
    protected SettingsStore settings;

    @Before
    public void freshApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing the static instance by reflection makes getInstance build a store on this
        // test's application instead of reusing one from an earlier test.
        Field instance = SettingsStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        settings = SettingsStore.getInstance(app);
        // This static flag and CameraRecorder's counts outlive a single test, so both are reset
        // here.
        NotificationService.isServiceRunning = false;
        CameraRecorder.clear();
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE);
    }
}
