/*
 * Answers whether the device runs at least a given Android API level, with one static method per
 * level. Levels 11 through 30 are answered with a constant true, levels 31 to 34 compare
 * Build.VERSION.SDK_INT, and level 35 is left to androidx BuildCompat. Each ChecksSdkIntAtLeast
 * annotation lets lint treat a call as an SDK_INT check, so code guarded by it may use that
 * level's APIs.
 */
package com.google.android.gms.common.util;

import android.os.Build;

import androidx.annotation.ChecksSdkIntAtLeast;

/**
 * Utilities for checking API levels.
 */
@com.google.android.gms.common.annotation.KeepForSdk
public final class u {
    /**
     * The class holds only static methods, so the private constructor keeps it from being
     * instantiated.
     */
    private u() {}

    /**
     * Each method from here through isAtLeastM is deprecated and returns true without reading
     * SDK_INT, so the caller's branch for the newer level is always taken.
     */
    @ChecksSdkIntAtLeast(api = 11)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean isAtLeastHoneycomb() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 12)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean isAtLeastHoneycombMR1() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 14)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean isAtLeastIceCreamSandwich() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 15)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean isAtLeastIceCreamSandwichMR1() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 16)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean isAtLeastJellyBean() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 17)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean isAtLeastJellyBeanMR1() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 18)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean isAtLeastJellyBeanMR2() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 19)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean isAtLeastKitKat() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 20)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean isAtLeastKitKatWatch() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 21)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean isAtLeastLollipop() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 22)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean isAtLeastLollipopMR1() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 23)
    @com.google.android.gms.common.annotation.KeepForSdk
    @Deprecated
    public static boolean isAtLeastM() {
        return true;
    }

    /**
     * Levels 24 to 30 also return a constant true but are not deprecated; the annotation still
     * marks code guarded by the call as safe for that level.
     */
    @ChecksSdkIntAtLeast(api = 24)
    @com.google.android.gms.common.annotation.KeepForSdk
    public static boolean isAtLeastN() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 26)
    @com.google.android.gms.common.annotation.KeepForSdk
    public static boolean isAtLeastO() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 28)
    @com.google.android.gms.common.annotation.KeepForSdk
    public static boolean isAtLeastP() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 29)
    @com.google.android.gms.common.annotation.KeepForSdk
    public static boolean isAtLeastQ() {
        return true;
    }

    @ChecksSdkIntAtLeast(api = 30)
    @com.google.android.gms.common.annotation.KeepForSdk
    public static boolean isAtLeastR() {
        return true;
    }

    /**
     * From level 31 the answer comes from the running device: on an API 30 device SDK_INT is 30,
     * and 30 >= 31 gives false.
     */
    @ChecksSdkIntAtLeast(api = 31)
    @com.google.android.gms.common.annotation.KeepForSdk
    public static boolean isAtLeastS() {
        return Build.VERSION.SDK_INT >= 31;
    }

    @ChecksSdkIntAtLeast(api = 32)
    @com.google.android.gms.common.annotation.KeepForSdk
    public static boolean isAtLeastSv2() {
        return Build.VERSION.SDK_INT >= 32;
    }

    @ChecksSdkIntAtLeast(api = 33)
    @com.google.android.gms.common.annotation.KeepForSdk
    public static boolean isAtLeastT() {
        return Build.VERSION.SDK_INT >= 33;
    }

    /**
     * On an API 34 device this and isAtLeastU return true, while isAtLeastV decides separately.
     */
    @ChecksSdkIntAtLeast(api = 34)
    @com.google.android.gms.common.annotation.KeepForSdk
    public static boolean isAtLeastU() {
        return Build.VERSION.SDK_INT >= 34;
    }

    /**
     * Level 35 is not compared here; BuildCompat.isAtLeastV decides the answer for the running
     * device.
     */
    @ChecksSdkIntAtLeast(api = 35)
    @com.google.android.gms.common.annotation.KeepForSdk
    public static boolean isAtLeastV() {
        return androidx.core.os.BuildCompat.isAtLeastV();
    }
}
