/*
 * Declares a connectable plating device that moves in XY and Z, goes to a waste position and
 * unloads a plate. The static providers method finds implementations through Java's ServiceLoader,
 * optionally reloading its provider cache first.
 */
package com.weldezo.wolfi.singlecell.plating;

import com.weldezo.verlo.server.device.framework.model.ConnectableDevice;

import java.util.Iterator;
import java.util.ServiceLoader;

public interface PlatingDevice extends ConnectableDevice
{
    /**
     * Iterates the plating device implementations registered with the service loader.
     */
    static Iterator providers(boolean refresh)
    {
        ServiceLoader loader = ServiceLoader.load(PlatingDevice.class);

        if (refresh)
        {
            loader.reload();
        }

        return loader.iterator();
    }

    void moveToWastePosition();

    void moveXY(double x, double y);

    void moveZ(double z);

    void unloadPlate();
}
