/*
 * Reports the running process's name and whether it is isolated. Each value is computed on the
 * first call and kept in a static field for later calls. The fields are not synchronized.
 */
package com.google.android.gms.common.util;

import android.app.Application;

import com.google.android.gms.internal.common.zzy;

import javax.annotation.Nullable;

/**
 * Provides information about the currently running process.
 */
@com.google.android.gms.common.annotation.KeepForSdk
public class w {

    private static int b;

    @Nullable
    private static Boolean c;

    @Nullable
    private static String a;

    private w() {}

    @androidx.annotation.Nullable
    @com.google.android.gms.common.annotation.KeepForSdk
    public static String getMyProcessName() {
        // A null field means the name has not been read; if getProcessName returns null, the
        // lookup repeats on the next call.
        if (a == null) {
            a = Application.getProcessName();
        }
        return a;
    }

    public static boolean isIsolated() {
        Boolean isIsolated = c;
        if (isIsolated == null) {
            if (u.isAtLeastP()) {
                isIsolated = android.os.Process.isIsolated();
            } else {
                // Below API 28 the flag is read reflectively; a failed reflective call counts as
                // not isolated and is cached like any other result.
                try {
                    Object val =
                            com.google.android.gms.internal.common.zzj.zza(
                                    android.os.Process.class, "isIsolated");
                    if (val == null) {
                        throw new zzy(com.google.android.gms.internal.common.zzx.zza(
                                "expected a non-null reference", new Object[0]));
                    }
                    isIsolated = (Boolean) val;
                } catch (ReflectiveOperationException reflectiveOperationException) {
                    isIsolated = Boolean.FALSE;
                }
            }
            c = isIsolated;
        }
        return isIsolated;
    }
}
