/*
 * Started, unbound service that hands itself to the shared CameraController as its context and
 * then runs in the foreground with the controller's notification. The static log helpers write
 * under TAG and always return true, so a call can sit inside a boolean expression.
 */
package telvezo.app.usbcamera;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Foreground service showing the notification built by {@link CameraController}.
 */
public class MainService extends Service {
    static final String TAG = "USBCameraSvc";
    private CameraController core = null;

    static boolean logDebug(String msg) {
        Log.d(TAG, msg);
        return true;
    }

    static boolean logDebugWithCause(String msg, Throwable e) {
        Log.d(TAG, msg, e);
        return true;
    }

    static boolean logError(String msg) {
        Log.e(TAG, msg);
        return true;
    }

    static boolean logErrorWithCause(String msg, Throwable e) {
        Log.e(TAG, msg, e);
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        core = CameraController.getInstance();
        core.setContext(this);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The core field is already set here because onCreate runs before onStartCommand.
        startForeground(1, core.buildNotification());
        return START_STICKY;
    }
}
