/*
 * Adapts the PlatingDevice calls to a WolfN1TCPController. Waste and unload calls are forwarded as
 * they are. moveXY and moveZ both go through moveToPositionXYZ, which takes each axis as an
 * Optional and passes empty for an axis the call does not set. Any exception from those two moves
 * is printed and swallowed, so callers get no sign that a move failed.
 */
package com.weldezo.wolfi.singlecell.singlecell;

import com.weldezo.verlo.server.device.framework.model.AbstractDevice;
import com.weldezo.wolfi.singlecell.plating.PlatingDevice;
import com.weldezo.wolfi.singlecell.singlecell.wolf.WolfN1TCPController;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WolfN1Device extends AbstractDevice implements PlatingDevice
{
    private static final Logger log = LogManager.getLogger(WolfN1Device.class);

    private final WolfN1TCPController wolfN1TCPController;

    public WolfN1Device(WolfN1TCPController wolfN1TCPController)
    {
        this.wolfN1TCPController = wolfN1TCPController;
    }

    @Override
    public void moveToWastePosition() {
        wolfN1TCPController.moveToWastePosition();
    }

    @Override
    public void moveXY(double x, double y) {
        try {
            // Every XY move also sends Z as 0.5, so calling moveXY also moves Z to that value.
            moveToPositionXYZ(Optional.of(x), Optional.of(y), Optional.of(0.5));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void moveZ(double z) {
        try {
            // Only Z is given; X and Y are passed as empty.
            moveToPositionXYZ(Optional.empty(), Optional.empty(), Optional.of(z));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unloadPlate() {
        wolfN1TCPController.unloadPlate();
    }

    private void moveToPositionXYZ(Optional<Double> x, Optional<Double> y, Optional<Double> z) {
        x = x.isPresent() ? Optional.of(x.get()) : x;
        y = y.isPresent() ? Optional.of(y.get()) : y;
        z = z.isPresent() ? Optional.of(z.get()) : z;

        wolfN1TCPController.moveToPositionXYZ(x, y, z);
    }
}
