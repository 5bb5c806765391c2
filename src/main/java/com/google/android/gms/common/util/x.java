/*
 * Declares an annotation with no members; without @Retention it is kept in class files only.
 */
package com.google.android.gms.common.util;

@com.google.android.gms.common.annotation.KeepForSdk
public @interface x {}
