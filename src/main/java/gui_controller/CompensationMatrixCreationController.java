/*
 * Runs a modal six-step window that builds a fluorescence spillover matrix from control FCS files.
 * The user loads the files, assigns a sample type to each row of a table, picks a scatter (debris)
 * gate on the blank file, gates each stained control, runs automatic compensation, and then names
 * and saves the result. The button handlers share several pieces of state: the row models, the
 * debris gates, the spillover matrix with its offsets, and plot lists compared against a snapshot
 * of the gallery taken when the panel is built. Comparing against that snapshot tells apart the
 * plots this workflow created, so they can be kept or removed when the window closes. One instance
 * is shared, and every getInstance call rebuilds its step panel through update.
 */
package gui_controller;

import com.sun.javafx.application.PlatformImpl;

import compensation.alg.AutoCompensation;
import compensation.alg.AutoCompensationResult;
import compensation.alg.CompensationMatrixInfo;
import compensation.alg.ReturnCompMatrix;
import compensation.tables.CompensationMatrixPanel;

import controller.wolf.AbstractLaserComboTypeParametersObserver;
import controller.wolf.ApplicationLaserCombo;

import exception.CreatingMatrixException;

import gui.CompensationGateWizard;
import gui.HelperMethods;
import gui.NanoGUI;
import gui.NanoPlotterPanel;
import gui.SampleSelectionCheckboxChangeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import model.CompensationMatrixRowModel;
import model.CompensationParameterType;
import model.CompensationSampleSelectionModel;
import model.LaserComboChNomenclature_488_405;
import model.LaserComboChNomenclature_488_561;
import model.LaserComboChNomenclature_488_637;
import model.LaserComboChNomenclature_488_none;
import model.data.AbstractLaserComboTypeParameters;
import model.data.IFCSFacade;
import model.data.NanoGate;

import utilities.UtilityMethods;

/**
 * Registered as an observer on the current laser combo parameters in update, so
 * notifyParametersUpdated relabels the table and redraws the matrix when those parameters change.
 */
public class CompensationMatrixCreationController implements AbstractLaserComboTypeParametersObserver {

    //Root Box.
    VBox rootBox;

    /**
     * The same Stage is kept across getInstance calls; its scene wraps rootBox, and update only
     * swaps rootBox's children.
     */
    Stage dialog;

    private NanoGUI mGUI;

    private VBox StepBox;

    private Button LoadFileBtn;

    private VBox BoxForTopTable;

    private Button step3Btn;
    private Button createCompensationMatrixBtn;

    /**
     * Holds files gathered over successive Load Files clicks; it is renewed on each panel rebuild
     * and emptied when a new selection would push the total past 10.
     */
    private ArrayList<IFCSFacade> mLoadedFiles;


    /**
     * Displays spillOverMatrix and offsets; it is rebuilt by update from an identity matrix and
     * redrawn through updateMatrix after compensation or a checkbox toggle.
     */
    private CompensationMatrixPanel mMatrixPanel;
    private CompensationMatrixTable mTable;

    private CheckBox disableOffsetsCheckBox;

    /**
     * Set once a matrix has been written and registered; it decides which cleanup path the
     * Finished button takes.
     */
    private boolean mSuccessfullySavedMatrix;

    /**
     * Debris gates chosen in step 3, handed to each per-sample gate wizard and to
     * AutoCompensation; an empty list means no scatter gating.
     */
    private ArrayList<NanoGate> mDebrisGates = new ArrayList<>();

    /**
     * Plot panels from the step 3 scatter wizard; after a successful save they are excluded from
     * removal.
     */
    private ArrayList<NanoPlotterPanel> mScatterPlots;

    /**
     * Plot panels produced by the step 4 per-sample wizards; emptied when any sample's gating is
     * cancelled, so only a complete pass is kept after saving.
     */
    private ArrayList<NanoPlotterPanel> mRecentPlots;
    /**
     * Snapshot of the gallery plots at panel build time; any plot missing from it is treated as
     * created by this workflow.
     */
    private ArrayList<NanoPlotterPanel> mOriginalPlots;

    /**
     * One row per loaded file, backing the table; each row's chosen sample type and gates feed the
     * gating wizards and AutoCompensation.
     */
    private ObservableList<CompensationMatrixRowModel> models;

    /**
     * Static so the image is loaded lazily once by the constructor and shared as the graphic of
     * every alert and name dialog.
     */
    private static ImageView microWOLFImageView = null;
    private static Image microWOLFImage = null;

    private String setFontBold = "-fx-font-weight: bold;";

    /**
     * Assigned only inside the Load Files handler, so it stays null until files are loaded; the
     * step 3 and step 4 buttons that read it start disabled.
     */
    private CompensationSampleSelectionModel compensationSampleSelectionModel;

    private AbstractLaserComboTypeParameters currentLaserCombo;

    private ApplicationLaserCombo applicationLaserCombo;

    /**
     * Square n by n, where n is the number of fluorescent parameters; it starts as the identity
     * (for 3 parameters, 1.0 on the diagonal and 0.0 elsewhere) and is replaced by the computed
     * spillover after step 5.
     */
    private double[][] spillOverMatrix;

    /**
     * Offset per compensation parameter type, all 0 at first; replaced by the offsets
     * AutoCompensation returns.
     */
    private Map<CompensationParameterType, Integer> offsets;

    /*
    * Singleton
    * */
    public static CompensationMatrixCreationController instance = null;

    /**
     * The first call constructs the controller; later calls go through update, which discards the
     * previous panel and its per-run lists, so each call restarts the workflow on the same window.
     * Synchronized so concurrent first calls cannot build two instances.
     */
    public static synchronized CompensationMatrixCreationController getInstance(ApplicationLaserCombo applicationLaserCombo,
                                                                                CompensationMatrixFileWriter compensationMatrixFileWriter) throws CreatingMatrixException {
        if (instance == null) {
            instance = new CompensationMatrixCreationController(applicationLaserCombo, compensationMatrixFileWriter);
        } else {
            instance.update(applicationLaserCombo, compensationMatrixFileWriter);
        }
        return instance;
    }


    /**
     * Builds the window shell once; update, called last, fills in the content that depends on the
     * laser combo and the file writer.
     */
    private CompensationMatrixCreationController(ApplicationLaserCombo applicationLaserCombo, CompensationMatrixFileWriter compensationMatrixFileWriter) throws CreatingMatrixException {

        rootBox = new VBox();
        rootBox.setPrefSize(1500, 800);

        dialog = new Stage();
        // Must follow the creation of rootBox and dialog, since the scene wraps rootBox and is set
        // on dialog.
        createScene();

        // Both images are static and loaded only if not already present, so later instances reuse
        // them.
        if (microWOLFImageView == null) {
            microWOLFImageView = new ImageView(new Image("images/microWolf.png"));
        }

        if (microWOLFImage == null) {
            microWOLFImage = new Image("images/microWolf.png");
        }

        dialog.setResizable(false);
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.getIcons().add(microWOLFImage);

        // Closing through the window frame removes every plot created since the snapshot, even
        // after a save; the Finished button instead keeps the plots used for a saved matrix.
        dialog.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                deleteAllCreatedGatePlots();
            }
        });

        update(applicationLaserCombo, compensationMatrixFileWriter);

    }

    /**
     * Resets the per-run lists and rows, sizes an identity spillover matrix and zero offsets from
     * the current laser combo, rebuilds the matrix panel and step panel, then registers for
     * parameter updates.
     */
    private void update(ApplicationLaserCombo applicationLaserCombo, CompensationMatrixFileWriter compensationMatrixFileWriter) throws CreatingMatrixException {

        // Removes the previous step panel; without this a second getInstance call would stack two
        // panels in the window.
        rootBox.getChildren().clear();

        mGUI = NanoGUI.returnGUI();

        mRecentPlots = new ArrayList<>();
        mScatterPlots = new ArrayList<>();

        models = FXCollections.observableArrayList();

        currentLaserCombo = applicationLaserCombo.getCurrentLaserComboParameters();

        // isAutoCompOffsetsEnabled reads this field, so it must be assigned before the matrix
        // panel and the step panel are built below.
        this.applicationLaserCombo = applicationLaserCombo;


        // The matrix dimension is taken from the number of fluorescent parameters of the active
        // laser combo.
        int matrixSize = currentLaserCombo.getFluorescentParameters().length;

        spillOverMatrix = new double[matrixSize][matrixSize];
        for (int i = 0; i < spillOverMatrix.length; i++) {
            spillOverMatrix[i][i] = 1.0;
        }

        CompensationParameterType[] compensationParameterTypes = currentLaserCombo.getCompensationParameterTypes();

        offsets = new HashMap<>();

        // Gives every compensation parameter type a starting offset of 0, so the panel has a value
        // for each type before any computation.
        Arrays.stream(compensationParameterTypes).forEach(parameterType -> offsets.put(parameterType, 0));



        mMatrixPanel = new CompensationMatrixPanel(spillOverMatrix, offsets, currentLaserCombo, isAutoCompOffsetsEnabled());

        // The "Select" text is passed on as the button label of the file selection dialog opened
        // in step 1.
        setUpStepPanel("Select", applicationLaserCombo, compensationMatrixFileWriter, dialog);

        rootBox.getChildren().add(StepBox);

        // From here on, parameter changes on this laser combo call notifyParametersUpdated.
        currentLaserCombo.addObserver(this);

    }

    /**
     * Returns true only when the FCS laser combo is, by reference, one of the four nomenclature
     * singletons listed; this sets the panel's offset display and the default state of the offsets
     * checkbox.
     */
    private boolean isAutoCompOffsetsEnabled() {
        if (applicationLaserCombo.getFCSLaserCombo() == LaserComboChNomenclature_488_561.getInstance() ||
                applicationLaserCombo.getFCSLaserCombo() == LaserComboChNomenclature_488_405.getInstance() ||
                applicationLaserCombo.getFCSLaserCombo() == LaserComboChNomenclature_488_637.getInstance() ||
                applicationLaserCombo.getFCSLaserCombo() == LaserComboChNomenclature_488_none.getInstance()
        ) {
            return true;
        }

        return false;
    }

    /**
     * Builds all six step rows with their handlers; the handlers capture appLaserCombo, the file
     * writer and owner, and read the shared fields when they run.
     */
    private void setUpStepPanel(String buttonName, ApplicationLaserCombo appLaserCombo, CompensationMatrixFileWriter compensationMatrixFileWriter, Stage owner) {

        // A shallow copy, so plots added to the gallery later do not change the snapshot.
        mOriginalPlots = (ArrayList<NanoPlotterPanel>) mGUI.getGalleryUsed().getPlots().clone();

        StepBox = new VBox();

        HBox Step1Box = new HBox();

        Label step1Label = new Label(" Step 1 :   Load fcs files from Unstained and Single-Stained Controls ");
        step1Label.setStyle(setFontBold);
        LoadFileBtn = new Button("Load Files");

        mLoadedFiles = new ArrayList<>();

        // Shows the multi-file picker, adds the chosen files, and rebuilds one table row per
        // loaded file with empty gates.
        LoadFileBtn.setOnAction(event -> {
            // Load the control files and build a table row for each of them
            SelectMultipleFileDialog_fx_controller selectMultipleFileFX = new SelectMultipleFileDialog_fx_controller(NanoGUI.getFCSFiles(), "Select Control Files", buttonName, Optional.empty());
            selectMultipleFileFX.showDialog();
            // A null result means the picker was dismissed, and nothing changes.
            ArrayList files = selectMultipleFileFX.getSelectedFCSFiles();
            if(files == null) {
                return;
            }

            // Selections of more than 10 files are rejected outright.
            if (files.size() > 10) {
                HelperMethods.getInstance().JFXInformationDialogModal("Can Only Have 4 Files Loaded Maximum (Blank, FL1, FL2, FL3)");
                return;
            }
            // Example: with 6 files loaded, choosing 5 more gives 11, so the earlier 6 are dropped
            // and only the new 5 remain; choosing 4 gives 10 and they are appended.
            if (((files.size() + mLoadedFiles.size()) > 10)) {
                models.clear();
                mLoadedFiles.clear();
            }
            if (!files.isEmpty()) {
                // Rows are rebuilt from the whole mLoadedFiles list, so files loaded earlier also
                // get new rows with empty gates and no sample type selected.
                models.clear();
                mLoadedFiles.addAll((Collection<IFCSFacade>) files.stream().collect(Collectors.toList()));

                for (int i = 0; i < mLoadedFiles.size(); i++) {
                    CompensationMatrixRowModel dataModel = new CompensationMatrixRowModel(
                            mLoadedFiles.get(i).getFileName(),
                            mLoadedFiles.get(i),
                            new ArrayList<>(),
                            appLaserCombo.getCurrentLaserComboParameters());

                    models.add(dataModel);
                }

                CompensationParameterType[] compensationSampleTypes =
                        appLaserCombo.getCurrentLaserComboParameters().getAutoCompensationSampleTypes();

                // A new selection model is built for each row and handed to that row's checkbox
                // listeners; the field ends up holding the model built for the last row.
                for (int i = 0; i < models.size(); i++) {
                    compensationSampleSelectionModel = new CompensationSampleSelectionModel(models);

                    for (CompensationParameterType compensationSampleType : compensationSampleTypes) {
                        SampleSelectionCheckboxChangeListener listener =
                                new SampleSelectionCheckboxChangeListener(
                                        compensationSampleType,
                                        models.get(i),
                                        compensationSampleSelectionModel,
                                        step3Btn);

                        // A listener is attached to the checkbox of each auto-compensation sample
                        // type in the row, and step3Btn is passed to it.
                        models.get(i).getCheckboxFor(compensationSampleType).selectedProperty().addListener(listener);
                    }
                }
            }
        });


        // Step 3
        HBox step3Box = new HBox();
        // Starts disabled; it is passed to the sample selection listeners created in the Load
        // Files handler.
        step3Btn = new Button("Create Scatter Gate");
        step3Btn.setTooltip(new Tooltip("Gate your cells of interest to remove autofluorescent debris from your signal during compensation."));
        step3Btn.setDisable(true);

        Label step3GateLabel = new Label("  Selected Gate : No Gate");
        step3GateLabel.setStyle(setFontBold);

        // Step 4
        HBox step4Box = new HBox();

        Label step4Label = new Label(" Step 4 : ");
        step4Label.setStyle(setFontBold);

        Button drawGatesButton = new Button("Gating Wizard");
        // Enabled only by a step 3 run that ends with a draw, existing-gate or no-gate choice.
        drawGatesButton.setDisable(true);
        drawGatesButton.setTooltip(new Tooltip("Requires At Least 2 Fluorescences and Blank Selected To Continue."));

        step4Box.getChildren().addAll(step4Label, drawGatesButton);

        // Step 6
        HBox step6Box = new HBox();

        Label Step6Label = new Label(" Step 6 : ");
        Step6Label.setStyle(setFontBold);

        Button step6Btn = new Button("Finished");
        // Finished first prunes workflow plots in compensationWorkflowClosingEvent; without a
        // saved matrix it also runs deleteAllCreatedGatePlots, which repacks the gallery, and
        // after a save it only repacks.
        step6Btn.setOnAction(event -> {
            compensationWorkflowClosingEvent();
            if (!mSuccessfullySavedMatrix) {
                deleteAllCreatedGatePlots();
            } else {
                NanoGUI.returnGUI().getGalleryUsed().repackGraphs();
            }
            dialog.close();
        });
        // Enabled after a matrix is saved, or after the name dialog is cancelled.
        step6Btn.setDisable(true);


        step6Box.getChildren().addAll(Step6Label, step6Btn);

        // Step 5
        disableOffsetsCheckBox = new CheckBox("Disable auto-offsets");

        // Checked by default when the laser combo is not one of the combos with automatic offsets.
        disableOffsetsCheckBox.setSelected(!isAutoCompOffsetsEnabled());

        // Toggling only redraws the existing matrix, with offsets shown or hidden; it does not
        // rerun compensation.
        disableOffsetsCheckBox.setOnAction(event -> {
            updateCompensationMatrix();
        });

        createCompensationMatrixBtn = new Button("Create Spillover Matrix");
        createCompensationMatrixBtn.setDisable(true);
        createCompensationMatrixBtn.setTooltip(new Tooltip("Requires Gates With non-zero populations selected."));
        // Runs automatic compensation on the row gates and debris gates, shows the spillover, then
        // asks for a unique name and saves the matrix.
        createCompensationMatrixBtn.setOnAction(event -> {

            try {
                // Finished stays disabled until a save or a name-dialog cancel, so the window
                // cannot be closed through it mid-run.
                step6Btn.setDisable(true);
                // The offsets flag passed here is the inverse of the "Disable auto-offsets"
                // checkbox.
                AutoCompensationResult autoCompResult = AutoCompensation.getInstance().run(
                        mGUI.getGalleryUsed().getGateRefModel(),
                        models,
                        mDebrisGates,
                        !disableOffsetsCheckBox.isSelected(),
                        appLaserCombo.getCurrentLaserComboParameters());

                // On failure the message is shown, and the panel and Finished button stay as they
                // were.
                if (autoCompResult.getStatus() == AutoCompensationResult.AutoCompensationResultStatus.FAILURE) {
                    HelperMethods.getInstance().JFXInformationDialogModal(autoCompResult.getErrorMessage());
                    return;
                }

                ReturnCompMatrix compensationAndOffsetMatrices = autoCompResult.getCompensationAndSpillOverMatrixAndOffsets().getCompAndSpilloverMatrix();

                // The compensation matrix is kept local for saving, while the spillover matrix
                // goes into the field so later redraws use it.
                double[][] compensationMatrix = compensationAndOffsetMatrices.getmFLHCompMatrix();
                spillOverMatrix = compensationAndOffsetMatrices.getmFLHSpillOverMatrix();

                // The offsets field takes the computed offsets, so updateCompensationMatrix()
                // redraws with them.
                offsets = autoCompResult.getCompensationAndSpillOverMatrixAndOffsets().getOffsets();

                mMatrixPanel.updateMatrix(spillOverMatrix, offsets, !disableOffsetsCheckBox.isSelected(), appLaserCombo.getCurrentLaserComboParameters().getCompensationParameterTypes());

                // One-element arrays let the lambda run by runAndWait on the FX thread pass the
                // name and the cancel flag back; runAndWait blocks until the dialog closes.
                String[] matrixName = new String[]{""};
                boolean isEnd[] = {false};
                // An empty name brings up the prompt, and a non-empty name goes to validation and
                // saving. Confirming an empty entry leaves the name empty, so the prompt appears
                // again; cancelling sets isEnd, enables Finished and ends the loop.
                do {
                    if (matrixName[0].length() == 0) {
                        PlatformImpl.runAndWait(() -> {
                            TextInputDialog dialog = new TextInputDialog("");
                            dialog.setTitle("Name for Comp Matrix");
                            dialog.setHeaderText(null);
                            dialog.setContentText("Matrix Name : ");
                            dialog.setGraphic(microWOLFImageView);

                            // Stylize dialog window
                            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
                            stage.setAlwaysOnTop(true);

                            Optional<String> result = dialog.showAndWait();

                            if (result.isPresent()) {
                                matrixName[0] = result.get();
                            } else {
                                isEnd[0] = true;
                                step6Btn.setDisable(false);
                            }
                        });

                    } else {
                        // On a duplicate name a message is shown and the handler returns with
                        // nothing saved and Finished still disabled; pressing Create Spillover
                        // Matrix again reruns compensation.
                        boolean isUnique = CompensationMatrixInfo.isNewCompensationMatrixNameUnique(matrixName[0]);
                        if (!isUnique) {
                            HelperMethods.JFXInformationDialog("Duplicate matrix name, please create a unique name. ");
                            return;
                        }

                        offsets = autoCompResult.getCompensationAndSpillOverMatrixAndOffsets().getOffsets();
                        CompensationMatrixInfo matrixInfo = new CompensationMatrixInfo(matrixName[0], spillOverMatrix, compensationMatrix, appLaserCombo.getCurrentLaserComboParameters(), offsets);

                        // If writing throws CreatingMatrixException, the catch below reports it
                        // before the saved flag is set or the matrix is registered.
                        compensationMatrixFileWriter.saveMatrixFX(matrixInfo, owner);

                        mSuccessfullySavedMatrix = true;

                        // Registered after the file is written, so later uniqueness checks see
                        // this name.
                        CompensationMatrixInfo.addCompensationMatrix(matrixInfo);

                        step6Btn.setDisable(false);

                        return;
                    }
                } while (!isEnd[0]);
                return;

            } catch (RuntimeException ex) {
                HelperMethods.getInstance().JFXInformationDialogModal("Automatic Compensation Could Not Be Done On Current Dataset, please try new gates.");
                UtilityMethods.printStackTrace(ex);
                clearGateSelection();
                return;

            } catch (CreatingMatrixException e1) {
                HelperMethods.getInstance().JFXInformationDialogModal(e1.toString());
                UtilityMethods.printStackTrace(e1);
                return;

            }
        });

        HBox step5Box = new HBox();
        Label step5Label = new Label(" Step 5 : ");
        step5Label.setStyle(setFontBold);

        step5Box.getChildren().addAll(step5Label, createCompensationMatrixBtn, disableOffsetsCheckBox);

        // For each row with a sample type, asks how to gate it, then runs the wizard or a gate
        // selection. It stops at the first cancel, and on success it enables the compute button.
        drawGatesButton.setOnAction(event -> {

            // Requires at least two colour samples plus a blank, as the message states.
            if (!compensationSampleSelectionModel.hasRequiredSamplesSelected()) {
                HelperMethods.getInstance().JFXInformationDialogModal("Must Select at least 2 colors + Blank");
                return;
            }

            // The window is minimised while gating so the gallery and wizard windows are
            // reachable; it is restored at the end.
            dialog.setIconified(true);

            boolean successfulWizardry = true;

            // Reset the gate selection of every row
            for (int j = 0; j < models.size(); j++) {
                models.get(j).setNanoGates(new ArrayList<>());
            }

            mRecentPlots.clear();

            for (CompensationMatrixRowModel model : models) {
                Optional<CompensationParameterType> sampleType = model.getSampleType();
                if (!sampleType.isPresent()) {
                    continue;
                }

                model.setNanoGates(new ArrayList<>());

                GateSelectionAction action = new GateSelectionAction(mGUI, mTable, model, models);
                CompensationGateWizard gateWizard = new CompensationGateWizard(model.getFCSFacade(), sampleType.get().getFCSIndex(),
                        action, mGUI, false, mDebrisGates, appLaserCombo, sampleType.get().isBlank(), model.getSampleType().get().toString());

                int[] returnValue = {-1};

                // Button order matches the codes set below: 0 draw, 1 existing, 2 none; Cancel and
                // anything else give -1.
                String[] buttons = {"Draw New Gate", "Use Existing Gate", "No Gate", "Cancel"};

                PlatformImpl.runAndWait(() -> {
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("");
                    alert.setGraphic(microWOLFImageView);
                    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();

                    stage.getIcons().add(microWOLFImage);

                    alert.setContentText("Select Gating Technique");
                    alert.setHeaderText("How would you like to create your : " + model.getSampleType().get().toString() + " " + model.getFCSFacade().getFileName());

                    ButtonType buttonTypeOne = new ButtonType(buttons[0]);
                    ButtonType buttonTypeTwo = new ButtonType(buttons[1]);
                    ButtonType buttonTypeThree = new ButtonType(buttons[2]);
                    ButtonType buttonTypeCancel = new ButtonType(buttons[3], ButtonBar.ButtonData.CANCEL_CLOSE);

                    alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo, buttonTypeThree, buttonTypeCancel);

                    Optional<ButtonType> result = alert.showAndWait();
                    if (result.get() == buttonTypeOne) {
                        returnValue[0] = 0;
                    }
                    // Use Existing
                    else if (result.get() == buttonTypeTwo) {
                        returnValue[0] = 1;
                    }
                    // No Gate
                    else if (result.get() == buttonTypeThree) {
                        returnValue[0] = 2;
                    } else {
                        returnValue[0] = -1;
                    }
                });

                ArrayList<NanoGate> toRemoveGates;

                // Option 1 offers the gates of the wizard's plot, minus any gate already assigned
                // to a row earlier in this pass, so two samples cannot share a gate.
                if (!(returnValue[0] == 0)) {
                    if (returnValue[0] == 1) {
                        toRemoveGates = new ArrayList<>();
                        for (int k = 0; k < models.size(); k++) {
                            toRemoveGates.addAll(models.get(k).getNanoGates());
                        }

                        ArrayList<NanoGate> tempGates = gateWizard.getPlotterPanel().getNanoFilter().getGates();
                        tempGates.removeAll(toRemoveGates);

                        action.setShownGates(tempGates);
                        action.setGateSelectionRequired(true);
                        action.actionPerformed();

                    } else if (returnValue[0] == 2) {
                        // Option 2 shows no gates and does not require a selection, so the row
                        // goes ahead ungated.
                        action.setShownGates(new ArrayList<>());
                        action.setGateSelectionRequired(false);
                        action.actionPerformed();
                    }
                }

                if (returnValue[0] == 0) {
                    gateWizard.showDialog();
                }

                // On any cancel, every gallery plot not in the snapshot is removed, along with its
                // gates from the global gate list, and no further rows are processed.
                if (gateWizard.wasCancelled() || (returnValue[0] == 3 || (returnValue[0] == -1)) || action.getCanceled()) {
                    successfulWizardry = false;

                    ArrayList<NanoPlotterPanel> plots = (ArrayList<NanoPlotterPanel>) NanoGUI.returnGUI().getGalleryUsed().getPlots().clone();

                    plots.removeAll(mOriginalPlots);

                    for (int j = 0; j < plots.size(); j++) {
                        NanoGUI.returnGUI().getGates().removeAll(plots.get(j).getNanoFilter().getGates());
                    }

                    NanoGUI.returnGUI().getGalleryUsed().getPlots().removeAll(plots);

                    break;
                } else {
                    mRecentPlots.add(gateWizard.getPlotterPanel());
                }
            }

            // The compute button is enabled only when every typed row finished without a cancel.
            if (successfulWizardry) {
                createCompensationMatrixBtn.setDisable(false);
            } else {
                mRecentPlots.clear();
                createCompensationMatrixBtn.setDisable(true);
            }

            // After the pass, plots created since the snapshot that ended with no gates are
            // dropped from the gallery.
            ArrayList<NanoPlotterPanel> recentPlots = (ArrayList<NanoPlotterPanel>) NanoGUI.returnGUI().getGalleryUsed().getPlots().clone();

            recentPlots.removeAll(mOriginalPlots);

            for (NanoPlotterPanel plotter : recentPlots) {
                if (NanoGUI.returnGUI().getGalleryUsed().getPlots().contains(plotter) &&
                        plotter.getNanoFilter().getGates().size() == 0) {
                    NanoGUI.returnGUI().getGalleryUsed().getPlots().remove(plotter);
                }
            }

            dialog.setIconified(false);
            NanoGUI.returnGUI().getGalleryUsed().repackGraphs();
        });

        // Gates the blank file's scatter population: the user draws a new gate, picks existing
        // gates, or chooses none, and the result becomes mDebrisGates.
        step3Btn.setOnAction(event -> {
            // Later steps are disabled at the start and re-enabled only when this run completes
            // with a valid choice.
            drawGatesButton.setDisable(true);
            createCompensationMatrixBtn.setDisable(true);
            mScatterPlots.clear();

            CompensationMatrixRowModel[] blankModelHolder = new CompensationMatrixRowModel[1];

            // If more than one row is typed as blank, the last one found is used.
            for (CompensationMatrixRowModel model : models) {
                Optional<CompensationParameterType> sampleType = model.getSampleType();
                if (sampleType.isPresent() && sampleType.get().isBlank()) {
                    blankModelHolder[0] = model;
                }
            }

            // Both a blank row and the selection model's blank check are required before gating
            // starts.
            if (blankModelHolder[0] == null || !compensationSampleSelectionModel.hasBlankSelected()) {
                HelperMethods.getInstance().JFXInformationDialogModal("No Blank File Selected.");
            } else {
                dialog.setIconified(true);

                CompensationGateWizard gateWizard = new CompensationGateWizard(blankModelHolder[0].getFCSFacade(),
                        0, null, mGUI, true,
                        null, appLaserCombo, false, "not used");

                // Open a dialog with the options :
                // 1) Open a dialog box inside the current mainGUI to draw once.
                // 2) Use an existing Gate
                // 3) No Gating
                String[] buttons = {"Draw New Gate", "Use Existing Gate", "No Gate", "Cancel"};

                int[] returnValue = {-1};

                PlatformImpl.runAndWait(() -> {

                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);

                    alert.setTitle("");

                    alert.setGraphic(microWOLFImageView);

                    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();

                    stage.getIcons().add(microWOLFImage);

                    alert.setContentText("Select Gating Technique");
                    alert.setHeaderText("How would you like to create your Scatter Gate : "
                            + blankModelHolder[0].getFCSFacade().getFileName() + " Population.");

                    ButtonType buttonTypeOne = new ButtonType(buttons[0]);
                    ButtonType buttonTypeTwo = new ButtonType(buttons[1]);
                    ButtonType buttonTypeThree = new ButtonType(buttons[2]);
                    ButtonType buttonTypeCancel = new ButtonType(buttons[3], ButtonBar.ButtonData.CANCEL_CLOSE);

                    alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo, buttonTypeThree, buttonTypeCancel);
                    alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo, buttonTypeThree, buttonTypeCancel);

                    Optional<ButtonType> result = alert.showAndWait();
                    if (result.get() == buttonTypeOne) {
                        returnValue[0] = 0;

                    }
                    // Use Existing
                    else if (result.get() == buttonTypeTwo) {
                        returnValue[0] = 1;

                    }
                    // No Gate
                    else if (result.get() == buttonTypeThree) {
                        returnValue[0] = 2;

                    } else {
                        returnValue[0] = -1;

                    }

                });

                // Gates already assigned to rows are passed to the selector as used, and the
                // selected gates replace mDebrisGates.
                if (returnValue[0] == 1) {


                    ArrayList<NanoGate> usedGates = new ArrayList<>();
                    for (int i = 0; i < models.size(); i++) {
                        if (models.get(i).getNanoGates() != null) {
                            usedGates.addAll(models.get(i).getNanoGates());
                        }
                    }

                    GateSelectorDialogFX SelectdialogFX = new GateSelectorDialogFX(NanoGUI.returnGUI().getGates(), usedGates, new ArrayList<>());
                    SelectdialogFX.showDialog();
                    
                    // Cancelling the selector restores the window and returns, keeping the
                    // previous debris gates and leaving steps 4 and 5 disabled.
                    if(SelectdialogFX.getIsCancelled()) {
                        dialog.setIconified(false);
                        dialog.setAlwaysOnTop(true);
                        return;
                    }

                    mDebrisGates = SelectdialogFX.getSelectedGates();

                } else if (returnValue[0] == 2) {
                    // Choosing no gate empties the debris list, so compensation runs without
                    // scatter gating.
                    mDebrisGates.clear();

                }

                if (returnValue[0] == 0) {
                    gateWizard.showDialog();
                    // The debris gates become the gates drawn on the wizard's plot.
                    mDebrisGates = gateWizard.getPlotterPanel().getNanoFilter().getGates();
                }

                // The label lists each debris gate's sanitized name separated by spaces, or shows
                // "No Gate" for an empty list.
                if (!(mDebrisGates.isEmpty()) && !gateWizard.wasCancelled()) {
                    StringBuilder debrisGatesNames = new StringBuilder();
                    for (NanoGate gate : mDebrisGates) {
                        debrisGatesNames.append(gate.getSanitizedName() + " ");
                    }
                    step3GateLabel.setText("  Selected Gate : " + debrisGatesNames.toString());
                } else if (mDebrisGates.isEmpty() && !gateWizard.wasCancelled()) {
                    step3GateLabel.setText("  Selected Gate : No Gate");
                }

                // A Cancel choice (-1) leaves steps 4 and 5 disabled, since the handler disabled
                // them at the start.
                if (!gateWizard.wasCancelled() && (returnValue[0] == 0 || returnValue[0] == 1 || returnValue[0] == 2)) {
                    drawGatesButton.setDisable(false);
                    createCompensationMatrixBtn.setDisable(false);
                }

                // The scatter plot is recorded whatever the choice, so a successful save keeps it
                // in the gallery.
                mScatterPlots.add(gateWizard.getPlotterPanel());

                dialog.setIconified(false);
            }
        });

        Label step3Label = new Label(" Step 3 : ");
        step3Label.setStyle(setFontBold);
        step3Box.getChildren().addAll(step3Label, step3Btn, step3GateLabel);

        // Step 2 Box
        VBox step2Box = new VBox();

        // The table shares the models list, so rows added or cleared by the Load Files handler
        // show up in it.
        mTable = new CompensationMatrixTable(models, appLaserCombo);

        Label step2Label = new Label(" Step 2 :   Select Associated Sample Types.");
        step2Label.setStyle(setFontBold);

        BoxForTopTable = new VBox();
        BoxForTopTable.getChildren().add(mTable);

        step2Box.getChildren().addAll(step2Label, BoxForTopTable);

        Step1Box.getChildren().addAll(step1Label, LoadFileBtn);

        // Stylize Step boxes with particular alignment and spacing
        Step1Box.setAlignment(Pos.CENTER_LEFT);
        Step1Box.setSpacing(5);

        step2Box.setSpacing(5);

        step3Box.setAlignment(Pos.CENTER_LEFT);
        step3Box.setSpacing(5);

        step4Box.setAlignment(Pos.CENTER_LEFT);
        step4Box.setSpacing(5);

        step5Box.setAlignment(Pos.CENTER_LEFT);
        step5Box.setSpacing(5);

        step6Box.setAlignment(Pos.CENTER_LEFT);
        step6Box.setSpacing(5);

        // Add node children to StepBox VBox
        StepBox.getChildren().addAll(Step1Box, step2Box, step3Box, step4Box, step5Box, mMatrixPanel, step6Box);
        StepBox.setSpacing(10);
    }

    /**
     * Removes every gallery plot added since the snapshot, takes their gates out of the global
     * gate list, and repacks the gallery.
     */
    private void deleteAllCreatedGatePlots() {

        ArrayList<NanoPlotterPanel> plots = (ArrayList<NanoPlotterPanel>) NanoGUI.returnGUI().getGalleryUsed().getPlots().clone();

        plots.removeAll(mOriginalPlots);

        for (NanoPlotterPanel tempPlotPanel : plots) {
            NanoGUI.returnGUI().getGates().removeAll(tempPlotPanel.getNanoFilter().getGates());
        }

        NanoGUI.returnGUI().getGalleryUsed().getPlots().removeAll(plots);
        NanoGUI.returnGUI().getGalleryUsed().repackGraphs();
    }

    /**
     * Gives each row a new empty gate list, dropping its gate selection.
     */
    private void clearGateSelection() {
        for (int i = 0; i < models.size(); i++) {
            models.get(i).setNanoGates(new ArrayList<>());
        }
    }

    /**
     * After a save, keeps the snapshot plots plus those recorded in steps 3 and 4, and removes
     * every other new plot with its gates. Without a save, it removes every plot added since the
     * snapshot.
     */
    private void compensationWorkflowClosingEvent() {
        if (mSuccessfullySavedMatrix) {
            ArrayList<NanoPlotterPanel> allPlots = (ArrayList<NanoPlotterPanel>) NanoGUI.returnGUI().getGalleryUsed().getPlots().clone();
            allPlots.removeAll(mOriginalPlots);
            allPlots.removeAll(mRecentPlots);
            allPlots.removeAll(mScatterPlots);

            for (NanoPlotterPanel plotter : allPlots) {
                // A plot's gates are taken out of the global gate list before the plot leaves the
                // gallery, so no gate is left without its plot.
                if (plotter.getNanoFilter().getGates().size() != 0) {
                    NanoGUI.returnGUI().getGates().removeAll(plotter.getNanoFilter().getGates());
                }
                NanoGUI.returnGUI().getGalleryUsed().getPlots().remove(plotter);
            }

        } else {
            ArrayList<NanoPlotterPanel> allPlots = (ArrayList<NanoPlotterPanel>) NanoGUI.returnGUI().getGalleryUsed().getPlots().clone();
            allPlots.removeAll(mOriginalPlots);
            for (NanoPlotterPanel plotter : allPlots) {
                if (plotter.getNanoFilter().getGates().size() != 0) {
                    NanoGUI.returnGUI().getGates().removeAll(plotter.getNanoFilter().getGates());
                }
                NanoGUI.returnGUI().getGalleryUsed().getPlots().remove(plotter);
            }

        }
    }

    /**
     * Display is delegated to DisplayHelper with the shared Stage.
     */
    public void showDialog() {
        DisplayHelper.getInstance().showDialog(dialog);
    }

    private void createScene() {
        Scene dialogScene = new Scene(rootBox);

        dialog.setScene(dialogScene);
    }

    /**
     * Relabels the table's sample-type columns and redraws the matrix after the laser combo
     * parameters change.
     */
    @Override
    public void notifyParametersUpdated() {
        CompensationParameterType[] compensationSampleTypes = currentLaserCombo.getAutoCompensationSampleTypes();

        // The relabelling is queued on the FX thread, while the matrix redraw below runs straight
        // away on the calling thread.
        Platform.runLater(() -> {
            // Column i gets the name of sample type i - 1. For example, column 2 shows type 1, and
            // the loop stops before the last column.
            for (int i = 2; i < mTable.getColumns().size() - 1; i++) {
                mTable.getColumns().get(i).setText(compensationSampleTypes[i - 1].toString());
            }
        });

        updateCompensationMatrix();
    }

    /**
     * Redraws the panel from the current spillover matrix, offsets and checkbox state; a
     * CreatingMatrixException is shown in a dialog instead of being thrown.
     */
    private void updateCompensationMatrix() {
        try {
            mMatrixPanel.updateMatrix(spillOverMatrix, offsets, !disableOffsetsCheckBox.isSelected(), currentLaserCombo.getCompensationParameterTypes());
        } catch (CreatingMatrixException e1) {
            HelperMethods.getInstance().JFXInformationDialogModal(e1.toString());
            UtilityMethods.printStackTrace(e1);
        }
    }
}
