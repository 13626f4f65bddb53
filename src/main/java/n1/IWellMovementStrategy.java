/*
 * Moves the controller to one well and down into it, given a dip offset.
 */
package n1;

import controller.wolf.ISingleCellN1Controller;

public interface IWellMovementStrategy {
    void performWellMovement(ISingleCellN1Controller singleCellController, Well well, double dipOffset);
}
