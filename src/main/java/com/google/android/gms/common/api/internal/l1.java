package com.google.android.gms.common.api.internal;

import android.os.DeadObjectException;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.A;

public final class l1 extends p1 {

    protected final e.a b;

    public l1(int i, e.a method) {
        super(i);
        this.b = A.w(method, "Null methods are not runnable.");
    }

    @Override
    public final void a(@androidx.annotation.O Status status) {
        try {
            this.b.b(status);
        } catch (IllegalStateException e) {
            Log.w("ApiCallRunner", "Exception reporting failure", e);
        }
    }

    @Override
    public final void b(@androidx.annotation.O Exception e) {
        String simpleName = e.getClass().getSimpleName();
        String localizedMessage = e.getLocalizedMessage();
        // Capacity adds 2 for the ": " separator; String.valueOf turns a null message into "null",
        // matching what append writes.
        StringBuilder sb = new StringBuilder(simpleName.length() + 2 + String.valueOf(localizedMessage).length());
        sb.append(simpleName);
        sb.append(": ");
        sb.append(localizedMessage);
        // Every exception is reported as a Status with code 10, with the message "SimpleName:
        // message".
        Status status = new Status(10, sb.toString());
        try {
            this.b.b(status);
        } catch (IllegalStateException e2) {
            Log.w("ApiCallRunner", "Exception reporting failure", e2);
        }
    }

    @Override
    public final void c(x0 task) throws DeadObjectException {
        try {
            this.b.A(task.w());
        } catch (RuntimeException throwable) {
            b(throwable);
        }
    }

    @Override
    public final void d(@androidx.annotation.O I listener, boolean flag) {
        listener.c(this.b, flag);
    }
}
