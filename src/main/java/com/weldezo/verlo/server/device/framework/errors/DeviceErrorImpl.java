/*
 * Enumerates the device framework's error kinds, each with a numeric index and a user-facing
 * description, and maps them onto the DeviceError contract. Error codes are derived from the index
 * as a 400-based three-digit string.
 */
package com.weldezo.verlo.server.device.framework.errors;

import com.weldezo.cyto.server.common.exception.DeviceError;
import com.weldezo.cyto.server.common.exception.RetryStrategy;

import java.io.Serializable;

public enum DeviceErrorImpl implements DeviceError, Serializable {
  // 401 - Bad configuration
  ENVIRONMENT_ERROR(1, "Missing or Invalid system environment variable"),

  // Task  - critical errors
  DEVICE_COM_ERROR(2, "Unable to communicate with the device.  Please check that it is powered on " +
      "and that the configuration is correct."),
  INVALID_STATE_ERROR(3, "The device is in an invalid state for the request"),
  RESET_ERROR(4, "The device could not be reset"),
  TIMEOUT(5, "The automation process timed-out"),
  SHUTDOWN_ERROR(6, "The device could not be shutdown"),

  // Task - data errors
  DEVICE_LOCK_ERROR(7, "Unable to acquire a lock on the device"),
  DEVICE_UNLOCK_ERROR(8, "Unable to release the lock on the device"),


  // Default implementation errors
  NOOP_DEVICE(9, "The device configuration is invalid"),

  // 499 - Program logic errors
  PROGRAM_ERROR(99, "A program exception has occurred");

  private final int errorCodeIndex;
  private final String description;

  /**
   * Initialised separately for each constant, so every error reports NO_RETRY whatever its index.
   */
  private final RetryStrategy retryStrategy = RetryStrategy.NO_RETRY();

  DeviceErrorImpl(int errorCodeIndex, String description) {
    this.errorCodeIndex = errorCodeIndex;
    this.description = description;
  }

  @Override
  public String getName() {
    // Returns the constant's declared identifier, for example "TIMEOUT", not its description.
    return name();
  }

  @Override
  public String getErrorCode() {
    // DEVICE_COM_ERROR (index 2) gives "402" and PROGRAM_ERROR (index 99) gives "499".
    return String.format("%03d", 400 + errorCodeIndex);
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public RetryStrategy getRetryStrategy() {
    return retryStrategy;
  }

}
