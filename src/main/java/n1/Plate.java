/*
 * Models a rectangular plate as a grid of Well objects whose X/Y centres are computed from the
 * first well's centre and a fixed pitch. The constructor records the dimensions, builds the grid
 * at once, and logs every well location at debug level, so wellList is fully populated when
 * construction returns. PlateFactory later writes per-well settings directly into the public
 * wellList array.
 */
package n1;

import com.weldezo.wolfi.singlecell.singlecell.wolf.WellCoordinate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Plate {
  private static final Logger log = LogManager.getLogger(Plate.class);
  private int plateSize;
  private int numCols, numRows;
  private double dipDistance, wellCenterToCenter;
  private WellCoordinate firstWellCenter;
  /**
   * Indexed as [row][col], with the sizes fixed at construction.
   */
  public Well[][] wellList;

    public Plate(
    int numRows, int numCols, double dipDistance, WellCoordinate firstWellCenter, double wellCenterToCenter) {
        // The product of rows and columns; for example, 8 rows by 12 columns gives 96, which is
        // the value GuiUpdateHandler checks to pick its 96-well strategy.
        plateSize = numCols * numRows;
        this.numCols = numCols;
        this.numRows = numRows;
        this.dipDistance = dipDistance;
        this.firstWellCenter = firstWellCenter;
        this.wellCenterToCenter = wellCenterToCenter;
        wellList = constructWellList(numCols, numRows, firstWellCenter, wellCenterToCenter);
        this.printWellLocations();
    }

    private Well[][] constructWellList(int numCols, int numRows, WellCoordinate firstWellCenter, double wellCenterToCenter) {
        Well[][] wellList = new Well[numRows][numCols];
        for (int row = 0; row < numRows; row++) {
            for (int col = 0; col < numCols; col++) {
                if (row == 0 && col == 0) {
                    wellList[row][col] = new Well(firstWellCenter.X, firstWellCenter.Y, row, col);
                } else {
                    // Coordinates decrease away from the first well; for example, a first centre
                    // of (100, 50) with pitch 9 puts row 1, column 2 at (82, 41). The row 0,
                    // column 0 branch gives the same result as this formula.
                    wellList[row][col] = new Well(firstWellCenter.X - wellCenterToCenter * col, firstWellCenter.Y - wellCenterToCenter * row, row, col);
                }
            }
        }
        return wellList;
    }

    public void printWellLocations() {
   StringBuilder wellLocations = new StringBuilder();
        for (int row = 0; row < numRows; row++) {
            for (int col = 0; col < numCols; col++) {
                wellLocations.append(wellList[row][col].printLocation());
            }
            // Writes one text line per plate row, so the debug output mirrors the grid layout.
            wellLocations.append("\n");
        }
        log.debug(wellLocations.toString());
    }

    public int getPlateSize() {
        return plateSize;
    }

    public int getNumCols() {
        return numCols;
    }

    public int getNumRows() {
        return numRows;
    }

    public double getDipDistance() {
        return dipDistance;
    }

    public WellCoordinate getFirstWellCenter() {
        return firstWellCenter;
    }

    public double getWellCenterToCenter() {
        return wellCenterToCenter;
    }
}
