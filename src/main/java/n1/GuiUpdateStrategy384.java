/*
 * For 384-well plates, increments the grid cell at the well's row and column and the cell two
 * columns to its right in the same row; a null well is ignored.
 */
package n1;

import gui_controller.SingleCellProgressGridController;

public class GuiUpdateStrategy384 implements GuiUpdateStrategy {
    @Override
    public void fire(SingleCellProgressGridController grid, Well well, SingleCellProgressGridController.WellProgressType wellProgressType) {
        if (well != null) {
            grid.incrementWell(wellProgressType, well.getRow(), well.getCol());
            grid.incrementWell(wellProgressType, well.getRow(), well.getCol() + 2);
        }
    }
}
