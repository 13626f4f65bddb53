/*
 * Parses a plate analysis CSV into SingleCellCSVData. Lines before the "Well ID" row are metadata,
 * with two-field lines becoming key/value pairs and the line just above the header giving original
 * channel names. Each later row becomes a SingleCellCSVWell keyed by ParameterType. Laser
 * combination, plate size and selection come from metadata, with fallbacks from column count and
 * row contents. readAndCreateFCS routes through the aspect's around advice to
 * readAndCreateFCSBody, using the join-point static part built at class load.
 */
package controller.wolf;

import com.weldezo.wolfi.aop.N1LoggingAspect;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import model.UnknownLaserComboTypeParameters;
import model.WolfGeneration;
import model.data.AbstractLaserComboTypeParameters;
import model.data.ParameterType;
import model.data.SingleCellCSVData;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import utilities.Constants;

public class SingleCellCSVReader {

    private static JoinPoint.StaticPart readAndCreateFCSStaticPart;

    static {
        initJoinPointStaticParts();
    }

    private AbstractLaserComboTypeParameters getLaserComboFromMetaData(HashMap<String, String> metaDataMap, String[] columnHeaders) {
        AbstractLaserComboTypeParameters laserComboTypeParameters;
        // Gen2 metadata is checked first and wins even over a 9-column header; Laser1 and Laser2
        // must then be integers, as a missing or non-numeric value makes parseInt throw. Otherwise
        // a 9-column header or a Generation of exactly "Gen1" selects Gen1 with laser values 488
        // and 0, and anything else falls to the unknown combination.
        if (metaDataMap.containsKey("Generation") && metaDataMap.get("Generation").contentEquals("Gen2")) {
            laserComboTypeParameters  = AbstractLaserComboTypeParameters.getParameterObject(WolfGeneration.Gen2, Integer.parseInt(metaDataMap.get("Laser1")), Integer.parseInt(metaDataMap.get("Laser2")));

        } else if (columnHeaders.length == 9 || (metaDataMap.containsKey("Generation") && metaDataMap.get("Generation").contentEquals("Gen1"))) {
            laserComboTypeParameters = AbstractLaserComboTypeParameters.getParameterObject(WolfGeneration.Gen1, 488, 0);
        } else {
            laserComboTypeParameters = UnknownLaserComboTypeParameters.getInstance();
        }
        return laserComboTypeParameters;
    }

    // Last line of metadata will be original names

    public SingleCellCSVData readAndCreateFCS(Scanner textScanner) throws CSVReaderException {
        // the body runs wrapped by the logging aspect
        try {
            JoinPoint joinPoint = Factory.makeJP(readAndCreateFCSStaticPart, this, this, textScanner);
            // Order must match ReadAndCreateFCSClosure.run, which casts slot 0 to the reader, 1 to
            // the scanner and 2 to the join point.
            Object[] state = {this, textScanner, joinPoint};
            return (SingleCellCSVData) N1LoggingAspect.aspectOf()
                    .aroundSingleCellControllerMethods(new ReadAndCreateFCSClosure(state).linkClosureAndJoinPoint(69648));
        } catch (Throwable thrown) {
            // rethrow never returns normally; it throws the caught throwable unchanged, so
            // CSVReaderException and runtime exceptions reach the caller unwrapped.
            throw rethrow(thrown);
        }
    }

    static SingleCellCSVData readAndCreateFCSBody(SingleCellCSVReader reader, Scanner textScanner, JoinPoint thisJoinPoint) throws CSVReaderException {

        if (!textScanner.hasNextLine())
            throw new CSVReaderException("Plate Analysis File was empty.");

        // Parse Metadata
        HashMap<String, String> metaDataMap = new HashMap<>();
        // Start empty so a file with no "Well ID" row still reaches the checks below: the loop
        // then consumes every line and the "corrupted" check fires.
        String[] columnHeaders = {};
        String[] previousColumnHeader = {};
        String[] line = {};
        String[] originalFluorescenceStrs = {};

        while (textScanner.hasNextLine()) {
            // split drops trailing empty fields, so a blank line yields one empty field and
            // becomes the candidate name line; only a line of bare commas gives length 0 and is
            // skipped.
            line = textScanner.nextLine().split(",");
            if (line.length == 0) {
                continue;
            }
            // The header's predecessor is taken as the original names even if it was a metadata
            // pair or blank.
            if (line[0].equals("Well ID")) {
                columnHeaders = line;
                originalFluorescenceStrs = previousColumnHeader;
                break;
            } else if (line.length == 2) {
                // Only two-field lines count as metadata; keys and values are trimmed and a
                // repeated key keeps its last value.
                metaDataMap.put(line[0].trim(),line[1].trim());
            }
            previousColumnHeader = line;
        }
        // Depending on how many columns we receive, we can tell how many laser channels.
        AbstractLaserComboTypeParameters laserComboTypeParameters = reader.getLaserComboFromMetaData(metaDataMap, columnHeaders);
        laserComboTypeParameters.resetCustomChannelNames();

        HashMap<String, String> fluorescentCustomNames = new HashMap<>();

        // gather the fluorescent Custom Names
        for (int i = 0; i< originalFluorescenceStrs.length; i++) {
            // A custom name is kept only when the original differs from the header, is non-empty
            // and ends in "-H" before trimming; both are then trimmed and lose their last two
            // characters, so header "FITC-H" with original "GFP-H" maps FITC to GFP.
            if (!originalFluorescenceStrs[i].equals(columnHeaders[i]) && !originalFluorescenceStrs[i].equals("")) {
                if (originalFluorescenceStrs[i].endsWith("-H")) {
                    originalFluorescenceStrs[i] = originalFluorescenceStrs[i].trim();
                    columnHeaders[i] = columnHeaders[i].trim();
                    fluorescentCustomNames.put(columnHeaders[i].substring(0, columnHeaders[i].length()-2), originalFluorescenceStrs[i].substring(0, originalFluorescenceStrs[i].length()-2));
                }
            }
        }

        laserComboTypeParameters.setCustomChannelNamesStr(fluorescentCustomNames);

        // Compute number of columns
        int numberOfColumns = columnHeaders.length;

        HashMap<String, List<Integer>> allValuesMap = new HashMap<>();

        // Parse Tuples
        if (!textScanner.hasNextLine())
            throw new CSVReaderException("Plate Analysis File is corrupted.");


        List<SingleCellCSVWell> parameterList = new ArrayList<>();
        // Stays empty when no header contains "-Width"; otherwise it holds the prefix of the last
        // such column.
        String triggerChannel = "";
        while (textScanner.hasNextLine()) {
            line = textScanner.nextLine().split(",");
            // Each data row must have exactly the header's field count; since split drops trailing
            // empty fields, a row ending in empty cells fails here too.
            if (line.length != numberOfColumns)
                throw new CSVReaderException("Plate Analysis File is corrupted.");
            String wellPosition = line[0];
            Map<ParameterType, Integer> parameterValueMap = new HashMap<>();
            // Column 0 is the well ID, the second-to-last is time in well and the last is the sort
            // column; with 9 columns, indices 1 to 6 and 8 are values and 7 is time.
            int timeInWellsIndex = columnHeaders.length - 2;
            int sortColumnIndex = columnHeaders.length - 1;
            for (int i = 1; i < columnHeaders.length; i++) {
                if (i == timeInWellsIndex) {
                    // time in well is read separately below
                } else {
                    int channelValue;
                    ParameterType found;
                    if (i == sortColumnIndex ) {
                        // Any sort cell containing "A" gets the A trigger flag; every other value
                        // gets the C flag.
                        channelValue = (line[i].contains("A")) ? Constants.DETERMINATION_A_TRIGGER_FLAG : Constants.DETERMINATION_C_TRIGGER_FLAG;
                    } else {
                        channelValue = Integer.parseInt(line[i].trim());
                    }

                    // The parameter is chosen by header text, not position: "FSC-Width" maps to
                    // the width parameter and records FSC as the trigger channel.
                    if (columnHeaders[i].trim().contains("-Width")) {
                        triggerChannel = columnHeaders[i].trim().split("-Width")[0];
                        found = laserComboTypeParameters.getWidthParameter();
                    } else if (columnHeaders[i].trim().equals("Sort Channel")) {
                        found = laserComboTypeParameters.getDeterminationParameter();
                    } else {
                        String trimedHeader = columnHeaders[i].trim();
                        // Any other header must equal some parameter's original name after
                        // trimming, or the whole read fails with a CSVReaderException.
                        found = Arrays.stream(laserComboTypeParameters.getParameterTypes()).filter(p ->
                                        p.getOriginalName().equals(trimedHeader) ).findAny().orElseThrow(() -> new CSVReaderException("The laser configuration of the selected file is unsupported. The data has not been loaded."));
                    }
                    parameterValueMap.put(found, channelValue);

                    List<Integer> valueList = allValuesMap.getOrDefault(columnHeaders[i].trim(), new ArrayList<>());
                    valueList.add(channelValue);
                    allValuesMap.put(columnHeaders[i].trim(), valueList);
                }
            }
            Duration timeInWell;
            try {
                // Time in well is whole milliseconds, so "1500" gives 1.5 seconds; a non-numeric
                // cell becomes zero instead of failing the read.
                timeInWell = Duration.of(Long.parseLong(line[timeInWellsIndex].trim()), ChronoUnit.MILLIS);
            } catch (NumberFormatException e) {
                timeInWell = Duration.ZERO;
            }

            SingleCellCSVWell tupleToAdd = new SingleCellCSVWell(wellPosition, parameterValueMap, timeInWell);

            parameterList.add(tupleToAdd);
        }

        SingleCellCSVData.PlateSize plateSize;
        plateSize = reader.getPlateSizeFromMetaData(metaDataMap, parameterList, laserComboTypeParameters);

        String singleCellSelection;

        singleCellSelection = metaDataMap.get("Selection");
        // try to derive ss here
        if (singleCellSelection == null) {
            if (plateSize == SingleCellCSVData.PlateSize.NINETY_SIX) {
                singleCellSelection = "1_1_8_12";
            } else {
                singleCellSelection = "1_1_16_24";
            }
        }

        // The scanner is closed only after a successful parse; the exception paths above leave it
        // open.
        textScanner.close();

        return new SingleCellCSVData(parameterList, laserComboTypeParameters, plateSize, singleCellSelection, triggerChannel);
    }

    private SingleCellCSVData.PlateSize getPlateSizeFromMetaData(HashMap<String, String> metaDataMap, List<SingleCellCSVWell> parameterList, AbstractLaserComboTypeParameters laser) {
        // Only the exact values "384" and "96" are honoured; any other or missing PlateSize falls
        // to the row-based check.
        if (metaDataMap.containsKey("PlateSize")) {
            if (metaDataMap.get("PlateSize").equals("384")) {
                return SingleCellCSVData.PlateSize.THREE_EIGHTY_FOUR;
            } else if (metaDataMap.get("PlateSize").equals("96")) {
                return SingleCellCSVData.PlateSize.NINETY_SIX;
            }
        }
        if (doesGen1FileHave384Wells(parameterList, laser)) {
            return SingleCellCSVData.PlateSize.THREE_EIGHTY_FOUR;
        } else {
            return SingleCellCSVData.PlateSize.NINETY_SIX;
        }
    }

    private boolean doesGen1FileHave384Wells(List<SingleCellCSVWell> tupleList, AbstractLaserComboTypeParameters laser) {
        // Fewer than two wells always means 96; otherwise the determination values of the first
        // two wells decide, for any file lacking a PlateSize entry.
        if (tupleList.size() < 2)
            return false;
        return tupleList.get(0).getParameterValues().get(laser.getDeterminationParameter())
                == tupleList.get(1).getParameterValues().get(laser.getDeterminationParameter());
    }

    private static void initJoinPointStaticParts() {
        Factory factory = new Factory("SingleCellCSVReader.java", SingleCellCSVReader.class);
        readAndCreateFCSStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "readAndCreateFCS", "controller.wolf.SingleCellCSVReader",
                        "java.util.Scanner", "textScanner", "controller.wolf.CSVReaderException",
                        "model.data.SingleCellCSVData"), 21);
    }

    // rethrows any throwable unchanged, without wrapping checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so this throws the original object; declaring T lets checked
        // exceptions pass without a throws clause at call sites.
        throw (T) thrown;
    }
}
