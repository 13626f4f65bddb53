/*
 * Parses an FCS file into a NanoFCS wrapped in a facade. It reads the header offsets, then walks
 * the delimited keyword/value text segment to fill parameter settings, names, run metadata, a
 * spillover matrix and compensation offsets. It then decodes the data segment event by event into
 * points. Keyword order matters, because $PAR creates the settings and name arrays that the
 * per-parameter $Pn keywords and #Axis_Names write into. Any runtime or I/O failure gives a
 * Corrupt result with the null facade. Otherwise the result is Success, or MissingAxisNames when
 * axis names had to fall back to the stored parameter names.
 */
package file;

import compensation.alg.CompensationMatrixInfo;

import data.structure.RunDataHousing;

import enums.FileLoadOutcome;

import graphing.FCSSetting;
import graphing.FCSSettings;
import graphing.ModifiedPoint;
import graphing.ModifiedPointGen1;
import graphing.ModifiedPointGen2;

import gui.FCSPadder;
import gui.NanoGUIGetter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import model.CompensationParameterType;
import model.data.AbstractLaserComboTypeParameters;
import model.data.FCSFacade;
import model.data.IFCSFacade;
import model.data.NanoFCS;
import model.data.NullFCSFacade;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.Constants;
import utilities.UtilityMethods;

public class FCSFileLoader {
    private static final Logger log = LogManager.getLogger(FCSFileLoader.class);

    /**
     * Passed to each NanoFCS that loadFCS builds.
     */
    RunDataHousing housing;
    /**
     * Minimum value for voltage is set to 0.15
     */
    private static final float MIN_VOLTS = 0.15f;
    /**
     * Maximum value for voltage is set to 0.60
     */
    private static final float MAX_VOLTS = 0.60f;

    /**
     * Constructor for FCSFileLoader
     */
    public FCSFileLoader(RunDataHousing housing) {
        this.housing = housing;
    }

    /**
     * Load saved FCS file
     *
     * @return {@link FCSFileLoadResult}
     */
    public FCSFileLoadResult loadFCS(File f) {
        NanoFCS fcs = new NanoFCS(f, this.housing);
        // The facade is built before parsing, so keyword handlers can query its laser combo and
        // store well data while the NanoFCS is still being filled.
        IFCSFacade fcsFacade = FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(fcs);
        // Data is decoded as unsigned integers unless a $DATATYPE other than "I" switches decoding
        // to big-endian floats.
        fcs.hasNegValues = false;
        String matrixName = "";
        boolean missingAxisNames = false;
        // Drops only the last extension, so "run.fcs" becomes "run" and "a.b.fcs" becomes "a.b".
        fcs.setFileName(f.getName().replaceAll("\\.[^.]*$", ""), false);
        FileInputStream fileInStream = null;
        try {
            int numberOfParameters = 0;
            fileInStream = new FileInputStream(f);
            // Following the FCS header layout, the first 10 bytes are the version string, followed
            // by six 8-character ASCII offsets; a blank or non-numeric offset reads as 0.
            getNextString(0xA, fileInStream);
            int startText = getNextInteger(0x8, fileInStream);
            int endText = getNextInteger(0x8, fileInStream);
            int startData = getNextInteger(0x8, fileInStream);
            int endData = getNextInteger(0x8, fileInStream);
            // The analysis segment offsets are read only to move the stream past them.
            getNextInteger(0x8, fileInStream);
            getNextInteger(0x8, fileInStream);
            // ctr holds the file offset of the last byte read. This is true when the text segment
            // starts right after the 58-byte header and its first byte is the delimiter read
            // below.
            long ctr = startText;
            char delimiter = getNextString(0x1, fileInStream).charAt(0);
            String keyword = "";
            String value = "";
            // Mode 0 collects a keyword and mode 1 collects its value; each delimiter toggles the
            // mode, and the delimiter that closes a value dispatches the pair.
            int mode = 0;
            double[][] spilloverMat = null;
            Map<CompensationParameterType, Integer> offsets = null;

            // Stops right after the byte at offset endText has been read, so that byte is consumed
            // as a delimiter or as content.
            while (ctr != endText) {
                char ch = (char) fileInStream.read();
                ctr++;
                if (ch == delimiter && mode == 0) {
                    mode = 1;
                } else if (ch == delimiter && mode == 1) {
                    keyword = keyword.trim();
                    value = value.trim();
                    mode = 0;
                    // A non-numeric value leaves val at 0, so keywords that use val, such as $TOT
                    // or $PnR, get 0 instead of failing.
                    int val = 0;
                    try {
                        val = Integer.parseInt(value.trim());
                    } catch (NumberFormatException e) {
                    }
                    // This must be tested before the general $P branch, since "$PAR" also starts
                    // with "$P". It replaces any earlier settings and resets all tag and analyte
                    // names to empty strings.
                    if (keyword.startsWith("$PAR")) {
                        numberOfParameters = val;
                        fcs.setSettings(new FCSSettings(numberOfParameters));
                        fcs.setNumPar(numberOfParameters);
                        String[] tagNames = new String[numberOfParameters];
                        Arrays.fill(tagNames, "");
                        String[] analyteNames = new String[numberOfParameters];
                        Arrays.fill(analyteNames, "");
                        fcs.setTagNames(tagNames);
                        fcs.setAnalyteNames(analyteNames);
                    } else if (keyword.startsWith("$TR")) {
                        if (value.split(",").length >= 3) {
                            // A value with no comma has no second element, which throws and marks
                            // the whole file Corrupt.
                            fcs.setTriggerStatus(value.split(",")[0], Integer.valueOf(value.split(",")[1]), value.split(",")[2]);
                        } else {
                            //default to 488 laser when laser is not specified
                            fcs.setTriggerStatus(value.split(",")[0], Integer.valueOf(value.split(",")[1]), "488");
                        }
                    } else if (keyword.startsWith("$P")) {
                        // The digits between "$P" and the suffix give a 1-based index, so "$P3TAG"
                        // writes slot 2. These branches rely on $PAR having set up the arrays
                        // first; an index beyond that count throws and the load is reported
                        // Corrupt.
                        if (keyword.endsWith("TAG")) {
                            int index = Integer.parseInt(keyword.substring(2, keyword.indexOf("TAG")));
                            fcs.getTagNames()[index - 1] = value;
                        } else if (keyword.endsWith("ANALYTE")) {
                            int index = Integer.parseInt(keyword.substring(2, keyword.indexOf("ANALYTE")));
                            fcs.getAnalyteNames()[index - 1] = value;
                        } else if (keyword.endsWith("B")) {
                            int index = Integer.parseInt(keyword.substring(2, keyword.indexOf('B')));
                            fcs.getSettings().settings[index - 1].setBits(val);
                        } else if (keyword.endsWith("V")) {
                            int index = Integer.parseInt(keyword.substring(2, keyword.indexOf('V')));
                            float volts = 0.0f;
                            try {
                                volts = Float.parseFloat(value.trim());
                            } catch (NumberFormatException e) {
                                if (!value.trim().equals(""))
                                    log.warn("Can't convert param Voltage in FCS file loader to float, value = " + value);
                            }

                            // Values of 1 or more are divided by Constants.VOLTS_TO_MILLIVOLTS.
                            // Values below 1 are stored unchanged, including the 0 left by a blank
                            // or unparsable entry.
                            if (volts >= 1f) {
                                volts = volts / Constants.VOLTS_TO_MILLIVOLTS;
                            }
                            fcs.getSettings().settings[index - 1].setVoltage(volts);
                        } else if (keyword.endsWith("E")) {
                            int index = Integer.parseInt(keyword.substring(2, keyword.indexOf('E')));
                            // $PnE holds "decades,zero"; a nonzero decades count makes the data
                            // loop convert raw values to a log scale.
                            fcs.getSettings().settings[index - 1].setAmpDecades(Integer.parseInt(value.split(",")[0]));
                            fcs.getSettings().settings[index - 1].setAmpZero(Double.parseDouble(value.split(",")[1]));
                        } else if (keyword.endsWith("S") || keyword.endsWith("N")) {
                            // Both $PnS and $PnN set the original name, so whichever appears later
                            // wins; the index is everything between "$P" and the final letter.
                            int index = Integer.parseInt(keyword.substring(2, keyword.length() - 1));
                            fcs.getSettings().settings[index - 1].setOriginalName(value);
                        } else if (keyword.endsWith("R")) {
                            int index = Integer.parseInt(keyword.substring(2, keyword.indexOf('R')));
                            // The range is stored as the max with min 0, then the useful bits are
                            // recomputed; integer decoding uses them to drop trailing bytes.
                            fcs.getSettings().settings[index - 1].setMin(0);
                            fcs.getSettings().settings[index - 1].setMax(val);
                            fcs.getSettings().settings[index - 1].calculateUsefulBits();
                        }
                    } else {
                        if (keyword.startsWith("$TOT")) {
                            fcs.setTotal(val);
                        } else if (keyword.startsWith("$DATATYPE")) {
                            // Only "I" keeps unsigned integer decoding; any other type, e.g. "F",
                            // reads each parameter as a big-endian float.
                            if ("I".equals(value)) {
                                fcs.hasNegValues = false;
                            } else {
                                fcs.hasNegValues = true;
                            }
                        } else if (keyword.startsWith("#CFLOW4COLORCOMP")) {

                        } else if (keyword.startsWith("$VOL")) {
                            float floatVal = 0.0f;
                            try {
                                floatVal = Float.parseFloat(value.trim());
                            } catch (NumberFormatException e) {
                                //do nothing
                            }
                            // An unparsable volume stores 0, which gives a run time of 0.
                            fcs.setVolume(floatVal);
                            fcs.setTimeRan(floatVal / 0.4);
                        } else if (keyword.equals("$COM")) {
                            fcs.setmComments(value);
                        } else if (keyword.startsWith("#SingleCellPlateSize")) {
                            fcs.setSingleCellPlateSize(value);
                        } else if (keyword.startsWith("#SingleCellMode")) {
                            fcs.setSingleCellMode(value);
                        } else if (keyword.startsWith("#GeneratedFromSingleCellCSV")) {
                            fcs.setGeneratedFromSingleCellCSV("true".equals(value));
                        } else if (keyword.startsWith("#AGate")) {
                            fcs.setmG1GatesUsed(value);
                        } else if (keyword.startsWith("#CGate")) {
                            fcs.setmG2GatesUsed(value);
                        } else if (keyword.startsWith("#SingleCellPlateAnalysisOn")) {
                            fcs.setFocusingWellsStatus(value);
                        } else if (keyword.startsWith("#SingleCellSelection")) {
                            fcs.setSelection(value);
                        } else if (keyword.startsWith("#SingleCellFirstSelection")) {
                            // Both selection keywords feed setSelection, so whichever appears
                            // later in the text wins.
                            fcs.setSelection(value);
                        } else if (keyword.startsWith("#Matrix_Name")) {
                            // The name is kept aside and used only if a $SPILLOVER matrix is
                            // built.
                            matrixName = value;
                        } else if (keyword.startsWith("#Cells_Per_Well")) {
                            fcs.setNumberOfCellsPerWell((short) Integer.parseInt(value));
                        } else if (keyword.startsWith("$SPILLOVER")) {
                            try {
                                // The value is n, then n parameter names, then n*n coefficients
                                // row by row. The names are skipped and each coefficient is scaled
                                // by 100. For "2,A,B,1,0.1,0.05,1", k starts at 3 and the matrix
                                // becomes [[100,10],[5,100]].
                                String[] split = value.split(",");
                                int numParams = Integer.parseInt(split[0]);
                                // Rejects a negative size or too few entries, and the long
                                // arithmetic keeps a huge n from overflowing. This
                                // IllegalArgumentException is not caught by the handler below, so
                                // it marks the whole file Corrupt, whereas a bad coefficient only
                                // discards the matrix.
                                if (numParams < 0 || (long) numParams * numParams + numParams + 1 > split.length) {
                                    throw new IllegalArgumentException("Spillover matrix size does not match its values: " + numParams);
                                }
                                spilloverMat = new double[numParams][numParams];
                                int k = numParams + 1;
                                for (int i = 0; i < numParams; i++) {
                                    for (int j = 0; j < numParams; j++) {
                                        spilloverMat[i][j] = Double.parseDouble(split[k]) * 100;
                                        k++;
                                    }
                                }
                            } catch (NumberFormatException ex) {
                                UtilityMethods.printStackTrace(ex);
                                spilloverMat = null;
                            }
                        } else if (keyword.startsWith("#Compensation_Offsets")) {
                            try {
                                // The value is n, then n parameter names, then n integer offsets.
                                // Every parameter type of the laser combo starts at 0 and is keyed
                                // by its original name minus its last two characters. Unknown
                                // names are ignored, so "2,X,Y,5,7" sets X to 5 and Y to 7 when
                                // both match.
                                String[] split = value.split(",");
                                int numParams = Integer.parseInt(split[0]);
                                offsets = new HashMap<>();
                                CompensationParameterType[] compensationParameterTypes = fcsFacade.getLaserCombo().getCompensationParameterTypes();
                                HashMap<String, CompensationParameterType> compensationParamTypeWithName = new HashMap<String, CompensationParameterType>();
                                for (CompensationParameterType paramType : compensationParameterTypes) {
                                    offsets.put(paramType, 0);
                                    String originalName = paramType.getParameterType().get().getOriginalName();
                                    originalName = originalName.substring(0, originalName.length() - 2);
                                    compensationParamTypeWithName.put(originalName, paramType);
                                }
                                for (int i = 0; i < numParams; i++) {
                                    if (compensationParamTypeWithName.get(split[i + 1]) != null) {
                                        offsets.put(compensationParamTypeWithName.get(split[i + 1]), Integer.parseInt(split[numParams + i + 1]));
                                    }
                                }
                            } catch (NumberFormatException ex) {
                                UtilityMethods.printStackTrace(ex);
                            }
                        } else if (keyword.startsWith("#Axis_Names")) {
                            // When the name count differs from the $PAR count, the names fall back
                            // to each setting's original name and the result becomes
                            // MissingAxisNames. This relies on $PAR having been read first.
                            String[] names = value.split(",");
                            String[] new_names = new String[numberOfParameters];
                            if (numberOfParameters != names.length) {
                                FCSSetting[] settings = fcsFacade.getNanoFCS().getSettings().settings;
                                for (int i = 0; i < settings.length; i++) {
                                    FCSSetting fcsSetting = settings[i];
                                    new_names[i] = fcsSetting.getOriginalName();
                                }
                                fcsFacade.getNanoFCS().setNames(new_names);
                                missingAxisNames = true;
                            } else {
                                fcsFacade.getNanoFCS().setNames(names);
                            }
                        } else if (keyword.startsWith("#Dead_Volume_Cells")) {
                            fcs.setDeadVolumeCalculationForPlate(Integer.parseInt(value));
                        } else if (keyword.startsWith("#Laser1")) {
                            fcs.setLaser1(Integer.parseInt(value));
                        } else if (keyword.startsWith("#Laser2")) {
                            fcs.setLaser2(Integer.parseInt(value));
                        } else if (keyword.startsWith("#SlugSW")) {
                            fcs.setIsSlugSW(Boolean.parseBoolean(value));
                        } else if (keyword.startsWith("#WellData")) {
                            fcsFacade.setSortedWellData(value);
                        }
                    }

                    // Cleared so that the next pair starts empty.
                    keyword = "";
                    value = "";

                } else if (mode == 0) {
                    keyword += ch;
                } else if (mode == 1) {
                    value += ch;
                }
            }

            // The stream sits at ctr + 1, so this skips up to startData; e.g. endText 1000 and
            // startData 1050 skip 49 bytes. When startData is not beyond ctr + 1, integer data
            // skips one byte and float data skips none.
            if (startData - ctr - 1 > 0)
                fileInStream.skip(startData - ctr - 1);
            else
                //if there is no value specified for the byte skip location, we can assume that a single
                //byte is to be skipped
                if (!fcs.hasNegValues) {
                    fileInStream.skip(1);
                }

            // A matrix is registered only when $SPILLOVER parsed; offsets stay null if no
            // #Compensation_Offsets keyword was read.
            if (spilloverMat != null) {
                CompensationMatrixInfo mat = new CompensationMatrixInfo(matrixName, spilloverMat, null, fcsFacade.getLaserCombo(), offsets);
                ArrayList<CompensationMatrixInfo> arr = new ArrayList<>();
                arr.add(mat);
                CompensationMatrixInfo.addCompensationMatrix(arr);
                fcs.setMatrixUsedForComp(mat);
            }


            // From here on ctr counts the data bytes consumed.
            ctr = 0;
            fcs.initializeDataSize();

            // If the number of parameters is not defined but events are, we assume gen 1.
            if (numberOfParameters == (0) && fcs.getTotal() > 0) {
                numberOfParameters = Constants.EVENT_PARAMETERS_GEN_1;
                fcs.setSettings(new FCSSettings(numberOfParameters));
                fcs.setNumPar(numberOfParameters);
            }
            int eventCount = 0;
            int dataSizePerPoint = 0;
            for (int parameterIndex = 0; parameterIndex < numberOfParameters; parameterIndex++) {
                // Each parameter takes bits / 8 bytes per event, so three 16-bit parameters give 6
                // bytes per point.
                dataSizePerPoint += (fcs.getSettings().settings[parameterIndex].getBits() / 8);
            }
            // Capped at the bytes left in the stream, so a truncated file is read as far as it
            // goes. For example, 1000 events of 6 bytes need 6000 bytes, but if only 4500 are
            // available the buffer holds 4500.
            int sizeOfAllData = (int) Math.min((long) fcs.getTotal() * dataSizePerPoint, (long) fileInStream.available());


            byte[] buff = new byte[sizeOfAllData];

            if (fcs.getSettings() == null) {
                fcs.setSettings(new FCSSettings(numberOfParameters));
                fcs.setNumPar(numberOfParameters);
            }
            int bufferIndex = 0;
            // A single read fills the buffer, and the event loop decodes only what lies in it.
            fileInStream.read(buff);

            // The whole file is padded before events are read, and each point is padded against
            // the laser combo as it is added.
            FCSPadder.getInstance().padFCS(fcs);
            AbstractLaserComboTypeParameters fcsLaserCombo = fcsFacade.getLaserCombo();

            // Scratch arrays hold one parameter's bytes and are reused for every parameter of
            // every event.
            byte[] parameterValueBytes = new byte[128];
            int[] oldIntegerParameterValues = new int[128];
            try {
                // Runs until a read past the end of buff throws. That exception ends decoding
                // quietly, and an event cut short is not added.
                while (true) {
                    ModifiedPoint newp;
                    // Only the gen-1 parameter count builds a gen-1 point; any other count builds
                    // a gen-2 point.
                    if (numberOfParameters == (Constants.EVENT_PARAMETERS_GEN_1)) {
                        newp = new ModifiedPointGen1(numberOfParameters);
                    } else {
                        newp = new ModifiedPointGen2(numberOfParameters);
                    }
                    for (int parameterIndex = 0; parameterIndex < numberOfParameters; parameterIndex++) {
                        int numberOfBytesForParameter = (fcs.getSettings().settings[parameterIndex].getBits() / 8);
                        //read in bytes for a single parameter ps[i]
                        for (int j = 0; j < numberOfBytesForParameter; j++) {
                            if (!fcs.hasNegValues) {
                                oldIntegerParameterValues[j] = unsigned(buff[bufferIndex++]);
                            } else {
                                parameterValueBytes[j] = buff[bufferIndex++];
                            }
                        }
                        float val = 0;
                        int mult = 1;
                        ctr += numberOfBytesForParameter;
                        //convert bytes into int representing value of parameter ps[i]
                        if (!fcs.hasNegValues) {
                            // Bytes are combined most significant first, starting from the last
                            // useful byte, and trailing bytes beyond the useful bits are dropped.
                            // With 32 bits and 24 useful bits, bytes 0 to 2 give b0*65536 + b1*256
                            // + b2 and byte 3 is ignored.
                            for (int j = numberOfBytesForParameter - 1 - ((fcs.getSettings().settings[parameterIndex].getBits() - fcs.getSettings().settings[parameterIndex].getUsefulBits()) / 8); j >= 0; j--) {
                                val += (float) (mult * oldIntegerParameterValues[j]);
                                mult *= 256;
                            }
                        } else {
                            // Reads the first four scratch bytes as a big-endian float, whatever
                            // the parameter's bit width.
                            ByteBuffer wrapped = ByteBuffer.wrap(parameterValueBytes); // big-endian by default
                            val = wrapped.getFloat();
                        }

                        if (fcs.getSettings().settings[parameterIndex].getAmpDecades() > 0) {
                            // Log-scaled parameters map the raw value to 10^(raw * decades /
                            // range), truncated to an int; e.g. raw 512 with 4 decades and range
                            // 1024 gives 100.
                            val = (int) Math.pow(10, (double) val * fcs.getSettings().settings[parameterIndex].getAmpDecades() / fcs.getSettings().settings[parameterIndex].getRange());
                        }

                        // Fractional values are truncated, and getMaxes keeps the largest value
                        // seen for each parameter.
                        newp.ps[parameterIndex] = (int) val;
                        if (fcs.getMaxes()[parameterIndex] < val)
                            fcs.getMaxes()[parameterIndex] = (int) val;
                    }

                    fcs.addPoint(FCSPadder.getInstance().padPoint(newp, fcsLaserCombo));
                    eventCount++;
                }
            } catch (IndexOutOfBoundsException e) {
                //do nothing
            } finally {
                fileInStream.close();
            }

            // The total becomes the number of complete events decoded, replacing the $TOT value.
            fcs.setTotal(eventCount);
            // The stats use the run housing from the GUI's hardware connection controller, not
            // this loader's housing field, together with the run time derived from $VOL.
            fcs.setCollectionStats(NanoGUIGetter.getInstance().getNanoGUI().getHardwareConnectionController().getRunDataHousing(), fcs.getTimeRan());
            fcs.getCollectionStats().setATriggerPreviousCount(fcsFacade.getATriggerCount());
            fcs.getCollectionStats().setCTriggerPreviousCount(fcsFacade.getCTriggerCount());

        } catch (RuntimeException | IOException e) {
            // Any runtime or I/O failure, including a malformed keyword value, closes the stream
            // and reports Corrupt with the null facade, discarding what was parsed.
            UtilityMethods.printStackTrace(e);
            if (fileInStream != null) {
                try {
                    fileInStream.close();
                } catch (IOException closeEx) {
                    log.warn("Closing FCS file", closeEx);
                }
            }
            return new FCSFileLoadResult(FileLoadOutcome.Corrupt, NullFCSFacade.NULL_INSTANCE);
        }

        // Reported only when parsing otherwise succeeded.
        if (missingAxisNames) {
            return new FCSFileLoadResult(FileLoadOutcome.MissingAxisNames, fcsFacade);
        }
        return new FCSFileLoadResult(FileLoadOutcome.Success, fcsFacade);
    }

    /**
     * Retrieve  next integer from the passed {@link FileInputStream}
     *
     * @param length Number of characters to read
     * @param stream {@link FileInputStream} to read from
     * @return {@link Integer} next entry in passed stream
     */
    public static Integer getNextInteger(int length, FileInputStream stream) {
        // Surrounding spaces are trimmed, and a blank or non-numeric field returns 0 instead of
        // throwing.
        String nextStr = getNextString(length, stream).trim();
        try {
            return Integer.parseInt(nextStr);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Retrieve the next characters from the passed {@link FileInputStream} as a {@link String}
     *
     * @param count  Number of characters to read
     * @param stream {@link FileInputStream} to read from
     * @return Next characters in the {@link FileInputStream}, or null on error
     */
    private static String getNextString(int count, FileInputStream stream) {
        try {
            String result = "";
            // Each byte becomes one char. Since available() falls by one with each read, the
            // result is either all count bytes or, when the stream holds fewer than count, an
            // empty string; an error returns null.
            for (; count > 0 && stream.available() >= count; count--)
                result += (char) stream.read();

            return result;

        } catch (RuntimeException | IOException e) {
            log.error("Getting string from FCS file", e);
            return null;
        }
    }

    private int unsigned(byte b) {
        // Maps a signed byte into 0..255, so -1 becomes 255 and -128 becomes 128.
        if (b < 0) {
            return 256 + b;
        }

        return b;
    }
}
