/*
 * Wraps a WolfHardwareController in a WolfDaqDevice subclass that adds no behaviour; Lombok's
 * check rejects a null controller.
 */
package com.weldezo.wolfi.singlecell.daq;

import com.weldezo.wolfi.singlecell.daq.wolf.WolfHardwareController;

import lombok.NonNull;

public class WolfDaqDeviceG2 extends WolfDaqDevice
{
    public WolfDaqDeviceG2(@NonNull WolfHardwareController wolfHardwareController)
    {
        super(wolfHardwareController);
    }
}
