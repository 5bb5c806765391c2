/*
 * Tests BillingManager over the real Play Billing client, which under Robolectric finds no Play
 * Store and answers accordingly. The listener set in the instance initializer records every
 * purchase and error in order, so each test can compare exactly what was reported. The main
 * looper's next scheduled task shows whether the manager queued a retry or the client is waiting
 * on a request. clientListener reads the client's state listener by reflection so a test can tell
 * it the service went away.
 */
package telvezo.app.usbcamera.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** BillingManager over the real Play Billing client, which finds no Play Store here. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
  private final ShadowLooper main = shadowOf(Looper.getMainLooper());
  private final BillingManager manager = new BillingManager(RuntimeEnvironment.getApplication());
  /**
   * Receives both purchases and BillingResults in the order reported; JUnit builds a new instance,
   * and so an empty list, for each test.
   */
  private final List<Object> reported = new ArrayList<>();

  {
    manager.setListener(new BillingManager.PurchaseListener() {
      @Override
      public void onPurchase(Purchase purchase) {
        reported.add(purchase);
      }

      @Override
      public void onError(BillingResult result) {
        reported.add(result);
      }
    });
  }

  @Test
  public void unavailableServiceGivesNoProductsAndReconnectsStopAfterTen() throws Exception {
    manager.startConnection();
    main.idle();
    // The client answers "billing unavailable": no products, and a failed setup is not retried.
    assertTrue(manager.getPurchases().isEmpty());
    // Duration.ZERO means the main looper has nothing queued, so the failed setup scheduled no
    // retry.
    assertEquals(Duration.ZERO, main.getNextScheduledTaskTime());

    // Each of the first ten disconnects queues a reconnect; idling ten seconds runs it against the
    // real client.
    for (int i = 0; i < 10; i++) {
      clientListener().onBillingServiceDisconnected();
      assertNotEquals("reconnect " + (i + 1), Duration.ZERO, main.getNextScheduledTaskTime());
      main.idleFor(Duration.ofSeconds(10)); // the reconnect goes to the real client again
    }
    // The eleventh disconnect queues nothing: reconnecting stops after ten tries.
    clientListener().onBillingServiceDisconnected();
    assertEquals(Duration.ZERO, main.getNextScheduledTaskTime());
  }

  @Test
  public void deliveredPurchaseIsConsumedAndReported() throws Exception {
    Purchase purchase = purchase();
    // An OK update with one purchase reports that purchase and starts consuming it.
    manager.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));

    assertEquals(Collections.singletonList(purchase), reported);
    // The real client holds the consume request: its response timeout waits on the main looper.
    assertNotEquals(Duration.ZERO, main.getNextScheduledTaskTime());
  }

  @Test
  public void cancelledOrFailedUpdateIsReportedAsErrorAndNotConsumed() throws Exception {
    // USER_CANCELED and ERROR are each reported as the BillingResult itself, not the purchase.
    for (int code : new int[] {BillingResponseCode.USER_CANCELED, BillingResponseCode.ERROR}) {
      reported.clear();
      BillingResult result = result(code);
      manager.onPurchasesUpdated(result, Collections.singletonList(purchase()));

      assertEquals(Collections.singletonList(result), reported);
      // Nothing queued on the main looper shows no consume request was sent to the client.
      assertEquals(Duration.ZERO, main.getNextScheduledTaskTime());
    }
  }

  /** The listener the real client holds now: the one it would tell that the service went away. */
  private BillingClientStateListener clientListener() throws Exception {
    Field clientField = BillingManager.class.getDeclaredField("client");
    clientField.setAccessible(true);
    Object client = clientField.get(manager);
    // Takes the first declared field whose type is exactly BillingClientStateListener; a field
    // typed as a subclass would not match.
    for (Field field : client.getClass().getDeclaredFields()) {
      if (field.getType() == BillingClientStateListener.class) {
        field.setAccessible(true);
        return (BillingClientStateListener) field.get(client);
      }
    }
    throw new AssertionError("the client holds no state listener");
  }

  private static BillingResult result(int code) {
    // Only the response code is set; the builder leaves the debug message empty.
    return BillingResult.newBuilder().setResponseCode(code).build();
  }

  private static Purchase purchase() throws Exception {
    // The purchase JSON carries the LITE_SKU product and purchaseState 0; the Purchase constructor
    // may throw a JSON parse exception, hence throws Exception.
    return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"telvezo.app.usbcamera\","
        + "\"productId\":\"" + BillingManager.LITE_SKU + "\",\"purchaseState\":0,"
        + "\"purchaseToken\":\"token-1\",\"quantity\":1}", "signature");
  }
}
