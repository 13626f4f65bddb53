/*
 * Contract for moving a plating device at a well by a given amount.
 */
package com.weldezo.wolfi.singlecell.singlecell.wolf;

import com.weldezo.wolfi.singlecell.plating.PlatingDevice;

public interface WellMovementStrategy {

    public void performWellMovement(PlatingDevice platingDevice, Well well, double movementAmount);

}
