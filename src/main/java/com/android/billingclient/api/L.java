package com.android.billingclient.api;

import androidx.annotation.NonNull;

/**
 * Receives the InAppMessageResult of an operation.
 */
public interface L {
    void onInAppMessageResponse(@NonNull InAppMessageResult result);
}
