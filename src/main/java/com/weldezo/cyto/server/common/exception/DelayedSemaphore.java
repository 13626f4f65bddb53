package com.weldezo.cyto.server.common.exception;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A semaphore whose single permit is released once its delay, counted from construction, has
 * passed. acquire() blocks until then; after cancel() the permit is never released, so a waiting
 * acquire() only ends when its thread is interrupted.
 */
public class DelayedSemaphore {

  private static final ScheduledExecutorService SCHEDULER =
      Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "delayed-semaphore");
        thread.setDaemon(true);
        return thread;
      });

  private final Semaphore semaphore = new Semaphore(0);
  private final ScheduledFuture<?> release;

  public DelayedSemaphore(Duration delay) {
    release = SCHEDULER.schedule(() -> semaphore.release(), Math.max(0L, delay.toMillis()),
        TimeUnit.MILLISECONDS);
  }

  public void acquire() throws InterruptedException {
    semaphore.acquire();
  }

  public void cancel() {
    release.cancel(false);
  }
}
