/*
 * Checks that the Gen2 multi-laser calibration statistics report each channel's mean under a key
 * per laser. The single synthetic bead holds, in each parameter, 100 times that parameter's index,
 * so a column taken from the wrong place shows up as a wrong number. A deep-stubbed calibration
 * facade hands out that bead, and a version mock supplies the serial number.
 */
package data.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import graphing.ModifiedPoint;
import graphing.ModifiedPointGen2;
import model.data.IFCSFacade;
import utilities.Constants;

class CalibrationStatisticsTest {

    @Test
    void gen2TwoLaserStatisticsNameEachLasersHeight() {
        // every parameter of the Gen2 layout holds its own index times 100
        ArrayList<ModifiedPoint> beads = new ArrayList<>();
        // With only one bead, each mean equals the bead's value. So channel C on laser L must read
        // 100 times the index of "C-H-L" in the Gen2 name list; for example, index 5 gives
        // "500.00".
        beads.add(new ModifiedPointGen2(IntStream.range(0, Constants.INDEX_NAMES_GEN2.length).map(i -> 100 * i).toArray()));
        IFCSFacade calibration = mock(IFCSFacade.class, RETURNS_DEEP_STUBS);
        when(calibration.getNanoFCS().getData()).thenReturn(beads);
        VersionHousing version = mock(VersionHousing.class);
        when(version.getSerialNumber()).thenReturn("SIM0001");

        CalibrationStatisticsBase stats = new CalibrationStatisticsGen2MultiLaser(calibration, "127.0.0.1", version);
        stats.toString();
        Map<String, String> posted = stats.toMap();

        for (String channel : new String[] {"BSC", "FSC", "FL1", "FL2", "FL3", "FL4", "FL5"}) {
            for (String laser : new String[] {"L1", "L2"}) {
                // indexOf gives -1 for a name missing from the list, which would make the expected
                // text "-100.00".
                int height = java.util.Arrays.asList(Constants.INDEX_NAMES_GEN2).indexOf(channel + "-H-" + laser);
                assertEquals(String.format("%.2f", 100.0 * height), posted.get(channel + "-Mean-" + laser), channel + " " + laser);
            }
        }
    }
}
