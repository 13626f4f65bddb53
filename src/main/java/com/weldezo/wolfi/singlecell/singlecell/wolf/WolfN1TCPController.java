/*
 * Motion commands: waste position, X/Y/Z target with optional axes, relative forward/backward
 * moves, plate unload.
 */
package com.weldezo.wolfi.singlecell.singlecell.wolf;

import java.util.Optional;

public interface WolfN1TCPController {

    void moveToWastePosition();
    void moveToPositionXYZ(Optional<Double> x, Optional<Double> y, Optional<Double> z);
    void moveForward(double movementAmount);
    void moveBackward(double movementAmount);
    void unloadPlate();

}
