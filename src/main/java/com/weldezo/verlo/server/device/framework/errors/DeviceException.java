/*
 * Defines the device-specific exception type and a fluent builder for it. The builder collects the
 * error context, the DeviceError, an optional detail message, a retry strategy and a cause.
 * build() then passes them unchanged to the constructor, which forwards them to AbstractException.
 * The setters for context and error reject null as soon as it is passed.
 */
package com.weldezo.verlo.server.device.framework.errors;

import com.weldezo.cyto.server.common.exception.AbstractException;
import com.weldezo.cyto.server.common.exception.DeviceError;
import com.weldezo.cyto.server.common.exception.ErrorContext;
import com.weldezo.cyto.server.common.exception.RetryStrategy;

import lombok.NonNull;

public class DeviceException extends AbstractException {

  public DeviceException(@NonNull ErrorContext errorContext,
                         @NonNull DeviceError error,
                         String detailMessage,
                         RetryStrategy retryStrategy,
                         Exception parentException) {
    super(errorContext, error, detailMessage, retryStrategy, parentException);
  }

  /**
   * Each call returns a fresh builder with every field null.
   */
  public static DeviceExceptionBuilder builder() {
    return new DeviceExceptionBuilder();
  }

  public static class DeviceExceptionBuilder {
    private ErrorContext errorContext;
    private DeviceError error;
    private String detailMessage;
    private RetryStrategy retryStrategy;
    private Exception parentException;

    /**
     * Package-private, so code outside this package obtains a builder only through builder().
     */
    DeviceExceptionBuilder() {
    }

    public DeviceExceptionBuilder errorContext(@NonNull ErrorContext errorContext) {
      // Throws at the setter, so a null context surfaces where it is passed rather than when the
      // exception is built.
      if (errorContext == null) {
        throw new NullPointerException("errorContext is marked non-null but is null");
      }
      this.errorContext = errorContext;
      return this;
    }

    public DeviceExceptionBuilder error(@NonNull DeviceError error) {
      if (error == null) {
        throw new NullPointerException("error is marked non-null but is null");
      }
      this.error = error;
      return this;
    }

    /**
     * Optional; it stays null if this setter is never called.
     */
    public DeviceExceptionBuilder detailMessage(String detailMessage) {
      this.detailMessage = detailMessage;
      return this;
    }

    public DeviceExceptionBuilder retryStrategy(RetryStrategy retryStrategy) {
      this.retryStrategy = retryStrategy;
      return this;
    }

    public DeviceExceptionBuilder parentException(Exception parentException) {
      this.parentException = parentException;
      return this;
    }

    public DeviceException build() {
      // Fields are passed in constructor order, and any that were never set go through as null.
      return new DeviceException(this.errorContext, this.error, this.detailMessage, this.retryStrategy, this.parentException);
    }

    public String toString() {
      // Concatenates each field's own string form, so unset fields print as "null".
      return "DeviceException.DeviceExceptionBuilder(errorContext=" + this.errorContext + ", error=" + this.error + ", detailMessage=" + this.detailMessage + ", retryStrategy=" + this.retryStrategy + ", parentException=" + this.parentException + ")";
    }
  }
}
