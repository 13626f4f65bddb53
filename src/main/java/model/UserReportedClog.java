/*
 * Holds one user's report of a clog: cartridge type, clog description, a cell concentration bucket
 * and a free-text cell type. All four are set once in the constructor and are only read
 * afterwards. The nested enum pairs each concentration bucket with an integer index and a display
 * label, and the static lookup turns a stored index back into its bucket.
 */
package model;

import enums.CartridgeType;

public class UserReportedClog {
    private CartridgeType cartridgeType;
    private ClogDescription clogDescription;
    private CellConcentration cellConcentration;
    private String cellType;

    /**
     * Buckets run from index 0 to 4, and getCellConcentration(int) matches on that index, so each
     * value's index must stay distinct.
     */
    public static enum CellConcentration {
        NONE(0, "None Selected"),
        LESS_THAN_250_CELLS_PER_UL(1, "< 250 cell/\ufffd\ufffd\ufffd\ufffdL"),
        BETWEEN_250_500_CELLS_PER_UL(2, "250-500 cells/\ufffd\ufffd\ufffd\ufffdL"),
        BETWEEN_500_750_CELLS_PER_UL(3, "500-750 cells/\ufffd\ufffd\ufffd\ufffdL"),
        GREATER_THAN_750_CELLS_PER_UL(4, "> 750 cells/\ufffd\ufffd\ufffd\ufffdL");
        int index;
        String name;

        CellConcentration(int index, String name) {
            this.index = index;
            this.name = name;
        }

        public int getIndex() {
            return index;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Scans every value in declaration order; an index with no match, such as 7 or -1, falls back
     * to NONE instead of returning null or throwing.
     */
    public static CellConcentration getCellConcentration(int index) {
        for(CellConcentration val : CellConcentration.values()) {
            if(val.getIndex() == index) return val;
        }
        return CellConcentration.NONE;
    }

    public UserReportedClog(ClogDescription clogDescription, CartridgeType cartridgeType,
                            CellConcentration cellConcentration, String cellType) {
        this.clogDescription = clogDescription;
        this.cartridgeType = cartridgeType;
        this.cellConcentration = cellConcentration;
        this.cellType = cellType;
    }

    public CartridgeType getCartridgeType() {
        return cartridgeType;
    }

    public ClogDescription getClogDescription() {
        return clogDescription;
    }

    public CellConcentration getCellConcentration() {
        return cellConcentration;
    }

    public String getCellType() {
        return cellType;
    }
}
