package com.google.android.gms.common.wrappers;

import android.content.Context;

import androidx.annotation.O;
import androidx.annotation.Q;
import androidx.annotation.n0;

/** Provides access to an instance of {@link c}. */
@com.google.android.gms.common.annotation.a
public class d {
  /**
   * Created once and reused; a later context is ignored.
   */
  @Q private c a = null;
  private static final d b = new d();

  @O
  @com.google.android.gms.common.annotation.a
  public static c a(@O Context context) {
    return b.b(context);
  }

  @n0
  @O
  public final synchronized c b(@O Context context) {
    if (a == null) {
      // The application context is kept when available, so an activity context is not held for the
      // process lifetime.
      if (context.getApplicationContext() != null) {
        context = context.getApplicationContext();
      }
      a = new c(context);
    }
    return a;
  }
}
