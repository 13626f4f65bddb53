/*
 * Checks the run order that the 96-well and 384-well generators give for wells chosen in one row.
 */
package n1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldezo.wolfi.singlecell.singlecell.wolf.WellCoordinate;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class WellOrderGeneratorTest
{
    /**
     * Marks the wells at [1][col] as SELECTED on a new plate and returns the generator's run order
     * as "row,col" strings.
     */
    private static List<String> visits(IWellOrderGenerator generator, int cols, int... selectedCols)
    {
        Plate plate = new Plate(2, cols, 1.0, new WellCoordinate(100.0, 60.0), 9.0);
        for (int col : selectedCols) {
            plate.wellList[1][col].setWellSettings(new WellSettings((short) 1, 0.0, WellGroupType.SELECTED));
        }
        return generator.getWellsWithSettingsInRunOrder(plate).stream()
                .map(well -> well.getRow() + "," + well.getCol()).collect(Collectors.toList());
    }

    @Test
    void theHeadDipsOnceForEachSelectedPairOfWells()
    {
        assertEquals(List.of("1,0", "1,2"), visits(new WellOrderGenerator_96(), 4, 1, 2));
        assertEquals(List.of("1,1", "1,4"), visits(new WellOrderGenerator_384(), 8, 3, 4, 6));
    }
}
