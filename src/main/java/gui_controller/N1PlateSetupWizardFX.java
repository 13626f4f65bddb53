/*
 * Builds a modal JavaFX wizard for setting the needle head's dip height over a plate, saving or
 * loading that height as an XML plate spec under files/PlateSpecs/, and testing a saved spec by
 * running it on the instrument. The constructor snapshots the caller's settings, builds every
 * control and wires their handlers. The handlers share mZPlateOffset, the head's distance below
 * the homed position, which the arrow buttons, file loads, re-homing and the needle graphic all
 * read or write. A saved spec stores getMechDipLength() minus that offset, and loading does the
 * inverse. Motion commands go to the controller, mostly on background threads, and hiding the
 * dialog restores the snapshot and homes the head.
 */
package gui_controller;

import com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.WellType;
import com.sun.javafx.application.PlatformImpl;

import controller.wolf.ISingleCellN1Controller;

import data.structure.SingleCellPlateSpecsJAXB;
import data.structure.SingleCellSettings;

import dialogs.Dialogs;

import gui.HelperMethods;
import gui.NanoGUI;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import model.N1DeviceSpecification;

import n1.Plate;
import n1.PlateFactory;
import n1.WellGroupType;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.UtilityMethods;

import view.N1NeedleHousingGraphicFX;

/**
 * Dialog used by the N1 to allow plate skirting height adjustment.
 *
 */
@SuppressWarnings("restriction")
public class N1PlateSetupWizardFX {
    private static final Logger log = LogManager.getLogger(N1PlateSetupWizardFX.class);
    /**
     * Scene root; the left column holds the setup and check sections, and the needle housing
     * graphic sits to its right.
     */
    HBox rootBox;
    Stage dialog;
    /**
     * Snapshot of the caller's settings taken in the constructor; the onHiding handler writes
     * these seven values back, so the wizard's temporary changes to size, prefill, PCR mode, wells
     * and plate do not outlive it.
     */
    private WellType               mPrevWellType;
    private int                    mPrevPlateSize;
    private double                 mPrevPlateOffset;
    private double                 mPrevPrefill;
    private boolean                mPrevPCRSetting;
    private WellGroupType[][]      mPrevSelectedWells;
    private Plate                  mPrevPlate;
    /**
     * Values saved when Check PlateSpec Alignment starts and put back by that run's reset callback
     * once the test plate has been handled.
     */
    private WellType               storedWellType;
    private int                    storedPlateSize;
    private double                 storedOffset;
    /**
     * Downward distance of the needle head below its homed position, in the units moveUp and
     * moveDown take; the arrow handlers keep it between 0 and getAbsoluteDipDepth(), and homing
     * paths set it back to 0.
     */
    private double                 mZPlateOffset = 0.0;
    /**
     * Shown in the middle of the setup section; index 0 of the size box selects the 96 image and
     * index 1 the 384 image.
     */
    private Image imageIcon96 = new Image("images/96 front.png");
    private Image imageIcon384 = new Image("images/384 front.png");
    private ComboBox<Integer>      mPlateSize;
    /**
     * Plate spec files found in files/PlateSpecs/; both selectors map a chosen name back to its
     * File by comparing names without extension against this list.
     */
    private List<File>             mFileList;
    private SingleCellSettings     mSettings;
    private ISingleCellN1Controller mController;
    private N1NeedleHousingGraphicFX mNeedleHousingGraphicPanel;

    /**
     * Instantiates a new n 1 plate setup wizard.
     *
     * @param controller
     *            the controller
     * @param settings
     *            the settings
     */
    public N1PlateSetupWizardFX(ISingleCellN1Controller controller, SingleCellSettings settings) {
        rootBox = new HBox();
        // A fixed preferred size, since the stage is made non-resizable below.
        rootBox.setPrefSize(1190, 689);
        dialog = new Stage();
        
        // The scene and hiding handler are installed before mSettings is assigned; this works
        // because the handler reads mSettings only when the stage actually hides.
        createScene();
        setUpClose();
        
        dialog.setTitle("N1 Plate Setup Wizard");
        dialog.setAlwaysOnTop(true);
        dialog.getIcons().add(new Image("images/Icon.png"));
        dialog.setResizable(false);
        dialog.initModality(Modality.APPLICATION_MODAL);
        
        // The snapshot must be taken before the lines below overwrite prefill, plate size and PCR
        // mode.
        mPrevWellType = settings.getWellType();
        mPrevPlateSize = settings.getSizeOfPlate();
        mPrevPlateOffset = settings.getPlateZOffset();
        mPrevPrefill = settings.getPrefillVolume();
        mPrevPCRSetting = settings.isPCRDispensingMode();
        mPrevSelectedWells = settings.getSelectedWells();
        mPrevPlate = settings.getPlate();
        mSettings = Objects.requireNonNull(settings);
        mController =  Objects.requireNonNull(controller);
        mFileList = new ArrayList<>();
        // The dip depth is cast to int for the graphic, so a depth of 12.75 is passed as 12.
        mNeedleHousingGraphicPanel = new N1NeedleHousingGraphicFX((int) mSettings.getN1HardwareSpec().getAbsoluteDipDepth());
        
        //main left side
        VBox leftBox = new VBox();
        leftBox.setSpacing(10);
        
        // Prefill is zeroed for the whole session; setUpClose restores the recorded value.
        mSettings.setPrefillVolumeUL(0);
        N1DeviceSpecification spec = mSettings.getN1HardwareSpec();
        // When isN1Ready-independent hardware reports isN1Pleb(), only 96 is offered; otherwise
        // both sizes are listed with 384 preselected. Listeners below rely on index 0 meaning 96
        // and index 1 meaning 384.
        if (spec.isN1Pleb()) {
            mPlateSize = new ComboBox<>();
            mPlateSize.getItems().add(96);
            mPlateSize.getSelectionModel().select(0);
        } else {
            mPlateSize = new ComboBox<>();
            mPlateSize.getItems().addAll(96, 384);
            mPlateSize.getSelectionModel().select(1);
        }
        mSettings.setSizeOfPlate(mPlateSize.getSelectionModel().getSelectedItem());
        mSettings.setPCRDispensingMode(false);
        // doesn't need to wait should just happen
        new Thread(() -> {
            try {
                mController.homeSystem();
                mController.initialPositionNoZMovement();
            } catch (InterruptedException ex) {
                log.error("mController homeSystem(), initialPositionNoZMovement() thread(s) failed", ex);
            }
        }).start();
        
        //creates upArrowDip Button and initializes upward movement of device
        Button upArrowDip = new Button();
        ImageView dipUpArrow = new ImageView(new Image("images/up_arrow_filled.png"));
        dipUpArrow.setFitHeight(60);
        upArrowDip.setGraphic(dipUpArrow);
        upArrowDip.setStyle("-fx-background-color : transparent");
        upArrowDip.setOnAction(event -> {
            // If dip height goes above machine homed position
            if (mZPlateOffset - 0.25 < 0.00) {
                HelperMethods.getInstance().JFXInformationDialogOnTop("Can't Move Needle Head Further Up.", "Message");
                return;
            }
            // The button stays disabled for 500 ms so repeated clicks cannot queue moves faster
            // than that.
            upArrowDip.setDisable(true);
            mZPlateOffset -= 0.25;
            controller.moveUp(0.25);
            // The graphic is updated from the tracked offset, not from a position read back from
            // the device.
            mNeedleHousingGraphicPanel.setCurrentAlignedPosition(mZPlateOffset);
            enableAfterDelay(upArrowDip, "upArrowDip");
        });

        //creates downArrowDip Button and initializes downward movement of device
        Button downArrowDip = new Button();
        ImageView dipDownArrow = new ImageView(new Image("images/down_arrow_filled.png"));
        dipDownArrow.setFitHeight(60);
        downArrowDip.setGraphic(dipDownArrow);
        downArrowDip.setStyle("-fx-background-color : transparent");
        downArrowDip.setOnAction(event -> {
            // If dip height goes below the absolute dip depth
            if (mZPlateOffset + 0.25 > mSettings.getN1HardwareSpec().getAbsoluteDipDepth()) {
                HelperMethods.getInstance().JFXInformationDialogOnTop("Can't Move Needle Head Further Down.", "Message");
                return;
            }
            downArrowDip.setDisable(true);
            mZPlateOffset += 0.25;
            controller.moveDown(0.25);
            mNeedleHousingGraphicPanel.setCurrentAlignedPosition(mZPlateOffset);
            enableAfterDelay(downArrowDip, "downArrowDip");
        });

        //creates upArrowDipBig Button and initializes upward movement of device
        Button upArrowDipBig = new Button();
        ImageView bigUpArrow = new ImageView(new Image("images/up_arrow_filled.png"));
        bigUpArrow.setFitHeight(80);
        upArrowDipBig.setGraphic(bigUpArrow);
        upArrowDipBig.setStyle("-fx-background-color : transparent");
        upArrowDipBig.setOnAction(event -> {
            // Exact comparison: a head already at 0 gets only the message and no move.
            if (mZPlateOffset == 0.00) {
                // If dip height goes above machine homed position
                HelperMethods.getInstance().JFXInformationDialogOnTop("Can't Move Needle Head Further Up.", "Message");
                return;
            }

            // When a full 2.5 step would pass 0, the head moves only the remaining distance.
            // Example: offset 1.0 gives 1.0 - 2.5 = -1.5, then 2.5 - 1.5 = 1.0, so it moves up 1.0
            // and the offset becomes 0; the message is shown because the limit was reached.
            if (mZPlateOffset - 2.5 < 0.00) {
                upArrowDipBig.setDisable(true);
                double amountToMove = (mZPlateOffset - 2.5);
                amountToMove = 2.50 - Math.abs((amountToMove));
                mZPlateOffset = 0.0;
                controller.moveUp(amountToMove);
                mNeedleHousingGraphicPanel.setCurrentAlignedPosition(mZPlateOffset);
                enableAfterDelay(upArrowDipBig, "upArrowDipBig");
                // If dip height goes above machine homed position
                HelperMethods.getInstance().JFXInformationDialogOnTop("Can't Move Needle Head Further Up.", "Message");
                return;
            }

            upArrowDipBig.setDisable(true);
            mZPlateOffset -= 2.5;
            controller.moveUp(2.5);
            mNeedleHousingGraphicPanel.setCurrentAlignedPosition(mZPlateOffset);
            enableAfterDelay(upArrowDipBig, "upArrowDipBig");
        });

        //creates downArrowDipBig Button and initializes downward movement of device
        Button downArrowDipBig = new Button();
        ImageView bigDownArrow = new ImageView(new Image("images/down_arrow_filled.png"));
        bigDownArrow.setFitHeight(80);
        downArrowDipBig.setGraphic(bigDownArrow);
        downArrowDipBig.setStyle("-fx-background-color : transparent");
        downArrowDipBig.setOnAction(event -> {
            // Exact comparison: a head already at the dip depth gets only the message and no move.
            if (mZPlateOffset == mSettings.getN1HardwareSpec().getAbsoluteDipDepth()) {
                // If dip height goes below the absolute dip depth
                HelperMethods.getInstance().JFXInformationDialogOnTop("Can't Move Needle Head Further Down.", "Message");
                return;
            }

            // When a full 2.5 step would pass the dip depth, the head moves only the remaining
            // distance. Example: depth 10 and offset 9 give 11.5, |10 - 11.5| = 1.5, and 2.5 - 1.5
            // = 1.0, so it moves down 1.0 and the offset becomes exactly 10.
            if ((mZPlateOffset + 2.5) > mSettings.getN1HardwareSpec().getAbsoluteDipDepth()) {
                downArrowDipBig.setDisable(true);
                double amountToMove = (mZPlateOffset + 2.5);
                amountToMove = 2.50 - Math.abs(mSettings.getN1HardwareSpec().getAbsoluteDipDepth() - amountToMove);
                mZPlateOffset = mSettings.getN1HardwareSpec().getAbsoluteDipDepth();
                controller.moveDown(amountToMove);
                mNeedleHousingGraphicPanel.setCurrentAlignedPosition(mZPlateOffset);
                enableAfterDelay(downArrowDipBig, "downArrowDipBig");
                // If dip height goes below the absolute dip depth
                HelperMethods.getInstance().JFXInformationDialogOnTop("Can't Move Needle Head Further Down.", "Message");
                return;
            }

            downArrowDipBig.setDisable(true);
            mZPlateOffset += 2.5;
            controller.moveDown(2.5);
            mNeedleHousingGraphicPanel.setCurrentAlignedPosition(mZPlateOffset);
            enableAfterDelay(downArrowDipBig, "downArrowDipBig");

        });

        // adds the sporadic upArrowDipBig, upArrowDip, downArrowDip, and downArrowDipBig for interactions
        VBox dipButtonBox = new VBox();
        dipButtonBox.setSpacing(5);
        dipButtonBox.setPadding(new Insets(20, 0, 0, 10));
        // Stacked top to bottom as big up, fine up, fine down, big down.
        dipButtonBox.getChildren().addAll(upArrowDipBig, upArrowDip, downArrowDip, downArrowDipBig);

        mPlateSize.setTooltip(new Tooltip("Select Plate Size"));
        if (spec.isN1Pleb()) {
            mPlateSize.getSelectionModel().select(0);
        } else {
            mPlateSize.getSelectionModel().select(1);
        }
        mSettings.setSizeOfPlate(mPlateSize.getSelectionModel().getSelectedItem());
        ComboBox<String> plateType = new ComboBox<>();
        // Display names for the plate type; this text is what gets written into a saved spec.
        plateType.getItems().addAll("Flat-Bottom", "Square-Well-Flat-Bottom", "Round-Bottom", "V-Bottom", "PCR", "Half-Area");
        // Check to see if plate specs folder exists, if not create it
        final File plateSpecsFolderCheck = new File("files/PlateSpecs/");
        if (!plateSpecsFolderCheck.exists()) {
            plateSpecsFolderCheck.mkdir();
        }
        // Add plate spec settings files to list
        mFileList.addAll(Arrays.asList(plateSpecsFolderCheck.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".XML");
            }
        })));
        // plateSelector serves the setup section and plateSelector2 the alignment check; both
        // start with the "New Plate" entry, which means no file is chosen.
        ComboBox<String> plateSelector = new ComboBox<>();
        plateSelector.getItems().add("New Plate");
        ComboBox<String> plateSelector2 = new ComboBox<>();
        plateSelector2.getItems().add("New Plate");
        plateSelector2.getSelectionModel().select(0);
        plateSelector.setTooltip(new Tooltip("Load Plate Config"));
        for (File file:mFileList) {
            plateSelector.getItems().add(FilenameUtils.removeExtension(file.getName()));
        }
      
        Button reHomeButton = new Button("Re-Home");
        reHomeButton.getStyleClass().add("Btn");
        // Re-home aborts any run, waits 1.5 s, homes, pushes the selected plate size back into
        // settings and returns to the initial position, all on a background thread.
        reHomeButton.setOnAction((action) -> {
            // Doesn't need to wait should just happen
            new Thread(() -> {
                try {
                    mController.abortRun();
                    Thread.sleep(1500);
                    mController.homeSystem();
                    mSettings.setSizeOfPlate(mPlateSize.getSelectionModel().getSelectedItem());
                    mController.initialPositionNoZMovement();
                } catch (InterruptedException ex) {
                    log.error("reHomeButton action listener Thread sleep interrupted", ex);
                }
            }).start();
            // Reset graphic panel to 0
            resetZPositionGraphicPanel();
        });
        
        // Loading a spec checks the machine limit, sets type and size, returns the head to its
        // initial position, then moves down to the stored height. Choosing "New Plate" changes
        // nothing.
        plateSelector.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            String fileSelected = newValue;
            if ("New Plate".equals(fileSelected)) {
                return;
            }
            for (File file : mFileList) {
                if (FilenameUtils.removeExtension(file.getName()).equals(fileSelected)) {
                    try {
                        // Unmarshal
                        JAXBContext jaxbContext = JAXBContext.newInstance(SingleCellPlateSpecsJAXB.class);
                        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
                        SingleCellPlateSpecsJAXB newSettings = (SingleCellPlateSpecsJAXB) jaxbUnmarshaller.unmarshal(file);
                        // Prevents N1 Pleb Machines From Loading 384 Files
                        if (spec.isN1Pleb() && newSettings.getPlateSize() == 384) {
                            HelperMethods.getInstance().JFXInformationDialogModal("Can Not Load 384 Files With This Machine, Must Upgrade to N1 Pro.");
                            return;
                        }
                        // Assign settings from file to objects
                        plateType.getSelectionModel().select(newSettings.getPlateType());
                        // If the size index changes here, the size listener fires at once,
                        // re-homes and zeroes mZPlateOffset before the file's offset is applied
                        // below.
                        if (newSettings.getPlateSize() == 96) {
                            mPlateSize.getSelectionModel().select(0);
                        } else if (newSettings.getPlateSize() == 384) {
                            mPlateSize.getSelectionModel().select(1);
                        }
                        mSettings.setSizeOfPlate(mPlateSize.getSelectionModel().getSelectedItem());
                        
                        try {
                            mController.initialPositionNoZMovement();
                        } catch (InterruptedException e1) {
                            log.error("mController.initialPositionNoZMovement() thread interrupted", e1);
                        }
                        // Inverse of the save calculation: with getMechDipLength() of 20 and a
                        // stored plate height offset of 12.5, the head moves down 7.5.
                        mZPlateOffset = (spec.getMechDipLength() - newSettings.getPlateHeightOffset());
                        mController.moveDown(mZPlateOffset);
                        mNeedleHousingGraphicPanel.setCurrentAlignedPosition(mZPlateOffset);
                    } catch (JAXBException ex) {
                        UtilityMethods.printStackTrace(ex);
                        HelperMethods.getInstance().JFXInformationDialogModal("Failed To Load File.");
                    }
                    // Only the first file whose base name matches is loaded; if none matches, the
                    // loop falls through to the not-found message.
                    return;
                }
            }
            // Print warning error
            HelperMethods.getInstance().JFXInformationDialogModal("Failed To Find File");
        });
        
        Button savePlateConfig = new Button("Save Plate");
        savePlateConfig.getStyleClass().add("Btn");
        savePlateConfig.setOnAction((action) -> {
            // Saving is refused unless the controller reports the device as ready.
            if (!mController.isN1Ready()) {
                log.info("Can't save the N1 plate settings when the N1 is moving message");
                HelperMethods.getInstance().JFXInformationDialogModalOnTop("Can't save the N1 plate settings when the N1 is moving!");
                return;
            }
            
            // Returns null when the chooser is cancelled, which ends the save with nothing
            // written.
            File file = getSaveFile("XML", "Create New Or Overwrite", "files/PlateSpecs/");
            if (file == null) {
                return;
            }
            
            SingleCellPlateSpecsJAXB savedPlate = new SingleCellPlateSpecsJAXB();
            
            // The spec stores getMechDipLength() minus the current offset, so with a length of 20
            // and an offset of 7.5 the file holds 12.5, which loading turns back into 7.5.
            savedPlate.setPlateHeightOffset((spec.getMechDipLength() - mZPlateOffset));
            savedPlate.setPlateSize(mPlateSize.getSelectionModel().getSelectedItem());
            savedPlate.setPlateType(plateType.getSelectionModel().getSelectedItem());
    
            try {
                // create JAXB context and initialize Marshaller
                JAXBContext jaxbContext = JAXBContext.newInstance(SingleCellPlateSpecsJAXB.class);
                Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
    
                // Specify to JAXB the formatted output property
                jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
                jaxbMarshaller.marshal(savedPlate, file);
            } catch (JAXBException ex) {
                UtilityMethods.printStackTrace(ex);
                HelperMethods.getInstance().JFXInformationDialogModal("Failed To Save File "
                        + "(Either invalid file permissions, try new location, if failure persists contact support@vendor.example");
                return;
            }
            // Paths are compared in absolute form, so overwriting an existing spec adds no
            // duplicate entry to the list or selectors.
            boolean isNewFile = mFileList.stream().noneMatch(listed -> listed.getAbsoluteFile().equals(file.getAbsoluteFile()));
            if (isNewFile) {
                mFileList.add(file);
            }
            // increment the number of plate specs created
            NanoGUI.mUserInteractionTracker.incN1PlateCreatedCounter();
            
            if (isNewFile) {
                plateSelector.getItems().add(FilenameUtils.removeExtension(file.getName()));
                plateSelector2.getItems().add(FilenameUtils.removeExtension(file.getName()));
            }
            // Selecting the saved name triggers the plateSelector listener, which reloads the file
            // just written and moves to its height; no change event fires if that name was already
            // selected. The re-home that follows then aborts, homes and zeroes the offset.
            plateSelector.getSelectionModel().select(FilenameUtils.removeExtension(file.getName()));
            // Adjust needles to where plate is now sitting
            reHomeButton.fire();
        });
        
        Label plateSequenceLabel = new Label("Plate Setup Sequence.");
        plateSequenceLabel.setStyle("-fx-font-weight: bold; -fx-font-size : 12pt");
        plateSequenceLabel.setWrapText(true);
        
        Label step4Label = new Label("STEP 4: Align Up/Down Using Arrows.  " +
                                     "If Needles are Misaligned with Wells, You Will Need to Run N1 Initial Setup.");
        step4Label.setStyle("-fx-font-weight: bold; -fx-font-size : 12pt");
        step4Label.setWrapText(true);
        
        Label warningLabel = new Label();
        
        
        VBox operationBox = new VBox();
        operationBox.setAlignment(Pos.CENTER);
        operationBox.setSpacing(20);
        
        // Seven rows: a heading, five numbered steps and the re-home row; each label takes half
        // the column width and each control 40 percent.
        HBox[] operationBoxs = new HBox[7];
        for (int i = 0; i < 7; i++) {
            operationBoxs[i] = new HBox();
            operationBoxs[i].setPadding(new Insets(0, 0, 0, 10));
            operationBoxs[i].setSpacing(10);
        }
        
        operationBoxs[0].getChildren().addAll(plateSequenceLabel, new Label(""));
        
        Label step1 = new Label("STEP 1: Create Modify Plate Settings.");
        step1.setStyle("-fx-font-weight: bold; -fx-font-size : 12pt");
        step1.setWrapText(true);
        step1.prefWidthProperty().bind(operationBox.widthProperty().multiply(.5));
        plateSelector.prefWidthProperty().bind(operationBox.widthProperty().multiply(.4));
        operationBoxs[1].getChildren().addAll(step1, plateSelector);
        
        Label step2 = new Label("STEP 2: Select Number of Wells.");
        step2.setStyle("-fx-font-weight: bold; -fx-font-size : 12pt");
        step2.setWrapText(true);
        step2.prefWidthProperty().bind(operationBox.widthProperty().multiply(.5));
        mPlateSize.prefWidthProperty().bind(operationBox.widthProperty().multiply(.4));
        operationBoxs[2].getChildren().addAll(step2, mPlateSize);
        
        Label step3 = new Label("STEP 3: Select Plate Type.");
        step3.setStyle("-fx-font-weight: bold; -fx-font-size : 12pt");
        step3.setWrapText(true);
        step3.prefWidthProperty().bind(operationBox.widthProperty().multiply(.5));
        plateType.prefWidthProperty().bind(operationBox.widthProperty().multiply(.4));
        operationBoxs[3].getChildren().addAll(step3, plateType);
        
        step4Label.prefWidthProperty().bind(operationBox.widthProperty().multiply(.5));
        warningLabel.prefWidthProperty().bind(operationBox.widthProperty().multiply(.4));
        operationBoxs[4].getChildren().addAll(step4Label, warningLabel);
        
        Label step5 = new Label("STEP 5: Save Plate.");
        step5.setStyle("-fx-font-weight: bold; -fx-font-size : 12pt");
        step5.setWrapText(true);
        step5.prefWidthProperty().bind(operationBox.widthProperty().multiply(.5));
        savePlateConfig.prefWidthProperty().bind(operationBox.widthProperty().multiply(.4));
        operationBoxs[5].getChildren().addAll(step5, savePlateConfig);

        Label last = new Label("Re-Home if Needles Collided with Plate.");
        last.setStyle("-fx-font-weight: bold; -fx-font-size : 12pt");
        last.setWrapText(true);
        last.prefWidthProperty().bind(operationBox.widthProperty().multiply(.5));
        reHomeButton.prefWidthProperty().bind(operationBox.widthProperty().multiply(.4));
        operationBoxs[6].getChildren().addAll(last, reHomeButton);
        
        for (HBox box:operationBoxs) {
            operationBox.getChildren().add(box);
        }
        
        HBox topBox = new HBox();
        topBox.getChildren().add(operationBox);
        
        
        ImageView midImage = new ImageView();
        // The initial image follows the size index chosen above.
        if (mPlateSize.getSelectionModel().getSelectedIndex() == 0) {
            midImage.setImage(imageIcon96);
        } else if (mPlateSize.getSelectionModel().getSelectedIndex() == 1) {
            midImage.setImage(imageIcon384);
        }
        
        topBox.getChildren().add(midImage);
        topBox.getChildren().add(dipButtonBox);
        
        // listener used to know the plate size in use and set it
        mPlateSize.getSelectionModel().selectedIndexProperty().addListener((options, oldValue, newValue) -> {
            resetZPositionGraphicPanel();
            if (newValue.intValue() == 0) {
                midImage.setImage(imageIcon96);
            } else if (newValue.intValue() == 1) {
                midImage.setImage(imageIcon384);
            }
            mSettings.setSizeOfPlate(mPlateSize.getSelectionModel().getSelectedItem());
            
            try {
                mController.homeSystem();
                Thread.sleep(1500);
                mController.initialPositionNoZMovement();
            } catch (InterruptedException e1) {
                log.error("mController homeSystem(), initialPositionNoZMovement(), or sleep thread interrupted", e1);
            }
        });
      
        // The first type is selected before the listener is attached, so the starting selection
        // shows no warning.
        plateType.getSelectionModel().select(0);
        plateType.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            // Only types whose name contains "PCR" show the adapter warning; any other choice
            // clears it.
            if (newValue.contains("PCR")) {
                warningLabel.setText("Adapter required if not fully skirted plate");
                warningLabel.setStyle("-fx-text-fill: #ff0000; -fx-font-weight: bold; -fx-font-size : 12pt;");
                warningLabel.setWrapText(true);
            } else {
                warningLabel.setText("");
            }
        });
        
        plateSelector.setDisable(false);
        plateSelector.getSelectionModel().select(0);
        mPlateSize.setDisable(false);
        plateType.setDisable(false);
        // The list is rebuilt from the folder; listeners read the field when they run, so they use
        // this new list.
        mFileList = new ArrayList<>();
        // Add plate spec settings files to list
        mFileList.addAll(Arrays.asList(plateSpecsFolderCheck.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".XML");
            }
        })));
        // On isN1Pleb() hardware, plateSelector2 leaves out files whose name contains "384"; the
        // test is on the file name, not on the size stored inside.
        for (File file:mFileList) {
            if (!settings.getN1HardwareSpec().isN1Pleb()) {
                plateSelector2.getItems().add(FilenameUtils.removeExtension(file.getName()));
            } else {
                if (!file.getName().contains("384")) {
                    plateSelector2.getItems().add(FilenameUtils.removeExtension(file.getName()));
                }
            }
        }
        plateSelector2.setTooltip(new Tooltip("Load Plate Config"));
        
        Button runCurrentPlate = new Button("Check PlateSpec Alignment");
        runCurrentPlate.setOnAction(event -> {
            // Store previous settings
            storedWellType = mSettings.getWellType();
            storedPlateSize = mSettings.getSizeOfPlate();
            storedOffset = mSettings.getPlateZOffset();
            try {
                String fileSelected = plateSelector2.getSelectionModel().getSelectedItem();
                if ("New Plate".equals(fileSelected)) {
                    HelperMethods.getInstance().JFXInformationDialogModalOnTop("Can't run New Plate file");
                    return;
                }
                // If no file name matches the selection, settings stay as they are and the run
                // below still starts.
                for (File file : mFileList) {
                    if (FilenameUtils.removeExtension(file.getName()).equals(fileSelected)) {
                        // Unmarshal
                        JAXBContext jaxbContext = JAXBContext.newInstance(SingleCellPlateSpecsJAXB.class);
                        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
                        SingleCellPlateSpecsJAXB newSettings = (SingleCellPlateSpecsJAXB) jaxbUnmarshaller.unmarshal(file);
                        // Assign settings from file to objects
                        mSettings.setPlateZOffset(newSettings.getPlateHeightOffset());

                        mSettings.setSizeOfPlate(newSettings.getPlateSize());
                        // Maps stored type names onto WellType constants; an unrecognised name is
                        // only logged and leaves the well type unchanged.
                        String wellType = newSettings.getPlateType();
                        if (wellType.equals("FLAT_BOTTOM")) {
                            mSettings.setWellType(WellType.FLAT_BOTTOM);
                        } else if (wellType.equals("ROUND_BOTTOM")) {
                            mSettings.setWellType(WellType.ROUND_BOTTOM);
                        } else if (wellType.equals("V_BOTTOM")) {
                            mSettings.setWellType(WellType.V_BOTTOM);
                        } else if (wellType.equals("PCR")) {
                            mSettings.setWellType(WellType.PCR);
                        } else if (wellType.equals("HALF_AREA")) {
                            mSettings.setWellType(WellType.HALF_AREA);
                        } else if (wellType.equals("SQUARE_WELL_FLAT_BOTTOM")) {
                            mSettings.setWellType(WellType.SQUARE_WELL_FLAT_BOTTOM);
                        } else {
                            log.error("Unknown N1 plate type " + wellType);
                        }
                        // Selects the whole plate: 384 gives rows 1 to 16 and columns 1 to 24, 96
                        // gives rows 1 to 8 and columns 1 to 12; any other size leaves the ranges
                        // as they were.
                        if (mSettings.getSizeOfPlate() == 384) {
                            mSettings.setStartRow(1);
                            mSettings.setStartCol(1);
                            mSettings.setEndRow(16);
                            mSettings.setEndCol(24);
                        } else if (mSettings.getSizeOfPlate() == 96) {
                            mSettings.setStartRow(1);
                            mSettings.setStartCol(1);
                            mSettings.setEndRow(8);
                            mSettings.setEndCol(12);
                        }
                        // The selected-wells grid is sized end row by end column, for example 8 by
                        // 12 for a 96 plate. It and the other fields above must be set before
                        // buildPlate, which reads mSettings.
                        mSettings.setSelectedWells(new WellGroupType[mSettings.getEndRow()][mSettings.getEndCol()]);
                        mSettings.setPlate(PlateFactory.getInstance().buildPlate(mSettings));
                        break;
                    }
                }
            } catch (JAXBException ex) {
                UtilityMethods.printStackTrace(ex);
                HelperMethods.getInstance().JFXInformationDialogModal("File could not be loaded, "
                        + "try a different file or close the file if it is open in another program.");
                return;
            }
            mSettings.setPrefillVolumeUL(0);
            // Doesn't need to wait should just happen
            new Thread(() -> {
                try {
                    // The reset callback moves to the waste position, zeroes the plate offset,
                    // returns to the initial position, restores the recorded type, size and
                    // offset, then moves back down by mZPlateOffset so the head returns to the
                    // height set in the setup section. The sleeps space out these steps.
                    Runnable plateFinishedReset = () -> {
                        try {
                            mController.moveToWastePosition();
                            Thread.sleep(5000);
                            mSettings.setPlateZOffset(0);
                            Thread.sleep(3000);
                            mController.initialPositionNoZMovement();
                            Thread.sleep(3000);
                            
                            mSettings.setPlateZOffset(storedOffset);
                            mSettings.setSizeOfPlate(storedPlateSize);
                            mSettings.setWellType(storedWellType);
                            mController.moveDown(mZPlateOffset);
                            mNeedleHousingGraphicPanel.setCurrentAlignedPosition(mZPlateOffset);
                        } catch (InterruptedException e1) {
                            log.error("plateFinishedReset lambda interrupted", e1);
                        }
                    };
                    // Run current plate
                    mController.runTestPlatesNoStopping(1, 0, plateFinishedReset, false);
                } catch (InterruptedException e1) {
                    log.error("mController runTestPlatesNoStopping or plateFinishedReset lamda thread interrupted", e1);
                }
            }).start();
        });
        
        Button abortRun = new Button("Abort Run");
        // The abort is sent at once on the JavaFX thread; after a 1.5 s pause a background thread
        // returns to the initial position and raises the head 0.5.
        abortRun.setOnAction(event -> {
            mController.abortRun();
            new Thread(() -> {
                try {
                    Thread.sleep(1500);
                    mController.initialPosition();
                    mController.moveUp(0.5);
                    Thread.sleep(1500);
                } catch (InterruptedException ex) {
                    log.error("abortRun action listener thread(s) interrupted", ex);
                }
            }).start();
        });
        
        Button twentyQuestionsWorkflow = new Button("Misalignment Workflow");
        twentyQuestionsWorkflow.setOnAction(event -> {
            // The handlers treat 0 as the first option and 1 as the second; any other result ends
            // the workflow.
            int misalignmentProblem = HelperMethods.JFXThreeOptionSelect("Misaligned?", null, "Where did misalignment occur?",
                    "Plate Plane Issue(X/Y)", "Dip Height Issue(Z)", "Cancel");
            if (misalignmentProblem == 0) {
                misalignmentProblem = HelperMethods.JFXThreeOptionSelect("Skirt?", null, "Is the plate skirted?",
                        "Skirted", "No Skirt", "Cancel");
                if (misalignmentProblem == 0) {
                    misalignmentProblem = HelperMethods.JFXThreeOptionSelect("Sidewall Flush?", null, "Is plate firmly against both sidewalls?",
                            "Firmly Against Wall", "Not Against Wall", "Cancel");
                    if (misalignmentProblem == 0) {
                        misalignmentProblem = HelperMethods.JFXTwoOptionSelect("Alignment Wizard?", null, "Align Acme Given Plate in " +
                                "Alignment Wizard.", "Open Alignment Wizard", "Cancel");
                        if (misalignmentProblem == 0) {
                            // Closing this dialog fires the hiding handler, which restores the
                            // snapshot before the alignment wizard opens.
                            closeDialog();
                            NanoGUI.returnGUI().loadN1AlignmentWizard();
                        } else {
                            return;
                        }
                    } else if (misalignmentProblem == 1) {
                        HelperMethods.getInstance().JFXInformationDialogModal("Press the plate firmly against both side walls, " +
                                "and restart Plate Setup Sequence Workflow.");
                    } else {
                        return;
                    }
                } else if (misalignmentProblem == 1) {
                    HelperMethods.getInstance().JFXInformationDialogModal("N1 requires all plates to be skirted, please find an adapter and try again.");
                } else {
                    return;
                }
            } else if (misalignmentProblem == 1) {
                misalignmentProblem = HelperMethods.JFXThreeOptionSelect("Re-Run?", null, "Run Plate Setup Sequence Again, " +
                        "if failure, proceed to Alignment Wizard using Acme plate.", "Re-Run Plate Setup Sequence", "Open Alignment Wizard", "Cancel");
                // Choosing Re-Run (0) simply ends the workflow so the user repeats the setup
                // sequence; only 1 opens the alignment wizard.
                if (misalignmentProblem == 1) {
                    closeDialog();
                    NanoGUI.returnGUI().loadN1AlignmentWizard();
                } else {
                    return;
                }
            } else {
                return;
            }
        });
        
        VBox bottomBox = new VBox();
        bottomBox.setSpacing(20);
        
        // Five rows for the check section, each indented 150 from the left.
        HBox[] bottomBoxs = new HBox[5];
        for (int i = 0; i < 5; i++) {
            bottomBoxs[i] = new HBox();
            bottomBoxs[i].setPadding(new Insets(0, 0, 0, 150));
            bottomBoxs[i].setSpacing(10);
        }
        
        Label titleLabel = new Label("Check My PlateSpec Alignment");
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size : 18pt");
        titleLabel.setWrapText(true);
        titleLabel.prefWidthProperty().bind(bottomBox.widthProperty().multiply(.5));
        bottomBoxs[0].getChildren().addAll(titleLabel, new Label(""));
        
        Label Bstep1 = new Label("STEP 1: Select PlateSpec file.");
        Bstep1.setStyle("-fx-font-weight: bold; -fx-font-size : 12pt");
        Bstep1.setWrapText(true);
        Bstep1.prefWidthProperty().bind(bottomBox.widthProperty().multiply(.6));
        plateSelector2.prefWidthProperty().bind(bottomBox.widthProperty().multiply(.4));
        bottomBoxs[1].getChildren().addAll(Bstep1, plateSelector2);
        
        Label Bstep2 = new Label("STEP 2: Load your plate into the N1.");
        Bstep2.setStyle("-fx-font-weight: bold; -fx-font-size : 12pt");
        Bstep2.setWrapText(true);
        Bstep2.prefWidthProperty().bind(bottomBox.widthProperty().multiply(.6));
        bottomBoxs[2].getChildren().addAll(Bstep2, new Label(""));
        
        Label Bstep3 = new Label("STEP 3: Test Alignment (This will move the device)");
        Bstep3.setStyle("-fx-font-weight: bold; -fx-font-size : 12pt");
        Bstep3.setWrapText(true);
        Bstep3.prefWidthProperty().bind(bottomBox.widthProperty().multiply(.6));
        // The run and abort buttons split the 40 percent control column as 25 and 15 percent.
        runCurrentPlate.prefWidthProperty().bind(bottomBox.widthProperty().multiply(.25));
        abortRun.prefWidthProperty().bind(bottomBox.widthProperty().multiply(.15));
        bottomBoxs[3].getChildren().addAll(Bstep3, runCurrentPlate, abortRun);
        
        Label Bstep4 = new Label("STEP 4: If misalignment is present, follow guided workflow: ");
        Bstep4.setStyle("-fx-font-weight: bold; -fx-font-size : 12pt");
        Bstep4.setWrapText(true);
        Bstep4.prefWidthProperty().bind(bottomBox.widthProperty().multiply(.6));
        twentyQuestionsWorkflow.prefWidthProperty().bind(bottomBox.widthProperty().multiply(.4));
        bottomBoxs[4].getChildren().addAll(Bstep4, twentyQuestionsWorkflow);
        
        for (HBox box:bottomBoxs) {
            bottomBox.getChildren().add(box);
        }
        
        leftBox.getChildren().addAll(topBox, bottomBox);
        
        rootBox.getChildren().addAll(leftBox, mNeedleHousingGraphicPanel.getRoot());
        // The setup column takes 60 percent of the root width; the needle graphic fills the rest
        // to the right.
        operationBox.prefWidthProperty().bind(rootBox.widthProperty().multiply(.6));
    }
    
    //'tidies up' the plate and restores settings on exit, NOT ON abortRun()
    /**
     * Sets the up close.
     */
    public void setUpClose() {
        // Runs whenever the stage hides, through closeDialog or the window's close control, and
        // writes back all seven recorded settings; the abort button does not go through here.
        // Homing and the move to waste follow on a background thread.
        dialog.setOnHiding(e -> {
            //rehome machine here
            mSettings.setPlateZOffset(mPrevPlateOffset);
            mSettings.setSizeOfPlate(mPrevPlateSize);
            mSettings.setWellType(mPrevWellType);
            mSettings.setPrefillVolumeUL(mPrevPrefill);
            mSettings.setPCRDispensingMode(mPrevPCRSetting);
            mSettings.setSelectedWells(mPrevSelectedWells);
            mSettings.setPlate(mPrevPlate);
            // Doesn't need to wait should just happen
            new Thread(() -> {
                mController.homeSystem();
                mController.moveToWastePosition();
            }).start();
        });
    }
    
    /**
     * Open dialog to get the user to type a file name in. Return the File, or null if the user canceled.
     *
     * @param suffix the suffix without the dot, e.g. "XML"
     * @param title the title of the dialog
     * @param path the path
     * @return the file
     */
    private File getSaveFile(String suffix, String title, String path) {
        // A one-element array lets the lambda below hand the chosen file back to this method.
        File[] selectedFile = new File[1];
        FileChooser fc = Dialogs.createSafeFileChooser(path);
        // With suffix "XML" the filter pattern is "*XML" and its description is "XML files".
        String extensionPattern = "*"+suffix;
        String fileFormat = suffix+" files";
        fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(fileFormat, extensionPattern));
        fc.setTitle(title);
        
        PlatformImpl.runAndWait(() -> {
            // The wizard's always-on-top flag is cleared so the chooser, which has no owner
            // window, can appear above it; it is not set back here.
            dialog.setAlwaysOnTop(false);
            selectedFile[0] = fc.showSaveDialog(null);
        });
        if (selectedFile[0] != null) {
            // The chosen path and its folder are stored in the shared preferences for later
            // choosers.
            Dialogs.mPreferences.put("recent_file_path", selectedFile[0].getAbsolutePath());
            Dialogs.mPreferences.put("recent_directory_path", selectedFile[0].getParent());
        }
        // Names not ending in the suffix get a dot and the suffix added: "plate" becomes
        // "plate.XML", while "plate.XML" is returned unchanged.
        if (selectedFile[0] != null && (!selectedFile[0].getName().endsWith(suffix))) {
            return new File(selectedFile[0].getAbsolutePath() + "." + suffix);
        }
        return selectedFile[0];    
    }
    
    // Re-enables the button after 500 ms without blocking the FX thread.
    private void enableAfterDelay(Button button, String source) {
        // The delay runs on a worker thread, and runLater is needed because a control may only be
        // changed on the JavaFX thread; an interrupted sleep is logged and the button is still
        // re-enabled.
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                log.error(source + " action listener Thread sleep interrupted", e1);
            }
            Platform.runLater(() -> button.setDisable(false));
        }).start();
    }
    
    //resets the ZPosition Graphics Panel AND the mZPlateOffset to 0
    private void resetZPositionGraphicPanel() {
        // Used wherever the head has been or is about to be homed, so the tracked offset and the
        // graphic both read 0.
        mZPlateOffset = 0.0;
        mNeedleHousingGraphicPanel.setCurrentAlignedPosition(mZPlateOffset);
    }
    
    /**
     * Close dialog.
     */
    public void closeDialog() {
       // runLater lets this be called from any thread; closing hides the stage, which runs the
       // handler installed by setUpClose.
       Platform.runLater(() -> {
            dialog.close();
        });
    }
    
    /**
     * Show dialog.
     */
    public void showDialog() {
        // runLater lets this be called from any thread; show() returns without waiting for the
        // dialog to close.
        Platform.runLater(() -> {
            dialog.show();
        });
    }
    
    /**
     * Creates the scene.
     */
    public void createScene() {
        // Wraps rootBox in a scene; the constructor calls this before any content is added, and
        // the scene shows the root's children as they are added later.
        Scene dialogScene = new Scene(rootBox);
        dialog.setScene(dialogScene);
    }
}
