/*
 * Moves into a well on PCR plates in four steps: a sideways step, travel to the well's centre at Z
 * 0.5, a dip to a fixed depth, and a sideways step in the other direction.
 */
package n1;

import controller.wolf.ISingleCellN1Controller;

import java.util.Optional;

public class PCRWellMovementStrategy implements IWellMovementStrategy {
    private static final double PCR_SIDE_ADJUSTMENT = -0.75;
    /**
     * Unlike the normal strategy, the caller's dipOffset is ignored and the dip uses the raw dip
     * height instead; for example, a raw height of 12.0 gives a Z of 9.0.
     */
    private static final double PCR_DIP_ADJUSTMENT_Z = 3.0;
    @Override
    public void performWellMovement(ISingleCellN1Controller singleCellController, Well well, double dipOffset) {
        singleCellController.moveForward(PCR_SIDE_ADJUSTMENT);
        singleCellController.moveToPositionXYZ(Optional.of(well.getWellPosition().X), Optional.of(well.getWellPosition().Y), Optional.of(0.5));
        singleCellController.moveToPositionXYZ(Optional.empty(), Optional.empty(), Optional.of(singleCellController.getSingleCellSettings().getRawDipHeight() - PCR_DIP_ADJUSTMENT_Z));
        // Called with the same value as the opening moveForward, after the dip has finished.
        singleCellController.moveBackward(PCR_SIDE_ADJUSTMENT);
    }
}
