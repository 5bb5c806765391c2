package com.google.android.gms.common.util;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.Preconditions;

import java.util.Set;

/**
 * Utilities for scopes.
 */
@com.google.android.gms.common.annotation.KeepForSdk
public final class y {
  private y() {}

  /**
   * Converts a set of scopes into an array of scope strings.
   *
   * @param scopes set of scopes to convert
   * @return array of strings
   */
  @NonNull
  @com.google.android.gms.common.annotation.KeepForSdk
  public static String[] toScopeString(@NonNull Set<Scope> scopes) {
    // The array is built from the set's own iteration order, so the output order follows the set.
    Preconditions.checkNotNull(scopes, "scopes can't be null.");
    Scope[] scopeArray = scopes.toArray(new Scope[scopes.size()]);
    Preconditions.checkNotNull(scopeArray, "scopes can't be null.");
    String[] scopeStrings = new String[scopeArray.length];
    for (int i = 0; i < scopeArray.length; i++) {
      // Each element holds the string form of one scope; a null element in the set would throw
      // here.
      scopeStrings[i] = scopeArray[i].getScopeUri();
    }
    return scopeStrings;
  }
}
