/*
 * Opens an editor stage for a spillover matrix, given as percentages, and re-compensates the
 * current sample's events live into a preview FCS so the manual-compensation graphs show the
 * effect of each edit. The constructor starts from either an identity matrix or an existing matrix
 * with its offsets, and constructDialog builds the stage. constructDialog also copies the sample's
 * events into both the preview and mRawData, which holds the uncompensated input.
 * compensateSamples reads the table, forces each diagonal so its row sums to 100, inverts the
 * divided matrix with an SVD and applies it to mRawData. appendDataPoints then swaps the result
 * into the preview. Saving registers a new CompensationMatrixInfo and serializes it to a .cmat
 * file through a temporary file, and hiding the stage ends manual-compensation mode and stops the
 * preview's executor.
 */
package gui_controller;

import com.sun.javafx.application.PlatformImpl;

import compensation.alg.Compensation;
import compensation.alg.CompensationMatrixInfo;
import compensation.tables.EditableCompensationMatrixPanel;

import controller.wolf.ApplicationLaserCombo;

import data.structure.MeasurementsDistributeThread;

import dialogs.DialogsFacade;

import graphing.FCSSetting;
import graphing.ModifiedPoint;

import gui.EditableCompensationGalleryPanel;
import gui.HardwareConnectionController;
import gui.HelperMethods;
import gui.NanoGUI;
import gui.NanoGallery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import model.CompensationParameterType;
import model.data.FCSFacade;
import model.data.IFCSFacade;
import model.data.NanoFCS;
import model.data.NullFCSFacade;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.UtilityMethods;

import view.StageFactory;

public class CompensationEditableMatrixController {
    private final static Logger log = LogManager.getLogger(CompensationEditableMatrixController.class);
    
    private VBox rootBox;
    private Stage dialog;
    private Scene dialogScene;
    private EditableCompensationMatrixPanel editableCompensationMatrixPanel;
    private final static String BOLD_FONT = "-fx-font-weight: bold;";
    /**
     * Sample whose events feed the preview; it is replaced only when updateCurrentFCSFacade
     * receives a different FCS.
     */
    private IFCSFacade currentFCSFacade;
    private boolean isNewMatrix;
    /**
     * Percentage copy of the starting matrix, kept so Reset can restore it; for example 0.0523
     * becomes 5.23.
     */
    private double[][] rawMatrix;
    /**
     * Same panel object as editableCompensationMatrixPanel, since both are assigned together;
     * compensateSamples returns early while this is still null.
     */
    private EditableCompensationMatrixPanel mMatrix;
    /**
     * Uncompensated parameter arrays, one per event, in the order they were added to the preview;
     * every compensation pass starts from these rather than from already compensated values.
     */
    private ArrayList<int[]> mRawData;
    private NanoGallery gallery;
    private AtomicBoolean mUpdatingTable = new AtomicBoolean(false);
    private CompensationParameterType[] channelMatrixParameterTypes;
    /**
     * Null for a new matrix; otherwise taken from the edited matrix and passed on to the panel, to
     * the saved matrix and to Compensation.
     */
    private Map<CompensationParameterType, Integer> offsets;
    /**
     * Receives the compensated events that the gallery graphs display.
     */
    private NanoFCS previewCompensationFCS;
    private NanoGUI mGUI;

    public CompensationEditableMatrixController(NanoGUI gui,
            NanoGallery gallery,
            HardwareConnectionController mHardwareController,
            IFCSFacade fcsFacade,
            CompensationMatrixInfo selectedMatrix,
            ApplicationLaserCombo appLaserCombo) {
        currentFCSFacade = fcsFacade;
        // The number of compensation parameters sets the matrix size, n by n.
        channelMatrixParameterTypes = fcsFacade.getLaserCombo().getCompensationParameterTypes();
        isNewMatrix = selectedMatrix == null;
        double[][] matrixToEdit = new double[channelMatrixParameterTypes.length][channelMatrixParameterTypes.length];
        String dialogTitle;
        // A new matrix becomes the identity, meaning no spillover: with 3 channels it is
        // [[1,0,0],[0,1,0],[0,0,1]], which shows as 100 on the diagonal after scaling to
        // percentages.
        if (isNewMatrix) {
            dialogTitle = "Manual Compensation";
            for (int i = 0; i < channelMatrixParameterTypes.length; i++) {
                matrixToEdit[i][i] = 1;
            }
            offsets = null;
        } else {
            dialogTitle = "Currently Editing Compensation Matrix For: "+selectedMatrix.getMatrixName();
            // The array allocated above is replaced here, so later loops size themselves on this
            // readable matrix.
            matrixToEdit = selectedMatrix.getSpillOverMatrixReadable();
            offsets = selectedMatrix.getOffsets();
        }
        constructDialog(gui, gallery, mHardwareController, matrixToEdit, fcsFacade, dialogTitle, appLaserCombo);
    }

    private void constructDialog(NanoGUI gui,
            NanoGallery gallery,
            HardwareConnectionController mHardwareController,
            double[][] matrixToEdit,
            IFCSFacade fcsFacade,
            String dialogTitle,
            ApplicationLaserCombo appLaserCombo) {
        rootBox = new VBox();
        rootBox.setPadding(new Insets(0, 5, 5, 5));
        // createScene wraps rootBox, so it has to run after rootBox and the stage exist; children
        // added to rootBox later still appear because the scene holds the same VBox.
        dialog = StageFactory.getInstance().build();
        createScene();
        mGUI = Objects.requireNonNull(gui);
        dialog.setTitle(dialogTitle);
        this.gallery = gallery;
        // Manual compensation stays switched on in the model until the stage hides.
        mGUI.getModel().setManualCompensation(true);
        // The preview copies the events per point and lasers of the source sample but gets a fresh
        // FCSSetting.
        previewCompensationFCS = new NanoFCS("Comp FCS",
                fcsFacade.getNanoFCS().eventsPerPoint(),
                new FCSSetting(),
                mHardwareController.getRunDataHousing(),
                fcsFacade.getLaser1(),
                fcsFacade.getLaser2());
        mRawData = new ArrayList<>();
        rawMatrix = new double[matrixToEdit.length][matrixToEdit.length];
        // scale the spillover values to percentages
        for (int i = 0; i < rawMatrix.length; i++) {
            for (int j = 0; j < rawMatrix.length; j++) {
                // Multiplying by 10000 and dividing by 100 is a net factor of 100, so 0.05 becomes
                // 5.0.
                rawMatrix[i][j] = (matrixToEdit[i][j] * 10000.0) / 100;
            }
        }
        // The GUI's current FCS is pointed at a facade wrapping the preview rather than at the
        // source sample.
        mGUI.setCurrentFCS(FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(previewCompensationFCS));
        // With the null facade no events are copied, so the preview and mRawData stay empty and
        // the first compensateSamples call further down is also skipped.
        if (fcsFacade != NullFCSFacade.NULL_INSTANCE) {
            for (ModifiedPoint point : fcsFacade.getNanoFCS().getData()) {
                previewCompensationFCS.addPoint(point);
                mRawData.add(point.ps);
            }
        }

        // Cleanup on hide: removes the manual-compensation graphs, clears the model flag and asks
        // the preview to stop its executor unless that is already shut down.
        dialog.setOnHiding((event) -> {
            gallery.removeManualCompGraphs();
            mGUI.getModel().setManualCompensation(false);
            if (!previewCompensationFCS.isExecutorServiceShutdown()) {
                previewCompensationFCS.requestExecutorServiceShutdown();
            }
        });

        HBox buttonBox = new HBox();
        buttonBox.setAlignment(Pos.CENTER);
        buttonBox.setSpacing(30);
        buttonBox.setPadding(new Insets(40, 20, 20, 20));
        Button saveMatrixBtn = new Button("Save Compensation Matrix");
        saveMatrixBtn.setOnAction((event) -> {
            // Always-on-top is dropped while the file chooser is open, and every exit path below
            // restores it.
            dialog.setAlwaysOnTop(false);
            File file = saveMatrixFX();

            if (file == null) {
                dialog.setAlwaysOnTop(true);
                return;
            }
            // The extension is forced to .cmat: choosing run.txt in /data gives /data/run.cmat.
            String savePath = file.getParent() + File.separator + FilenameUtils.getBaseName(file.getName()) + ".cmat";
            File overwrite = new File(savePath);
            // The matrix name comes from the chosen file name without its extension, so run.txt is
            // named run.
            String matrixName = FilenameUtils.removeExtension(file.getName());
            if (matrixName == null) {
                HelperMethods.getInstance().JFXInformationDialogModal("Invalid FileName: "
                        + file.getAbsolutePath());
                dialog.setAlwaysOnTop(true);
                return;
            }
            // Both the divided matrix and its inverse, computed with an SVD solver, are stored in
            // the matrix together with the current laser-combo parameters and the offsets.
            CompensationMatrixInfo manuallyCreatedMatrix = new CompensationMatrixInfo(matrixName,
                    editableCompensationMatrixPanel.getMatrixDivided(),
                    new SingularValueDecomposition(
                            MatrixUtils.createRealMatrix(editableCompensationMatrixPanel.getMatrixDivided()))
                            .getSolver().getInverse().getData(),
                    appLaserCombo.getCurrentLaserComboParameters(),
                    offsets);
            // now we want to check the name about to be used
            // then add to the compensation matrix class array
            if (!CompensationMatrixInfo.isNewCompensationMatrixUnique(manuallyCreatedMatrix)) {
                // A duplicate name aborts the save before anything is registered or written.
                HelperMethods.getInstance().JFXInformationDialogModal(
                        "Duplicate rawMatrix name, please create a unique name. ");
                dialog.setAlwaysOnTop(true);
                return;
            }
            // Registration happens before the file is written, so the matrix stays registered even
            // when the write below fails.
            CompensationMatrixInfo.addCompensationMatrix(Arrays.asList(manuallyCreatedMatrix));

            // The temporary file is written next to the target so the existing .cmat is untouched
            // until the new one is complete.
            File tmp = new File(savePath + ".tmp");
            try {
                ObjectOutputStream out = null;
                FileOutputStream fos = new FileOutputStream(tmp);
                try {
                    out = new ObjectOutputStream(fos);
                    out.writeObject(manuallyCreatedMatrix);
                    // Closing the ObjectOutputStream also closes fos; the finally block still
                    // closes fos when constructing or writing the ObjectOutputStream throws.
                    out.close();
                } finally {
                    fos.close();
                }
                // A file already at the target path is replaced only after the new one is written.
                if (overwrite.exists()) {
                    overwrite.delete();
                }
                // A failed rename is turned into an IOException so it takes the same cleanup path
                // as a write failure.
                if (!tmp.renameTo(overwrite)) {
                    throw new IOException("Could not move " + tmp.getAbsolutePath() + " to " + savePath);
                }
            } catch (IOException e1) {
                // The partial temporary file is removed on any failure.
                tmp.delete();
                UtilityMethods.printStackTrace(e1);
                HelperMethods.getInstance().JFXInformationDialogModal(
                        "Failed To Save File (Either invalid file permissions, try new location, if failure persists contact support@vendor.example");
            }
            dialog.setAlwaysOnTop(true);
        });
        saveMatrixBtn.setStyle(CompensationEditableMatrixController.BOLD_FONT);
        Button resetBtn = new Button("Reset");
        resetBtn.setOnAction((event) -> {
            // Reset puts the starting percentages back into the table and recompensates the
            // preview from them.
            editableCompensationMatrixPanel.updateMatrix(rawMatrix);
            compensateSamples();
        });
        resetBtn.setStyle(CompensationEditableMatrixController.BOLD_FONT);
        VBox topBox = new VBox();
        topBox.setAlignment(Pos.CENTER);
        topBox.setSpacing(10);
        topBox.setMinWidth(3000);
        saveMatrixBtn.setPrefWidth(200);
        saveMatrixBtn.setPrefHeight(30);
        resetBtn.setPrefWidth(100);
        resetBtn.setPrefHeight(30);
        buttonBox.getChildren().addAll(saveMatrixBtn, resetBtn);
        EditableCompensationGalleryPanel compGallery
                = new EditableCompensationGalleryPanel(gui,
                        gallery,
                        FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(previewCompensationFCS),
                        appLaserCombo);
        // The panel receives this controller and the gallery panel along with the percentage
        // matrix, the parameter types and the offsets.
        mMatrix = editableCompensationMatrixPanel = new EditableCompensationMatrixPanel(rawMatrix,
                channelMatrixParameterTypes, offsets, this, compGallery, isNewMatrix);
        editableCompensationMatrixPanel.setAlignment(Pos.CENTER);
        topBox.getChildren().add(editableCompensationMatrixPanel);
        topBox.setPadding(new Insets(10, 0, 0, 0));
        rootBox.setSpacing(10);
        rootBox.getChildren().addAll(mMatrix, compGallery, buttonBox);
        // The initial compensation runs only when a real sample was loaded.
        if (fcsFacade != NullFCSFacade.NULL_INSTANCE) {
            compensateSamples();
        }
        dialog.setAlwaysOnTop(true);
        dialog.getIcons().add(new Image("images/Icon.png"));
        dialog.setMaxHeight(800);
        dialog.setMaxWidth(1800);
        dialog.setMaximized(false);
    }

    /**
     * Shows a .cmat save chooser and blocks until it closes; the one-element array lets the lambda
     * hand back its result. It returns null on cancel, and records the recent file path only when
     * a file was chosen.
     */
    public File saveMatrixFX() {
        File[] selectedFile = new File[]{null};
        FileChooser fileChooser = DialogsFacade.getInstance().createSafeFileChooser();
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Compensation Matrix", "*.cmat")
        );
        PlatformImpl.runAndWait(() -> {
            //Show save file dialog
            selectedFile[0] = fileChooser.showSaveDialog(null);
        });
        if (selectedFile[0] != null) {
            DialogsFacade.getInstance().setRecentFilePath(selectedFile[0]);
        }

        return selectedFile[0];
    }

    public void showDialog() {
        // Deferred to the FX thread so this can be called from any thread.
        Platform.runLater(() -> {
            dialog.show();
        });
    }

    public void createScene() {
        dialogScene = new Scene(rootBox);
        dialog.setScene(dialogScene);
    }

    /**
     * Does nothing when the new facade has the same FCS. Otherwise it reloads the preview and
     * mRawData from the new sample's events and asks the panel to update its compensated plots,
     * and only then adopts the new facade.
     */
    public void updateCurrentFCSFacade(IFCSFacade newFCSFacade) {
        if (!currentFCSFacade.hasSameFCS(newFCSFacade)) {
            previewCompensationFCS.clearData();
            mRawData.clear();
            for (ModifiedPoint point : newFCSFacade.getNanoFCS().getData()) {
                previewCompensationFCS.addPoint(point);
                mRawData.add(point.ps);
            }
            editableCompensationMatrixPanel.updateCompensatePlots();
            currentFCSFacade = newFCSFacade;
        }
    }

    /**
     * Recompensates the preview from the table. It returns without change if the panel is missing
     * or its fields cannot be converted, which is signalled by a null array. Otherwise it
     * normalises the diagonal, writes it back to the panel and applies the inverse of the divided
     * matrix to mRawData.
     */
    public void compensateSamples() {
        if (mMatrix == null) {
            return;
        }

        double[][] arr = mMatrix.convertFieldsToArr();
        if (arr == null) {
            return;
        }

        // Writing the normalised array back makes the table show the recomputed diagonal values.
        mMatrix.updateMatrix(validateMatrixFormat(arr));

        mUpdatingTable.set(false);

        try {
            appendDataPoints(Compensation.getInstance()
                    .applyCompensation(new SingularValueDecomposition(
                            MatrixUtils.createRealMatrix(mMatrix.getMatrixDivided()))
                            .getSolver().getInverse().getData(), mRawData, channelMatrixParameterTypes, offsets));
        } catch (RuntimeException ex) {
            log.error("Error appending data points in compensateSamples", ex);
        }
    }

    public void appendDataPoints(ArrayList<int[]> points) {

        // The old preview data is cleared first, so the preview holds only this pass's output.
        previewCompensationFCS.clearData();
        previewCompensationFCS.appendDataPoint(points, true);
        // Sets a shared static flag before asking the gallery to finish updating the
        // manual-compensation graphs.
        MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
        gallery.completeUpdateManualCompGraphs();
    }

    // sets each diagonal entry so that its row sums to 100
    private double[][] validateMatrixFormat(double[][] arr) {

        // Works in place and returns the same array. For a row with off-diagonal values 5.234 and
        // 3, the sum is 8.234, so the diagonal becomes round(9176.6)/100 = 91.77. Off-diagonal
        // values summing above 100 give a negative diagonal, for example 120 gives -20.
        for (int i = 0; i < arr.length; i++) {
            double runningSum = 0.0;
            for (int j = 0; j < arr.length; j++) {
                if (i != j) {
                    runningSum += arr[i][j];
                }
            }
            arr[i][i] = (double) Math.round((100.0 - runningSum) * 100) / 100;
        }
        return arr;
    }

    /**
     * Returns the field itself, so callers see the starting percentages that Reset restores.
     */
    public double[][] getRawMatrix() {
        return rawMatrix;
    }
}
