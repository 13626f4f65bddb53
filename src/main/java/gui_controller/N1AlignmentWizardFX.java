/*
 * Builds a modal JavaFX window that walks the user through aligning the N1 needle head and saving
 * the result to the hardware spec and the device. The constructor snapshots the current settings,
 * puts the settings into an alignment state and wires every button. X/Y arrows rewrite the plate
 * init positions through updateInitPosition, and Z arrows move the head while the Z position is
 * tracked locally. Run Plate, Abort Run and Reset drive the controller on background threads. Save
 * flashes the spec, and the hiding handler restores the snapshot, rolling back the spec too unless
 * a save has begun.
 */
package gui_controller;

import com.weldezo.wolfi.aop.UIActivityLogUtil;
import com.sun.javafx.application.PlatformImpl;

import controller.wolf.ISingleCellN1Controller;

import data.structure.SingleCellSettings;

import gui.HelperMethods;
import gui.NanoGUI;

import java.util.Objects;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import model.N1DeviceSpecification;

import n1.Plate;
import n1.PlateFactory;
import n1.WellGroupType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tcp.packets.N1SetBytesPacket;

import view.N1NeedleHousingGraphicFX;

/**
 * Wizard to step users through aligning the N1's needles and then flashing those calibrations to its hardware.
 */
public class N1AlignmentWizardFX {

    private static final Logger log = LogManager.getLogger(N1AlignmentWizardFX.class);

    /**
     * Root of the scene, with four columns added left to right: setup steps, plate top view with
     * X/Y pad, front view with Z arrows, and the needle housing graphic.
     */
    HBox rootBox;

    /**
     * Application-modal, always-on-top stage; its hiding handler from setUpClose restores settings
     * and homes the N1 however the window is closed.
     */
    Stage dialog;

    /**
     * Snapshot of plate, well range, prefill, PCR mode, Z offset and both init positions taken at
     * construction; the hiding handler writes these back.
     */
    private Plate previousPlate ;
    private WellGroupType[][] previousSelectedWell ;
    private double mPrevPlateOffset;
    private int mPrevPlateSize;
    private int mPrevStartRow;
    private int mPrevStartCol;
    private int mPrevEndRow;
    private int mPrevEndCol;
    private double mPrevPrefill;
    private boolean mPrevPCRDispensing;
    private double mPrev96X;
    private double mPrev96Y;
    private double mPrev384X;
    private double mPrev384Y;

    /**
     * Current init position for the plate size in use, seeded from the spec and changed in 0.25
     * steps by the X/Y arrows; X may not exceed 2.5 and Y may not exceed 0.
     */
    private double mXPosition;
    private double mYPosition;

    /**
     * Z position of the needle head, tracked locally while the user adjusts it.
     */
    private double mZPosition;

    /**
     * Saves the original Dip height so it can be reset if user closes this dialog without saving changes.
     */
    private double mOriginalMechDipHeight;
    /**
     * Set to true at the start of the save thread; while false, the hiding handler also restores
     * the original dip length and init positions.
     */
    private boolean mHeightSet;

    /**
     * The 384 init position equals the 96 init position plus 2.25 on both axes, e.g. a 96 X of 1.0
     * gives a 384 X of 3.25.
     */
    private static final double plate384to96offset = 2.25;

    /**
     * 96 when the spec reports isN1Pleb, otherwise 384; it picks which pair of init positions the
     * arrows edit directly.
     */
    private int mPlateSize;

    private SingleCellSettings mSettings;

    private ISingleCellN1Controller mController;

    /**
     * Inline CSS reused by the arrow buttons and the step labels.
     */
    private String setBackGroundTransparent = "-fx-background-color : transparent";

    private String setTextBoldSize = "-fx-font-weight: bold; -fx-font-size : 12pt";



    /**
     * Order matters: the stage and scene are built first, then the null checks, and then
     * setUpClose, which reads mSettings and mController when the window hides.
     */
    public N1AlignmentWizardFX(ISingleCellN1Controller controller, SingleCellSettings settings){
        rootBox = new HBox() ;

        rootBox.setPrefSize(1190, 689) ;
        dialog = new Stage();
        createScene() ;
        dialog.setTitle("N1 Alignment Wizard");
        dialog.setAlwaysOnTop(true);
        dialog.getIcons().add(new Image("images/Icon.png"));
        dialog.setResizable(false);
        dialog.initModality(Modality.APPLICATION_MODAL);
        mSettings = Objects.requireNonNull(settings);
        mController = Objects.requireNonNull(controller);
        setUpClose();

        // The housing graphic is sized by the absolute dip depth truncated to an int, and it
        // mirrors mZPosition after every Z move.
        N1NeedleHousingGraphicFX rightThirdPanel = new N1NeedleHousingGraphicFX((int)mSettings.getN1HardwareSpec().getAbsoluteDipDepth());
        N1DeviceSpecification spec = mSettings.getN1HardwareSpec();

        // Kept so a close without saving can put the dip length back after Run Plate has
        // overwritten it.
        mOriginalMechDipHeight = spec.getMechDipLength();
        mHeightSet = false;
        // Reads from the settings argument, which is the same object as mSettings after the null
        // check above.
        mPrevPlateOffset = settings.getPlateZOffset();
        mPrevPlateSize = settings.getSizeOfPlate();
        mPrevStartRow = settings.getStartRow();
        mPrevStartCol = settings.getStartCol();
        mPrevEndRow = settings.getEndRow();
        mPrevEndCol = settings.getEndCol();
        mPrevPrefill = settings.getPrefillVolume();
        mPrevPCRDispensing = settings.isPCRDispensingMode();
        previousPlate = settings.getPlate();
        previousSelectedWell = settings.getSelectedWells();


        // Both 96 and 384 positions are saved, because any X/Y move rewrites all four of them.
        mPrev96X = mSettings.getN1HardwareSpec().getp96WellPlateXInitPosition();
        mPrev96Y = mSettings.getN1HardwareSpec().getp96WellPlateYInitPosition();
        mPrev384X = mSettings.getN1HardwareSpec().getp384WellPlateXInitPosition();
        mPrev384Y = mSettings.getN1HardwareSpec().getp384WellPlateYInitPosition();

        // icon to determine if user should be looking at 384 plate or 96 plate
        ImageView icon;

        //front view of N1 housing
        ImageView n1Icon;

        // if the plate size is 96
        if(spec.isN1Pleb()){
            // Start from the stored init position of the active plate size, so the arrows adjust
            // the saved alignment rather than starting from zero.
            mXPosition = spec.getp96WellPlateXInitPosition();
            mYPosition = spec.getp96WellPlateYInitPosition();
            icon  = new ImageView(new Image("images/96 top.png"));
            n1Icon = new ImageView(new Image("images/96 front.png"));
            mPlateSize = 96;

        }
        // the plate size is 384
        else {
            mXPosition = spec.getp384WellPlateXInitPosition();
            mYPosition = spec.getp384WellPlateYInitPosition();
            icon = new ImageView(new Image("images/384 top.png"));
            n1Icon = new ImageView(new Image("images/384 front.png"));
            mPlateSize = 384;
        }
        // For the alignment session PCR mode is off, the Z offset is 0 and the plate size matches
        // the loaded plate; all three are restored on hiding.
        mSettings.setPCRDispensingMode(false);
        // initial Z position is at 0
        mZPosition = 0;
        // Z Offset set 0 will have labware from 0
        mSettings.setPlateZOffset(0.00);
        mSettings.setSizeOfPlate(mPlateSize);


        // big left arrow for X Y positioning
        Button leftArrow = new Button();
        leftArrow.setGraphic(new ImageView(new Image("images/left_arrow_filled.png")));
        leftArrow.setStyle(setBackGroundTransparent);
        leftArrow.setOnAction(e ->{
            // Y may not rise above 0, so at Y = -0.25 one more press would reach 0 and is allowed,
            // while at 0 it is refused.
            if (mYPosition + .25 > 0){
                HelperMethods.getInstance().JFXInformationDialogOnTop("Can Not Move Needle Head Further in Y", "Message");
            }else{
                mYPosition += .25;
                updateInitPosition();
            }
        });

        Button rightArrow = new Button();
        rightArrow.setGraphic(new ImageView(new Image("images/right_arrow_filled.png")));
        rightArrow.setStyle(setBackGroundTransparent);
        rightArrow.setOnAction(e ->{
                // Y only decreases here, with no lower bound, and every press moves the head
                // through updateInitPosition.
                mYPosition -= .25;
                updateInitPosition();
                // no limit check when moving the head back right
        });

        // up arrow for moving position in X by 0.25
        Button upArrow = new Button();
        upArrow.setGraphic(new ImageView(new Image("images/up_arrow_filled.png")));
        upArrow.setStyle(setBackGroundTransparent);
        upArrow.setOnAction(e ->{
                // Up lowers X with no bound, while down raises it and is capped at 2.5.
                mXPosition -= .25;
                updateInitPosition();
        });

        // down arrow for X
        Button downArrow = new Button();
        downArrow.setGraphic(new ImageView(new Image("images/down_arrow_filled.png")));
        downArrow.setStyle(setBackGroundTransparent);
        downArrow.setOnAction(e ->{
            // A press is refused when it would take X past 2.5, e.g. from 2.5 itself, while 2.25
            // can still step to 2.5.
            if (mXPosition+ .25 > 2.5){
                HelperMethods.getInstance().JFXInformationDialogOnTop("Can Not Move Needle Head Further In X", "Message");
            }else{
                mXPosition += .25;
                updateInitPosition();
            }
        });

        // Arrows sit at the middle of each edge of a 3x3 grid with the label in the centre, each
        // bound to a third of the grid width.
        GridPane buttonLayout = new GridPane();
        // 3 x 3 grid
        buttonLayout.add(upArrow,1,0);
        upArrow.prefWidthProperty().bind(buttonLayout.widthProperty().multiply(.333));
        buttonLayout.add(leftArrow,0,1);
        leftArrow.prefWidthProperty().bind(buttonLayout.widthProperty().multiply(.333));
        buttonLayout.add(rightArrow,2,1);
        rightArrow.prefWidthProperty().bind(buttonLayout.widthProperty().multiply(.333));
        buttonLayout.add(downArrow,1,2);
        downArrow.prefWidthProperty().bind(buttonLayout.widthProperty().multiply(.333));

        Label alignLabel = new Label("Align X/Y") ;
        alignLabel.prefWidthProperty().bind(buttonLayout.widthProperty().multiply(.333));
        alignLabel.setStyle("-fx-font-weight: bold");
        alignLabel.setAlignment(Pos.CENTER);
        buttonLayout.add(alignLabel,1,1);

        // up arrow for moving z direction small .25
        Button upArrowDip = new Button();
        ImageView dipUpArrow = new ImageView(new Image("images/up_arrow_filled.png"));
        dipUpArrow.setFitHeight(40);
        upArrowDip.setGraphic(dipUpArrow);
        upArrowDip.setStyle(setBackGroundTransparent);

        upArrowDip.setOnAction(e ->{
            // refuse the move if it would go below 0
            if(mZPosition - .25 < 0){
                HelperMethods.getInstance().JFXInformationDialogOnTop("Can't Move Needle Head Further Up."
                        ,"Message");
            }else{
                // disable to avoid proccesing new moves while the head is still moving and cant handle them
                upArrowDip.setDisable(true);
                // The button is disabled first so repeated clicks cannot queue moves; the tracked
                // Z, the controller move and the graphic are then updated together so they stay in
                // step.
                mZPosition -= .25;
                controller.moveUp(.25);
                rightThirdPanel.setCurrentAlignedPosition(mZPosition);
                enableAfterMove(upArrowDip);
            }
        });

        // down arrow for moving z direction small .25
        Button downArrowDip = new Button();
        ImageView dipDownArrow = new ImageView(new Image("images/down_arrow_filled.png"));
        dipDownArrow.setFitHeight(40);
        downArrowDip.setGraphic(dipDownArrow);
        downArrowDip.setStyle(setBackGroundTransparent);
        downArrowDip.setOnAction(e ->{
            // Small steps keep Z within 0 to the absolute dip depth, refusing any press that would
            // pass either end.
            if(mZPosition + .25 > mSettings.getN1HardwareSpec().getAbsoluteDipDepth()){
                HelperMethods.getInstance().JFXInformationDialogOnTop("Can't Move Needle Head Further Down."
                        ,"Message");
            }else{
                downArrowDip.setDisable(true);
                mZPosition += .25;
                controller.moveDown(.25);
                rightThirdPanel.setCurrentAlignedPosition(mZPosition);
                enableAfterMove(downArrowDip);
            }
        });

        // up arrow for moving z direction - 2.5
        Button upArrowBig = new Button();
        ImageView bigUpArrow = new ImageView(new Image("images/up_arrow_filled.png"));
        bigUpArrow.setFitHeight(60);
        upArrowBig.setGraphic(bigUpArrow);
        upArrowBig.setStyle(setBackGroundTransparent);
        upArrowBig.setOnAction(e ->{
            //if at 0 and can't decrement more
            if(mZPosition == 0){
                HelperMethods.getInstance().JFXInformationDialogOnTop("Can't Move Needle Head Further Up."
                        ,"Message");
            }else if(mZPosition - 2.5 < 0){
                upArrowBig.setDisable(true);
                // a full step would pass 0, so only move the remaining distance up to 0
                double amountToMove = mZPosition - 2.5;
                // Moves only the distance left to 0, e.g. at Z = 1.0 it computes 1.0 - 2.5 = -1.5,
                // then 2.5 - 1.5 = 1.0, moves up 1.0 and sets Z to 0.
                amountToMove = 2.5 - Math.abs(amountToMove);
                mZPosition = 0;
                controller.moveUp(amountToMove);
                rightThirdPanel.setCurrentAlignedPosition(mZPosition);
                enableAfterMove(upArrowBig);
                HelperMethods.getInstance().JFXInformationDialogOnTop("Motor at limit."
                    ,"Message");
            }else{
                // disable button
                upArrowBig.setDisable(true);
                mZPosition -= 2.5;
                controller.moveUp(2.5);
                rightThirdPanel.setCurrentAlignedPosition(mZPosition);
                enableAfterMove(upArrowBig);
            }
        });

        // down arrow for moving z direction + 2.5
        Button downArrowBig = new Button();
        ImageView bigDownArrow = new ImageView(new Image("images/down_arrow_filled.png"));
        bigDownArrow.setFitHeight(60);
        downArrowBig.setGraphic(bigDownArrow);
        downArrowBig.setStyle(setBackGroundTransparent);
        downArrowBig.setOnAction(e ->{
            //if at the absolute dip depth and can't move further
            if(mZPosition == mSettings.getN1HardwareSpec().getAbsoluteDipDepth()){
                HelperMethods.getInstance().JFXInformationDialogOnTop("Can't Move Needle Head Further Down."
                        ,"Message");
            //else if a full step exceeds the absolute dip depth, only move up to it
            }else if(mZPosition + 2.5 > mSettings.getN1HardwareSpec().getAbsoluteDipDepth()) {
                downArrowBig.setDisable(true);
                // Moves only the distance left to the depth, e.g. with depth 10 and Z 9 it
                // computes 11.5, then 2.5 - |10 - 11.5| = 1.0, and Z becomes 10.
                double amountToMove = mZPosition + 2.5;
                // remaining distance to the absolute dip depth
                amountToMove = 2.5 - Math.abs(mSettings.getN1HardwareSpec().getAbsoluteDipDepth() - amountToMove);
                // Z is clamped to the depth exactly, so the equality test above refuses the next
                // big press.
                mZPosition = mSettings.getN1HardwareSpec().getAbsoluteDipDepth();
                controller.moveDown(amountToMove);
                rightThirdPanel.setCurrentAlignedPosition(mZPosition);
                enableAfterMove(downArrowBig);
                HelperMethods.getInstance().JFXInformationDialogOnTop("Motor at limit."
                        ,"Message");
            }else{
                downArrowBig.setDisable(true);
                mZPosition += 2.5;
                controller.moveDown(2.5);
                rightThirdPanel.setCurrentAlignedPosition(mZPosition);
                enableAfterMove(downArrowBig);
            }
        });

        VBox dipButtonBox = new VBox();
        dipButtonBox.getChildren().addAll(upArrowBig,upArrowDip,downArrowDip,downArrowBig);
        // vert button height/widths
        upArrowBig.prefWidthProperty().bind(dipButtonBox.widthProperty().multiply(1));
        upArrowDip.prefWidthProperty().bind(dipButtonBox.widthProperty().multiply(1));
        downArrowDip.prefWidthProperty().bind(dipButtonBox.widthProperty().multiply(1));
        downArrowBig.prefWidthProperty().bind(dipButtonBox.widthProperty().multiply(1));

        // restartButton homes the N1 Hardware and returns it to the initial position to start the sequence fresh.
        Button restartButton = new Button("Reset");
        restartButton.setStyle("-fx-background-color: transparent; -fx-text-fill : red; -fx-border-color : red; -fx-border-width : 1px");

        restartButton.setOnAction(e -> {
            // Runs off the UI thread because it sleeps between controller commands, giving the
            // abort and the homing 1.5 s each before the next step.
            new Thread(() -> {
                try {
                    mController.abortRun();
                    Thread.sleep(1500);
                    mController.homeSystem();
                    // Homing is followed by a move to the init position for the active plate size,
                    // so the size is set first.
                    mSettings.setSizeOfPlate(spec.isN1Pleb() ? 96 : 384);
                    Thread.sleep(1500);
                    mController.initialPositionNoZMovement();
                    // mZPosition is not reset, so after re-homing the head is lowered back to the
                    // depth the user had reached.
                    controller.moveDown(mZPosition);
                } catch (InterruptedException ex) {
                    log.error("restartButton action listener Thread sleep interrupted", ex);
                }
            }).start();
        });

        // runPlate sends a plate run command to the N1 to test your dip depth.
        Button runPlate = new Button("Run Plate");
        runPlate.setId("RunButton");
        runPlate.setStyle("-fx-background-color: transparent; -fx-text-fill : black; -fx-border-color : black; -fx-border-width : 1px");
        runPlate.setOnAction(e ->{
            // set mech dip height
            spec.setMechDipLength(mZPosition);
            // The current Z becomes the dip length for the test run; the well range is then
            // widened to the whole plate, 16 x 24 for 384 or 8 x 12 for 96, and other sizes keep
            // their range.
            if(mSettings.getSizeOfPlate() == 384){
                // 384 well plate
                //twenty four by 16
                mSettings.setStartRow(1);
                mSettings.setStartCol(1);
                mSettings.setEndRow(16);
                mSettings.setEndCol(24);
            }else if(mSettings.getSizeOfPlate() == 96) {
                // 96  config
                // twelve by 8
                mSettings.setStartRow(1);
                mSettings.setStartCol(1);
                mSettings.setEndRow(8);
                mSettings.setEndCol(12);
            }
            // set the pre-fill to 0
            mSettings.setPrefillVolumeUL(0);
            // The well grid is sized from the range just set, e.g. 16 rows by 24 columns, and the
            // plate is then built from the updated settings.
            mSettings.setSelectedWells(new WellGroupType[mSettings.getEndRow()][mSettings.getEndCol()]);
            mSettings.setPlate(PlateFactory.getInstance().buildPlate(mSettings));

            //run the plate
            new Thread(() -> {
                try {
                    // Passed to the controller to run once the test plate finishes; it waits 4 s,
                    // returns to the init position, waits 4 s again, then lowers to 0.5 above the
                    // aligned Z.
                    Runnable plateFinishedReset = () -> {
                        // on runPlate end move back to the initial position, lowered to 0.5 above the aligned height
                        try{
                            Thread.sleep(4000);
                            mController.initialPosition();
                            Thread.sleep(4000);
                            mController.moveDown(mZPosition - 0.5);
                        }catch(InterruptedException e1){
                            log.error("plateFinishedReset lambda thread sleep interrupted", e1);
                        }
                    };
                    // The run call is made on its own thread, so the window stays responsive
                    // during the plate run.
                    mController.runTestPlatesNoStopping(1, 0, plateFinishedReset, false);
                }catch(InterruptedException e1){
                    log.error("run TestPlatesNoStopping thread interrupted", e1);
                }
            }).start();

        });

        Button abortRun = new Button("Abort Run");
        abortRun.setStyle("-fx-background-color: transparent; -fx-text-fill : black; -fx-border-color : black; -fx-border-width : 1px");
        abortRun.setOnAction(e -> {
            UIActivityLogUtil.buttonClicked(e);
            // The abort is sent from the event handler; only the waits and the return moves go to
            // a background thread.
            mController.abortRun();
            new Thread(() -> {
                try {
                    Thread.sleep(1500);
                    mController.initialPosition();
                    Thread.sleep(1500);
                    // Lowers to 0.5 above the aligned Z, as the Run Plate reset does, so the
                    // needles stop just short of the plate.
                    mController.moveDown(mZPosition - 0.5);
                } catch (InterruptedException ex) {
                    log.error("abortRun action listener Thread sleep interrupted", ex);
                }
            }).start();
        });

        // once the user click on save alignment
        Button flashFirmware = new Button("Save Settings") ;
        flashFirmware.setStyle("-fx-background-color: transparent; -fx-text-fill : black; -fx-border-color : black; -fx-border-width : 1px");

        /**
         * These labels define the steps to be taken by the user to properly set the Z Axis Dip length.
         * It is assumed the plate is currently in the N1 hardware and the type of plate it is tells you where to start at
         * and the correct step 1 prompt to display to user.
         */

        // displays wells
        String wellString = spec.isN1Pleb() ? "A1/A2": "A1/A3";
        // The step 3 wells depend on plate type: A1/A2 on a 96 plate and A1/A3 on a 384 plate.
        String plateSize = spec.isN1Pleb() ? "96": "384";
        // Step labels only tell the user what to do; their order in leftBox matches the button
        // order below, with Run Plate after step 6 and Save after step 7.
        Label step1  = new Label("STEP 1: Load WeldeZo's provided " +  plateSize + " plate into the module");
        step1.setStyle(setTextBoldSize);
        step1.setWrapText(true);
        Label step2  = new Label("STEP 2: Attach the magnetic N1 Alignment Piece.");
        step2.setStyle(setTextBoldSize);
        step2.setWrapText(true);
        Label step3  = new Label("STEP 3: Roughly align needles over wells " + wellString + ".");
        step3.setStyle(setTextBoldSize);
        step3.setWrapText(true);
        Label step4  = new Label("STEP 4: Align to bottom of well using big arrows on the right side of this window.");
        step4.setStyle(setTextBoldSize);
        step4.setWrapText(true);
        Label step5 = new Label("STEP 5: Use small arrows to lower until needles contact the bottom of the plate. Stop lowering when the bobbers pop up.");
        step5.setStyle(setTextBoldSize);
        step5.setWrapText(true);
        Label step6 = new Label("STEP 6: Click Run Plate to confirm positioning.");
        step6.setStyle(setTextBoldSize);
        step6.setWrapText(true);
        Label step7 = new Label("STEP 7: If alignment is correct, save settings.");
        step7.setStyle(setTextBoldSize);
        step7.setWrapText(true);

        // tells the user how to recover from a collision
        Label resetMotors = new Label("If needles collided with the plate then Reset, and start over from STEP 3.");
        resetMotors.setStyle(setTextBoldSize);
        resetMotors.setWrapText(true);

        Label initLabel = new Label("INITIAL SETUP");
        initLabel.setStyle(setTextBoldSize);
        initLabel.setWrapText(true);


        //buttons to run plate and abort plate
        HBox runBox = new HBox();
        runBox.setSpacing(10);
        runBox.setAlignment(Pos.CENTER);
        runBox.getChildren().addAll(runPlate, abortRun);

        // center reset button
        HBox reHomePanel = new HBox();
        reHomePanel.setAlignment(Pos.CENTER);
        reHomePanel.getChildren().add(restartButton);

        // center save button
        HBox saveSettingPanel = new HBox();
        saveSettingPanel.setAlignment(Pos.CENTER);
        saveSettingPanel.getChildren().add(flashFirmware);

        // on left side, vbox to hold set up steps
        VBox leftBox = new VBox();
        leftBox.setSpacing(10);
        leftBox.setPadding(new Insets(0,0,0,10));
        // left box will be setup steps for labeling and where user is currently at in steps
        leftBox.getChildren().add(new Label(""));
        leftBox.getChildren().add(initLabel);
        leftBox.getChildren().add(step1);
        leftBox.getChildren().add(step2);
        leftBox.getChildren().add(step3);
        leftBox.getChildren().add(step4);
        leftBox.getChildren().add(step5);
        leftBox.getChildren().add(step6);
        leftBox.getChildren().add(runBox);
        leftBox.getChildren().add(step7);
        leftBox.getChildren().add(saveSettingPanel);
        // Empty labels are used as vertical spacers between the save button and the recovery note.
        leftBox.getChildren().add(new Label(""));
        leftBox.getChildren().add(new Label(""));
        leftBox.getChildren().add(resetMotors);
        leftBox.getChildren().add(reHomePanel);

        //middle rail to hold plate picture and buttons
        VBox midBox = new VBox();
        midBox.setSpacing(30);
        midBox.getChildren().add(icon);
        midBox.getChildren().add(buttonLayout);

        // right side
        VBox thirdBox = new VBox();
        thirdBox.getChildren().add(n1Icon);
        thirdBox.getChildren().add(dipButtonBox);

        /* On Flash button click action: 1. Flash values to N1 Hardware
        2. Store the hardware spec in the settings
        3. Close Dialog.
    */
        flashFirmware.setOnAction(e -> {
            // Saving is refused while the controller reports the N1 not ready, e.g. during a test
            // run.
            if(!mController.isN1Ready()) {
                log.info("Can't save the N1 settings when the N1 is moving message");
                HelperMethods.getInstance().JFXInformationDialogModalOnTop("Can't save the N1 settings when the N1 is moving!");
            }else{
                // Result 0 is the first option, "Yes"; any other result leaves the settings
                // untouched and the window open.
                int dialogResult = HelperMethods.JFXTwoOptionSelect("Overwrite Warning",null  ,"This will overwrite previous settings, Continue?", "Yes", "No");

                // 0 is the "Yes" option
                if (dialogResult == 0) {
                    new Thread(() -> {
                        // Set before the slow work starts; the hiding handler checks it when
                        // closeDialog hides the window.
                        mHeightSet = true;
                        controller.abortRun();
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e1) {
                            log.error("flash firmware action listener Thread sleep interrupted", e1);
                        }

                        // The graphic's position is clamped to the absolute dip depth before it
                        // becomes the dip length, so the saved value never exceeds that depth.
                        if(rightThirdPanel.getCurrentAlignmentPosition() > mSettings.getN1HardwareSpec().getAbsoluteDipDepth()) {
                            rightThirdPanel.setCurrentAlignedPosition(mSettings.getN1HardwareSpec().getAbsoluteDipDepth());
                        }
                        spec.setMechDipLength(rightThirdPanel.getCurrentAlignmentPosition());
                        log.info("User clicked N1 Save Settings, Mech Dip Length = " + spec.getMechDipLength());

                        // Both plate sizes are written from the active one using the 2.25 offset,
                        // matching updateInitPosition.
                        if(spec.isN1Pleb()){
                            spec.setp96WellPlateXInitPosition(mXPosition);
                            spec.setp96WellPlateYInitPosition(mYPosition);
                            spec.setp384WellPlateXInitPosition(mXPosition + plate384to96offset);
                            spec.setp384WellPlateYInitPosition(mYPosition + plate384to96offset);
                        }else{
                            spec.setp384WellPlateXInitPosition(mXPosition);
                            spec.setp384WellPlateYInitPosition(mYPosition);
                            spec.setp96WellPlateXInitPosition(mXPosition - plate384to96offset);
                            spec.setp96WellPlateYInitPosition(mYPosition - plate384to96offset);
                        }

                        // The edited spec is stored back in the settings before being packed into
                        // the packet sent to the N1.
                        settings.setN1HardwareSpec(spec);

                        NanoGUI.returnGUI().getHardwareConnectionController().sendN1Command(new N1SetBytesPacket(spec));

                        try {
                            // Keeps the thread alive 10 s after sending; if interrupted, the user
                            // is told on the FX thread to retry.
                            Thread.sleep(10000);
                        } catch (InterruptedException ex) {
                            Platform.runLater(() -> HelperMethods.getInstance().JFXInformationDialogModalOnTop("Failed To Save N1 Position, please retry."));
                        }

                    },"N1 Alignment Saving Thread").start();

                    // On the calling thread, a 5 s worker drives a progress bar while runAndWait
                    // blocks until the bar call returns; after that the counter is bumped, the
                    // window closes and a confirmation is shown.
                    Task fiveSecondTask = HelperMethods.createSecWorker(5);
                    PlatformImpl.runAndWait(() -> {
                        HelperMethods.showProgressBarFX("Flashing Settings to N1 Hardware", fiveSecondTask, null);
                    });

                    NanoGUI.mUserInteractionTracker.incN1ModuleAlignedCounter();
                    closeDialog();
                    HelperMethods.getInstance().JFXInformationDialogOnTop("N1 Alignment Saved.", "Message");
                }
            }
        });

        rootBox.getChildren().add(leftBox);
        rootBox.getChildren().add(midBox);
        rootBox.getChildren().add(thirdBox);
        rootBox.getChildren().add(rightThirdPanel.getRoot());

    }

    /**
     * Changes the init position of the N1 plate
     */
    private void updateInitPosition(){
        // Writes all four init positions using the 2.25 offset between 384 and 96, then moves the
        // head there with the Z axis untouched.
        N1DeviceSpecification spec = mSettings.getN1HardwareSpec();
        if(mPlateSize == 384){
            // update init pose for 384 and 96
            spec.setp384WellPlateXInitPosition(mXPosition);
            spec.setp384WellPlateYInitPosition(mYPosition);
            spec.setp96WellPlateXInitPosition(mXPosition - plate384to96offset);
            spec.setp96WellPlateYInitPosition(mYPosition - plate384to96offset);
        }else if (mPlateSize == 96){
            spec.setp384WellPlateXInitPosition(mXPosition + plate384to96offset);
            spec.setp384WellPlateYInitPosition(mYPosition + plate384to96offset);
            spec.setp96WellPlateXInitPosition(mXPosition);
            spec.setp96WellPlateYInitPosition(mYPosition);
        }
        // move to the new position
        try {
            // The plate size is set before the move so the controller uses the init position just
            // written for that size.
            mSettings.setSizeOfPlate(mPlateSize);
            mController.initialPositionNoZMovement();
            // Sleeps 500 ms on the caller, which is the arrow handler's thread, before the next
            // press is handled.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            log.error("updateInitPosition Thread sleep interrupted", e);
        }
    }

    /**
     * Turns a Z arrow on again 500 ms after its move, waiting on a thread of its own so the window
     * keeps drawing meanwhile.
     */
    private static void enableAfterMove(Button arrow){
        // The sleep is on its own thread; re-enabling is sent back to the FX thread because the
        // button is a UI node.
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                log.error("Z arrow action listener Thread sleep interrupted", e1);
            }
            Platform.runLater(() -> arrow.setDisable(false));
        }).start();
    }

    /**
     * Registers the hiding handler, which restores the constructor's snapshot of settings and
     * then, on a background thread, aborts, waits 1.5 s, homes and moves to the waste position.
     */
    public void setUpClose(){
        // When the dialog hides, restore the previous settings and home the N1.
        dialog.setOnHiding(ev -> {
            // The dip length and init positions are rolled back only when no save began; the
            // plate, range, prefill, PCR mode and Z offset are restored either way.
            if(!mHeightSet){
                mSettings.getN1HardwareSpec().setMechDipLength(mOriginalMechDipHeight);
                mSettings.getN1HardwareSpec().setp384WellPlateXInitPosition(mPrev384X);
                mSettings.getN1HardwareSpec().setp384WellPlateYInitPosition(mPrev384Y);
                mSettings.getN1HardwareSpec().setp96WellPlateXInitPosition(mPrev96X);
                mSettings.getN1HardwareSpec().setp96WellPlateYInitPosition(mPrev96Y);
            }
            mSettings.setPlateZOffset(mPrevPlateOffset);
            mSettings.setSizeOfPlate(mPrevPlateSize);
            mSettings.setStartRow(mPrevStartRow);
            mSettings.setStartCol(mPrevStartCol);
            mSettings.setEndCol(mPrevEndCol);
            mSettings.setEndRow(mPrevEndRow);
            mSettings.setPrefillVolumeUL(mPrevPrefill);
            mSettings.setPCRDispensingMode(mPrevPCRDispensing);
            mSettings.setPlate(previousPlate);
            mSettings.setSelectedWells(previousSelectedWell);
            // Hardware moves run off the FX thread so the hiding window is not blocked by the 1.5
            // s wait.
            new Thread(()->{
                mController.abortRun();
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    log.error("mController abort run thread sleep interrupted", e);
                }
                mController.homeSystem();
                mController.moveToWastePosition();

            }).start();

        });

    }

    /**
     * Closing goes through runLater, so it is safe to call from a background thread; closing
     * triggers the hiding handler.
     */
    public void closeDialog(){
        Platform.runLater(() -> {
            dialog.close();
        });

    }

    /**
     * The window is shown on the FX thread, while homing, the prompt and the move to the init
     * position run on the caller in that order.
     */
    public void showDialog(){
        Platform.runLater(() -> {
            dialog.show();
        });
        // make sure N1 Racks are Homed.
        mController.homeSystem();
        // Asks for the alignment plate size chosen in the constructor, 96 or 384, before the head
        // moves over the plate.
        HelperMethods.getInstance().JFXInformationDialogOnTop("Please insert " + mPlateSize
                + " alignment plate.", "Message");
        // An interruption here is only printed, and the window stays open.
        try {
            // will put device in position for both
            mController.initialPositionNoZMovement();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * This method creates the Scene and sets it on the dialog Stage.
     */
    public void createScene(){
        // Called from the constructor before the controls are added; they appear because they are
        // added to rootBox, which is already the scene root.
        Scene dialogScene = new Scene(rootBox) ;
        dialog.setScene(dialogScene);
    }

}
