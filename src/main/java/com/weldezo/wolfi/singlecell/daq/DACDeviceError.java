/*
 * Lists the ways a DAQ start-up can fail as DeviceError values. Each value has a fixed index, a
 * description and a no-retry strategy, and its index is turned into a namespaced error code.
 */
package com.weldezo.wolfi.singlecell.daq;

import com.weldezo.cyto.server.common.exception.DeviceError;
import com.weldezo.cyto.server.common.exception.RetryStrategy;

/**
 * Errors that can occur with the DAC
 */
public enum DACDeviceError implements DeviceError {
    ALREADY_STREAMING(0, "The DAQ is already generating Events", RetryStrategy.NO_RETRY()),
    FAILED_STREAM_START(1, "The DAQ was unable to start event generation", RetryStrategy.NO_RETRY());

    private final int errorCodeIndex;
    private final String description;
    private final RetryStrategy retryStrategy;

    DACDeviceError(int idx, String errorDescription, RetryStrategy strategy) {
        description = errorDescription;
        errorCodeIndex = idx;
        retryStrategy = strategy;
    }

    @Override
    public String getName() {
        return this.name();
    }

    /**
     * Prepend the "DAQ-" namespace to all the DAQ errors.
     *
     * @return The error code
     */
    @Override
    public String getErrorCode() {
        // The index is offset by 450 and zero-padded to three digits. ALREADY_STREAMING (0) gives
        // DAQ-450 and FAILED_STREAM_START (1) gives DAQ-451, and an index that takes the sum past
        // 999 would print four digits.
        return "DAQ-" + String.format("%03d", 450 + errorCodeIndex);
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
