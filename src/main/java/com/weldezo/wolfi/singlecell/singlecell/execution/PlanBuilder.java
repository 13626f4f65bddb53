/*
 * Turns plating parameters and a plate into an ExecutionPlan of slug pairs. The selected rectangle
 * is walked row by row in serpentine order. Each dispense pairs an A-channel well and a C-channel
 * well in the same row and queues one SlugPair. Per-size offset maps and shift settings decide
 * which columns each dispense hits. The isNewRow field carries state from the loop into
 * assignToSlug, so slugs must be assigned in loop order.
 */
package com.weldezo.wolfi.singlecell.singlecell.execution;

import com.weldezo.cyto.server.common.SortChannel;
import com.weldezo.wolfi.singlecell.singlecell.config.PlateConfigService;
import com.weldezo.wolfi.singlecell.singlecell.model.SingleCellException;
import com.weldezo.wolfi.singlecell.singlecell.model.config.PlatingParameters;
import com.weldezo.wolfi.singlecell.singlecell.model.config.WellSelection;
import com.weldezo.wolfi.singlecell.singlecell.model.config.plates.Plate;
import com.weldezo.wolfi.singlecell.singlecell.model.config.plates.Well;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.Slug;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.SlugPair;

import java.util.HashMap;
import java.util.Map;

public class PlanBuilder {

    private static PlanBuilder instance;

    private boolean isNewRow = true;

    public static PlanBuilder getInstance() {
        if (instance == null) {
            instance = new PlanBuilder();
        }
        return instance;
    }

    /*
     * Picks the A/C column offsets and shift settings for the plate size and builds the plan from them.
     */
    public ExecutionPlan buildPlan(PlatingParameters params, Plate plate) throws SingleCellException {

        // The 96 layout pairs adjacent columns and shifts 2 columns per dispense; the 384 layout
        // pairs columns two apart and shifts 4 every second dispense. With the pitch constants,
        // both put the A and C wells 9 mm apart.
        if (plate.getWellCount() == 96) {

            Map<Integer, ACOffsets> leftToRightOffsets = new HashMap<>();
            leftToRightOffsets.put(0, new ACOffsets(0, 1));
            leftToRightOffsets.put(1, new ACOffsets(0, 1));

            Map<Integer, ACOffsets> rightToLeftOffsets = new HashMap<>();
            rightToLeftOffsets.put(0, new ACOffsets(-1, 0));
            rightToLeftOffsets.put(1, new ACOffsets(-1, 0));

            return buildPlanFromMaps(params, plate, leftToRightOffsets, rightToLeftOffsets, 1, 2);
        }
        else if (plate.getWellCount() == 384) {

            // Left to right from column 0, dispense 1 gives A 0, C 2 and dispense 2 gives A 1, C
            // 3; then the base moves by 4.
            Map<Integer, ACOffsets> leftToRightOffsets = new HashMap<>();
            leftToRightOffsets.put(1, new ACOffsets(0, 2));
            leftToRightOffsets.put(0, new ACOffsets(1, 3));

            Map<Integer, ACOffsets> rightToLeftOffsets = new HashMap<>();
            // Right to left from end column 7, dispense 1 gives A 5, C 7 and dispense 2 gives A 4,
            // C 6, which are the left-to-right pairs in reverse.
            rightToLeftOffsets.put(0, new ACOffsets(-3, -1));
            rightToLeftOffsets.put(1, new ACOffsets(-2, 0));

            return buildPlanFromMaps(params, plate, leftToRightOffsets, rightToLeftOffsets, 2, 4);
        }

        //  unsupported plate size
        throw new SingleCellException("Invalid plate type");
    }


    /*
     * Wraps the offsets that relate A and C column plating for a given plating direction and dispense.
     */
    private class ACOffsets {
        /**
         * Added to the shifted base column; negative in the right-to-left maps because the base
         * there is the end column.
         */
        int aCol;
        int cCol;
        public ACOffsets(int aCol, int cCol) {
            this.aCol = aCol;
            this.cCol = cCol;
        }
    }


    /*
     * Parses the plate params data and issues an ExecutionPlan data structure.   Uses the leftToRightOffsets and
     * rightToLeftOffsets maps to model the dispensing between columns on A and C for both directions of travel.
     */
    private ExecutionPlan buildPlanFromMaps(PlatingParameters params, Plate plate,
                                            Map<Integer, ACOffsets> leftToRightOffsets, Map<Integer, ACOffsets> rightToLeftOffsets,
                                            int shiftMod, int shiftValue) throws SingleCellException {

        PlateConfigService plateConfigService = PlateConfigService.getInstance();

        ExecutionPlan plan = new ExecutionPlan();

        WellSelection wellSelection = params.getWellSelection();
        Well topLeftWell = plateConfigService.findTopLeftWell(plate, wellSelection);
        Well bottomRightWell = plateConfigService.findBottomRightWell(plate, wellSelection);

        int startRow = topLeftWell.getRow();
        int endRow = bottomRightWell.getRow();
        int startCol = topLeftWell.getCol();
        int endCol = bottomRightWell.getCol();

        // Each dispense covers two columns, so a row yields colCount/2 slug pairs; a full 96 plate
        // gives 8 rows of 6, or 48 pairs.
        int colCount = endCol - startCol + 1;

        //  TODO: inspect this logic
        if (plate.getCols() == 12) {
            // The check uses the plate's column count, so any plate not 12 columns wide needs a
            // multiple of 4; a 384 selection spanning 6 columns throws.
            if (colCount % 2 != 0) {
                throw new SingleCellException("Invalid plating region.  The number of columns must be divisible by 2");
            }
        }
        else {
            if (colCount % 4 != 0) {
                throw new SingleCellException("Invalid plating region.  The number of columns must be divisible by 4");
            }
        }

        int direction = 0;

        for (int row = startRow; row <= endRow; row++) {  // traverse each well row
            if (direction == 0) { // left to right direction
                int dispenseCount = 0;
                int shiftCount = 0;
                for (int dispense = 1; dispense <= colCount/2; dispense++) {
                    // Focus status comes from the A-column well only and then sets the cell count
                    // for both slugs of the pair.
                    boolean isFocusWell = params.getFocusingWells().contains(plate.getWell(row, startCol+shiftValue*shiftCount+leftToRightOffsets.get(dispense%2).aCol));
                    int aColumn = startCol+shiftValue*shiftCount+leftToRightOffsets.get(dispense%2).aCol;
                    int cColumn = startCol+shiftValue*shiftCount+leftToRightOffsets.get(dispense%2).cCol;
                    assignToSlug(params, plan, plate, row, aColumn, cColumn, isFocusWell);
                    dispenseCount++;
                    // With shiftMod 1 the base moves after every dispense, and with 2 after every
                    // second one. For 96 wells from column 0 this gives pairs (0,1), (2,3) and so
                    // on.
                    shiftCount += dispenseCount % shiftMod == 0 ? 1 : 0;
                    isNewRow = false;
                }

            } else { // right to left direction
                int dispenseCount = 0;
                int shiftCount = 0;
                for (int dispense = 1; dispense <= colCount/2; dispense++) {
                    boolean isFocusWell = params.getFocusingWells().contains(plate.getWell(row, endCol-shiftValue*shiftCount+rightToLeftOffsets.get(dispense%2).aCol));
                    // For 96 wells shiftMod is 1, so key 0 is always read. From end column 11 on a
                    // 96 plate the pairs are (10,11), (8,9) and so on.
                    int aColumn = endCol-shiftCount*shiftValue+rightToLeftOffsets.get(dispense%shiftMod).aCol;
                    int cColumn = endCol-shiftCount*shiftValue+rightToLeftOffsets.get(dispense%shiftMod).cCol;
                    assignToSlug(params, plan, plate, row, aColumn, cColumn, isFocusWell);
                    dispenseCount++;
                    shiftCount += dispenseCount % shiftMod == 0 ? 1 : 0;
                    isNewRow = false;
                }
            }

            direction ^= 1;
            // Reset so that the first dispense of the next row, or of the next buildPlan call,
            // sees a new row.
            isNewRow = true;
        }

        return plan;
    }

    private void assignToSlug(PlatingParameters params, ExecutionPlan plan, Plate plate, int row, int aColumn, int cColumn, boolean isFocusWell) {
        Well wellA = plate.getWell(row, aColumn);
        Well wellC = plate.getWell(row, cColumn);

        SortChannel sortChannel = params.getSortChannel();

        //  compute the cells per well below
        int cellsPerWell = isFocusWell ? params.getCellsPerFocusWell() : params.getCellsPerWell();

        boolean sortToA = sortChannel == SortChannel.A || sortChannel == SortChannel.BOTH;
        boolean sortToC = sortChannel == SortChannel.C || sortChannel == SortChannel.BOTH;
        // With single well per row enabled, only the row's first dispense gets cells, and later
        // pairs still enter the plan with zero cells. On right-to-left rows that first dispense is
        // the rightmost pair.
        boolean enableSort = !params.isEnableSingleWellPerRow() || isNewRow;

        // A slug is built for each channel even with zero cells, so every dispense adds exactly
        // one pair.
        Slug slugA = new Slug(SortChannel.A, wellA, sortToA && enableSort ? cellsPerWell : 0);
        Slug slugC = new Slug(SortChannel.C, wellC, sortToC && enableSort ? cellsPerWell : 0);

        //  the channel with the longer transit time goes first
        SortChannel firstSortChannel = params.getTransitTimeA().compareTo(params.getTransitTimeC()) > 0 ? SortChannel.A : SortChannel.C;

        // When the A and C transit times are equal, C is named first.
        SlugPair slugPair = new SlugPair(slugA, slugC, firstSortChannel);

        plan.addSlugPair(slugPair);
    }
}
