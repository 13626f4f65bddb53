package com.weldezo.verlo.server.device.framework.model;

import com.weldezo.cyto.server.common.exception.AbstractException;
import com.weldezo.cyto.server.common.exception.ErrorContext;
import com.weldezo.verlo.server.device.framework.errors.DeviceException;
import com.weldezo.verlo.server.device.framework.state.DeviceState;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Lifecycle contract for a device. The default operations succeed immediately, and AbstractDevice
 * reads a null result from these callables as success.
 */
public interface ConnectableDevice {

  String getDeviceId();

  /**
   * Start the initialization of the device.
   *
   * @throws AbstractException error if the initialization cannot be started
   */
  void startInit() throws AbstractException;


  /**
   * Initialize the device driver.
   *
   * @return callable returning the error, or null if successful
   */
  default Callable<DeviceException> initialize() {
    // Returning null tells the lifecycle manager that initialization succeeded.
    return () -> null;
  }


  /**
   * Connect to the device.
   *
   * @return callable returning the error, or null if successful
   */
  default Callable<DeviceException> connect() {
    return () -> null;
  }

  /**
   * Close the connection to the device.
   *
   * @return callable returning the error, or null if successful
   */
  default Callable<DeviceException> disconnect() {
    return () -> null;
  }


  /**
   * Query the connected device for its current properties
   * @return the device properties
   */
  default List<DeviceProperty> queryDeviceForStatus() {
    // Used only while connected; the default reports no properties.
    return Collections.emptyList();
  }


  /**
   * Create the error context describing this device.
   *
   * @return the error context
   */
  ErrorContext createTaskContext();


  /**
   * AbstractDevice overrides this with the live state machine state.
   */
  default DeviceState getDeviceState() {
    return DeviceState.DISCONNECTED;
  }
}
