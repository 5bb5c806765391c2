package com.google.android.gms.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/** Utilities for handling shared prefrences. */
@com.google.android.gms.common.annotation.KeepForSdk
public class z {
    private z() {
    }

    /** Always throws, as world-readable shared prefrences should only be used by the apk. */
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static void publishWorldReadableSharedPreferences(
            @NonNull Context context, @NonNull SharedPreferences.Editor editor, @NonNull String sharedPreferencesFileName) {
        // Throws whatever the arguments, so callers must not expect the editor to be changed.
        throw new IllegalStateException("world-readable shared preferences should only be used by apk");
    }
}
