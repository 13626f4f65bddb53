/*
 * Moves to a well in two steps: a full X/Y/Z move to the well's centre at Z 0.5, then a Z-only
 * dip.
 */
package n1;

import controller.wolf.ISingleCellN1Controller;

import java.util.Optional;

public class NormalWellMovementStrategy implements IWellMovementStrategy {
    @Override
    public void performWellMovement(ISingleCellN1Controller singleCellController, Well well, double dipOffset) {
        singleCellController.moveToPositionXYZ(Optional.of(well.getWellPosition().X), Optional.of(well.getWellPosition().Y), Optional.of(0.5));
        // Empty Optionals leave X and Y where the first move put them; for example, a calculated
        // dip depth of 10.0 with an offset of 2 lowers Z to 8.0.
        singleCellController.moveToPositionXYZ(Optional.empty(), Optional.empty(), Optional.of(singleCellController.getSingleCellSettings().getCalculatedDipDepth() - dipOffset));
    }
}
