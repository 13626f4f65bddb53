/*
 * Bundles a CSV's single-cell wells with the laser combination, plate size, selection text and
 * trigger channel they belong to. The constructor sets every field, and with no setters the
 * getters only read them back.
 */
package model.data;

import controller.wolf.SingleCellCSVWell;

import java.util.List;

public class SingleCellCSVData {

    public enum PlateSize {
        NINETY_SIX,
        THREE_EIGHTY_FOUR
    }

    private List<SingleCellCSVWell> tuples;
    private AbstractLaserComboTypeParameters laserCombo;
    private PlateSize plateSize;
    private String singleCellSelection;
    private String triggerChannel;

    public SingleCellCSVData(List<SingleCellCSVWell> tuples, AbstractLaserComboTypeParameters laserCombo, PlateSize plateSize, String singleCellSelection, String triggerChannel) {
        this.tuples = tuples;
        this.laserCombo = laserCombo;
        this.plateSize = plateSize;
        this.singleCellSelection = singleCellSelection;
        this.triggerChannel = triggerChannel;
    }

    /**
     * Returns the list the constructor received, not a copy, so changes made through it show in
     * this object.
     */
    public List<SingleCellCSVWell> getSingleCellCSVTuples() {
        return this.tuples;
    }

    public AbstractLaserComboTypeParameters getLaserCombo() { return this.laserCombo; }
    public PlateSize getPlateSize() { return this.plateSize; }

    public String getSingleCellSelection() { return this.singleCellSelection; }

    public String getTriggerChannel() { return this.triggerChannel; }

}
