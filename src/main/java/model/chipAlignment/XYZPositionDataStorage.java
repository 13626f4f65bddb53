/*
 * Appends alignment and timing measurements as tab-separated lines to files under the working
 * directory, writing a header line first when a file does not yet exist. Marker positions go to a
 * marker file, and its column count depends on whether the right-side search ran. Timing data goes
 * to a separate file as the differences between consecutive timestamps. An IO failure while
 * logging markers shows a message, while the timing log ignores it.
 */
package model.chipAlignment;

import controller.chipAlignment.AlignmentUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

public class XYZPositionDataStorage {
    public static void logXYZInfo(String type, boolean pdmsRightSearch, float x, float y, float z, float leftCenterx, float leftCentery, float leftCenterZ, float rightCenterx, float rightCentery, float rightCenterZ) {
        try {
            Path path = Paths.get("./files/XYZMarkerInfo.CSV");
            // The header is written only on the call that creates the file, so its column set
            // follows that first call's pdmsRightSearch flag.
            if (!Files.exists(path)) {
                if (pdmsRightSearch) {
                    Files.write(path, Arrays.asList(new String[]{"Type\tx(mm)\ty(mm)\tz(mm)\tLeft X\tLeft Y\tLeft Z\tRight X\tRight Y\tRight Z"}), StandardCharsets.UTF_8, StandardOpenOption.CREATE);
                } else {
                    Files.write(path, Arrays.asList(new String[]{"Type\tx(mm)\ty(mm)\tz(mm)\tLeft X\tLeft Y\tLeft Z"}), StandardCharsets.UTF_8, StandardOpenOption.CREATE);
                }
            }

            if (pdmsRightSearch) {
                Files.write(path, Arrays.asList(new String[]{type + "\t" + x + "\t" + y + "\t" + z + "\t" + leftCenterx + "\t" + leftCentery + "\t" + leftCenterZ + "\t" + rightCenterx + "\t" + rightCentery + "\t" + rightCenterZ}), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
            } else {
                Files.write(path, Arrays.asList(new String[]{type + "\t" + x + "\t" + y + "\t" + z + "\t" + leftCenterx + "\t" + leftCentery + "\t" + leftCenterZ}), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
            }
        } catch (IOException e) {
            AlignmentUtil.showInfoMessage("Failure To Log File Information For XYZMarkerInfo");
        }
    }

    public static void logTimingInfo(long[] timingData, String label) {
        try {
            Path path = Paths.get("./timingData.txt");

            String line = "";

            // Each value is the gap to the next timestamp, so n timestamps give n-1 tab-separated
            // values: {100, 130, 180} writes "30\t50". An array with zero or one element writes an
            // empty line.
            for (int i = 0; i < timingData.length - 1; i++) {
                long deltaTime = (timingData[i + 1] - timingData[i]);
                line += deltaTime;
                if (i != timingData.length - 2) {
                    line += "\t";
                }
            }

            // The label is written only when the file is created, so it appears once at the top
            // and not before each row.
            if (!Files.exists(path)) Files.write(path, Arrays.asList(new String[]{label}), StandardCharsets.UTF_8, StandardOpenOption.CREATE);
            Files.write(path, Arrays.asList(new String[]{line}), StandardCharsets.UTF_8, StandardOpenOption.APPEND);

        } catch (IOException ignore) {
            // do nothing as this is just a timer
        }
    }


}
