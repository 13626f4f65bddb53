package utilities;

import gui.HardwareConnectionController;
import gui.NanoGUI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.util.StringConverter;

import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UtilityMethods {
    private static final Logger log = LogManager.getLogger(UtilityMethods.class);


    public static final int MILLISECS_IN_SEC = 1000;

    private static final int NINE_DIGIT_CARTRIDGE_ID_LENGTH = 9;
    private static final Calendar WELDEZO_EPOCH = Calendar.getInstance();

    private static final int AVERAGE_HOURS_YEAR = 8760;//Note this is the Average number of hours in a year
    private static final String PDMS_CARTRIDGE_ID_MIN = "000114728";
    private static final String PDMS_CARTRIDGE_ID_MAX = "000214726";

    static {
        WELDEZO_EPOCH.set(Calendar.YEAR, 2009);
        // Calendar months are zero-based, so 10 is November.
        WELDEZO_EPOCH.set(Calendar.MONTH, 10);
        WELDEZO_EPOCH.set(Calendar.DAY_OF_MONTH, 24);
        WELDEZO_EPOCH.set(Calendar.HOUR_OF_DAY, 0);
        WELDEZO_EPOCH.set(Calendar.MINUTE, 0);
        WELDEZO_EPOCH.set(Calendar.SECOND, 0);
    }

    public enum ThreadType {
        JAVA_FX,
        EDT
    }

    // ===================
    // Constructor
    // ===================
    private UtilityMethods() {
    }

    /**
     * @return long Gets the number of seconds since November 24, 2009.
     */
    public static long getWeldeZoEpochTime() {
        Calendar todayDate = Calendar.getInstance();
        // Integer division drops the partial second.
        return (todayDate.getTimeInMillis() - WELDEZO_EPOCH.getTimeInMillis()) / MILLISECS_IN_SEC;
    }
    
    public static Calendar getWeldeZoEpoch() {
    	// Returns a copy so callers cannot change the shared epoch.
    	return (Calendar)WELDEZO_EPOCH.clone();
    }

    /**
     * This converts an binary string into integer.
     *
     * @param binaryStr Binary String
     * @return Integer representation of the string
     */
    public static int binaryToInt(String binaryStr) {
        try {
            if (binaryStr == null) {
                log.error("Error in binaryToInt(), binaryStr is null");
                return 0;
            }
            return Integer.parseInt(binaryStr, 2);
        } catch (NumberFormatException ex) {
            log.error("Error converting " + binaryStr + " to int ", ex.toString());
            return 0;
        }
    }

    /**
     * This converts a 5 year epoch value (which is derived from the number of
     * hours since January 1st that year) and converts it into a Calendar. This
     * Calendar is the closest hour from the current date.
     *
     * @param hours - amount of hours since January 1st of the year.
     * @return Calendar - is the date time.
     */
    public static Calendar convert5YearEpochToCalendar(int hours) {
        // Valid range is 1..43801 inclusive; 8760 is 365 * 24.
        if (hours < 1 || hours > (AVERAGE_HOURS_YEAR * 5 + 1))//leap year
        {
            return null;
        }
        hours--;//January 1st is hour 0, and it is now one index.

        //get the nearest hour to the current date.
        Calendar currDate = getCurrentDate();
        int year = currDate.get(Calendar.YEAR);
        // Rounds the year down to a multiple of 5, e.g. a year ending in 8 drops to the one ending
        // in 5.
        year -= year % 5;
        Calendar newDate = Calendar.getInstance();
        newDate.set(Calendar.YEAR, year);
        newDate.set(Calendar.SECOND, 0);
        newDate.set(Calendar.MINUTE, 0);
        newDate.set(Calendar.HOUR_OF_DAY, 0);
        newDate.set(Calendar.DAY_OF_YEAR, 1);
        // The offset may run past one year and into the later years of the 5-year block.
        newDate.add(Calendar.HOUR, hours);

        // A result after the rounded current hour is moved into the previous 5-year block instead.
        if (currDate.before(newDate)) {
            newDate.set(Calendar.YEAR, year - 5);
            newDate.set(Calendar.SECOND, 0);
            newDate.set(Calendar.MINUTE, 0);
            newDate.set(Calendar.HOUR_OF_DAY, 0);
            newDate.set(Calendar.DAY_OF_YEAR, 1);
            newDate.add(Calendar.HOUR, hours);
        }
        return (Calendar) newDate.clone();
    }

    /**
     * Rounds up only from 30:30 past the hour, e.g. 10:30:30 becomes 11:00:01. Earlier times keep
     * their minutes and seconds unchanged.
     */
    private static Calendar getCurrentDate() {
        Calendar currDate = Calendar.getInstance();

        int hour = currDate.get(Calendar.HOUR);
        int min = currDate.get(Calendar.MINUTE);
        int secs = currDate.get(Calendar.SECOND);

        //Set calendar to be the nearest HOUR.
        if (min > 30 || ((min == 30) && (secs >= 30))) {
            currDate.set(Calendar.SECOND, 1);
            currDate.set(Calendar.MINUTE, 0);
            hour++;
            currDate.set(Calendar.HOUR, hour);
        }

        return (Calendar) currDate.clone();
    }

    /**
     * This converts the calendar date into a string format.
     *
     * @param calendar - the date to format; null gives an empty string
     * @param format - SimpleDateFormat pattern
     * @return the formatted date
     */
    public static String convertCalendarDateToString(Calendar calendar, String format) {
        if (calendar == null) {
            return "";
        }
        Date date = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(date);
    }

    /**
     * Pads with zeros to the left of the number to the specified length.
     *
     * @param value - the number
     * @param paddingLength - the padding length
     * @return value with the length equal paddingLength.
     */
    public static String paddingZeros(int value, int paddingLength) {
        // Example: (42, 5) gives "00042". Longer values are not cut: (123456, 3) gives "123456".
        // The sign counts toward the width: (-5, 4) gives "-005".
        return String.format("%0" + paddingLength + "d", value);
    }

    /**
     * This is a check sum for UDIs. This is a checksum that doubles every
     * other digit starting from the second to last one (subtracting 9 when the
     * result exceeds 9). Then all the numbers except the last are added
     * together and multiplied by 9. The 10 mod of that number should be equal
     * to the last digit of the RFID.
     *
     * @param input - UDI
     * @return true if the check succeeded; otherwise false.
     */
    public static boolean RFIDTagCheck(String input) {
        input = input.trim();
        input = input.replaceAll(" ", "");
        int[] ints = new int[input.length()];

        for (int i = 0; i < input.length(); i++) {
            ints[i] = Integer.parseInt(input.substring(i, i + 1));
        }

        for (int i = ints.length - 2; i >= 0; i -= 2) {
            int j = ints[i];
            j = j * 2;
            if (j > 9) {
                // For a doubled digit of 10..18 this equals subtracting 9, e.g. 14 gives 5.
                j = j % 10 + 1;
            }
            ints[i] = j;
        }

        int sum = 0;
        // The last digit is the check digit and is excluded from the sum.
        for (int i = 0; i < ints.length - 1; i++) {
            sum += ints[i];
        }
        sum = sum * 9;
        if (sum % 10 == ints[ints.length - 1]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This checks the cartridge to see if it is a single or dual lane PDMS cartridge.
     *
     * We will do the following: 
     * a) make sure the cartridge has 9 digits, b) make sure the cartridge has a valid checksum, c) make sure it's within the min and max value of
     * the PDMS cartridge range, d) make sure it starts with 000.
     *
     * @param cartridgeID - cartridge ID
     * @return true if the cartridge passes the PDMS cartridge test; otherwise false.
     */
    public static boolean isPdmsNineDigitCheck(String cartridgeID) {
        if (cartridgeID == null || cartridgeID.isEmpty()) {
            return false;
        }
        cartridgeID = cartridgeID.trim();
        cartridgeID = cartridgeID.replaceAll(" ", "");

        if (!isCartridgeNineDigitsLong(cartridgeID)) {
            return false;
        }
        // Must run before RFIDTagCheck, which throws on non-digit characters.
        if (!StringUtils.isNumeric(cartridgeID)) {
            return false;
        }

        if (!RFIDTagCheck(cartridgeID)) {
            return false;
        }

        if (!cartridgeID.startsWith("000")) {
            return false;
        }
        // Nine digits never exceed int range. The bounds are inclusive: 114728..214726.
        int pdmsId = Integer.parseInt(cartridgeID);
        return pdmsId >= Integer.parseInt(PDMS_CARTRIDGE_ID_MIN) && pdmsId <= Integer.parseInt(PDMS_CARTRIDGE_ID_MAX);
    }

    /**
     * This checks the cartridge to see if it is a bubble cartridge
     * a) make sure the cartridge has 9 digits, b) make sure the cartridge has a valid checksum, c) make sure it starts with 999.
     *
     * @param cartridgeID - cartridge ID
     * @return true if the cartridge passes the bubble cartridge test; otherwise false.
     */
    public static boolean bubbleCartridgeCheck(String cartridgeID) {
        if (cartridgeID == null || cartridgeID.isEmpty()) {
            return false;
        }
        cartridgeID = cartridgeID.trim();
        cartridgeID = cartridgeID.replaceAll(" ", "");
        // Only this check strips hyphens, so a hyphenated ID can pass here but fails the PDMS
        // length check.
        cartridgeID = cartridgeID.replaceAll("-", "");

        // Short-circuit order matters: length and digits are checked before RFIDTagCheck, which
        // would throw otherwise.
        return isCartridgeNineDigitsLong(cartridgeID)
                && StringUtils.isNumeric(cartridgeID)
                && RFIDTagCheck(cartridgeID)
                && cartridgeID.startsWith("999");
    }

    private static boolean isCartridgeNineDigitsLong(String cartridgeID) {
        return cartridgeID.length() == NINE_DIGIT_CARTRIDGE_ID_LENGTH;
    }

    /**
     * This is a synchronized way to output the Exception stack traces to the logger. If the Exception
     * throwable does not have a stack trace we use the current Thread's stack trace instead.
     *
     * @param throwable - Throwable
     */
    public synchronized static void printStackTrace(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        if (throwable.getStackTrace().length == 0) {
            pw.println(throwable.toString());
            pw.println("Stacktrace Ommited, using Stacktrace from Thread:");
            for (StackTraceElement traceElement : Thread.currentThread().getStackTrace()) {
                pw.println("\tat " + traceElement);
            }
        } else {
            throwable.printStackTrace(pw);
        }

        try {
            sw.close();
            pw.close();
        } catch (IOException e) {
            LoggerWrapper.getInstance().error("Unable to close Default Exception Handler OutputStream");
        }
        // Closing a StringWriter keeps its contents, so reading after close is fine.
        LoggerWrapper.getInstance().error(sw.toString());
    }

    public static void printAllStackTraces() {
        Map<Thread, StackTraceElement[]> allStackTraces = ThreadWrapper.getInstance().getAllStackTraces();
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> traceEntry : allStackTraces.entrySet()) {
            stringBuilder.append("=============\n");
            stringBuilder.append("Thread: ");
            stringBuilder.append(traceEntry.getKey().getName());
            stringBuilder.append("\n");
            for (StackTraceElement element : traceEntry.getValue()) {
                stringBuilder.append(element.toString());
                stringBuilder.append("\n");
            }
        }
        LoggerWrapper.getInstance().error(stringBuilder.toString());
    }

    /**
     * This is to allow the deletion of a directory s which contains sub-directories.
     *
     * @param dir
     * @return 0 if no files are locked; otherwise the number of locked files.
     */
    public static int purgeDirectory(File dir) {
        int fail = 0;
        if (dir.exists()) {
            for (File file : dir.listFiles()) {
                if (file.isDirectory()) {
                    fail += purgeDirectory(file);
                }

                // Renaming a file onto itself serves as the lock test. When it fails, the file is
                // counted and left in place.
                boolean canDelete = file.renameTo(file);
                if (canDelete) {
                    file.setWritable(true);
                    try {
                        FileDeleteStrategy.FORCE.delete(file);
                    } catch (IOException e) {
                        log.error("purging directory: {}", dir.getAbsolutePath(), e);
                        fail++;
                    }
                } else {
                    fail++;
                }
            }
        }
        return fail;
    }

    /**
     * Returns the tag prefixes for the index names: the custom fluorescent height and area
     * indexes get "FLn: ", all other index names get an empty string.
     *
     * @return array of tags, one per index name
     */
    public static String[] getTaggedIndexName() {
        String[] tags = new String[Constants.INDEX_NAMES.length];
        // Initialize all tags with empty string
        Arrays.fill(tags, "");

        // fill tags[] with the tag of each fluor
        for (int i = 0; i < Constants.CUSTOM_INDEX.length; i++) {
            // Fluorescent Header -> 0,1,2,3,4... for FL-A and FL-H
            tags[Constants.CUSTOM_INDEX[i]] = "FL" + (i + 1) + ": ";
            // The offset 5 is the distance from FLn-H to FLn-A in INDEX_NAMES. With CUSTOM_INDEX
            // {0,1,2}, slots 0..2 and 5..7 are tagged.
            tags[Constants.CUSTOM_INDEX[i] + 5] = "FL" + (i + 1) + ": ";
        }
        return tags;
    }

    public static String cutOffIndexNameForDisplaying(String indexName) {
        // Drops the last two characters, e.g. "FL1: " gives "FL1". Shorter strings throw.
        return indexName.substring(0, indexName.length() - 2);
    }

    public static boolean isIndexNameDefault(String indexName, int index) {
        // index must be 0..2. Hyphens are removed from the default first, so "FL-1" compares as
        // "FL1".
        return cutOffIndexNameForDisplaying(indexName).equals(Constants.DEFAULT_INDEX_NAMES[index].replaceAll("-", ""));
    }

    // Converts files to a zip file
    public static void pathToZip(List<File> paths, FileOutputStream output) throws IOException {
        ZipOutputStream zipOut = new ZipOutputStream(output);
        try {
            for (File path : paths) {
                makeZipFile(path, path.getName(), zipOut);
            }
        } finally {
            zipOut.close();
        }
    }


    private static void makeZipFile(File fileToZip, String fileName, ZipOutputStream zipOut) throws IOException {

        // A hidden file anywhere aborts the whole archive.
        if (fileToZip.isHidden()) {
            throw new IOException("File Is Hidden");
        }
        if (fileToZip.isDirectory()) {
            // Empty directories add no entry.
            File[] children = fileToZip.listFiles();

            for (File childFiles : children) {
                makeZipFile(childFiles, fileName + "/" + childFiles.getName(), zipOut);
            }
            return;
        }

        FileInputStream input = new FileInputStream(fileToZip);
        try {
            ZipEntry zipEntry = new ZipEntry(fileName);
            // Opening a new entry closes the previous one; close finishes the last.
            zipOut.putNextEntry(zipEntry);
            byte[] bytes = new byte[10 * 1024]; //Max Buffer Size is 10kb
            int length;
            // read returns -1 only at end of stream.
            while ((length = input.read(bytes)) >= 0) {
                zipOut.write(bytes, 0, length);
            }
        } finally {
            input.close();
        }
    }

    public static float getSheathMicroliterPerMinute() {
        // Pump address 2 is read as sheath and 1 as sample.
        return getFluidSpeed(2);
    }

    public static float getSampleMicroliterPerMinute() {
        return getFluidSpeed(1);
    }

    private static float getFluidSpeed(int pumpAddress) {
        NanoGUI gui = NanoGUI.returnGUI();

        HardwareConnectionController hardwareController = gui.getHardwareConnectionController();
        if (hardwareController != null) {
            return hardwareController.getPumpRate(pumpAddress);
        }
        // Reports 0 when no hardware controller is connected.
        return 0;
    }

    /**
     * Null or unparsable input gives 0. Rounding is half up, e.g. "2.5" gives 3 and "-2.5" gives
     * -2. "1e3" gives 1000, and values beyond int range clamp to Integer.MAX_VALUE or MIN_VALUE.
     */
    public static int convertStringFloatToInteger(String str) {
        if (str == null) {
            return 0;
        }
        float fValue = 0.0F;
        try {
            fValue = Float.parseFloat(str);
        } catch (NumberFormatException ex) {
            // No need to handle error, the string is invalid
            return Math.round(fValue);
        }
        return Math.round(fValue);
    }

    public static int getScreenWidth() {
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        return (int) bounds.getWidth();
    }

    public static int getScreenHeight() {
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        return (int) bounds.getHeight();
    }

    /**
     * Values pass through float precision in both directions.
     */
    public static class DoubleStringConverter extends StringConverter<Double> {
        @Override
        public String toString(Double object) {
            if (object == null) {
                return "";
            }
            return Float.toString(object.floatValue());
        }

        @Override
        public Double fromString(String string) {

            if (string == null) {
                return 0.0;
            }
            string = string.trim();
            if (string.length() < 1) {
                return 0.0;
            }
            double returnVal = 0.0;

            try {
                // Parsed as float and then widened. Null, blank and invalid input all give 0.0.
                returnVal = Float.valueOf(string);
            } catch (NumberFormatException e) {
                // No need to handle error, the string is invalid
            }
            return returnVal;
        }
    }
}
