package com.android.billingclient.api;

import androidx.annotation.NonNull;

/**
 * Receives the M result of an operation.
 */
public interface L {
    void a(@NonNull InAppMessageResult result);
}
