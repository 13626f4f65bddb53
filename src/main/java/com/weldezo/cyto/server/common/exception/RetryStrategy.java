package com.weldezo.cyto.server.common.exception;

import java.io.Serializable;

/**
 * Decides whether a failed device action is tried again, and how long to wait before it.
 */
public class RetryStrategy implements Serializable {

  private final boolean retry;
  private final long retryWaitMs;

  public RetryStrategy(boolean retry, long retryWaitMs) {
    this.retry = retry;
    this.retryWaitMs = retryWaitMs;
  }

  public static RetryStrategy NO_RETRY() {
    return new RetryStrategy(false, 0L);
  }

  public boolean isRetry() {
    return retry;
  }

  public long getRetryWaitMs() {
    return retryWaitMs;
  }

  @Override
  public String toString() {
    return retry ? "retry after " + retryWaitMs + " ms" : "no retry";
  }
}
