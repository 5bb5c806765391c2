/*
 * Wraps a Play BillingClient for three one-time support products. startConnection hands the client
 * the shared ConnectionRetryListener, which calls queryProducts after a successful setup to fill
 * the cached product details. The client reports purchases back through onPurchasesUpdated on this
 * object, which requests consumption of each purchase and forwards it to the registered listener.
 * launchPurchase runs its own one-product query instead of reading the cache, so a connection must
 * be started before querying or launching.
 */
package telvezo.app.usbcamera.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wrapper around the Google Play BillingClient for developer-support
 * (tip) products.  Acts as its own {@link PurchasesUpdatedListener} implementation.
 */
public class BillingManager implements PurchasesUpdatedListener {

    // ── product IDs ──────────────────────────────────────────────────────────
    public static final String LITE_SKU    = "developer_support_lite";
    public static final String BASIC_SKU   = "developer_support_basic";
    public static final String PREMIUM_SKU = "developer_support_premium";

    // ── callback interface ───────────────────────────────────────────────────

    /**
     * Notified when a purchase update succeeds or fails.
     */
    public interface PurchaseListener {
        /** A purchase was delivered; its consumption has been requested. */
        void onPurchase(Purchase purchase);
        /** The purchase update was cancelled or produced an error. */
        void onError(BillingResult result);
    }

    // ── fields ───────────────────────────────────────────────────────────────

    private final BillingClient        client;
    /**
     * Holds product details, not purchases. The list is replaced as a whole on each successful
     * query, stays empty until then, and keeps its old contents when a query fails.
     */
    private final List<ProductDetails>  purchases = new ArrayList<>();
    /**
     * May be null; callbacks are then skipped.
     */
    private PurchaseListener listener;
    private final ConnectionRetryListener retryListener = new ConnectionRetryListener(this);

    // ── constructor ──────────────────────────────────────────────────────────

    public BillingManager(Context context) {
        // Registering this object as listener routes every purchase update to onPurchasesUpdated;
        // pending purchases are enabled for one-time products.
        client = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .build();
    }

    // ── internal helpers ─────────────────────────────────────────────────────

    final void queryProducts() {
        List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
        skuList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(LITE_SKU)
                .setProductType("inapp")
                .build());
        skuList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(BASIC_SKU)
                .setProductType("inapp")
                .build());
        skuList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PREMIUM_SKU)
                .setProductType("inapp")
                .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(skuList)
                .build();

        client.queryProductDetailsAsync(params,
                (billingResult, skuDetailsList) -> {
                    // 0 is the library's OK response code.
                    if (billingResult.getResponseCode() == 0) {
                        purchases.clear();
                        purchases.addAll(skuDetailsList.getProductDetailsList());
                    }
                });
    }

    /**
     * Called when purchases are updated.
     * Consumes each purchase and notifies the listener.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchaseList) {
        // An OK result with a null list falls through to the else branch, so onError receives an
        // OK result.
        if (billingResult.getResponseCode() == 0 && purchaseList != null) {
            for (Purchase purchase : purchaseList) {
                ConsumeParams consume =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                // The consume result is ignored, and the listener is notified right after
                // consumption is requested, without waiting for it to finish.
                client.consumeAsync(consume,
                        (consumeResult, token) -> {
                            // no-op on consume result
                        });

                if (listener != null) {
                    listener.onPurchase(purchase);
                }
            }
        } else if (listener != null) {
            listener.onError(billingResult);
        }
    }

    // ── public API ───────────────────────────────────────────────────────────

    public void startConnection() {
        // Every call shares one retry listener, so its retry count carries across reconnects.
        client.startConnection(retryListener);
    }

    public void disconnect() {
        client.endConnection();
    }

    /** Returns the list of fetched product details (populated after queryProducts). */
    public List<ProductDetails> getPurchases() {
        // Returns the live list, so callers see later query results and share its contents.
        return purchases;
    }

    /**
     * Launches the Play purchase flow for the given product ID.
     *
     * @param activity the hosting activity (required by BillingClient)
     * @param sku      the product ID to purchase
     */
    public void launchPurchase(Activity activity, String sku) {
        QueryProductDetailsParams.Product skuItem = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType("inapp")
                .build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(skuItem))
                .build();

        // Only the first product returned is used. A failed or empty query does nothing and does
        // not notify the listener.
        client.queryProductDetailsAsync(params,
                (billingResult, skuDetailsList) -> {
                    // The product list is read before the response code is checked.
                    List<ProductDetails> detailsList = skuDetailsList.getProductDetailsList();
                    if (billingResult.getResponseCode() == 0 && !detailsList.isEmpty()) {
                        BillingFlowParams.ProductDetailsParams productDetailsParams =
                                BillingFlowParams.ProductDetailsParams
                                        .newBuilder()
                                        .setProductDetails(detailsList.get(0))
                                        .build();
                        BillingFlowParams flowParams =
                                BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                                        .build();
                        client.launchBillingFlow(activity, flowParams);
                    }
                });
    }

    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }
}
