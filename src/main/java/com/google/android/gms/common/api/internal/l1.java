/*
 * Wraps one API method call for a runner: zaf runs it against the client taken from the task, zad
 * and zae report failures as a Status, and zag hands the call to a listener along with a flag.
 */
package com.google.android.gms.common.api.internal;

import android.os.DeadObjectException;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Preconditions;

public final class l1 extends zai {

    protected final BaseImplementation.ApiMethodImpl b;

    public l1(int i, BaseImplementation.ApiMethodImpl method) {
        super(i);
        // A null method is rejected here, so every later call can use b without checking.
        this.b = Preconditions.checkNotNull(method, "Null methods are not runnable.");
    }

    @Override
    public final void zad(@androidx.annotation.NonNull Status status) {
        try {
            this.b.setFailedResult(status);
        } catch (IllegalStateException e) {
            Log.w("ApiCallRunner", "Exception reporting failure", e);
        }
    }

    @Override
    public final void zae(@androidx.annotation.NonNull Exception e) {
        String simpleName = e.getClass().getSimpleName();
        String localizedMessage = e.getLocalizedMessage();
        // String.valueOf turns a null message into "null", which matches what append writes, so
        // the capacity stays exact.
        StringBuilder sb = new StringBuilder(simpleName.length() + 2 + String.valueOf(localizedMessage).length());
        sb.append(simpleName);
        sb.append(": ");
        sb.append(localizedMessage);
        // For example, this gives status code 10 with the text "IllegalArgumentException: bad
        // key".
        Status status = new Status(10, sb.toString());
        try {
            this.b.setFailedResult(status);
        } catch (IllegalStateException e2) {
            Log.w("ApiCallRunner", "Exception reporting failure", e2);
        }
    }

    @Override
    public final void zaf(zabq task) throws DeadObjectException {
        try {
            // DeadObjectException is checked, so it goes up to the caller; only RuntimeExceptions
            // become a failed status.
            this.b.run(task.zaf());
        } catch (RuntimeException throwable) {
            zae(throwable);
        }
    }

    @Override
    public final void zag(@androidx.annotation.NonNull zaad listener, boolean flag) {
        listener.zac(this.b, flag);
    }
}
