/*
 * Hands out one shared c wrapper: the static instance creates it on the first call and returns
 * that same object afterwards, whatever context is passed later.
 */
package com.google.android.gms.common.wrappers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

/** Provides access to an instance of {@link c}. */
@com.google.android.gms.common.annotation.KeepForSdk
public class d {
  @Nullable private c a = null;
  private static final d b = new d();

  @NonNull
  @com.google.android.gms.common.annotation.KeepForSdk
  public static c packageManager(@NonNull Context context) {
    return b.b(context);
  }

  @VisibleForTesting
  @NonNull
  public final synchronized c b(@NonNull Context context) {
    if (a == null) {
      // The application context is used when present, so the long-lived wrapper holds that rather
      // than the caller's context.
      if (context.getApplicationContext() != null) {
        context = context.getApplicationContext();
      }
      a = new c(context);
    }
    return a;
  }
}
