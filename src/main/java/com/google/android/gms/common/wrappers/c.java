package com.google.android.gms.common.wrappers;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Binder;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.google.android.gms.common.util.u;

/** Wrapper around {@link android.content.pm.PackageManager}. */
@com.google.android.gms.common.annotation.KeepForSdk
public class c {
    /**
     * Held as given; the wrapper obtained through d passes the application context when one
     * exists.
     */
    @NonNull
    protected final Context a;

    public c(@NonNull Context context) {
        this.a = context;
    }

    /**
     * Checks whether the given permission is granted to the calling app or to this app.
     */
    @com.google.android.gms.common.annotation.KeepForSdk
    public int checkCallingOrSelfPermission(@NonNull String permission) {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED rather than a boolean.
        return this.a.checkCallingOrSelfPermission(permission);
    }

    /** Checks whether the given permission is granted to the app with the given package name. */
    @com.google.android.gms.common.annotation.KeepForSdk
    public int checkPermission(@NonNull String permission, @NonNull String packageName) {
        return this.a.getPackageManager().checkPermission(permission, packageName);
    }

    /** Returns the application info for the given package name. */
    @com.google.android.gms.common.annotation.KeepForSdk
    @NonNull
    public ApplicationInfo getApplicationInfo(
            @NonNull String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.a.getPackageManager().getApplicationInfo(packageName, flags);
    }

    /** Returns the application label for the given package name. */
    @com.google.android.gms.common.annotation.KeepForSdk
    @NonNull
    public CharSequence getApplicationLabel(@NonNull String packageName) throws PackageManager.NameNotFoundException {
        // Flags 0 means only the default application info is loaded.
        return this.a.getPackageManager().getApplicationLabel(
                this.a.getPackageManager().getApplicationInfo(packageName, 0));
    }

    /** Returns the application label and icon for the given package name. */
    @com.google.android.gms.common.annotation.KeepForSdk
    @NonNull
    public Pair<CharSequence, Drawable> getApplicationLabelAndIcon(@NonNull String packageName)
            throws PackageManager.NameNotFoundException {
        Context context = this.a;
        ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
        return Pair.create(context.getPackageManager().getApplicationLabel(applicationInfo),
                context.getPackageManager().getApplicationIcon(applicationInfo));
    }

    /** Returns the package info for the given package name. */
    @com.google.android.gms.common.annotation.KeepForSdk
    @NonNull
    public PackageInfo getPackageInfo(@NonNull String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return this.a.getPackageManager().getPackageInfo(packageName, flags);
    }

    /** Returns the packages for a given UID or null if no packages are found. */
    @com.google.android.gms.common.annotation.KeepForSdk
    @NonNull
    public String[] getPackagesForUid(int uid) {
        // Despite the non-null annotation the platform returns null for an unknown UID.
        return this.a.getPackageManager().getPackagesForUid(uid);
    }

    /**
     * Returns whether the caller is an instant app, which can only give an accurate answer when
     * running on a device with Oreo or newer.
     */
    @com.google.android.gms.common.annotation.KeepForSdk
    public boolean isCallerInstantApp() {
        // A caller in this same process is answered from the cached check in b.
        if (Binder.getCallingUid() == android.os.Process.myUid()) {
            return b.isInstantApp(this.a);
        }
        // For another caller before level 26 the answer is always false.
        if (u.isAtLeastO()) {
            Context context = this.a;
            String packageName = context.getPackageManager().getNameForUid(Binder.getCallingUid());
            // A UID with no known name is treated as not an instant app.
            if (packageName != null) {
                return context.getPackageManager().isInstantApp(packageName);
            }
        }
        return false;
    }

    /**
     * Returns whether the given UID corresponds to the current package name passed in.
     */
    public final boolean uidHasPackageName(int uid, @NonNull String packageName) {
        // Returns false when the UID does not own the package; checkPackage signals this with
        // SecurityException.
        try {
            AppOpsManager appOpsManager =
                    (AppOpsManager) this.a.getSystemService("appops");
            if (appOpsManager != null) {
                appOpsManager.checkPackage(uid, packageName);
                return true;
            }
            // A missing app-ops service is not caught and reaches the caller.
            throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
        } catch (SecurityException e) {
            return false;
        }
    }

}
