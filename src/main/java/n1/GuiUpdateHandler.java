/*
 * Holds the well most recently reported by the run loop and forwards grid progress increments for
 * it through a strategy chosen by plate size. getInstance lazily creates one shared instance.
 * determineStrategy picks the 96-well strategy only for a plate size of exactly 96 and the
 * 384-well strategy otherwise. update records the current well, and fire passes it to the chosen
 * strategy.
 */
package n1;

import gui_controller.SingleCellProgressGridController;

public class GuiUpdateHandler implements IGuiObserver {

    private static GuiUpdateHandler guiUpdateHandler;
    private GuiUpdateStrategy updateStrategy;
    private Well well;
    private GuiUpdateHandler() {
        this.updateStrategy = new GuiUpdateStrategy96(); // default to 96 well behavior
    }

    public static GuiUpdateHandler getInstance() {
        if (guiUpdateHandler == null) {
            guiUpdateHandler = new GuiUpdateHandler();
        }
        return guiUpdateHandler;
    }

    public void determineStrategy(Plate plate) {
        updateStrategy = plate.getPlateSize() == 96 ? new GuiUpdateStrategy96() : new GuiUpdateStrategy384();
    }


    @Override
    public void update(Well well) {
        this.well = well;
    }

    /**
     * After this call, fire changes nothing on the grid, because both strategies ignore a null
     * well.
     */
    public void setNoCurrentWell() {
        this.well = null;
    }
    public void fire(SingleCellProgressGridController grid, SingleCellProgressGridController.WellProgressType wellProgressType) {
        updateStrategy.fire(grid, well, wellProgressType);
    }

    public GuiUpdateStrategy getUpdateStrategy() {
        return updateStrategy;
    }
}
