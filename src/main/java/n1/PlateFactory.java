/*
 * Builds a Plate from SingleCellSettings and marks the wells the user selected. A plate size of
 * exactly 96 takes the 96-well start position and pitch, and any other size uses the 384-well
 * values. The plate's dimensions come from the end row and end column, and its dip distance comes
 * from the prefill height for the configured prefill volume. Every well whose group type is not
 * NONE then receives a WellSettings with the shared cells-per-well value, the shared prefill
 * volume and its own group type.
 */
package n1;

import com.weldezo.wolfi.singlecell.singlecell.wolf.WellCoordinate;

import data.structure.SingleCellSettings;

public class PlateFactory {
    private static PlateFactory _instance;
    private PlateFactory() {

    }
    /**
     * Creates the single instance on the first call, taking the class lock only while no instance
     * exists yet.
     */
    public static PlateFactory getInstance() {
        if (_instance == null) {
            synchronized (PlateFactory.class) {
                if (_instance == null) {
                    _instance = new PlateFactory();
                }
            }
        }
        return _instance;
    }

    public Plate buildPlate(SingleCellSettings singleCellSettings) {
        WellCoordinate firstWellCenter;
        Double centerToCenter;

        if (singleCellSettings.getSizeOfPlate() == 96) {
            firstWellCenter = new WellCoordinate(singleCellSettings.getN1HardwareSpec().getp96WellPlateXInitPosition(), singleCellSettings.getN1HardwareSpec().getp96WellPlateYInitPosition());
            centerToCenter = singleCellSettings.get96WellPlatePitch();
        } else {
            firstWellCenter = new WellCoordinate(singleCellSettings.getN1HardwareSpec().getp384WellPlateXInitPosition(), singleCellSettings.getN1HardwareSpec().getp384WellPlateYInitPosition());
            centerToCenter = singleCellSettings.get384WellPlatePitch();
        }

        Plate plate = new Plate(
                singleCellSettings.getEndRow(),
                singleCellSettings.getEndCol(),
                singleCellSettings.getPlateCalculatedPrefillHeight(singleCellSettings.getPrefillVolume()),
                firstWellCenter,
                centerToCenter);

        // now set well settings for wells affected by the view settings
        short cellsPerWell = singleCellSettings.getCellsPerWell();
        Double prefillVolume = singleCellSettings.getPrefillVolume();
        WellGroupType[][] selectedWells = singleCellSettings.getSelectedWells();

        // Indexes wellList with the selection grid's own dimensions, so that grid must be no
        // larger than endRow by endCol; otherwise the assignment throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < selectedWells.length; i++) {
            for (int j = 0; j < selectedWells[i].length; j++) {
                if (selectedWells[i][j] != WellGroupType.NONE) {
                    plate.wellList[i][j].setWellSettings(
                            new WellSettings(
                                    cellsPerWell, prefillVolume, selectedWells[i][j]
                            )
                    );
                }
            }
        }
        return plate;
    }
}
