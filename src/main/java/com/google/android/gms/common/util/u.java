package com.google.android.gms.common.util;

import android.os.Build;

import androidx.annotation.ChecksSdkIntAtLeast;

/**
 * Utilities for checking API levels.
 */
@com.google.android.gms.common.annotation.KeepForSdk
public final class u {
    private u() {}

    /**
     * These checks for older levels always return true, so callers on a supported level take the
     * newer branch.
     */
    @ChecksSdkIntAtLeast(api = 11)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean a() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 12)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean b() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 14)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean c() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 15)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean d() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 16)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean e() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 17)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean f() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 18)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean g() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 19)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean h() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 20)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean i() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 21)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean j() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 22)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean k() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 23)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean l() {
        return true;
    }

    /**
     * Levels 24 to 30 are also treated as always reached.
     */
    @ChecksSdkIntAtLeast(api = 24)
    @com.google.android.gms.common.annotation.KeepForSdk
    public static boolean m() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 26)
    @com.google.android.gms.common.annotation.KeepForSdk
    public static boolean n() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 28)
    @com.google.android.gms.common.annotation.KeepForSdk
    public static boolean o() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 29)
    @com.google.android.gms.common.annotation.KeepForSdk
    public static boolean p() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 30)
    @com.google.android.gms.common.annotation.KeepForSdk
    public static boolean q() {
        return true;
    }

    /**
     * From level 31 on the running device is actually checked.
     */
    @ChecksSdkIntAtLeast(api = 31)
    @com.google.android.gms.common.annotation.KeepForSdk
    public static boolean r() {
        return Build.VERSION.SDK_INT >= 31;
    }

    @ChecksSdkIntAtLeast(api = 32)
    @com.google.android.gms.common.annotation.KeepForSdk
    public static boolean s() {
        return Build.VERSION.SDK_INT >= 32;
    }

    @ChecksSdkIntAtLeast(api = 33)
    @com.google.android.gms.common.annotation.KeepForSdk
    public static boolean t() {
        return Build.VERSION.SDK_INT >= 33;
    }

    @ChecksSdkIntAtLeast(api = 34)
    @com.google.android.gms.common.annotation.KeepForSdk
    public static boolean u() {
        return Build.VERSION.SDK_INT >= 34;
    }

    @ChecksSdkIntAtLeast(api = 35)
    @com.google.android.gms.common.annotation.KeepForSdk
    public static boolean v() {
        // Level 35 is decided by the androidx helper instead of a plain level comparison.
        return androidx.core.os.BuildCompat.isAtLeastV();
    }
}
