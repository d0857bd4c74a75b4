// Stand-in for com.google.firebase.crashlytics.internal.common.ExecutorUtils (firebase-crashlytics;
// not served by the registry here), with just the member SdkUtils uses.
package com.google.firebase.crashlytics.internal.common;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public final class ExecutorUtils {
  private ExecutorUtils() {}

  /** Daemon threads named the template followed by a count from 1. */
  public static ThreadFactory getNamedThreadFactory(final String threadNameTemplate) {
    final AtomicLong count = new AtomicLong(1);
    return runnable -> {
      // Unlike Crashlytics, thread priority is left unchanged.
      Thread thread = new Thread(runnable, threadNameTemplate + count.getAndIncrement());
      thread.setDaemon(true);
      return thread;
    };
  }
}
