package utilities;

import java.awt.Color;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Constants {
    private static final Logger log = LogManager.getLogger(Constants.class);

    /**
     * Comma-separated values ending in CRLF; the line break is part of the constant, so callers
     * writing it get a complete line.
     */
    public static final String TEMP_NANO_FILE_SETTING = "5, 5, -0.1, 1999.8, 1999.7, 1999.6, 0.5\r\n";

    // FCS parameters for gen1
    public static final String[] INDEX_NAMES = {"FL1-H", "FL2-H", "FL3-H", "FSC-H", "BSC-H",
            "FL1-A", "FL2-A", "FL3-A", "FSC-A", "BSC-A",
            "Time", "Determination", "Width", "Cell #"};

    // FCS parameters for gen2
    public static final String[] INDEX_NAMES_GEN2 = {
            "Width", "Time",
            "BSC-H-L1", "BSC-A-L1", "BSC-H-L2", "BSC-A-L2",
            "FSC-H-L1", "FSC-A-L1", "FSC-H-L2", "FSC-A-L2",
            "FL1-H-L1", "FL1-A-L1", "FL1-H-L2", "FL1-A-L2",
            "FL2-H-L1", "FL2-A-L1", "FL2-H-L2", "FL2-A-L2",
            "FL3-H-L1", "FL3-A-L1", "FL3-H-L2", "FL3-A-L2",
            "FL4-H-L1", "FL4-A-L1", "FL4-H-L2", "FL4-A-L2",
            "FL5-H-L1", "FL5-A-L1", "FL5-H-L2", "FL5-A-L2",
            "Determination", "Cell #"};


    /**
     * Trailing comma is allowed in an array initializer; the array still has three entries, one
     * per CUSTOM_INDEX slot.
     */
    public static final String[] DEFAULT_INDEX_NAMES = {"FL-1", "FL-2", "FL-3",};
    /**
     * Indexes into INDEX_NAMES; getTaggedIndexName also writes index + 5, so each entry must stay
     * below 9 to remain in range.
     */
    public static final int[] CUSTOM_INDEX = {0, 1, 2};

    //check if run is AC
    public static final int DETERMINATION_A_TRIGGER_FLAG = 1;
    public static final int DETERMINATION_C_TRIGGER_FLAG = 6;
    
    /* UDI numbers can be between 16-32 digits. */
    public static final int UDI_MIN_LENGTH = 16;
    /**
     * Both limits are inclusive.
     */
    public static final int UDI_MAX_LENGTH = 32;

    //This is the offset to the parameters in a data set
    public static int EVENT_PARAMETERS_GEN_1 = INDEX_NAMES.length;
    /**
     * Derived from the arrays, so gen1 gives 14 and gen2 gives 32. Adding a name to an array
     * shifts this offset too.
     */
    public static int EVENT_PARAMETERS_GEN_2 = INDEX_NAMES_GEN2.length;

    // Deciseconds in one minute
    public static final int DECI_SECONDS_PER_MINUTE = 600;
    // conversion factor for FCS files
    public static final int VOLTS_TO_MILLIVOLTS = 1000;

    public static final String INVALID_STR = "invalid";

    //Brand blue
    public static Color nanoBlue = new Color(27, 117, 188);

    /**
     * Color.web accepts CSS rgb() notation.
     */
    public static javafx.scene.paint.Color TachometerBackGround = javafx.scene.paint.Color.web("rgb(0,214,215)");
    public static javafx.scene.paint.Color TachometerSecondArea = javafx.scene.paint.Color.web("rgb(204,0,0)");

    public static Font arial = new Font("Arial", Font.PLAIN, 12);
    public static Font arial2 = new Font("Arial", Font.PLAIN, 13);
    public static Font arial2b = new Font("Arial", Font.BOLD, 13);
    public static Font arial3b = new Font("Arial", Font.BOLD, 15);
    public static Font arial4i = new Font("Arial", Font.ITALIC, 18);
    public static Font arial5b = new Font("Arial", Font.BOLD, 24);

    //margin/size of plots/graphs
    public static final int xmargin = 64;
    public static final int ymargin = 59;
    public static final int PLOT_WIDTH = 374;
    public static final int PLOT_HEIGHT = 490;
    /**
     * Equals graphHeight plus axesHeight: 304 + 46 = 350.
     */
    public static final int axesAndGraphHeight = 350;
    public static final int axesWidth = 374;
    public static final int axesHeight = 46;
    public static final int graphWidth = 309;
    public static final int graphHeight = 304;
    /*Default str of gate shape types*/
    public static final String[] gateTypes = {"Polygon", "Rectangle", "Histogram", "Vertical", "Quad", "Ellipse"};
    //WOLF_PORT Port for the computers in the bubble sorters.
    public static int WOLF_PORT = 6341;
    public static final float WOLF_MIN_SORT_INTERVAL_SORTING = 3000.0f; //3000ms, 3s
    /**
     * 10000 * 5 = 50000 ms.
     */
    public static final float WOLF_MIN_SORT_INTERVAL_CALIBRATION = 10000.0f * 5f; //50000ms, 50s
    //gen2 matrix
    public static final int GEN2_MATRIX_LENGTH = 10;

    //mapping for compensation matrixes of gen2 translations. Gen2 files will have more parameters than what we can really use
    public static Map<Integer, Integer> gen2FcsIndexToCompensationMatrix = new HashMap<Integer, Integer>() {
        // Needed because the anonymous subclass inherits HashMap's Serializable.
        private static final long serialVersionUID = 1L;

        {
            // Keys are INDEX_NAMES_GEN2 positions of the FLn-H-L1 and FLn-H-L2 columns (10 is
            // FL1-H-L1, 28 is FL5-H-L1). Each maps to the row (key - 10) / 2, giving 0..9 for
            // GEN2_MATRIX_LENGTH rows. Area and other columns have no key, so get returns null for
            // them.
            put(10, 0);
            put(12, 1);
            put(14, 2);
            put(16, 3);
            put(18, 4);
            put(20, 5);
            put(22, 6);
            put(24, 7);
            put(26, 8);
            put(28, 9);
        }
    };
    /**
     * Fixed-width fields, most significant first, so formatted strings sort in time order.
     */
    public static final SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");

    //PDMS and COC hold times
    public static final int PDMS_HOLD_TIME_A = 125;
    public static final int PDMS_HOLD_TIME_C = 175;
    public static final int COC_HOLD_TIME_A = 550;
    public static final int COC_HOLD_TIME_C = 700;

    //Bubble hold time. Gen1 and Gen2 hold time is slightly different. Also, AC and C lane times can differ.
    public static final int BUBBLE_HOLD_TIME_A_GEN1 = 350;
    public static final int BUBBLE_HOLD_TIME_C_GEN1 = 400;
    public static final int BUBBLE_HOLD_TIME_A_GEN2 = 525;
    public static final int BUBBLE_HOLD_TIME_C_GEN2 = 550;

    public static final float FASTER_TUBING_FLOW_RATE = 22.5f;
}
