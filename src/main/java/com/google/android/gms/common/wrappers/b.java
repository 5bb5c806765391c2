/*
 * Decides whether the app is an instant app and caches the answer with the application context it
 * was computed for.
 */
package com.google.android.gms.common.wrappers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.util.u;

/**
 * Checks if the current package is an instant app.
 */
@com.google.android.gms.common.annotation.KeepForSdk
public class b {

  @Nullable private static Boolean b;

  private static Context a;

  @com.google.android.gms.common.annotation.KeepForSdk
  public static synchronized boolean isInstantApp(@NonNull Context context) {
    Context applicationContext = context.getApplicationContext();
    // The answer is recomputed if either static is unset or a different application context is
    // passed, so a new context never gets another context's answer.
    if (a == null || b == null || a != applicationContext) {
      b = null;
      if (u.isAtLeastO()) {
        b = applicationContext.getPackageManager().isInstantApp();
      } else {
        // Below API 26 the answer is whether that runtime class loads through the caller's class
        // loader.
        try {
          context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
          b = true;
        } catch (ClassNotFoundException ignored) {
          b = false;
        }
      }
      a = applicationContext;
      return b;
    }
    return b;
  }
}
