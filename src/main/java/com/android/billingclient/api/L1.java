/*
 * Declares an empty final class that holds no state and defines no behavior.
 */
package com.android.billingclient.api;

public final class L1 {}
