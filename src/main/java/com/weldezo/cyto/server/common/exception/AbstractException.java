package com.weldezo.cyto.server.common.exception;

/**
 * Base of the device exceptions: the error, where it happened, a detail message, the cause and
 * the retry strategy. A strategy given here overrides the error's own; without one the error's
 * strategy applies.
 */
public abstract class AbstractException extends Exception {

  private final ErrorContext errorContext;
  private final DeviceError error;
  private final String detailMessage;
  private final RetryStrategy retryStrategy;

  protected AbstractException(ErrorContext errorContext,
                              DeviceError error,
                              String detailMessage,
                              RetryStrategy retryStrategy,
                              Exception parentException) {
    super(buildMessage(error, detailMessage), parentException);
    this.errorContext = errorContext;
    this.error = error;
    this.detailMessage = detailMessage;
    this.retryStrategy = retryStrategy;
  }

  private static String buildMessage(DeviceError error, String detailMessage) {
    if (error == null) {
      return detailMessage;
    }
    String message = error.getErrorCode() + " " + error.getName() + ": " + error.getDescription();
    return detailMessage == null ? message : message + " - " + detailMessage;
  }

  public ErrorContext getErrorContext() {
    return errorContext;
  }

  public DeviceError getError() {
    return error;
  }

  public String getDetailMessage() {
    return detailMessage;
  }

  public RetryStrategy getRetryStrategy() {
    if (retryStrategy != null) {
      return retryStrategy;
    }
    if (error != null && error.getRetryStrategy() != null) {
      return error.getRetryStrategy();
    }
    return RetryStrategy.NO_RETRY();
  }
}
