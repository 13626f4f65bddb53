/*
 * Defines how one progress event for a well is applied to the progress grid.
 */
package n1;

import gui_controller.SingleCellProgressGridController;

public interface GuiUpdateStrategy {
    void fire(SingleCellProgressGridController grid, Well well, SingleCellProgressGridController.WellProgressType wellProgressType);
}
