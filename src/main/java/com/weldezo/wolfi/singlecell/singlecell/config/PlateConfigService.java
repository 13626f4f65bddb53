/*
 * Builds plate models for 96- and 384-well layouts and resolves well selections on them. Two
 * static maps, filled once when the class loads, link each WellType to a WellConfig for each plate
 * size. buildPlate looks up the config, sets grid size and pitch, then initializes the wells. The
 * corner-finding methods first validate the two selection corners, then take the per-axis minimum
 * or maximum, so callers can pass the corners in any order and get the rectangle's bounds.
 */
package com.weldezo.wolfi.singlecell.singlecell.config;

import com.weldezo.wolfi.singlecell.singlecell.model.SingleCellException;
import com.weldezo.wolfi.singlecell.singlecell.model.config.WellSelection;
import com.weldezo.wolfi.singlecell.singlecell.model.config.plates.Plate;
import com.weldezo.wolfi.singlecell.singlecell.model.config.plates.Well;
import com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.WellType;
import com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions.FlatBottom384;
import com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions.FlatBottom96;
import com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions.HalfArea384;
import com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions.HalfArea96;
import com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions.PCR384;
import com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions.PCR96;
import com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions.RoundBottom384;
import com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions.RoundBottom96;
import com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions.SquareWellFlatBottom384;
import com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions.VBottom384;
import com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions.VBottom96;
import com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions.WellConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

public class PlateConfigService {

    /**
     * Centre-to-centre well spacing in millimetres; the 384 layout uses half the 96 pitch and has
     * twice as many rows and columns.
     */
    public static final double X_PITCH_96 = 9.0;
    public static final double Y_PITCH_96 = 9.0;
    public static final double X_PITCH_384 = 4.5;
    public static final double Y_PITCH_384 = 4.5;

    private static PlateConfigService instance;

    /**
     * Keyed by WellType; the 96 map holds five types and the 384 map six, so
     * SQUARE_WELL_FLAT_BOTTOM with size 96 makes buildPlate throw.
     */
    private static Map<WellType, WellConfig> wellPlateConfigMap96;
    private static Map<WellType, WellConfig> wellPlateConfigMap384;

    static {
        // Runs once at class load, before any static method, so wellConfigMap always reads filled
        // maps.
        populate96WellPlateMap();
        populate384WellPlateMap();
    }
    public static PlateConfigService getInstance() {
        if (instance == null) {
            instance = new PlateConfigService();
        }

        return instance;
    }

    /**
     * Sets only the type name, A1 offset and 96-well pitch; unlike buildPlate it sets no well
     * config, grid size or wells and does not initialize wells.
     */
    public static Plate createRoundBottom96WellPlate(double a1XOffsetMM, double a1YOffsetMM) {
        return Plate.builder()
                .plateTypeName("RoundBottom96WellPlate")
                .a1XOffsetMM(a1XOffsetMM)
                .a1YOffsetMM(a1YOffsetMM)
                .pitchXMM(X_PITCH_96)
                .pitchYMM(Y_PITCH_96)
                .build();
    }
    public static Plate createRoundBottom384WellPlate(double a1XOffsetMM, double a1YOffsetMM) {
        return Plate.builder()
                .plateTypeName("RoundBottom384WellPlate")
                .a1XOffsetMM(a1XOffsetMM)
                .a1YOffsetMM(a1YOffsetMM)
                .pitchXMM(X_PITCH_384)
                .pitchYMM(Y_PITCH_384)
                .build();
    }

    /**
     * Any size other than 96 is treated as 384, so a size of 48 gets the 384 config map and a 16
     * by 24 grid. The plate type name is the enum constant name, such as FLAT_BOTTOM.
     */
    public static Plate buildPlate(int sizeOfPlate, WellType wellType, double plateXInitPosition,
                                   double plateYInitPosition) throws SingleCellException {

        // A WellType missing from the chosen map becomes a SingleCellException instead of a null
        // config.
        WellConfig wellConfig = Optional.ofNullable(wellConfigMap(sizeOfPlate, wellType))
                .orElseThrow(() -> new SingleCellException("Invalid well type"));

        Plate.PlateBuilder plateBuilder = Plate.builder()
                .plateTypeName(wellType.name())
                .wellConfig(wellConfig)
                .a1XOffsetMM(plateXInitPosition)
                .a1YOffsetMM(plateYInitPosition);

        if (sizeOfPlate == 96) {
            plateBuilder.pitchXMM(X_PITCH_96)
                    .pitchYMM(Y_PITCH_96)
                    .rows(8)
                    .cols(12)
                    .wells(new Well[8][12]);
        }
        else {
            plateBuilder.pitchXMM(X_PITCH_384)
                    .pitchYMM(Y_PITCH_384)
                    .rows(16)
                    .cols(24)
                    .wells(new Well[16][24]);
        }

        Plate plate = plateBuilder.build();
        // Runs on the built plate, after the empty well array and grid size have been set above.
        plate.initializeWells();

        return plate;
    }

    /**
     * Corners may come in either order, and the result may be neither of them: corners (5, 2) and
     * (1, 7) give the well at row 1, column 2.
     */
    public Well findTopLeftWell(@NonNull Plate plate, @NonNull WellSelection wellSelection) throws SingleCellException {
        Well cornerWell1 = wellSelection.getCornerWell1();
        Well cornerWell2 = wellSelection.getCornerWell2();

        validateWellSelection(plate, cornerWell1, cornerWell2);

        int row = Math.min(cornerWell1.getRow(), cornerWell2.getRow());
        int col = Math.min(cornerWell1.getCol(), cornerWell2.getCol());

        return plate.getWell(row, col);
    }

    public Well findBottomRightWell(@NonNull Plate plate, @NonNull WellSelection wellSelection) throws SingleCellException {
        Well cornerWell1 = wellSelection.getCornerWell1();
        Well cornerWell2 = wellSelection.getCornerWell2();

        validateWellSelection(plate, cornerWell1, cornerWell2);

        // With corners (5, 2) and (1, 7) this gives row 5, column 7.
        int row = Math.max(cornerWell1.getRow(), cornerWell2.getRow());
        int col = Math.max(cornerWell1.getCol(), cornerWell2.getCol());

        return plate.getWell(row,col);
    }

    /**
     * A selection whose two corners coincide is rejected, so a single-well region cannot be
     * selected. Only the larger row and column are compared with the plate's row and column
     * counts.
     */
    private static void validateWellSelection(Plate plate, Well cornerWell1, Well cornerWell2) throws SingleCellException {
        if (cornerWell1.getRow() == cornerWell2.getRow() && cornerWell1.getCol() == cornerWell2.getCol()) {
            throw new SingleCellException("Invalid well selection");
        }

        int maxRow = Math.max(cornerWell1.getRow(), cornerWell2.getRow());
        int maxCol = Math.max(cornerWell1.getCol(), cornerWell2.getCol());

        if (plate.getRows() < maxRow || plate.getCols() < maxCol) {
            throw new SingleCellException("Invalid well selection for provided plate type");
        }
    }

    /**
     * Returns null when the type is absent; as in buildPlate, every size other than 96 reads the
     * 384 map.
     */
    private static WellConfig wellConfigMap(int wellPlateSize, WellType wellType) {
        if (wellPlateSize == 96) {
            return wellPlateConfigMap96.get(wellType);
        }
        return wellPlateConfigMap384.get(wellType);
    }

    private static void populate384WellPlateMap() {
        wellPlateConfigMap384 = new HashMap<>();

        wellPlateConfigMap384.put(WellType.FLAT_BOTTOM, new FlatBottom384());
        wellPlateConfigMap384.put(WellType.ROUND_BOTTOM, new RoundBottom384());
        wellPlateConfigMap384.put(WellType.V_BOTTOM, new VBottom384());
        wellPlateConfigMap384.put(WellType.PCR, new PCR384());
        wellPlateConfigMap384.put(WellType.HALF_AREA, new HalfArea384());
        wellPlateConfigMap384.put(WellType.SQUARE_WELL_FLAT_BOTTOM, new SquareWellFlatBottom384());
    }

    private static void populate96WellPlateMap() {
        wellPlateConfigMap96 = new HashMap<>();

        wellPlateConfigMap96.put(WellType.FLAT_BOTTOM, new FlatBottom96());
        wellPlateConfigMap96.put(WellType.ROUND_BOTTOM, new RoundBottom96());
        wellPlateConfigMap96.put(WellType.V_BOTTOM, new VBottom96());
        wellPlateConfigMap96.put(WellType.PCR, new PCR96());
        wellPlateConfigMap96.put(WellType.HALF_AREA, new HalfArea96());
    }

}
