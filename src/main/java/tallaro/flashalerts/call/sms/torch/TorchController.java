/*
 * Drives the camera flash as a blinking torch on a worker thread, through one shared instance.
 * Callers set timing with configure or the setters, then hand the instance to a Thread. run claims
 * the instance, opens the camera and cycles flashOn and flashOff with sleeps of onTime and
 * offTime. It then turns the light off and releases the camera. reset on another thread sets the
 * volatile stopped flag, which ends the loop after its current sleep, and claim makes a new run
 * wait until the ending run has released the camera.
 */
package tallaro.flashalerts.call.sms.torch;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;

public class TorchController implements Runnable{
    public static TorchController instance;
    
    private Camera camera;
    private Parameters parameters;
    private boolean torchOn = false;
    /**
     * Written by reset on the caller's thread and read by the loop on the worker thread, hence
     * volatile. It is true whenever no run is active or a stop has been asked for.
     */
    private volatile boolean stopped = true;
    /**
     * True from a successful claim until the run has released the camera; read and written only
     * while holding this object's monitor.
     */
    private boolean running = false;

    public volatile boolean enabled = true;

    private boolean strobe;
    private int onTime = 200;
    private int offTime = 200;
    private int counter;
    private int pulseCount = 0;

    private TorchController() {
        // These 500 ms defaults replace the 200 ms field initializers, which run first.
        onTime = 500;
        offTime = 500;
        pulseCount = 0;
    }
    /**
     * Reconfigures and returns the shared instance instead of a new one, so every holder sees the
     * new settings, including a run already in progress.
     */
    public static TorchController configure(int onTime, int offTime,
                                            int pulseCount, boolean strobe) {
    	
    	if (instance == null) instance = new TorchController();
        instance.setStrobe(strobe);
        instance.setOnTime(onTime);
        instance.setOffTime(offTime);
        instance.setPulseCount(pulseCount);
        return instance;
    }
    public static TorchController getInstance() {
    	
    	if (instance == null) 
    			instance = new TorchController();

        return instance;
    }
    private void openCamera () {
        // Any camera still held is released first, so each run opens a fresh handle.
        if (camera != null) {
            try {
                camera.release();
                camera = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (camera == null) {
            try {
                // If Camera.open throws, camera stays null, so flashOn and flashOff do nothing and
                // the run only sleeps through its cycles.
                camera = Camera.open();
                parameters = camera.getParameters();
                // On devices whose model name contains "Nexus", a throwaway SurfaceTexture is set
                // as the preview target before the preview starts; a failure there is ignored.
                if (Build.MODEL.contains("Nexus")) {
                    try {
                        camera.setPreviewTexture(new SurfaceTexture(100));
                    } catch (IOException e) {
                    }
                }
                camera.startPreview();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
    public void setOnTime(int onTime) {
        this.onTime = onTime;
    }
    public void setStrobe(boolean strobe) {
		this.strobe = strobe;
	}
    public boolean getStrobe(){
    	return strobe;
    }
    public void setOffTime(int offTime) {
        this.offTime = offTime;
    }
    public void flashOn() {
        // The torchOn flag skips repeated parameter writes, and it flips only after setParameters
        // succeeds.
        if (!torchOn && camera != null && parameters != null) {
            try {
                parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                torchOn = true;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
   
    public void setPulseCount(int pulseCount) {
        this.pulseCount = pulseCount;
    }
    public void flashOff() {
        if (torchOn && camera != null && parameters != null) {
            try {
                parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                torchOn = false;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
    public void reset() {
        stopped = true;
        counter = 0;
    }
    /**
     * Turns false as soon as reset is called, even while the worker is still finishing its last
     * cycle.
     */
    public boolean isRunning() {
        return !stopped;
    }
    /**
     * Claims the run for the calling thread. A run that was reset but has not ended yet is waited
     * for, so two runs never share the camera; a run that is going on and not reset makes this
     * return false.
     */
    private synchronized boolean claim() {
        while (running && stopped) {
            try {
                wait();
            } catch (InterruptedException e) {
                return false;
            }
        }
        if (running) return false;
        running = true;
        stopped = false;
        return true;
    }
    @Override
    public void run() {
        if (claim()) {//only run if it's not currently running
            // stopped is cleared before the camera opens, so isRunning() reports true for the whole run.
            openCamera();
            // A pulse count of zero blinks until reset. Otherwise at most pulseCount cycles run,
            // so 3 pulses at 200 ms on and 200 ms off take about 1.2 s.
            if (pulseCount == 0 ) {
                while (stopped == false) {
                    flashOn();
                    SystemClock.sleep(onTime);
                    flashOff();
                    SystemClock.sleep(offTime);
                }
            } else {
                for (int i = 0; 
                    i < pulseCount && stopped == false; i++) {
                    flashOn();
                    SystemClock.sleep(onTime);
                    flashOff();
                    SystemClock.sleep(offTime);
                }
            }
            // A final flashOff before the camera is released; it acts only if the light is still
            // marked on.
            flashOff();
            if (camera != null) {
                try {
                    camera.stopPreview();
                } catch (RuntimeException e) {
                }
                try {
                    camera.release();
                    camera = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Under the monitor, marks the run as over and wakes any thread waiting in claim for
            // this run to end.
            synchronized (this) {
                stopped = true;
                running = false;
                notifyAll();
            }
        }
    }

}
