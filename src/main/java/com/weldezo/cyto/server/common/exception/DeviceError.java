package com.weldezo.cyto.server.common.exception;

/**
 * A kind of device error: its name, code, description and how a failed action is retried.
 */
public interface DeviceError {

  String getName();

  String getErrorCode();

  String getDescription();

  RetryStrategy getRetryStrategy();
}
