/*
 * Empty interface with no methods; c3's constructor takes one as a parameter.
 */
package com.android.billingclient.api;

public interface e2 {
}
