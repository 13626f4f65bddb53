package model.data.sortedWellData.preSlug;

import com.sun.javafx.application.PlatformImpl;

import data.structure.NanoGUIModel;

import dialogs.Dialogs;

import enums.SingleCellMode;

import graphing.ModifiedPoint;

import gui.HelperMethods;
import gui.NanoGUI;
import gui.PowerUserSettingsFX;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javafx.stage.FileChooser;

import model.WolfGeneration;
import model.data.DataAwareIteratorInterface;
import model.data.IFCSFacade;
import model.data.ParameterHeightAreaProperty;
import model.data.ParameterType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.Constants;
import utilities.UtilityMethods;

public class SingleCellDataAggregator {

    private int mDeadVolumePackets = 0;
    private IFCSFacade fcsFacade;
    private NanoGUI mView;
    private ArrayList<ModifiedPoint> mSingleCellData; //a List of Modified Points
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Constructor
     *
     * @param nano_GUI
     * the main view, must not be null
     * @param fcs
     * the facade providing the event data
     */
    public SingleCellDataAggregator(final NanoGUI nano_GUI, IFCSFacade fcs) {
        this.fcsFacade = fcs;
        // Only the view is checked for null.
        this.mView = Objects.requireNonNull(nano_GUI);
        mSingleCellData = new ArrayList<>();
    }

    /**
     * Method used to read through all the points in the dispatcher and compile those points into an array that represents
     * one point per well. (The dispatcher contains double points for each well).
     *
     * Data is only added when its associated gate is set to the single cell setting(determination = 1 or 6)
     */
    public void createDataSet() {
        setSingleCellDataFromFacadeIterator();
        int plateSize = 0;
        try {
            // A null or non-numeric plate size falls back to the view's plate setting.
            plateSize = Integer.parseInt(fcsFacade.getSingleCellPlateSize());
        } catch (NumberFormatException ex) {
            plateSize = mView.getSingleCellSettings().getSizeOfPlate();
        }
        mDeadVolumePackets = fcsFacade.getDeadVolumeForPlate();
        if (mDeadVolumePackets == 0)//no dead volume stored in the file
            mDeadVolumePackets = 3;//fall back to a default
        // For example, 3 droplets become 6 points.
        mDeadVolumePackets *= 2; //deadVolume is set to number of droplets but there are 2 points per droplet.
        if (plateSize == 96) {
            //check for the dead volume packets + extra, there are 2 points per drop
            if (mSingleCellData.size() >= 96 + mDeadVolumePackets + 2) {
                mSingleCellData.retainAll(mSingleCellData.subList(0, 96 + mDeadVolumePackets + 2));
            }

        } else if (plateSize == 384) {
            //check for the dead volume packets + extra, there are 2 points per drop
            if (mSingleCellData.size() >= 384 + mDeadVolumePackets + 2) {
                mSingleCellData.retainAll(mSingleCellData.subList(0, 384 + mDeadVolumePackets + 2));
            }

        }
    }

    private void setSingleCellDataFromFacadeIterator() {
        // The list is cleared first so repeated calls rebuild it rather than append to it.
        mSingleCellData.clear();
        DataAwareIteratorInterface eventDataIterator = fcsFacade.getEventDataIterator();
        while (eventDataIterator.hasNext()) {
            eventDataIterator.becomeNext();
            // Only events whose determination value is 1 or 6 are kept, in iterator order.
            if (eventDataIterator.getValue(fcsFacade.getLaserCombo().getDeterminationParameter()) == Constants.DETERMINATION_A_TRIGGER_FLAG
                    || eventDataIterator.getValue(fcsFacade.getLaserCombo().getDeterminationParameter()) == Constants.DETERMINATION_C_TRIGGER_FLAG) {
                mSingleCellData.add(eventDataIterator.getModifiedPoint());
            }
        }
    }

    /**
     * Method used to read through all the points in the dispatcher and compile those points into an array that represents
     * one point per well. (The dispatcher contains double points for each well).
     *
     * Data is only added when its associated gate is set to the single cell setting(determination = 1 or 6)
     */
    public void createDataSetFromExistingFCS() {
        setSingleCellDataFromFacadeIterator();
        mDeadVolumePackets = fcsFacade.getDeadVolumeForPlate();
        if (mDeadVolumePackets == 0)//no dead volume stored in the file
            mDeadVolumePackets = 3;//fall back to a default
        mDeadVolumePackets *= 2; //deadVolume is set to number of droplets but there are 2 points per droplet.
        // Unlike createDataSet, the plate size is compared as text with no fallback, so any other
        // value leaves the list untrimmed.
        if ("96".equals(fcsFacade.getSingleCellPlateSize())) {
            //check for the dead volume packets + extra, there are 2 points per drop
            if (mSingleCellData.size() >= 96 + mDeadVolumePackets + 2) {
                mSingleCellData.retainAll(mSingleCellData.subList(0, 96 + mDeadVolumePackets + 2));
            }

        } else if ("384".equals(fcsFacade.getSingleCellPlateSize())) {
            //check for the dead volume packets + extra, there are 2 points per drop
            if (mSingleCellData.size() >= 384 + mDeadVolumePackets + 2) {
                mSingleCellData.retainAll(mSingleCellData.subList(0, 384 + mDeadVolumePackets + 2));
            }

        }
    }

    /**
     * Method used to initiate the saving of single cell data into a .csv file.
     */
    public String saveCSVFile(boolean saveFileAndPrompts, boolean delayDataAggregation) {
        // With saveFileAndPrompts false, this check, the dialog and all message boxes are skipped.
        // The single cell selection must still be non-null, since the CSV builders split it.
        if (saveFileAndPrompts) {
            if (fcsFacade.getSingleCellSelection() == null || fcsFacade.getSingleCellMode() == SingleCellMode.NONE
                    || fcsFacade.getSingleCellPlateSize() == null) {
                HelperMethods.getInstance().JFXInformationDialogModal("Cannot create .csv file unless fcs file was ran with Single Cell enabled during sort.");
                LOGGER.warn("Could not create CSV file from data: FCS file not run with Single Cell enabled during Sort");
                return "";
            }
        }
        FileChooser saveFCSFileFX = Dialogs.createSafeFileChooser();
        File[] selectedFile = {null};
        saveFCSFileFX.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("CSV file", "*.csv"));
        saveFCSFileFX.setTitle("Save Single Cell CSV File");

        if (saveFileAndPrompts) {
            // The dialog has to run on the JavaFX thread. runAndWait blocks until the user closes
            // it, and the one-element array carries the result out of the lambda.
            PlatformImpl.runAndWait(() -> {
                LOGGER.info("SingleCell Save Dialog Opening");
                selectedFile[0] = saveFCSFileFX.showSaveDialog(NanoGUI.returnGUI().getStage());
                LOGGER.info("SingleCell Save Dialog file : " + (selectedFile[0] == null ? null : selectedFile[0].getName()));

            });

        }
        if (saveFileAndPrompts && selectedFile[0] == null) {
            LOGGER.warn("Could not create CSV file from data: User closed CSV file save dialog window without selecting file.");
            return "";

        }

        try {
            File file;
            if (saveFileAndPrompts) {
                file = selectedFile[0];
                if (file == null) {
                    throw new FileNotFoundException();
                }

                // The recent path is stored before ".csv" is appended.
                Dialogs.setRecentFilePath(selectedFile[0]);
                String filePath = file.getAbsolutePath();
                if (!filePath.endsWith(".csv")) {
                    file = new File(filePath + ".csv");
                }

            } else {
                // The path is fixed and relative to the working directory, so each call overwrites
                // the same temp file.
                new File("temp/").mkdirs();
                // Pause for 400 milliseconds after creating the temp directory.
                Thread.sleep(400);
                file = new File("temp/copiedData.csv");
            }
            // The file is created and truncated here, so an early return below leaves it holding
            // only what was written by then.
            final CombinedBuilderStreamWriter stream = new CombinedBuilderStreamWriter(file);
            try {
                // Without delayDataAggregation, the list left by the last createDataSet or
                // createDataSetFromExistingFCS is used as it stands. The CSV builders trim and reorder
                // that list in place, so a second save starts from the changed list.
                if (delayDataAggregation) {
                    createDataSet(); //will make mSingleCellData a list of all single cell data points across entire plate
                }

                // Only Gen1 uses the fixed column set; every other generation goes to the Gen2 layout.
                if (fcsFacade.getLaserCombo().getGeneration() == WolfGeneration.Gen1) {
                    return createCSVFromDataGen1(stream, saveFileAndPrompts);
                } else {
                    return createCSVFromDataGen2(stream, saveFileAndPrompts);
                }
            } finally {
                stream.close();
            }
        } catch (IOException | InterruptedException e) {
            // Errors are logged and end in the empty-string return, the same result as a cancelled
            // dialog.
            UtilityMethods.printStackTrace(e);
        }

        return "";
    }

    /**
     * Print writer that also keeps a copy of everything written, so the written text can be returned as a string.
     */
    public class CombinedBuilderStreamWriter extends PrintWriter {

        private StringBuilder mStringBuilder = new StringBuilder();

        public CombinedBuilderStreamWriter(final File file) throws IOException {
            // Always overwrites the file and encodes it as UTF-8.
            super(new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8));
        }

        @Override
        public void write(final String s) {
            super.write(s);
            mStringBuilder.append(s);
        }

        public String returnToStringBuilder() {
            return mStringBuilder.toString();
        }

    }

    /**
     * Writes the header lines, trims the dead volume and reorders mSingleCellData in place before
     * writing one line per point. It returns the full text written, or "" when nothing was saved.
     */
    public String createCSVFromDataGen2(CombinedBuilderStreamWriter stream, boolean saveFileAndPrompts) {
        stream.write("Laser1, " + fcsFacade.getLaser1());
        stream.write("\n");
        stream.write("Laser2, " + fcsFacade.getLaser2());
        stream.write("\n");
        stream.write("PlateSize, " + fcsFacade.getSingleCellPlateSize());
        stream.write("\n");
        stream.write("Generation, " + fcsFacade.getGeneration());
        stream.write("\n");
        stream.write("Selection, " + fcsFacade.getSingleCellSelection());
        stream.write("\n");
        stream.write("\n");

        ArrayList<SingleCellPointGroupingGen2> pointGrouping = new ArrayList(); //will create groups of two points at a time, and gather relevant data
        ParameterType[] parameterTypes = fcsFacade.getParameterTypes();
        // The name row starts with two empty cells, for Well ID and the width column, then has one
        // cell per channel parameter. This keeps custom names above their column names on the next
        // row.
        stream.write(",,");

        for (ParameterType parameterType : parameterTypes) {
            String customName = parameterType.getFluorescentParameter().getCustomName();
            if (parameterType.isFluorescent() && !customName.equals(parameterType.getFluorescentParameter().getDefaultName())) {
                // Quotes and commas become underscores so the name stays in a single CSV cell.
                String commaReplacedCustomName = customName.replaceAll("[\",]", "_");
                stream.write(commaReplacedCustomName);
                if (parameterType.getParameterHeightAreaProperty() == ParameterHeightAreaProperty.HEIGHT) {
                    stream.write("-H,");
                } else {
                    stream.write("-A,");
                }
            } else if (isAChannelParameter(parameterType)) {
                stream.write(",");
            }
        }

        stream.write(",");
        stream.write("\n");

        stream.write("Well ID, " + mView.getTriggerChannelWidth() + ", ");

        for (ParameterType parameterType : parameterTypes) {
            if (isAChannelParameter(parameterType)) {
                stream.write(parameterType.getOriginalName() + ", ");
            }
        }
        stream.write("Time In Well(ms), ");
        stream.write("Sort Channel");
        stream.write("\n");

        int numCols = 0, numRows = 0, numWells = 0; //total number of drops to be recorded in file
        String[] gateSplit = fcsFacade.getSingleCellSelection().split("/"); //split gate by different tabs
        // split drops trailing empty strings, so this is true only when the selection holds
        // nothing but slashes. The method only logs and carries on.
        if (gateSplit.length == 0) {
            LOGGER.warn("No single cell well selection.: {}", fcsFacade.getFileName());
        }
        for (int i = 0; i < gateSplit.length; i++) {
            String[] pointSplit = gateSplit[i].split(",");
            for (int j = 0; j < pointSplit.length; j++) {
                String[] rectanglePositions = pointSplit[j].split("_"); //split gate string into individual values for a rectangle

                // Each rectangle is four underscore-separated, 1-based, inclusive indices: start
                // row, start column, end row, end column. For example, "1_1_8_12" gives 12 columns
                // by 8 rows, or 96 wells. Only the first rectangle sets numCols and numRows.
                int Cols = Integer.parseInt(rectanglePositions[3]) - (Integer.parseInt(rectanglePositions[1]) - 1);
                int Rows = Integer.parseInt(rectanglePositions[2]) - (Integer.parseInt(rectanglePositions[0]) - 1);
                numWells += Cols * Rows; //determine number of wells in the well selection gate
                if (i == 0 && j == 0) { //assumes a uniform rectangular plate selection
                    numCols = Integer.parseInt(rectanglePositions[3]) - (Integer.parseInt(rectanglePositions[1]) - 1);
                    numRows = Integer.parseInt(rectanglePositions[2]) - (Integer.parseInt(rectanglePositions[0]) - 1);
                }
            }

        }

        if (NanoGUIModel.isDebug()) {
            LogManager.getLogger().debug("Initial List");
            displayListOfPoints(mSingleCellData, numCols);
        }
        SingleCellPointGroupingGen2 ordinalPoint = null;
        List<ModifiedPoint> flippedList = new ArrayList(numCols); //temp list to hold values of current row during swapping
        List<ModifiedPoint> totalList = new ArrayList(numWells); //all swapped values
        ArrayList<Double> timeFlipped = new ArrayList(numCols); //temp time-list that corresponds to flippedList
        ArrayList<Double> totalTimeFlipped = new ArrayList(); //master time list that corresponds to totalList
        //if this is being run with the single cell generated CSV file then skip the shaving off of end points
        if (!fcsFacade.wasGeneratedFromSingleCellCSV()) {
            // The dead volume is split two thirds to the front and one third to the back, rounding
            // down. With the default 3 droplets (6 points) that is 4 points from the front and 2
            // from the back. mDeadVolumePackets is set by createDataSet or
            // createDataSetFromExistingFCS; before either has run it is 0 and nothing is shaved.
            int numPullFromFront = (4 * mDeadVolumePackets) / 6;
            int numPullFromBack = (2 * mDeadVolumePackets) / 6;
            if (mSingleCellData.size() >= numWells + numPullFromBack + numPullFromFront) {  //make sure there are enough points for dead volume and well selection of each point
                //find ordinal stopping point
                if (numPullFromFront >= 2) {
                    ordinalPoint = new SingleCellPointGroupingGen2(mSingleCellData.get(numPullFromFront - 1), mSingleCellData.get(numPullFromFront - 2));
                }

                //first points
                List<ModifiedPoint> subList = mSingleCellData.subList(numPullFromFront, mSingleCellData.size() - numPullFromBack);
                // Keeps only the points from numPullFromFront up to size - numPullFromBack.
                mSingleCellData.retainAll(subList);//trim ends

            } //else only shave front off
            else if (mSingleCellData.size() >= numWells + numPullFromFront) {

                if (numPullFromFront >= 2) {
                    ordinalPoint = new SingleCellPointGroupingGen2(mSingleCellData.get(numPullFromFront - 2), mSingleCellData.get(numPullFromFront - 1));
                }

                //first points
                List<ModifiedPoint> subList = mSingleCellData.subList(numPullFromFront, mSingleCellData.size());
                mSingleCellData.retainAll(subList);//trim ends
            } else {
                stream.close(); // close file
                if (saveFileAndPrompts) {
                    HelperMethods.getInstance().JFXInformationDialogModal("Not Enough Points to calculate Plate File");
                }
                LOGGER.warn("Could not save Gen2 data to CSV file: Not Enough Points to calculate Plate File");
                return "";
            }
        }
        // At least one pair of points is needed.
        if (mSingleCellData.size() <= 1) { //close file if shaved list has 0 or 1 item in it to record
            stream.close(); // close file
            if (saveFileAndPrompts) {
                HelperMethods.getInstance().JFXInformationDialogModal("No Data To Record. Cancelling File Saving.");
            }
            LOGGER.warn("Could not save Gen2 data to CSV file: No Data to Record");
            return "";
        }
        if (ordinalPoint == null) {
            //no pair was found before the wells, so the first pair marks the start for time spacing
            ordinalPoint = new SingleCellPointGroupingGen2(mSingleCellData.get(0), mSingleCellData.get(1));

        }
        if (NanoGUIModel.isDebug()) {
            LogManager.getLogger().debug("List After Shaving");
            displayListOfPoints(mSingleCellData, numCols);
        }
        for (int i = 0; i < mSingleCellData.size() - 1; i += 2) { //Groups points into pairs in list
            // Consecutive points form one pair per droplet, and an odd last point is not paired.
            pointGrouping.add(new SingleCellPointGroupingGen2(mSingleCellData.get(i), mSingleCellData.get(i + 1)));
        }

        List<SingleCellPointGroupingGen2> newGroupingOrder = new ArrayList(numWells / 2);//capacity is maximum possible needed

        //For loop places cells in the proper order by concatenating the lists rows from top to bottom
        for (int i = 0; i < numRows; i++) {
            // Copies numCols / 2 pairs per row in their existing order, e.g. 6 pairs for 12
            // columns. When no more than a row's worth remains, the rest is taken and the loop
            // stops. Pairs beyond numRows rows are dropped.
            if (pointGrouping.size() <= (i * (numCols) / 2) + ((numCols) / 2)) { // use this statement when size of the list is not big enough for number of cols or if the well selection is jagged
                newGroupingOrder.addAll(pointGrouping.subList((i * (numCols) / 2), pointGrouping.size()));
                break;
            }
            newGroupingOrder.addAll(pointGrouping.subList((i * (numCols) / 2), ((i * (numCols) / 2) + ((numCols) / 2))));//adds the cols starting at half because there are only half as many points as wells

        }
        pointGrouping.clear();
        pointGrouping.addAll(newGroupingOrder);//copy new grouping order back

        ArrayList<Double> timeDiffs = new ArrayList();
        // timeDiffs holds two entries per pair, so its indexes line up with the points in
        // mSingleCellData.
        for (int i = 0; i < pointGrouping.size() * 2; i++) { //compute time differences between points to be able to flip time array in the same order as main data list is flipped
            if (i != 0 && i != 1) { //skips first index
                // Both points of a pair get the same value. It is the gap between the latest times
                // of this pair and the previous pair, scaled by TIME_SCALE_FACTOR, divided by 1E06
                // and multiplied by 3.2. For example, a scaled gap of 500,000 gives 0.5 * 3.2 =
                // 1.6. The first pair (i = 0 and 1) is measured from ordinalPoint instead.
                timeDiffs.add(Math.abs(((pointGrouping.get(i / 2).getLastTime() * PowerUserSettingsFX.TIME_SCALE_FACTOR - pointGrouping.get((i / 2) - 1).getLastTime() * PowerUserSettingsFX.TIME_SCALE_FACTOR) / 1E06)) * 3.2);
            } else {
                timeDiffs.add(Math.abs(((pointGrouping.get(i / 2).getLastTime() * PowerUserSettingsFX.TIME_SCALE_FACTOR - ordinalPoint.getLastTime() * PowerUserSettingsFX.TIME_SCALE_FACTOR) / 1E06)) * 3.2);
            }
        }
        //fill totalList in proper order, row by row
        if (!fcsFacade.wasGeneratedFromSingleCellCSV()) {
            int plateSize = 0;
            try {
                plateSize = Integer.parseInt(fcsFacade.getSingleCellPlateSize());
            } catch (NumberFormatException ex) {
                plateSize = mView.getSingleCellSettings().getSizeOfPlate();
            }
            for (int i = 0; i < numRows; i++) { //for each row, concatenate the row in a forward or backward order depending on row
                flippedList.clear();
                timeFlipped.clear();
                // The test is strictly greater, so a last row that exactly fills the list goes to
                // the else branch, which takes the same points and stops.
                if (mSingleCellData.size() > (i * numCols) + numCols) {
                    flippedList.addAll(mSingleCellData.subList((i * numCols), (i * numCols) + numCols));

                    timeFlipped.addAll(timeDiffs.subList((i * numCols), (i * numCols) + numCols));

                    // Every swap or reversal done on flippedList is repeated on timeFlipped, so
                    // each time value stays with its point.
                    if (plateSize == 384 && i % 2 == 0) { //handle quadrants  for 384 plates for even rows
                        // Within each group of four, the middle two are swapped, so a b c d
                        // becomes a c b d.
                        for (int k = 0; k + 2 < flippedList.size(); k += 4) {
                            Collections.swap(flippedList, k + 1, k + 2);

                            Collections.swap(timeFlipped, k + 1, k + 2);
                        }

                    } else if (plateSize == 384 && i % 2 == 1) { //handle quadrants  for 384 plates for odd rows
                        // Within each group of four, the three swaps turn a b c d into b d a c,
                        // and the whole row is reversed further down. Entries past the last whole
                        // group of four are left in place.
                        for (int k = 0; k + 3 < flippedList.size(); k += 4) {
                            Collections.swap(flippedList, k, k + 3);
                            Collections.swap(timeFlipped, k, k + 3);
                            Collections.swap(flippedList, k, k + 1);

                            Collections.swap(timeFlipped, k, k + 1);
                            Collections.swap(flippedList, k + 2, k + 3);
                            Collections.swap(timeFlipped, k + 2, k + 3);
                        }

                    }
                    if (i % 2 == 1 && plateSize == 96) {
                        flipListPairings(flippedList);
                        flipListPairings(timeFlipped);
                    } else if (i % 2 == 1 && plateSize == 384) { //for 384 well plates just reverse order for odd rows
                        Collections.reverse(flippedList);
                        Collections.reverse(timeFlipped);
                    }
                    totalList.addAll(flippedList);//add row to total
                    totalTimeFlipped.addAll(timeFlipped);
                } else {
                    flippedList.addAll(mSingleCellData.subList((i * numCols), mSingleCellData.size()));//add last points (not a full row)
                    timeFlipped.addAll(timeDiffs.subList((i * numCols), timeDiffs.size()));
                    if (plateSize == 384 && i % 2 == 0) { //handle quadrants  for 384 plates for even rows
                        for (int k = 0; k + 2 < flippedList.size(); k += 4) {
                            Collections.swap(flippedList, k + 1, k + 2);

                            Collections.swap(timeFlipped, k + 1, k + 2);
                        }

                    } else if (plateSize == 384 && i % 2 == 1) { //handle quadrants  for 384 plates for odd rows
                        for (int k = 0; k + 3 < flippedList.size(); k += 4) {
                            Collections.swap(flippedList, k, k + 3);
                            Collections.swap(timeFlipped, k, k + 3);
                            Collections.swap(flippedList, k, k + 1);
                            Collections.swap(timeFlipped, k, k + 1);
                            Collections.swap(flippedList, k + 2, k + 3);
                            Collections.swap(timeFlipped, k + 2, k + 3);
                        }

                    }

                    if (i % 2 == 1 && plateSize == 96) {
                        flipListPairings(flippedList);
                        flipListPairings(timeFlipped);
                    } else if (i % 2 == 1 && plateSize == 384) { //for 384 well plates just reverse order for odd rows
                        Collections.reverse(flippedList);
                        Collections.reverse(timeFlipped);
                    }
                    totalList.addAll(flippedList);
                    totalTimeFlipped.addAll(timeFlipped);
                    break;
                }

            }
            // Replaces the points with the reordered rows, and points past numRows rows are not
            // carried over. Data from a single cell CSV file keeps its order.
            mSingleCellData.clear();
            mSingleCellData.addAll(totalList); //totalList now in proper order
        }
        if (NanoGUIModel.isDebug()) {
            LogManager.getLogger().debug("List After Flipping");
            displayListOfPoints(mSingleCellData, numCols);
        }
        //Write data to file
        for (int i = 0; i < pointGrouping.size() * 2; i++) {

            if (mSingleCellData.size() == i) {
                break; //break statement because size of mSingleCellData may be smaller than expected well count if data not fully processed
            }
            // Well names follow the reordered index, so each line's row and column depend on the
            // flips above.
            stream.write(this.convertToWellName(i) + ", ");
            stream.write(mSingleCellData.get(i).toString(getArrayOfParameterIndices()) + ", ");
            double timeDiff = 0;
            if (!fcsFacade.wasGeneratedFromSingleCellCSV()) {
                // Data from a single cell CSV file, and points past the end of the time list, get
                // 0.
                timeDiff = (i >= totalTimeFlipped.size()) ? 0 : totalTimeFlipped.get(i);
            }

            // Prints at most two decimals, e.g. 1.6 stays "1.6" and 1.666 prints "1.67".
            stream.write(new java.text.DecimalFormat("#.##", java.text.DecimalFormatSymbols.getInstance(Locale.US)).format(timeDiff) + ", ");

            stream.write(mSingleCellData.get(i).toString(new int[]{30}));//sort channel
            stream.write("\n");
        }

        stream.close();
        return stream.returnToStringBuilder();

    }

    /**
     * Excludes the four named columns by their original name. The same test picks the cells in
     * both Gen2 header rows.
     */
    private boolean isAChannelParameter(ParameterType parameterType) {
        return !parameterType.getOriginalName().equals("Width") && !parameterType.getOriginalName().equals("Time") && !parameterType.getOriginalName().equals("Determination") && !parameterType.getOriginalName().equals("Cell #");
    }

    /**
     * Returns the fixed point indices 0, 2, 3, 6 and 7, followed by the laser combo's fluorescent
     * channel indices, in that order.
     */
    private int[] getArrayOfParameterIndices() {
        int[] commonLaserParameterIndices = new int[]{0, 2, 3, 6, 7};

        int[] fluorescentChannels = fcsFacade.getLaserCombo().getFluorescentChannels();
        int[] arrayToReturn = new int[commonLaserParameterIndices.length + fluorescentChannels.length];
        System.arraycopy(commonLaserParameterIndices, 0, arrayToReturn, 0, commonLaserParameterIndices.length);
        System.arraycopy(fluorescentChannels, 0, arrayToReturn, commonLaserParameterIndices.length, fluorescentChannels.length);
        return arrayToReturn;
    }

    /**
     * Follows the same steps as createCSVFromDataGen2, but with a fixed parameter set and no
     * Selection line. Time comes from ps[10] rather than ps[1].
     */
    public String createCSVFromDataGen1(CombinedBuilderStreamWriter stream, boolean saveFileAndPrompts) {

        stream.write("Laser1, " + fcsFacade.getLaser1());
        stream.write("\n");
        stream.write("Laser2, " + fcsFacade.getLaser2());
        stream.write("\n");
        stream.write("PlateSize, " + fcsFacade.getSingleCellPlateSize());
        stream.write("\n");
        stream.write("Generation, " + fcsFacade.getGeneration());
        stream.write("\n");
        stream.write("\n");

        // Index 12 is headed with the trigger channel width, and the others take their names from
        // the laser combo's valid parameter names.
        final int[] SINGLE_CELL_PARAMS = {0, 1, 2, 3, 4, 12}; // Only included channels in single cell gating
        ArrayList<SingleCellPointGroupingGen1> pointGrouping = new ArrayList(); //will create groups of two points at a time, and gather relevant data

        stream.write("Well ID, ");

        for (int i = 0; i < SINGLE_CELL_PARAMS.length; i++) {
            if (SINGLE_CELL_PARAMS[i] == 12) {
                stream.write(mView.getTriggerChannelWidth() + ", ");
            } else {
                stream.write(fcsFacade.getLaserCombo().getValidParameterNames()[SINGLE_CELL_PARAMS[i]] + ", ");
            }
        }

        stream.write("Time In Well(ms), ");
        stream.write("Sort Channel");
        stream.write("\n");

        int numCols = 0, numRows = 0, numWells = 0; //total number of drops to be recorded in file
        String[] gateSplit = fcsFacade.getSingleCellSelection().split("/"); //split gate by different tabs

        for (int i = 0; i < gateSplit.length; i++) {
            String[] pointSplit = gateSplit[i].split(",");
            for (int j = 0; j < pointSplit.length; j++) {
                String[] rectanglePositions = pointSplit[j].split("_"); //split gate string into individual values for a rectangle

                int Cols = Integer.parseInt(rectanglePositions[3]) - (Integer.parseInt(rectanglePositions[1]) - 1);
                int Rows = Integer.parseInt(rectanglePositions[2]) - (Integer.parseInt(rectanglePositions[0]) - 1);
                numWells += Cols * Rows; //determine number of wells in the well selection gate
                if (i == 0 && j == 0) { //assumes a uniform rectangular plate selection
                    numCols = Integer.parseInt(rectanglePositions[3]) - (Integer.parseInt(rectanglePositions[1]) - 1);
                    numRows = Integer.parseInt(rectanglePositions[2]) - (Integer.parseInt(rectanglePositions[0]) - 1);
                }
            }

        }

        if (NanoGUIModel.isDebug()) {
            LogManager.getLogger().debug("Initial List");
            displayListOfPoints(mSingleCellData, numCols);
        }
        SingleCellPointGroupingGen1 ordinalPoint = null;
        List<ModifiedPoint> flippedList = new ArrayList(numCols); //temp list to hold values of current row during swapping
        List<ModifiedPoint> totalList = new ArrayList(numWells); //all swapped values
        ArrayList<Double> timeFlipped = new ArrayList(numCols); //temp time-list that corresponds to flippedList
        ArrayList<Double> totalTimeFlipped = new ArrayList(); //master time list that corresponds to totalList
        //if this is being run with the single cell generated CSV file then skip the shaving off of end points
        if (!fcsFacade.wasGeneratedFromSingleCellCSV()) {
            // Uses the same two-thirds front and one-third back split as the Gen2 builder.
            int numPullFromFront = (4 * mDeadVolumePackets) / 6;
            int numPullFromBack = (2 * mDeadVolumePackets) / 6;
            if (mSingleCellData.size() >= numWells + numPullFromBack + numPullFromFront) {  //make sure there are enough points for dead volume and well selection of each point
                //find ordinal stopping point
                if (numPullFromFront >= 2) {
                    ordinalPoint = new SingleCellPointGroupingGen1(mSingleCellData.get(numPullFromFront - 1), mSingleCellData.get(numPullFromFront - 2));
                }

                //first points
                List<ModifiedPoint> subList = mSingleCellData.subList(numPullFromFront, mSingleCellData.size() - numPullFromBack);
                mSingleCellData.retainAll(subList);//trim ends

            } //else only shave front off
            else if (mSingleCellData.size() >= numWells + numPullFromFront) {

                if (numPullFromFront >= 2) {
                    ordinalPoint = new SingleCellPointGroupingGen1(mSingleCellData.get(numPullFromFront - 2), mSingleCellData.get(numPullFromFront - 1));
                }

                //first points
                List<ModifiedPoint> subList = mSingleCellData.subList(numPullFromFront, mSingleCellData.size());
                mSingleCellData.retainAll(subList);//trim ends
            } else {
                stream.close(); // close file
                if (saveFileAndPrompts) {
                    HelperMethods.getInstance().JFXInformationDialogModal("Not Enough Points to calculate Plate File");
                }
                LOGGER.warn("Could not save Gen1 data to CSV: Not Enough Points to calculate Plate File.");
                return "";
            }
        }
        if (mSingleCellData.size() <= 1) { //close file if shaved list has 0 or 1 item in it to record
            stream.close(); // close file
            if (saveFileAndPrompts) {
                HelperMethods.getInstance().JFXInformationDialogModal("No Data To Record. Cancelling File Saving.");
            }
            LOGGER.warn("Could not save Gen1 data to CSV: No Data to Record.");
            return "";
        }
        if (ordinalPoint == null) {
            //no pair was found before the wells, so the first pair marks the start for time spacing
            ordinalPoint = new SingleCellPointGroupingGen1(mSingleCellData.get(0), mSingleCellData.get(1));

        }
        if (NanoGUIModel.isDebug()) {
            LogManager.getLogger().debug("List After Shaving");
            displayListOfPoints(mSingleCellData, numCols);
        }
        for (int i = 0; i < mSingleCellData.size() - 1; i += 2) { //Groups points into pairs in list
            pointGrouping.add(new SingleCellPointGroupingGen1(mSingleCellData.get(i), mSingleCellData.get(i + 1)));
        }

        List<SingleCellPointGroupingGen1> newGroupingOrder = new ArrayList(numWells / 2);//capacity is maximum possible needed

        //For loop places cells in the proper order by concatenating the lists rows from top to bottom
        for (int i = 0; i < numRows; i++) {
            if (pointGrouping.size() <= (i * (numCols) / 2) + ((numCols) / 2)) { // use this statement when size of the list is not big enough for number of cols or if the well selection is jagged
                newGroupingOrder.addAll(pointGrouping.subList((i * (numCols) / 2), pointGrouping.size()));
                break;
            }
            newGroupingOrder.addAll(pointGrouping.subList((i * (numCols) / 2), ((i * (numCols) / 2) + ((numCols) / 2))));//adds the cols starting at half because there are only half as many points as wells

        }
        pointGrouping.clear();
        pointGrouping.addAll(newGroupingOrder);//copy new grouping order back

        ArrayList<Double> timeDiffs = new ArrayList();
        for (int i = 0; i < pointGrouping.size() * 2; i++) { //compute time differences between points to be able to flip time array in the same order as main data list is flipped
            if (i != 0 && i != 1) { //skips first index
                timeDiffs.add(Math.abs(((pointGrouping.get(i / 2).getLastTime() * PowerUserSettingsFX.TIME_SCALE_FACTOR - pointGrouping.get((i / 2) - 1).getLastTime() * PowerUserSettingsFX.TIME_SCALE_FACTOR) / 1E06)) * 3.2);
            } else {
                timeDiffs.add(Math.abs(((pointGrouping.get(i / 2).getLastTime() * PowerUserSettingsFX.TIME_SCALE_FACTOR - ordinalPoint.getLastTime() * PowerUserSettingsFX.TIME_SCALE_FACTOR) / 1E06)) * 3.2);
            }
        }
        //fill totalList in proper order, row by row
        if (fcsFacade.wasGeneratedFromSingleCellCSV() == false) {
            int plateSize = 0;
            try {
                plateSize = Integer.parseInt(fcsFacade.getSingleCellPlateSize());
            } catch (NumberFormatException ex) {
                plateSize = mView.getSingleCellSettings().getSizeOfPlate();
            }
            for (int i = 0; i < numRows; i++) { //for each row, concatenate the row in a forward or backward order depending on row
                flippedList.clear();
                timeFlipped.clear();
                if (mSingleCellData.size() > (i * numCols) + numCols) {
                    flippedList.addAll(mSingleCellData.subList((i * numCols), (i * numCols) + numCols));

                    timeFlipped.addAll(timeDiffs.subList((i * numCols), (i * numCols) + numCols));

                    if (plateSize == 384 && i % 2 == 0) { //handle quadrants  for 384 plates for even rows
                        for (int k = 0; k + 2 < flippedList.size(); k += 4) {
                            Collections.swap(flippedList, k + 1, k + 2);

                            Collections.swap(timeFlipped, k + 1, k + 2);
                        }

                    } else if (plateSize == 384 && i % 2 == 1) { //handle quadrants  for 384 plates for odd rows
                        // Uses the same a b c d to b d a c regrouping as the Gen2 builder,
                        // reversed below.
                        for (int k = 0; k + 3 < flippedList.size(); k += 4) {
                            Collections.swap(flippedList, k, k + 3);
                            Collections.swap(timeFlipped, k, k + 3);
                            Collections.swap(flippedList, k, k + 1);

                            Collections.swap(timeFlipped, k, k + 1);
                            Collections.swap(flippedList, k + 2, k + 3);
                            Collections.swap(timeFlipped, k + 2, k + 3);
                        }

                    }
                    if (i % 2 == 1 && plateSize == 96) {
                        flipListPairings(flippedList);
                        flipListPairings(timeFlipped);
                    } else if (i % 2 == 1 && plateSize == 384) { //for 384 well plates just reverse order for odd rows
                        Collections.reverse(flippedList);
                        Collections.reverse(timeFlipped);
                    }
                    totalList.addAll(flippedList);//add row to total
                    totalTimeFlipped.addAll(timeFlipped);
                } else {
                    flippedList.addAll(mSingleCellData.subList((i * numCols), mSingleCellData.size()));//add last points (not a full row)
                    timeFlipped.addAll(timeDiffs.subList((i * numCols), timeDiffs.size()));
                    if (plateSize == 384 && i % 2 == 0) { //handle quadrants  for 384 plates for even rows
                        for (int k = 0; k + 2 < flippedList.size(); k += 4) {
                            Collections.swap(flippedList, k + 1, k + 2);

                            Collections.swap(timeFlipped, k + 1, k + 2);
                        }

                    } else if (plateSize == 384 && i % 2 == 1) { //handle quadrants  for 384 plates for odd rows
                        for (int k = 0; k + 3 < flippedList.size(); k += 4) {
                            Collections.swap(flippedList, k, k + 3);
                            Collections.swap(timeFlipped, k, k + 3);
                            Collections.swap(flippedList, k, k + 1);
                            Collections.swap(timeFlipped, k, k + 1);
                            Collections.swap(flippedList, k + 2, k + 3);
                            Collections.swap(timeFlipped, k + 2, k + 3);
                        }

                    }

                    if (i % 2 == 1 && plateSize == 96) {
                        flipListPairings(flippedList);
                        flipListPairings(timeFlipped);
                    } else if (i % 2 == 1 && plateSize == 384) { //for 384 well plates just reverse order for odd rows
                        Collections.reverse(flippedList);
                        Collections.reverse(timeFlipped);
                    }
                    totalList.addAll(flippedList);
                    totalTimeFlipped.addAll(timeFlipped);
                    break;
                }

            }

            mSingleCellData.clear();
            mSingleCellData.addAll(totalList); //totalList now in proper order
        }
        if (NanoGUIModel.isDebug()) {
            LogManager.getLogger().debug("List After Flipping");
            displayListOfPoints(mSingleCellData, numCols);
        }
        //Write data to file
        for (int i = 0; i < pointGrouping.size() * 2; i++) {
            if (mSingleCellData.size() == i) {
                break; //break statement because size of mSingleCellData may be smaller than expected well count if data not fully processed
            }
            stream.write(this.convertToWellName(i) + ", ");
            stream.write(mSingleCellData.get(i).toString(SINGLE_CELL_PARAMS) + ", ");
            double timeDiff = 0;
            if (!fcsFacade.wasGeneratedFromSingleCellCSV()) {
                timeDiff = (i >= totalTimeFlipped.size()) ? 0 : totalTimeFlipped.get(i);
            }

            stream.write(new java.text.DecimalFormat("#.##", java.text.DecimalFormatSymbols.getInstance(Locale.US)).format(timeDiff) + ", ");

            stream.write(mSingleCellData.get(i).toString(new int[]{11}));
            stream.write("\n");
        }

        stream.close();
        return stream.returnToStringBuilder();
    }

    /**
     * Reverses the order of pairs while keeping each pair's own order. It takes a raw List so the
     * same permutation can be applied to points and to their times. For example, 12 entries
     * p0..p11 become p10 p11 p8 p9 p6 p7 p4 p5 p2 p3 p0 p1. Lists of 2 or fewer entries are left
     * as they are.
     */
    private void flipListPairings(List pseudoDataList) { //swaps the entries s.t. the order is flipped in pairs of 2. Needs to work on generic lists because timeDiffs and mSingleCellData is flipped
        int k = pseudoDataList.size() - 2;
        if (pseudoDataList.size() > 2) {
            for (int i = 0; i < pseudoDataList.size() / 2; i++) {
                if (i % 2 == 0 && i != 0) {
                    k -= 4;
                }
                Collections.swap(pseudoDataList, i, i + k);
            }
        }
    }

    /**
     * Converts any integer to nominal well name
     *
     * @param number
     * the any positive whole number
     * @return a string that represents a well name
     */
    private String convertToWellName(int number) {
        String firstGate = fcsFacade.getSingleCellSelection().split("/")[0];//will take first array from gate selection and work off of that
        String firstPoint = firstGate.split(",")[0]; // first rectangle of the first gate
        String[] split = firstPoint.split("_");
        int[] indexes = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            indexes[i] = Integer.parseInt(split[i]);
        }

        int numCols = indexes[3] - (indexes[1] - 1);

        // Row and column come from the first rectangle only. The index divided by the width gives
        // the row, and the remainder gives the column, both offset by the rectangle's start. For
        // example, with "1_1_8_12", index 13 gives row 1 and column 2, which is "B2".
        int rowPos = (number / numCols) + (indexes[0] - 1);

        int colPos = (number % numCols) + (indexes[1]);

        // 65 is 'A', so row 0 maps to the letter A.
        int alpha = 65 + rowPos;
        return String.valueOf((char) alpha) + colPos;
    }

    /**
     * Logs ps[10] of each point, numCols to a line, so numCols must be positive.
     */
    private void displayListOfPoints(ArrayList<ModifiedPoint> list, int numCols) {
        final StringBuilder stringBuilder = new StringBuilder();
        // The formatter appends into the string builder, which is logged afterwards

        try (final Formatter formatter = new Formatter(stringBuilder, Locale.US)) {
            LogManager.getLogger().debug("SingleCell Total points: " + Integer.toString(list.size()));

            for (int i = 0; i < list.size(); i++) {
                if (i % numCols == 0) {
                    stringBuilder.append(System.lineSeparator());
                    stringBuilder.append("Row ");
                    stringBuilder.append((i / numCols) + 1);
                    stringBuilder.append(": ");
                }

                formatter.format("%-15s ", list.get(i).ps[10]);
            }
        }
        LogManager.getLogger().debug(stringBuilder.toString());
    }

    /**
     * Pair of points for one droplet of Gen2 data.
     *
     */
    class SingleCellPointGroupingGen2 {

        private ModifiedPoint[] group;

        public SingleCellPointGroupingGen2(ModifiedPoint firstPoint, ModifiedPoint secondPoint) {
            group = new ModifiedPoint[2];
            group[0] = firstPoint;
            group[1] = secondPoint;
        }

        public int getLastTime() {
            // Returns the later of the two points' ps[1] values, so the order of the pair does not
            // matter.
            return Math.max(group[1].ps[1], group[0].ps[1]);
        }
    }

    /**
     * Pair of points for one droplet of Gen1 data.
     *
     */
    class SingleCellPointGroupingGen1 {

        private ModifiedPoint[] group;

        public SingleCellPointGroupingGen1(ModifiedPoint firstPoint, ModifiedPoint secondPoint) {
            group = new ModifiedPoint[2];
            group[0] = firstPoint;
            group[1] = secondPoint;
        }

        public int getLastTime() {
            // Returns the later of the two points' ps[10] values, so the order of the pair does
            // not matter.
            return Math.max(group[1].ps[10], group[0].ps[10]);
        }
    }

}
