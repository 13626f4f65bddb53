/*
 * Defines the exception thrown on DAQ device failures, along with a builder for it. The builder
 * collects the five constructor arguments through chained setters, and build() passes them as they
 * stand to the AbstractException constructor. The errorContext and error setters reject null when
 * they are called, while the other three values may stay null. A builder that never had
 * errorContext or error set still passes null for them, because build() does no checking of its
 * own.
 */
package com.weldezo.wolfi.singlecell.daq;

import com.weldezo.cyto.server.common.exception.AbstractException;
import com.weldezo.cyto.server.common.exception.DeviceError;
import com.weldezo.cyto.server.common.exception.ErrorContext;
import com.weldezo.cyto.server.common.exception.RetryStrategy;

import lombok.NonNull;

/**
 * An Exception raised by the DAQ device
 */
public class DAQException extends AbstractException {

    /**
     * The retry strategy is taken as its own argument and is not read from the DeviceError here.
     */
    public DAQException(@NonNull ErrorContext errorContext,
                        @NonNull DeviceError error,
                        String detailMessage,
                        RetryStrategy retryStrategy,
                        Exception parentException) {
        super(errorContext, error, detailMessage, retryStrategy, parentException);
    }

    public static DAQExceptionBuilder builder() {
        return new DAQExceptionBuilder();
    }

    public static class DAQExceptionBuilder {
        private ErrorContext errorContext;
        private DeviceError error;
        private String detailMessage;
        private RetryStrategy retryStrategy;
        private Exception parentException;

        DAQExceptionBuilder() {
        }

        public DAQExceptionBuilder errorContext(@NonNull ErrorContext errorContext) {
            // Failing at set time reports a missing context where it was supplied, rather than
            // later when the exception is built.
            if (errorContext == null) {
                throw new NullPointerException("errorContext is marked non-null but is null");
            }
            this.errorContext = errorContext;
            return this;
        }

        public DAQExceptionBuilder error(@NonNull DeviceError error) {
            if (error == null) {
                throw new NullPointerException("error is marked non-null but is null");
            }
            this.error = error;
            return this;
        }

        public DAQExceptionBuilder detailMessage(String detailMessage) {
            this.detailMessage = detailMessage;
            return this;
        }

        public DAQExceptionBuilder retryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        public DAQExceptionBuilder parentException(Exception parentException) {
            this.parentException = parentException;
            return this;
        }

        /**
         * Each call creates a new exception from the current fields, so one builder can produce
         * several exceptions.
         */
        public DAQException build() {
            return new DAQException(errorContext, error, detailMessage, retryStrategy, parentException);
        }

        public String toString() {
            return "DAQException.DAQExceptionBuilder(errorContext=" + this.errorContext + ", error=" + this.error + ", detailMessage=" + this.detailMessage + ", retryStrategy=" + this.retryStrategy + ", parentException=" + this.parentException + ")";
        }
    }
}
