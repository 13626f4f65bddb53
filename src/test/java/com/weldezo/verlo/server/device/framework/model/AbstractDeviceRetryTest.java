/*
 * Checks how AbstractDevice.startInit handles a failing initialization. A test device returns a
 * DEVICE_COM_ERROR DeviceException from its first two initialization runs. When that exception
 * carries a retry strategy, the device is expected to be tried again until it ends CONNECTED after
 * three runs. When it carries none, it is expected to be tried once and end DISCONNECTED.
 */
package com.weldezo.verlo.server.device.framework.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldezo.cyto.server.common.exception.RetryStrategy;
import com.weldezo.verlo.server.device.framework.errors.DeviceErrorImpl;
import com.weldezo.verlo.server.device.framework.errors.DeviceException;
import com.weldezo.verlo.server.device.framework.state.DeviceState;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class AbstractDeviceRetryTest {

  /** Fails its first two initializations with DEVICE_COM_ERROR and the given retry strategy. */
  static class FlakyDevice extends AbstractDevice {
    /**
     * Counts runs of the returned task, not calls of initialize(). The tests read it right after
     * startInit returns, so they rely on every attempt having finished by then.
     */
    final AtomicInteger attempts = new AtomicInteger();
    final RetryStrategy retryStrategy;

    FlakyDevice(RetryStrategy retryStrategy) {
      this.retryStrategy = retryStrategy;
      this.deviceId = "flaky";
    }

    @Override
    public Callable<DeviceException> initialize() {
      // The failure is returned, not thrown. Runs 1 and 2 (counter not above 2) give the
      // exception; run 3 on gives null, meaning success.
      return () -> attempts.incrementAndGet() > 2 ? null : DeviceException.builder()
          .errorContext(createTaskContext())
          .error(DeviceErrorImpl.DEVICE_COM_ERROR)
          .retryStrategy(retryStrategy)
          .build();
    }
  }

  @Test
  void anInitErrorWithARetryStrategyIsRetriedUntilTheDeviceConnects() throws Exception {
    FlakyDevice device = new FlakyDevice(new RetryStrategy(true, 10));
    device.startInit();

    // Two failed runs, then the first successful one: 3.
    assertEquals(3, device.attempts.get());
    assertEquals(DeviceState.CONNECTED, device.getDeviceState());
  }

  @Test
  void anInitErrorWithoutARetryStrategyIsNotRetried() throws Exception {
    // no strategy on the exception: the error's own (DeviceErrorImpl: no retry) applies
    FlakyDevice device = new FlakyDevice(null);
    device.startInit();

    assertEquals(1, device.attempts.get());
    assertEquals(DeviceState.DISCONNECTED, device.getDeviceState());
  }
}
