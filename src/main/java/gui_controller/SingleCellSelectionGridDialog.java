/*
 * Shows a modal JavaFX dialog where the user picks a plate specification, a rectangular block of
 * wells and the dispensing options: prefill volume, cells per well, optional focusing wells and
 * sorting speed. The constructor loads the FXML layout, lists the plate-spec XML files, restores
 * the choices saved in SingleCellSettings and wires every control. Picking a plate name makes
 * SelectPlateTypeListener unmarshal that spec and rebuild the button grid. A block is chosen by
 * two clicks on opposite corners. wellGroupTypeGrid holds each well's NONE/SELECTED/FOCUSED state,
 * kept in step with the button style classes in mButtonGrid. Callers run showDialog, which blocks
 * until the dialog closes, then read getSuccessfulClosing and the getters.
 */
package gui_controller;

import com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.WellType;
import com.sun.javafx.application.PlatformImpl;

import data.structure.SingleCellPlateSpecsJAXB;
import data.structure.SingleCellSettings;

import gui.HelperMethods;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Pair;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import model.N1DeviceSpecification;

import n1.WellGroupType;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.UtilityMethods;

public class SingleCellSelectionGridDialog {
    private static final Logger log = LogManager.getLogger(SingleCellSelectionGridDialog.class);
    /**
     * Inclusive bounds for cells per well. The focus-lost clamp and the red-text decorator both
     * use them.
     */
    private static final int CELLS_PER_WELL_MIN_VALUE = 1;
    private static final int CELLS_PER_WELL_MAX_VALUE = 100;
    /**
     * Accepts only unsigned digit strings, so text such as "-3", " 5" or "2.5" counts as invalid.
     */
    private static final String CELLS_PER_WELL_REGEX = "[0-9]+";

    /**
     * Container that gets mGrid each time a plate is loaded. The plate listener empties it and
     * then adds the rebuilt grid back.
     */
    @FXML
    private Pane AnchorPane;
    @FXML
    private Button clearButton;
    @FXML
    private Button mApplyButton;
    @FXML
    private GridPane mGrid;
    @FXML
    private CheckBox mPlateAnalysisOnCheckBox;
    @FXML
    private TextField mPrefillVolumeField;
    @FXML
    private ComboBox<String> mSelectablePlateNamesBox;
    @FXML
    private ComboBox<String> mSpeedSelectionBox;
    @FXML
    private TextField numCellsPerWell;
    @FXML
    private Text numOfCellsText;
    @FXML
    private Text plateSpeedText;
    @FXML
    private Text prefillText;
    @FXML
    private Text selectPlateText;
    @FXML
    private AnchorPane TopAnchorPane;
    /**
     * Created on the JavaFX thread inside init, so it is non-null once the constructor's first
     * call returns.
     */
    Stage dialog;
    private VBox pane;

    /**
     * Well buttons indexed [row][column], the same shape as wellGroupTypeGrid. It stays null until
     * a plate spec has loaded.
     */
    private Button[][] mButtonGrid;

    /**
     * Prompt shown when plate analysis is switched on. Its answer is copied into
     * mNumCellPerAnalysisWell only if it lies in 1..100.
     */
    private TextInputDialog mCellsPerAnalysisWellDialog;
    private TextField mNumCellPerAnalysisWell;
    /**
     * Added to TopAnchorPane only while a PCR plate is loaded and PCR dispensing is available, so
     * getSidewallDispensing checks membership as well as the tick.
     */
    private CheckBox sideWallDispensingCheckBox = new CheckBox("sidewall-dispensing");
    private List<File> mFileList;
    /**
     * Null until a plate XML unmarshals, and reset to null on a parse failure or a refused
     * 384-well plate. The Apply handler and most getters test it.
     */
    private SingleCellPlateSpecsJAXB mLoadedFile;
    /**
     * Set only by the Apply handler after the volume check passes.
     */
    private boolean mApplySelected;
    private int mRowCount;
    private int mColCount;
    /**
     * Holds the first corner of a two-click group selection. It is empty when no click is pending.
     */
    private Optional<Point> selectedPoint = Optional.empty();
    /**
     * Per-well state in [row][column] order. Its size is set from the saved plate size and then
     * replaced whenever a plate spec loads.
     */
    private WellGroupType wellGroupTypeGrid[][];

    /**
     * One-based "a_b_c_d" corner string built by convertPointsToString, or empty after a reset.
     */
    private String selectedWellGroupString;
    /**
     * Zero-based "row_col/row_col" pair naming the two focusing wells, or empty when there are
     * none.
     */
    private String focusingWellsString;
    /**
     * Builds and wires the whole dialog from the saved settings. The dialog is not shown until
     * showDialog is called.
     */
    public SingleCellSelectionGridDialog(SingleCellSettings settings) {
        // Must run first: it creates the Stage and lets FXMLLoader inject the @FXML controls that
        // every later step uses.
        init();
        
        dialog.setTitle("Select 2 Wells");
        dialog.setAlwaysOnTop(true);
        dialog.getIcons().add(new Image("images/Icon.png"));

        dialog.setResizable(false);
        dialog.initModality(Modality.APPLICATION_MODAL);
        
        // A saved size of 96 gives 8 x 12; any other size gives 16 x 24. These sizes stand until a
        // plate spec loads and the listener replaces them.
        mRowCount = settings.getSizeOfPlate() == 96 ? 8 : 16;
        mColCount = settings.getSizeOfPlate() == 96 ? 12 : 24;

        wellGroupTypeGrid = new WellGroupType[mRowCount][mColCount];
        for (WellGroupType[] row: wellGroupTypeGrid) {
            Arrays.fill(row, WellGroupType.NONE);
        }
        focusingWellsString = "";
        mNumCellPerAnalysisWell = new TextField(String.valueOf(settings.getCellsPerAnalysisWell()));
        
        // Replaces the FXML-injected grid with a fixed-size GridPane. This new object is the one
        // the plate listener fills and attaches to AnchorPane.
        mGrid = new GridPane();
        mGrid.setMinSize(1400, 800);
        mGrid.setMaxSize(1400, 800);
        mGrid.setHgap(3);
        mGrid.setVgap(3);
        mGrid.setPadding(new Insets(10, 10 , 10, 70));

        numCellsPerWell.setText(String.valueOf(settings.getCellsPerWell()));
        // Only recolours the text while typing. The focus listener below is what corrects the
        // value.
        addValueDecorator(numCellsPerWell, CELLS_PER_WELL_MIN_VALUE, CELLS_PER_WELL_MAX_VALUE);
        // When focus leaves the field, text that is not digits reverts to the saved value, and
        // numbers out of range snap to the nearest bound. For example "abc" gives the saved value,
        // "0" gives "1" and "250" gives "100".
        numCellsPerWell.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (!newValue) {
                String currentText = numCellsPerWell.getText();
                if (!currentText.matches(CELLS_PER_WELL_REGEX)) {
                    numCellsPerWell.setText(String.valueOf(settings.getCellsPerWell()));
                } else if (Long.parseLong(currentText) < CELLS_PER_WELL_MIN_VALUE) {
                    numCellsPerWell.setText(Long.toString(CELLS_PER_WELL_MIN_VALUE));
                } else if (Long.parseLong(currentText) > CELLS_PER_WELL_MAX_VALUE) {
                    numCellsPerWell.setText(Long.toString(CELLS_PER_WELL_MAX_VALUE));
                }
            }
        });
        mNumCellPerAnalysisWell.setText(String.valueOf(settings.getCellsPerAnalysisWell()));
        mPlateAnalysisOnCheckBox.setSelected(settings.getPlateAnalysisMode());
        // The prompt starts with the saved analysis-well count as its default answer.
        mCellsPerAnalysisWellDialog = new TextInputDialog(mNumCellPerAnalysisWell.getText());
        mCellsPerAnalysisWellDialog.setTitle("Cells Per focusing wells");
        mCellsPerAnalysisWellDialog.setHeaderText(null);
        mCellsPerAnalysisWellDialog.setGraphic(new ImageView(new Image("images/microWolf.png")));
        // The prompt's own window gets the icon and always-on-top, so it is not hidden behind this
        // always-on-top dialog.
        Stage stage = (Stage) mCellsPerAnalysisWellDialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image("images/microWolf.png"));
        stage.setAlwaysOnTop(true);
        mCellsPerAnalysisWellDialog.setContentText("Cells Per focusing wells (1-100)");
        
        // Ticking the box asks for cells per focusing well. Cancelling the prompt unticks the box
        // again. Unticking leads to colorSelectedAnalysisWells(false), which turns any focusing
        // wells back into plain selected wells.
        mPlateAnalysisOnCheckBox.setOnAction(event -> {
            if(mPlateAnalysisOnCheckBox.isSelected()){
                Optional<String> result = mCellsPerAnalysisWellDialog.showAndWait();
                if (result.isPresent()){
                    String value = result.get();
                    String oldValue = mNumCellPerAnalysisWell.getText();
                    try{
                        // For example "150" or "0" keeps the old value, "12" replaces it, and
                        // non-numeric text is logged and keeps the old value.
                        if(Integer.parseInt(value)>=1 && Integer.parseInt(value)<=100){
                            mNumCellPerAnalysisWell.setText(value);
                        }else{
                            mNumCellPerAnalysisWell.setText(oldValue);
                        }
                    }catch(NumberFormatException ex){
                        log.error("Updating number of cells per analysis well", ex);
                        mNumCellPerAnalysisWell.setText(oldValue);
                    }

                    if(value.equals("")){
                        mNumCellPerAnalysisWell.setText(oldValue);
                    }

                    // Focusing wells are placed only inside an existing group, because the bounds
                    // helpers assume at least one non-NONE well.
                    if(wellsSelectedOnPlate()) {
                        automaticallySelectFocusingWells();
                    }
                }else {
                    mPlateAnalysisOnCheckBox.setSelected(false);
                }
                colorSelectedAnalysisWells(mPlateAnalysisOnCheckBox.isSelected());
            }else {
                colorSelectedAnalysisWells(mPlateAnalysisOnCheckBox.isSelected());
            }
        });

        // The speed box offers one entry. getSingleCellSpeedSetting maps the selected index back
        // to an enum ordinal, so the item order has to follow the enum order.
        String standardFeature[] = new String[]{SingleCellSettings.SingleCellSpeedSettings.STANDARD.toString()};
        mSpeedSelectionBox.getItems().addAll(standardFeature);

        mSpeedSelectionBox.getSelectionModel().select(settings.getSortingSpeed().ordinal());
        clearButton.setOnAction(event -> clear());

        mApplyButton.setDisable(true);
        // Apply needs a loaded plate. It builds a throwaway settings object holding only this
        // dialog's plate size, well type and prefill, so the remaining-volume check uses the
        // current choices.
        mApplyButton.setOnAction(event -> {
            if(mLoadedFile == null){
                HelperMethods.getInstance().JFXInformationDialogOnTop("Must Select Valid Well Format For Single Cell", "");  
                return;
            }
            SingleCellSettings tempSettings = new SingleCellSettings();
            tempSettings.setSizeOfPlate(getPlateSize());
            tempSettings.setWellType(getWellType());
            tempSettings.setPrefillVolumeUL(getPrefillVolume());
            float sheathFlowRate = 160;
            float sampleFlowRate = 24;
            // (24 + 160) * 5 / 16 / 60 = 920 / 16 / 60, about 0.958. With a dispensing delay of 10
            // this requires a remaining volume of at least about 9.58.
            double volumePerSecond = (sampleFlowRate + sheathFlowRate) * 5 / 16 / 60;
            if (tempSettings.getRemainingWellVolume() < volumePerSecond * settings.getDispensingDelay()) {
                HelperMethods.getInstance().JFXInformationDialogOnTop("Well Volume Added too high for plates Volume Dimensions.", "");
            } else {
                mApplySelected = true;
                closeDialog();
            }
        });

        // Creates the spec folder when absent, so the listing below has a directory to read.
        File plateSpecsFolderCheck = new File("files/PlateSpecs/");
        if(!plateSpecsFolderCheck.exists()) {
            plateSpecsFolderCheck.mkdir();
        }
        // The suffix match is case-sensitive: "plate.XML" is listed, but "plate.xml" is not.
        mFileList = Arrays.asList(plateSpecsFolderCheck.listFiles((dir, name) -> name.endsWith(".XML")));
        for (File file : mFileList) {
            // On hardware where isN1Pleb is true, names containing "384" are left out. Other
            // hardware lists every file.
            if(!settings.getN1HardwareSpec().isN1Pleb()) {
                mSelectablePlateNamesBox.getItems().add(FilenameUtils.removeExtension(file.getName()));
            }else {
                if(!file.getName().contains("384")) {
                    mSelectablePlateNamesBox.getItems().add(FilenameUtils.removeExtension(file.getName()));
                }
            }
        }

        mPrefillVolumeField.setText("200");
        // Registered before any preselection, so the select calls below load the spec and build
        // mButtonGrid at once.
        mSelectablePlateNamesBox.getSelectionModel().selectedItemProperty().addListener(new SelectPlateTypeListener(settings));
        // Default prefill from the saved grid size. A plate load overwrites it with its own
        // default, and a restored selection overwrites it again.
        if(mRowCount == 8){
            mPrefillVolumeField.setText("200");
        } else {
            mPrefillVolumeField.setText("40");
        }
        // Restores the saved plate. select runs the listener right away, which clears and rebuilds
        // the grid. Only after that are the saved prefill, sidewall tick, group and focusing wells
        // applied, so they are not wiped.
        if (settings.getSelectablePlateName()!=null) {
            for (File file: mFileList) {
                if(FilenameUtils.removeExtension(file.getName()).equals(settings.getSelectablePlateName())){
                    mSelectablePlateNamesBox.getSelectionModel().select(settings.getSelectablePlateName());
                    mPrefillVolumeField.setText(String.valueOf((int)settings.getPrefillVolume()));
                    if(file.getName().contains("PCR")){
                        sideWallDispensingCheckBox.setVisible(true);
                        sideWallDispensingCheckBox.setSelected(settings.isPCRDispensingMode());
                    } else {
                        // A saved plate whose file name lacks "PCR" turns PCR dispensing off in
                        // the shared settings object.
                        settings.setPCRDispensingMode(false);
                    }
                    setSelectionFromPrevious(settings);
                    // setSelectionFromPrevious paints focusing wells gray, so they are recoloured
                    // here when analysis mode was saved on.
                    if(settings.getPlateAnalysisMode()){
                        mPlateAnalysisOnCheckBox.setSelected(settings.getPlateAnalysisMode());
                        focusingWellsString = settings.getFocusingWell();
                        colorSelectedAnalysisWells(mPlateAnalysisOnCheckBox.isSelected());
                    }
                }
            }
            // Apply is enabled whenever a saved plate name exists, whether or not a file matched
            // it.
            mApplyButton.setDisable(false);
        } else if (mSelectablePlateNamesBox.getItems().size() >= 1) {
            // With no saved plate, the first listed plate is selected later on the FX thread,
            // which loads it through the listener.
            HelperMethods.runLater(() -> {
                mSelectablePlateNamesBox.getSelectionModel().select(0);
            });
        }
        pane.requestLayout();
    }
    
    /**
     * Adds a purely visual check: while the text is invalid or outside [minValue, maxValue] it is
     * drawn red, otherwise black. The text itself is never changed.
     */
    private void addValueDecorator(TextField textField, long minValue, long maxValue) {
        textField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            boolean problemValue = !newValue.matches(CELLS_PER_WELL_REGEX)
                || Long.parseLong(newValue) < minValue 
                || Long.parseLong(newValue) > maxValue;
            String color = problemValue ? "red" : "black"; 
            textField.setStyle("-fx-text-inner-color:" + color + ";");
        });
    }

    /**
     * Drops the previous focusing pair, then places two focusing wells on the last selected row.
     * With an even row count they sit at the left edge of the group, and with an odd count at the
     * right edge. On 384-well plates the pair is two columns apart, on 96-well plates adjacent.
     * For example, on a 96 plate with rows 0-3 and columns 2-5 this gives "3_2/3_3", while rows
     * 0-2 give "2_4/2_5".
     */
    private void automaticallySelectFocusingWells() {
        clearFocusingWells();
        Pair selectionMinMaxRowBounds = findRowBoundsInSelectedWellArray();
        int largestRow = (int)selectionMinMaxRowBounds.getValue();
        int numRows = (int)selectionMinMaxRowBounds.getValue() - (int)selectionMinMaxRowBounds.getKey() + 1;
        boolean isEvenNumRowsSelected = numRows % 2 == 0;
        boolean isPlateSize384 = (this.mRowCount == 16) && (this.mColCount == 24);
        int focusWellStartColumn, focusWellEndColumn;
        Pair selectionMinMaxColumnBounds = findColumnBoundsInSelectedWellArray();
        if (isEvenNumRowsSelected) {
            focusWellStartColumn = (int)selectionMinMaxColumnBounds.getKey();
            focusWellEndColumn = isPlateSize384 ? focusWellStartColumn + 2 : focusWellStartColumn + 1;
        } else  {
            focusWellEndColumn = (int)selectionMinMaxColumnBounds.getValue();
            focusWellStartColumn = isPlateSize384 ? focusWellEndColumn - 2 : focusWellEndColumn - 1;
        }
        focusingWellsString = makeFocusedWell(largestRow, focusWellStartColumn, largestRow, focusWellEndColumn);
    }

    /**
     * Returns (min, max) of the rows holding any non-NONE well. With no such well it returns
     * (Integer.MAX_VALUE, 0).
     */
    private Pair<Integer, Integer> findRowBoundsInSelectedWellArray() {
        int maxRow = 0;
        int minRow = Integer.MAX_VALUE;
        for (int i = 0; i < this.wellGroupTypeGrid.length; i++) {
            for(int j = 0; j < this.wellGroupTypeGrid[0].length; j++) {
                if (this.wellGroupTypeGrid[i][j] != WellGroupType.NONE) {
                    if (maxRow < i) {maxRow = i;}
                    if (minRow > i) {minRow = i;}
                    // One hit is enough to count the row, so the rest of that row is skipped.
                    break;
                }
            }
        }
        return new Pair(minRow, maxRow);
    }

    /**
     * Scans every well, since any row may hold the extreme columns. With no such well it returns
     * (Integer.MAX_VALUE, 0).
     */
    private Pair<Integer, Integer> findColumnBoundsInSelectedWellArray() {
        int minColumn = Integer.MAX_VALUE;
        int maxColumn = 0;
        for(int i = 0; i < this.wellGroupTypeGrid.length; i++) {
            for(int j = 0; j < this.wellGroupTypeGrid[0].length; j++) {
                if (this.wellGroupTypeGrid[i][j] != WellGroupType.NONE) {
                    if (maxColumn < j) {maxColumn = j;}
                    if (minColumn > j) {minColumn = j;}
                }
            }
        }
        return new Pair(minColumn, maxColumn);
    }

    /**
     * Unticks plate analysis and empties the whole selection. Used by the Clear button and before
     * each plate load.
     */
    private void clear() {
        mPlateAnalysisOnCheckBox.setSelected(false);
        resetWellGrid();
    }

    /**
     * Turns the two focusing wells back into green SELECTED wells and empties focusingWellsString.
     * It does nothing when the string is already empty.
     */
    private void clearFocusingWells(){
        if(!focusingWellsString.equals("")){
            // Expects "row_col/row_col" with zero-based indices that fit the current mButtonGrid.
            String[] twoPoint = focusingWellsString.split("/");
            String[] firstPoint = twoPoint[0].split("_");
            String[] secondPoint = twoPoint[1].split("_");
            int[] firstFocusedPoint = new int[2];
            int[] secondFocusedPoint = new int[2];
            for(int i = 0; i < 2; i++) {
                firstFocusedPoint[i] = Integer.parseInt(firstPoint[i]);
                secondFocusedPoint[i] = Integer.parseInt(secondPoint[i]);
            }
            //retrieve graphical grid color back to group selected color
            mButtonGrid[firstFocusedPoint[0]][firstFocusedPoint[1]].getStyleClass().clear();
            mButtonGrid[firstFocusedPoint[0]][firstFocusedPoint[1]].getStyleClass().add("greenButton");
            //backend conversion back to selected well type
            wellGroupTypeGrid[firstFocusedPoint[0]][firstFocusedPoint[1]] = WellGroupType.SELECTED;

            mButtonGrid[secondFocusedPoint[0]][secondFocusedPoint[1]].getStyleClass().clear();
            mButtonGrid[secondFocusedPoint[0]][secondFocusedPoint[1]].getStyleClass().add("greenButton");
            wellGroupTypeGrid[secondFocusedPoint[0]][secondFocusedPoint[1]] = WellGroupType.SELECTED;
            focusingWellsString = "";
        }
    }
    
    /**
     * Closing is queued on the FX thread, which lets the showAndWait in showDialog return.
     */
    public void closeDialog() {
        Platform.runLater(() -> dialog.close());
    }

    /**
     * Paints the focusing pair with the focusedButton style and marks it FOCUSED. When focusing is
     * disabled it reverts the pair straight away, so the net effect is clearFocusingWells.
     */
    private void colorSelectedAnalysisWells(boolean focusingWellsEnabled){
        if(!focusingWellsString.equals("")){
            String[] twoPoint = focusingWellsString.split("/");
            String[] firstPoint = twoPoint[0].split("_");
            String[] secondPoint = twoPoint[1].split("_");
            int[] firstFocusedPoint = new int[2];
            int[] secondFocusedPoint = new int[2];
            for(int i = 0; i < 2; i++) {                        
                firstFocusedPoint[i] = Integer.parseInt(firstPoint[i]);
                secondFocusedPoint[i] = Integer.parseInt(secondPoint[i]);
            }
            mButtonGrid[firstFocusedPoint[0]][firstFocusedPoint[1]].getStyleClass().clear();
            mButtonGrid[firstFocusedPoint[0]][firstFocusedPoint[1]].getStyleClass().add("focusedButton");
            wellGroupTypeGrid[firstFocusedPoint[0]][firstFocusedPoint[1]] = WellGroupType.FOCUSED;

            mButtonGrid[secondFocusedPoint[0]][secondFocusedPoint[1]].getStyleClass().clear();
            mButtonGrid[secondFocusedPoint[0]][secondFocusedPoint[1]].getStyleClass().add("focusedButton");
            wellGroupTypeGrid[secondFocusedPoint[0]][secondFocusedPoint[1]] = WellGroupType.FOCUSED;
        }

        if(!focusingWellsEnabled){
            clearFocusingWells();
        }
    }

    /**
     * Produces "minX+1_minY+1_maxX+1_maxY+1". The points here come from button clicks as (row,
     * column), so the string is startRow_startCol_endRow_endCol. For example (3,5) and (0,2) give
     * "1_3_4_6".
     */
    private String convertPointsToString(Point point, Point secondPoint) {
        //one-index based for output data format
        int oneBasedStartColumn = Math.min(point.x, secondPoint.x) + 1;
        int oneBasedEndColumn = Math.max(point.x, secondPoint.x) + 1;
        int oneBasedStartRow = Math.min(point.y, secondPoint.y) + 1;
        int oneBasedEndRow = Math.max(point.y, secondPoint.y) + 1;
        return String.format("%d_%d_%d_%d", oneBasedStartColumn, oneBasedStartRow,
                oneBasedEndColumn, oneBasedEndRow);
    }

    /**
     * The stylesheet attached here is where the well style classes such as grayButton,
     * greenButton, redButton and focusedButton are resolved.
     */
    public void createScene() {       
            Scene scene = new Scene(pane);
            pane.getStylesheets().add("/css/SingleCellSelectionGrid.css");
            dialog.setScene(scene);
    }  
    
    public int getAnalysisCellsPerWell(){
        // Integer.parseInt throws NumberFormatException if the field does not hold an integer.
        return Integer.parseInt(mNumCellPerAnalysisWell.getText());
    }

    public int getCellsPerWell() {
        // Reads the field as it stands. The 1..100 clamp is applied only when the field loses
        // focus.
        return Integer.parseInt(numCellsPerWell.getText());
    }

    public int getColumnCount() {
        return mColCount;
    }
    
    /**
     * Returns 0 when no plate spec is loaded.
     */
    public double getZPlateHeightOffsestSelected() {
        if(mLoadedFile == null){
            log.info("SingleCellSelectionGridDialog, loadedFile = null, returning plate height offset = 0");
            return 0;
        }else{
            return mLoadedFile.getPlateHeightOffset();
        }
    }

    public String getFocusingWell(){
        return focusingWellsString;
    }

    public String getSelectedWellGroupString() {
        return selectedWellGroupString;
    }

    /**
     * Only one group can be selected, so the count is 0 for an empty selection string and 1
     * otherwise.
     */
    public int getNumberOfGroups() {
        return "".equals(selectedWellGroupString) ? 0:1;
    }

    public boolean getPlateAnalysisOn(){
        return mPlateAnalysisOnCheckBox.isSelected();
    }

    /**
     * Falls back to 96 when no plate spec is loaded.
     */
    public int getPlateSize(){
        if(mLoadedFile != null) {
            return mLoadedFile.getPlateSize();
        }
        return 96;
    }

    /**
     * Returns 0 after logging when the prefill text is not a number.
     */
    public double getPrefillVolume() {
        try {
            return Double.parseDouble(mPrefillVolumeField.getText());
        } catch (NumberFormatException ex) {
            log.error("error parsing prefill volume field", ex);
        }
        return 0;
    }

    public int getRowCount() {
        return mRowCount;
    }

    public String getSelectablePlateName() {
        return mSelectablePlateNamesBox.getSelectionModel().getSelectedItem();
    }
    
    public WellGroupType[][] getWellGroupTypeGrid() {
        return wellGroupTypeGrid;
    }

    public boolean getSidewallDispensing() {
        // True only while the checkbox is part of the top bar, which happens only for PCR plates
        // with PCR dispensing available, and is ticked.
        if (TopAnchorPane.getChildren().contains(sideWallDispensingCheckBox) && sideWallDispensingCheckBox.isSelected()) {
            return true;
        }
        return false;
    }
    
    public SingleCellSettings.SingleCellSpeedSettings getSingleCellSpeedSetting() {
        // The combo index is used as the enum ordinal.
        return SingleCellSettings.SingleCellSpeedSettings.values()[mSpeedSelectionBox.getSelectionModel().getSelectedIndex()];
    }

    public boolean getSuccessfulClosing() {
        return mApplySelected;
    }

    public WellType getWellType() {
        // Matches the spec's plate type against each constant's toString. If no plate is loaded or
        // nothing matches, it returns FLAT_BOTTOM.
        if(mLoadedFile!=null){
            for(WellType type: WellType.values()){
                if(type.toString().equals(mLoadedFile.getPlateType())){
                    return type;
                }
            }
        }
        return WellType.FLAT_BOTTOM;
    }

    /**
     * Paints every well in the bounding box of the given corners. Point.x is read as the row and
     * Point.y as the column, matching how the buttons build their points.
     */
    private void highlightAllGroupWells(String buttonStyle, Point... wellGroupCornerLocations) {
        int groupMinRow = Integer.MAX_VALUE;
        int groupMaxRow = 0;
        int groupMinColumn = Integer.MAX_VALUE;
        int groupMaxColumn = 0;

        for (Point cornerPoint : wellGroupCornerLocations) {
            if (cornerPoint.y < groupMinColumn) {
                groupMinColumn = cornerPoint.y;
            }
            if (cornerPoint.y > groupMaxColumn) {
                groupMaxColumn = cornerPoint.y;
            }
            if (cornerPoint.x < groupMinRow) {
                groupMinRow = cornerPoint.x;
            }
            if (cornerPoint.x > groupMaxRow) {
                groupMaxRow = cornerPoint.x;
            }
        }
        for (int row = groupMinRow; row <= groupMaxRow; row++) {
            for (int col = groupMinColumn; col <= groupMaxColumn; col++) {
                highlightWell(new Point(row, col), buttonStyle);
            }
        }
    }

    /**
     * Replaces all style classes of one button, so only the given style is left on it.
     */
    private void highlightWell(Point well, String buttonStyle) {
        Button wellGridButton = mButtonGrid[well.x][well.y];
        wellGridButton.getStyleClass().clear();
        wellGridButton.getStyleClass().add(buttonStyle);
    }

    private void init() {
        // A Stage must be created on the JavaFX application thread. runAndWait blocks until it
        // exists.
        PlatformImpl.runAndWait(() -> dialog = new Stage());
        FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/SingleCellSelectionGrid.fxml"));
        // This object is set as the controller, so the loader fills its @FXML fields.
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException ex) {
            log.error("Loading fxml/SingleCellSelectionGrid.fxml", ex);
        }
        pane = loader.getRoot();
        createScene();
    }

    /**
     * A first click is always valid. A second click must pass the column-width rule.
     */
    private boolean isMouseClickValid(Point clickedWell) {
        return !selectedPoint.isPresent() 
            || selectedPoint.isPresent() && isMouseClickValidForSecondPointOfGroup(clickedWell);
    }


    private boolean isMouseClickValidForSecondPointOfGroup(Point clickedWell) {
        if (!selectedPoint.isPresent()) {
            return false;
        }
        Point firstPoint = selectedPoint.get();
        // Inclusive column span of the group. For example, columns 2 and 5 give 4. Only columns
        // are checked, so any number of rows is allowed.
        int colDiff = Math.max(firstPoint.y, clickedWell.y) - Math.min(firstPoint.y, clickedWell.y) + 1;
        // A 96 plate accepts even widths. Any other plate size needs a multiple of 4, so a width
        // of 6 is accepted on a 96 plate but refused on a 384 plate.
        if (getPlateSize() == 96) {
            //96 plate valid sizes: 2, 4, 6, 8, 10, 12 
            return colDiff % 2 == 0 && colDiff != 1;
        }
        //384 plate valid sizes: 4, 8, 12, 16, 20, 24
        return colDiff % 4 == 0 && colDiff != 1;
    }

    /**
     * Builds the zero-based "row_col/row_col" form that clearFocusingWells and
     * colorSelectedAnalysisWells parse back.
     */
    private String makeFocusedWell(int row, int col, int row2, int col2){
        return String.valueOf(row) + "_" + String.valueOf(col) + "/" + String.valueOf(row2) + "_" + String.valueOf(col2);
    }

    /**
     * Called by each well button with its (row, column).
     */
    void handleMouseEvent(Point clickedPoint) {
        if (isMouseClickValid(clickedPoint)) {
            updateGroupSelection(clickedPoint);
        } else {
            String errorMessage = 
                String.format("Must Select Groupings of %d columns", getPlateSize() == 96 ? 2 : 4);
            HelperMethods.getInstance().JFXInformationDialogOnTop(errorMessage, "");
            // An invalid second click drops the pending first corner and any earlier group.
            resetWellGrid();
        }
    }

    /**
     * Grays every well, sets all states to NONE, empties both selection strings and the pending
     * click, and disables Apply. The loops use mRowCount and mColCount, which the plate listener
     * updates only after this has run.
     */
    private void resetWellGrid() {
        for (int i = 0; i < mRowCount; i++) {
            for (int j = 0; j < mColCount; j++) {
                // mButtonGrid is still null when the first plate load calls clear(), so only the
                // state grid is reset then.
                if (mButtonGrid!=null) {
                    mButtonGrid[i][j].getStyleClass().clear();
                    mButtonGrid[i][j].getStyleClass().add("grayButton");
                }
                wellGroupTypeGrid[i][j] = WellGroupType.NONE;
            }
        }
        selectedWellGroupString = "";
        focusingWellsString = "";
        selectedPoint = Optional.empty();
        mApplyButton.setDisable(true);
    }

    /**
     * Restores the saved group and focusing strings and the saved state grid. SELECTED wells are
     * painted green and all others gray. The saved grid must have the same shape as the buttons
     * just built for the matching plate.
     */
    private void setSelectionFromPrevious(SingleCellSettings settings){
        selectedWellGroupString = settings.getSelectedWellsString();
        focusingWellsString = settings.getFocusingWell();
        wellGroupTypeGrid = settings.getSelectedWells();
        for (int row = 0; row < wellGroupTypeGrid.length; row++) {
            for (int col = 0; col < wellGroupTypeGrid[row].length; col++) {
                if(wellGroupTypeGrid[row][col] == WellGroupType.SELECTED){
                    mButtonGrid[row][col].getStyleClass().clear();
                    mButtonGrid[row][col].getStyleClass().add("greenButton");
                }else{
                    mButtonGrid[row][col].getStyleClass().clear();
                    mButtonGrid[row][col].getStyleClass().add("grayButton");
                }
            }
        }
    }
    
    /**
     * Blocks the caller until the dialog closes, showing it on the FX thread.
     */
    public void showDialog() {
        PlatformImpl.runAndWait(() -> {
            dialog.showAndWait();
        });
    }

    /**
     * The first click stores the corner and paints it red. The second click replaces any earlier
     * group with the rectangle between both corners, adds focusing wells when analysis is on,
     * records the corner string and enables Apply.
     */
    private void updateGroupSelection(Point clickedWell) {
        if (!this.selectedPoint.isPresent()) {
            this.selectedPoint = Optional.of(clickedWell);
            highlightWell(clickedWell, "redButton");
        } else {
            // Copied into a local because resetWellGrid empties the field.
            Point selectedPoint = this.selectedPoint.get();
            // Resets before painting, so a previous group or a red first corner does not remain.
            resetWellGrid();
            highlightAllGroupWells("greenButton", selectedPoint, clickedWell);
            updateSelectedWellGroup(selectedPoint, clickedWell);
            if (mPlateAnalysisOnCheckBox.isSelected()) {
                automaticallySelectFocusingWells();
            }
            colorSelectedAnalysisWells(mPlateAnalysisOnCheckBox.isSelected());
            //both inputs are zero-index based
            selectedWellGroupString = convertPointsToString(selectedPoint, clickedWell);
            mApplyButton.setDisable(false);
        }
    }

    /**
     * Marks every well in the corners' bounding box SELECTED, using the same x-as-row, y-as-column
     * rule as highlightAllGroupWells.
     */
    private void updateSelectedWellGroup(Point... wellGroupCornerLocations) {
        int groupMinRow = Integer.MAX_VALUE;
        int groupMaxRow = 0;
        int groupMinColumn = Integer.MAX_VALUE;
        int groupMaxColumn = 0;

        for (Point cornerPoint : wellGroupCornerLocations) {
            if (cornerPoint.y < groupMinColumn) {
                groupMinColumn = cornerPoint.y;
            }
            if (cornerPoint.y > groupMaxColumn) {
                groupMaxColumn = cornerPoint.y;
            }
            if (cornerPoint.x < groupMinRow) {
                groupMinRow = cornerPoint.x;
            }
            if (cornerPoint.x > groupMaxRow) {
                groupMaxRow = cornerPoint.x;
            }
        }
        for (int row = groupMinRow; row <= groupMaxRow; row++) {
            for (int col = groupMinColumn; col <= groupMaxColumn; col++) {
                wellGroupTypeGrid[row][col] = WellGroupType.SELECTED;
            }
        }
    }

    /**
     * True once any well is SELECTED or FOCUSED.
     */
    private boolean wellsSelectedOnPlate(){
        for(int i = 0; i < wellGroupTypeGrid.length; i++) {
            for(int j = 0; j < wellGroupTypeGrid[i].length; j++) {
                if(wellGroupTypeGrid[i][j] != WellGroupType.NONE) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Reacts to a new plate name. It loads the matching XML spec, lays out the top bar for PCR or
     * non-PCR plates, refuses 384-well specs on hardware where isN1Pleb is true, and rebuilds the
     * state grid and buttons for the plate size.
     */
    class SelectPlateTypeListener implements ChangeListener<String> {
        private SingleCellSettings settings;

        public SelectPlateTypeListener(SingleCellSettings settings) {
            this.settings = settings;
        }

        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            String fileSelected = newValue;
            for (File file: mFileList) {
                if(FilenameUtils.removeExtension(file.getName()).equals(fileSelected)){
                    try {
                        JAXBContext jaxbContext = JAXBContext.newInstance(SingleCellPlateSpecsJAXB.class);

                        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
                        // JAXB reads the chosen file into the plate-spec object. The checks and
                        // the grid rebuild below depend on the result.
                        mLoadedFile = (SingleCellPlateSpecsJAXB) jaxbUnmarshaller.unmarshal(file);
                        // A PCR plate type with PCR dispensing available adds the sidewall
                        // checkbox and moves the other top-bar controls to make room. Any other
                        // plate removes it and restores the wider spacing.
                        if (mLoadedFile.getPlateType().contains("PCR") && settings.isPCRDispensingAvailable()) {
                            if(!TopAnchorPane.getChildren().contains(sideWallDispensingCheckBox)) {
                                sideWallDispensingCheckBox.setVisible(true);
                                sideWallDispensingCheckBox.setLayoutX(1160.0);
                                sideWallDispensingCheckBox.setLayoutY(13.0);
                                sideWallDispensingCheckBox.setSelected(settings.isPCRDispensingMode());
                                TopAnchorPane.getChildren().add(sideWallDispensingCheckBox);
                            }
                            clearButton.setLayoutX(120.0);
                            selectPlateText.setLayoutX(192.0);
                            mSelectablePlateNamesBox.setLayoutX(263.0);
                            prefillText.setLayoutX(379.0);
                            mPrefillVolumeField.setLayoutX(468.0);
                            numOfCellsText.setLayoutX(580.0);
                            numCellsPerWell.setLayoutX(686.0);
                            mPlateAnalysisOnCheckBox.setLayoutX(799.0);
                            plateSpeedText.setLayoutX(988.0);
                            mSpeedSelectionBox.setLayoutX(1060.0);
                            mApplyButton.setLayoutX(1295.0);
                        } else {
                            if(TopAnchorPane.getChildren().contains(sideWallDispensingCheckBox)) {
                                TopAnchorPane.getChildren().remove(sideWallDispensingCheckBox);
                            }
                            clearButton.setLayoutX(165.0);
                            selectPlateText.setLayoutX(237.0);
                            mSelectablePlateNamesBox.setLayoutX(308.0);
                            prefillText.setLayoutX(424.0);
                            mPrefillVolumeField.setLayoutX(513.0);
                            numOfCellsText.setLayoutX(625.0);
                            numCellsPerWell.setLayoutX(731.0);
                            mPlateAnalysisOnCheckBox.setLayoutX(844.0);
                            plateSpeedText.setLayoutX(1033.0);
                            mSpeedSelectionBox.setLayoutX(1105.0);
                            mApplyButton.setLayoutX(1219.0);
                        }
                        N1DeviceSpecification spec = settings.getN1HardwareSpec();
                        // The refused plate's name is also taken out of the combo box, so it
                        // cannot be picked again while this dialog is open.
                        if(mLoadedFile.getPlateSize() == 384 && spec != null && spec.isN1Pleb()) {
                            mLoadedFile = null;
                            Platform.runLater(() -> {
                                mSelectablePlateNamesBox.getSelectionModel().clearSelection();
                                mSelectablePlateNamesBox.getItems().remove(fileSelected);
                            });
                            HelperMethods.getInstance().JFXInformationDialogOnTop("N1 Pro is required to load 384 well plates.", "");
                            return;
                        }else {
                            break;
                        }
                    } catch (JAXBException ex) {
                        mLoadedFile = null;
                        UtilityMethods.printStackTrace(ex);
                        HelperMethods.getInstance().JFXInformationDialogOnTop("Failed To Load Plate XML File.", "");
                        break;
                    }
                }
            }
            // If no file matched or loading failed, the current grid is left unchanged.
            if(mLoadedFile == null) {
                return;
            }
            // Runs while mRowCount and mColCount still hold the old size, so the reset covers the
            // old grid.
            clear();
            HelperMethods.runLater(() -> {
                mGrid.getChildren().clear();
                AnchorPane.getChildren().clear();
            });
            // Assigns the new size to both the fields and the locals captured by the FX-thread
            // lambda below: 96 gives 8 x 12, any other size gives 16 x 24.
            int newRow = mRowCount = mLoadedFile.getPlateSize() == 96 ? 8 : 16;
            int newCol = mColCount = mLoadedFile.getPlateSize() == 96 ? 12 : 24;
            wellGroupTypeGrid = new WellGroupType[newRow][newCol];
            for (WellGroupType[] wellRowGroup: wellGroupTypeGrid) {
                Arrays.fill(wellRowGroup, WellGroupType.NONE);
            }
            // Default prefill by well type. Flat or square flat-bottom wells get 200 on 8-row
            // plates and 50 on 16-row plates. Every other type gets 20.
            if(WellType.FLAT_BOTTOM.toString().equals(mLoadedFile.getPlateType()) ||
                    WellType.SQUARE_WELL_FLAT_BOTTOM.toString().equals(mLoadedFile.getPlateType())){
                if(mRowCount == 8){
                    mPrefillVolumeField.setText("200");
                } else {
                    mPrefillVolumeField.setText("50");
                }
            } else {
                mPrefillVolumeField.setText("20");
            }
            // Buttons are built on the calling thread. This lets the constructor style them
            // straight after select returns, before the queued layout step runs.
            mButtonGrid = new Button[newRow][newCol];
            for (int i = 0; i < newRow; i++) {
                for (int j = 0; j < newCol; j++) {
                    // Create a button with style
                    if (newRow == 8) {
                        int alpha = (int) 'A';
                        // The label is a row letter plus a one-based column. For example i = 1, j
                        // = 0 gives "B1", and 16 rows run from A to P.
                        String btnName = String.valueOf((char) (alpha + i)) + (j + 1);
                        mButtonGrid[i][j] = new Button(btnName);
                        mButtonGrid[i][j].setMinSize(105, 105);
                        mButtonGrid[i][j].setMaxSize(105, 105);
                        // The default shape scaling stretches the tiny circle to the button's
                        // size, so 96-well buttons are drawn round.
                        mButtonGrid[i][j].setShape(new Circle(1.5));
                    } else if (newRow == 16) {
                        int alpha = (int) 'A';
                        String btnName = String.valueOf((char) (alpha + i)) + (j + 1);
                        mButtonGrid[i][j] = new Button(btnName);
                        mButtonGrid[i][j].setMinSize(51, 51);
                        mButtonGrid[i][j].setMaxSize(51, 51);
                    }
                    mButtonGrid[i][j].getStyleClass().clear();
                    mButtonGrid[i][j].getStyleClass().add("grayButton");

                    // Connect button action event to mouse handler
                    int finRow = i;
                    int finCol = j;
                    // Copies of the loop indices are captured, so each button reports its own
                    // (row, column) as the point's x and y.
                    mButtonGrid[i][j].setOnAction(event -> handleMouseEvent(new Point(finRow, finCol)));
                }
            }
            // Scene-graph changes are queued on the FX thread. GridPane.add takes the column
            // first, so button [k][l] lands in column l, row k.
            HelperMethods.runLater(() -> {
                AnchorPane.getChildren().remove(mGrid);
                mGrid.getChildren().clear();
                for(int k = 0; k < newRow; k++) {
                    for(int l = 0; l < newCol; l++) {
                        mGrid.add(mButtonGrid[k][l], l, k);
                    }
                }
                AnchorPane.getChildren().add(mGrid);
            });

        }
    }
}
