/*
 * Binds the Wolf DAQ device to a supplied hardware controller without adding any behaviour.
 */
package com.weldezo.wolfi.singlecell.daq;

import com.weldezo.wolfi.singlecell.daq.wolf.WolfHardwareController;

import lombok.NonNull;

public class WolfDaqDeviceG1 extends WolfDaqDevice {
    /**
     * Needs a non-null controller; passing null throws NullPointerException.
     */
    public WolfDaqDeviceG1(@NonNull WolfHardwareController wolfHardwareController) {
        super(wolfHardwareController);
        if (wolfHardwareController == null) {
            throw new NullPointerException("wolfHardwareController is marked non-null but is null");
        }
    }
}
