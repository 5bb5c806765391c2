package com.google.android.gms.common.util.concurrent;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.internal.common.zzg;

import java.util.concurrent.Executor;

/**
 * {@link Executor} to execute commands on another thread using {@link Handler} and {@link Looper}.
 */
@com.google.android.gms.common.annotation.KeepForSdk
public class a implements Executor {

  private final Handler handler;

  /** Initialize an {@link Executor} with a {@link Looper}. */
  @com.google.android.gms.common.annotation.KeepForSdk
  public a(@NonNull Looper looper) {
    // Every posted command runs on the thread of the given looper, not the caller's.
    handler = new zzg(looper);
  }

  @Override
  public final void execute(@NonNull Runnable command) {
    // The posted result is ignored, so a command is silently dropped if the looper has quit.
    handler.post(command);
  }
}
