package com.google.android.gms.common.util;

import android.os.Build;

import androidx.annotation.k;

/**
 * Utilities for checking API levels.
 */
@com.google.android.gms.common.annotation.a
public final class u {
    private u() {}

    /**
     * These checks for older levels always return true, so callers on a supported level take the
     * newer branch.
     */
    @k(api = 11)
    @com.google.android.gms.common.annotation.a
    @Deprecated
    public static boolean a() {
        return true;
    }

    @k(api = 12)
    @com.google.android.gms.common.annotation.a
    @Deprecated
    public static boolean b() {
        return true;
    }

    @k(api = 14)
    @com.google.android.gms.common.annotation.a
    @Deprecated
    public static boolean c() {
        return true;
    }

    @k(api = 15)
    @com.google.android.gms.common.annotation.a
    @Deprecated
    public static boolean d() {
        return true;
    }

    @k(api = 16)
    @com.google.android.gms.common.annotation.a
    @Deprecated
    public static boolean e() {
        return true;
    }

    @k(api = 17)
    @com.google.android.gms.common.annotation.a
    @Deprecated
    public static boolean f() {
        return true;
    }

    @k(api = 18)
    @com.google.android.gms.common.annotation.a
    @Deprecated
    public static boolean g() {
        return true;
    }

    @k(api = 19)
    @com.google.android.gms.common.annotation.a
    @Deprecated
    public static boolean h() {
        return true;
    }

    @k(api = 20)
    @com.google.android.gms.common.annotation.a
    @Deprecated
    public static boolean i() {
        return true;
    }

    @k(api = 21)
    @com.google.android.gms.common.annotation.a
    @Deprecated
    public static boolean j() {
        return true;
    }

    @k(api = 22)
    @com.google.android.gms.common.annotation.a
    @Deprecated
    public static boolean k() {
        return true;
    }

    @k(api = 23)
    @com.google.android.gms.common.annotation.a
    @Deprecated
    public static boolean l() {
        return true;
    }

    /**
     * Levels 24 to 30 are also treated as always reached.
     */
    @k(api = 24)
    @com.google.android.gms.common.annotation.a
    public static boolean m() {
        return true;
    }

    @k(api = 26)
    @com.google.android.gms.common.annotation.a
    public static boolean n() {
        return true;
    }

    @k(api = 28)
    @com.google.android.gms.common.annotation.a
    public static boolean o() {
        return true;
    }

    @k(api = 29)
    @com.google.android.gms.common.annotation.a
    public static boolean p() {
        return true;
    }

    @k(api = 30)
    @com.google.android.gms.common.annotation.a
    public static boolean q() {
        return true;
    }

    /**
     * From level 31 on the running device is actually checked.
     */
    @k(api = 31)
    @com.google.android.gms.common.annotation.a
    public static boolean r() {
        return Build.VERSION.SDK_INT >= 31;
    }

    @k(api = 32)
    @com.google.android.gms.common.annotation.a
    public static boolean s() {
        return Build.VERSION.SDK_INT >= 32;
    }

    @k(api = 33)
    @com.google.android.gms.common.annotation.a
    public static boolean t() {
        return Build.VERSION.SDK_INT >= 33;
    }

    @k(api = 34)
    @com.google.android.gms.common.annotation.a
    public static boolean u() {
        return Build.VERSION.SDK_INT >= 34;
    }

    @k(api = 35)
    @com.google.android.gms.common.annotation.a
    public static boolean v() {
        // Level 35 is decided by the androidx helper instead of a plain level comparison.
        return androidx.core.os.b.m();
    }
}
