package controller.wolf;

import java.util.List;

public class HeatMapCSVVersionDetector {
    /**
     * Decides from the first well only, so an empty list throws IndexOutOfBoundsException.
     */
    public static HeatMapCSVVersion DetectGen1orGen2(List<SingleCellCSVWell> parameterListAfterReadingFile) {
        HeatMapCSVVersion fileType;
        // Any parameter count other than 7 is treated as GEN2.
        if(parameterListAfterReadingFile.get(0).getParameterValues().size() == 7)
        {

            // the only recognized map instance to be Gen 1, contains 7 values

            fileType = HeatMapCSVVersion.GEN1;
        }
        else
        {
            // Gen 2 format
            fileType = HeatMapCSVVersion.GEN2;
        }
        return fileType;
    }
}
