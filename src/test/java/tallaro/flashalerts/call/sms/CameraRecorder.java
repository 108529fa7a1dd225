/*
 * Shadows Camera for the tests: setParameters counts each switch to torch mode and can hold the
 * calling thread on a latch. release records which thread released and whether that camera's torch
 * was still lit. The static helpers let the test thread poll these volatile fields, written on the
 * blink thread, or wipe them. clear has to run between cases that start a blink, or a running
 * TorchController and its counts leak into the next assertion.
 */
package tallaro.flashalerts.call.sms;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import tallaro.flashalerts.call.sms.torch.TorchController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * Robolectric's camera, counting the torch switched on and the camera released, so tests can
 * follow a blink run on its own thread.
 */
@Implements(Camera.class)
public class CameraRecorder extends ShadowCamera {
    public static volatile int torchOns;
    public static volatile String lastMode;
    public static volatile boolean released;
    /** A camera was released while its own torch was on. */
    public static volatile boolean releasedLit;
    /**
     * Kept per camera, unlike lastMode, so releasedLit looks at the camera actually being
     * released.
     */
    private String mode;
    /** When set, the next torch switched on holds its thread there until this is counted down. */
    public static volatile CountDownLatch holdTorch;
    private static volatile Thread releaser;

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters params) {
        super.setParameters(params);
        lastMode = mode = params.getFlashMode();
        if (!Camera.Parameters.FLASH_MODE_TORCH.equals(lastMode)) return;
        torchOns++;
        CountDownLatch hold = holdTorch;
        // The latch is taken and cleared before the wait, so only one torch-on is held; a 5 s
        // timeout returns without failing.
        holdTorch = null;
        try {
            if (hold != null) hold.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        releaser = Thread.currentThread();
        released = true;
        if (Camera.Parameters.FLASH_MODE_TORCH.equals(mode)) releasedLit = true;
    }

    /** Stops any blink left running, waits until its run has ended and clears the counts. */
    public static void clear() throws InterruptedException {
        if (TorchController.getInstance().isRunning()) {
            TorchController.getInstance().reset();
            awaitReleased();
        }
        // Joining the releasing thread for up to 5 s lets its run finish, so nothing it does
        // afterwards changes the counts cleared below.
        if (releaser != null) releaser.join(5000);
        releaser = null;
        torchOns = 0;
        lastMode = null;
        released = false;
        releasedLit = false;
    }

    /** Waits, in real time, until the torch has been switched on at least n times. */
    public static void awaitTorchOns(int n) throws InterruptedException {
        // Up to 500 polls of 10 ms, about 5 s, before the assertion fails with the count reached.
        for (int i = 0; i < 500 && torchOns < n; i++) Thread.sleep(10);
        assertTrue("torch switched on " + torchOns + " times", torchOns >= n);
    }

    /** Waits, in real time, until a blink run has released the camera. */
    public static void awaitReleased() throws InterruptedException {
        for (int i = 0; i < 500 && !released; i++) Thread.sleep(10);
        assertTrue("camera released", released);
    }
}
