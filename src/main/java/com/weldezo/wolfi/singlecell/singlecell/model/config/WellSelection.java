/*
 * Describes a rectangular block of plate wells by two opposite corners given in any order. The
 * find methods validate the corners against a plate, then take the per-axis minimum or maximum to
 * fetch the normalized corners from the plate; getWellCount multiplies the spans between them.
 */
package com.weldezo.wolfi.singlecell.singlecell.model.config;

import com.weldezo.wolfi.singlecell.singlecell.model.SingleCellException;
import com.weldezo.wolfi.singlecell.singlecell.model.config.plates.Plate;
import com.weldezo.wolfi.singlecell.singlecell.model.config.plates.Well;

import lombok.Data;
import lombok.NonNull;

@Data
public class WellSelection {
    private Well cornerWell1;
    private Well cornerWell2;

    /**
     * Each find call validates again, so an invalid selection throws before any counting.
     */
    public int getWellCount(Plate plate) throws SingleCellException {
        Well topLeftWell = findTopLeftWell(plate);
        Well bottomRightWell = findBottomRightWell(plate);

        int startRow = topLeftWell.getRow();
        int endRow = bottomRightWell.getRow();

        int startCol = topLeftWell.getCol();
        int endCol = bottomRightWell.getCol();

        // Inclusive spans: corners (4,3) and (2,5) give rows 2–4 and columns 3–5, so 3 × 3 = 9
        // wells.
        return (endRow - startRow + 1) * (endCol - startCol + 1);
    }

    public Well findBottomRightWell(@NonNull Plate plate) throws SingleCellException {
        validateWellSelection(plate, this.cornerWell1, this.cornerWell2);

        // Row and column are maximized separately, so corners (4,3) and (2,5) yield (4,5), a well
        // that need not be either corner.
        int row = Math.max(this.cornerWell1.getRow(), this.cornerWell2.getRow());
        int col = Math.max(this.cornerWell1.getCol(), this.cornerWell2.getCol());

        return plate.getWell(row, col);
    }

    public Well findTopLeftWell(@NonNull Plate plate) throws SingleCellException {
        validateWellSelection(plate, this.cornerWell1, this.cornerWell2);

        int row = Math.min(this.cornerWell1.getRow(), this.cornerWell2.getRow());
        int col = Math.min(this.cornerWell1.getCol(), this.cornerWell2.getCol());

        return plate.getWell(row, col);
    }

    /**
     * Checks only that the corners differ and that neither maximum exceeds the plate's row or
     * column count; a maximum equal to the count passes.
     */
    private void validateWellSelection(Plate plate, Well cornerWell1, Well cornerWell2) throws SingleCellException {
        if (cornerWell1.getRow() == cornerWell2.getRow() && cornerWell1.getCol() == cornerWell2.getCol()) {
            throw new SingleCellException("Invalid well selection. The row and cols are the same.");
        }

        // find out if the cornerWell1 and cornerWell2 are in the plate
        int maxRow = Math.max(cornerWell1.getRow(), cornerWell2.getRow());
        int maxCol = Math.max(cornerWell1.getCol(), cornerWell2.getCol());
        if (plate.getRows() < maxRow || plate.getCols() < maxCol) {
            throw new SingleCellException("Invalid well selection for provided plate type");
        }
    }

    public WellSelection(Well cornerWell1, Well cornerWell2) {
        this.cornerWell1 = cornerWell1;
        this.cornerWell2 = cornerWell2;
    }
}
