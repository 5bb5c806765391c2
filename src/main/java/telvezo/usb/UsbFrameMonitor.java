/*
 * Polls a camera's extension unit on a background thread and passes frame-counter changes and read
 * errors to a status listener. start builds a FrameWatcher whose PollTask runs pollLoop on its own
 * executor thread. Each pass waits up to 500 ms on lock, finds the unit whose GUID equals
 * EXTENSION_GUID and its control 0x11, reads the counter and calls onStatus or onError. stop sets
 * the watcher's flag and release also clears device, and the loop checks both after each wait.
 * When the loop ends, a callback is posted to the main thread.
 */
package telvezo.usb;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles the frame monitor for the USB device.
 * 
 */
public class UsbFrameMonitor extends Releasable {
	/** Extension GUID. */
	private static final byte[] EXTENSION_GUID = new byte[] { -110, 66, 57, 70, -48, 12, -29, 74, -121, -125, 49, 51, -7, -22, -86, 59 };

	/**
	 * The extension control identifier.
	 */
	private static final int EXTENSION_CONTROL = 0x11;

    private UvcStreamer device;

    private final Object lock = new Object();

    private UvcStreamer.StatusListener listener = null;

    /**
     * Holds the last unsigned counter, with -1 meaning no reading yet. It belongs to the monitor,
     * not the watcher, so stop and start do not reset it, and the first read after a restart is
     * compared with the previous run's value.
     */
    private long lastFrameCounter = -1;

    private FrameWatcher watcher;
    
    /**
     * Create a frame monitor instance.
     * 
     * @param dev USB camera device.
     */
    UsbFrameMonitor(UvcStreamer dev) {
        device = dev;
	}
    
	/**
     * Find the extension unit.
     * 
     * @return ControlUnit that is the extension unit
     */
    private UvcStreamer.ControlUnit findExtensionUnit() {
        if (device == null) {
			return null;
		}
        List<UvcStreamer.ControlUnit> outUnits = device.getControlUnits();
        if (outUnits == null) {
            return null;
        }
        UvcStreamer.UnitType type = UvcStreamer.UnitType.ExtensionUnit;
        // Returns the first unit that has the extension type and whose GUID equals EXTENSION_GUID
        // byte for byte. A null device or unit list gives null.
        for (UvcStreamer.ControlUnit unit : outUnits) {
            if (unit.getType() != type || !Arrays.equals(unit.getGuid(), EXTENSION_GUID)) {
                continue;
            }
            return unit;
        }
        return null;
    }
	
    private UvcStreamer.UnitControl findFrameCounterControl() {
        UvcStreamer.ControlUnit unit = findExtensionUnit();
        if (unit == null) {
            return null;
        }
        List<UvcStreamer.UnitControl> controls = unit.getControls();
        for (int i = 0; i < controls.size(); i++) {
            // The cast needs each control checked before a match to be a RawControl. The first
            // control whose raw value is 0x11 is then looked up through the unit's findControl.
            if (((UvcStreamer.RawControl) controls.get(i).getControl()).getValue() == EXTENSION_CONTROL) {
                return unit.findControl(controls.get(i).getControl());
            }
        }
        return null;
    }

	@Override
	protected void release() {
        // Clearing device ends pollLoop at its next device check. Clearing listener makes start do
        // nothing until setListener is called again.
        this.device = null;
        this.listener = null;
        
        stop();
	}

    /**
     * Set an event listener.
     *
     * @param in USB status listener.
     */
    public void setListener(UvcStreamer.StatusListener in) {
        this.listener = in;
	}
    
	public void start() {
        if (this.listener == null || this.watcher != null) {
            return;
        }
        this.watcher = new FrameWatcher();
        this.watcher.startThread();
    }
    
	public void stop() {
        if (this.watcher == null) {
            return;
        }
        // The flag is read when the current 500 ms wait ends, so the old poll thread ends then
        // without another read.
        this.watcher.stopWatching();
        this.watcher = null;
    }

    /**
     * Frame event monitor.
     */
    private class FrameWatcher {

        /**
         * Written by the caller's thread and read by the poll thread, hence volatile.
         */
        private volatile boolean stopped;

        FrameWatcher() { }
        void stopWatching() {
            this.stopped = true;
        }
        private class PollTask implements Runnable {
            /**
             * The handler is bound to the main looper, so the posted callback runs on the main
             * thread.
             */
            Handler h = new Handler(Looper.getMainLooper());
            PollTask() {
            }
            @Override
            public void run() {
                FrameWatcher.this.onPoll();
                // pollLoop returns only 0, so the post happens every time the loop ends. The
                // stopped flag at that moment chooses onFrameReady or onFrameGap.
                if (FrameWatcher.this.pollLoop() == 0) {
                    this.h.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!FrameWatcher.this.stopped) {
                                FrameWatcher.this.onFrameReady();
                            } else {
                                FrameWatcher.this.onFrameGap();
                            }
                        }
                    });
                }
            }
        }
        public void startThread() {
			// Each start creates a new executor, shut down so its thread ends with its one task.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.execute(new PollTask());
			executor.shutdown();
        }
         boolean isStopped() {
            return this.stopped;
        }
        void onFrameReady() {
        }
        void onFrameGap() {
        }
        void onPoll() {
        }
        Integer pollLoop() {
            // The unit and control are looked up again on each pass, so a missing control is
            // retried every 500 ms and does not end the loop.
            while (device != null) {
                if (isStopped()) {
                    break;
                }
                try {
                    synchronized (lock) {
                        lock.wait(500);
                    }
                } catch (InterruptedException e) {
                    // an interrupted wait only ends this wait; polling goes on
                }
                if (device == null || isStopped()) {
                    break;
                }
                UvcStreamer.UnitControl control = findFrameCounterControl();
                if (control == null) {
                    continue;
                }
                try {
					long iValue = control.fetchCurrentValue();
					// Keeps the low 32 bits as an unsigned number; a raw -1 becomes 4294967295.
					long uValue = (iValue & 0xFFFFFFFFL);
					// The first reading only seeds the counter and never reports.
					if (lastFrameCounter == -1) {
						lastFrameCounter = uValue;
					}
					if (uValue != lastFrameCounter) {
						// Reports when the new value is even or jumps ahead by more than one. For
						// example, 5 to 6 reports, 6 to 7 does not, 6 to 9 reports, and 10 to 3
						// does not.
						if ((uValue % 2) == 0 || uValue > lastFrameCounter + 1) {
							if (listener != null) {
								listener.onStatus();
							}
                        }
                    }
                    lastFrameCounter = uValue;
                } catch (UsbException outError) {
                    // CAPTURING_STARTED errors are dropped. Other errors go to the listener, and
                    // polling goes on.
                    if (outError.getErrorCode() != UsbError.CAPTURING_STARTED) {
                        if (listener != null) {
							listener.onError(outError);
                        }
                    }
                }
            }
            return 0;
        }
    }

}
