package telvezo.app.usbcamera.billing;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/**
 * Connection lifecycle listener that retries the BillingClient connection up to
 * 10 times at 10-second intervals.  On a successful connection it calls
 * {@link BillingManager#queryProducts()} to populate the product list.
 */
class ConnectionRetryListener implements BillingClientStateListener {

    final BillingManager billingManager;
    private int retryCount = 0;

    ConnectionRetryListener(final BillingManager manager) {
        billingManager = manager;
    }

    /**
     * Called when the BillingClient connection setup completes.
     * On success, resets the retry counter and queries available products.
     *
     * @param result the connection attempt result
     */
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult result) {
        // Failed setups are neither retried nor reported here; only a disconnect triggers a retry.
        if (result.getResponseCode() == 0) {
            retryCount = 0;
            billingManager.queryProducts();
        }
    }

    /**
     * Called when the BillingClient disconnects.
     * Retries the connection on the main thread up to 10 times, waiting 10 s
     * between attempts.
     */
    @Override
    public void onBillingServiceDisconnected() {
        // At most 10 reconnects, 10 s apart, counted per listener instance.
        if (retryCount < 10) {
            // Posted to the main looper so the reconnect does not run on the billing callback
            // thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(
                    () -> billingManager.startConnection(),
                    10000L);
            retryCount++;
        }
    }
}
