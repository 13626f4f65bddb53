/*
 * Shows a modal dialog with a combo box of compensation matrices and a CompensationMatrixPanel
 * showing the readable spillover values and offsets of the chosen one. If the metadata allows
 * selection, a button stores the combo's value and closes the dialog; otherwise it works as a
 * viewer only. Setup can fail when the list is empty or the panel cannot be built, so callers
 * check failedSetup before calling showDialog. The window size follows the number of compensation
 * parameter types. makeImage snapshots the panel into a BufferedImage on the FX thread.
 */
package gui_controller;

import com.sun.javafx.application.PlatformImpl;

import compensation.alg.CompensationMatrixInfo;
import compensation.tables.CompensationMatrixPanel;

import exception.CreatingMatrixException;

import gui.HelperMethods;
import gui.SelectCompensationMatrixDialogMetadata;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import model.CompensationParameterType;
import model.data.AbstractLaserComboTypeParameters;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.UtilityMethods;

public class SelectCompensationMatrix_fx_controller {
    private static final Logger log = LogManager.getLogger(SelectCompensationMatrix_fx_controller.class);
    VBox rootBox = new VBox();
    VBox BoxforTable;
    Stage dialog;
    HBox TitleHBox;
    HBox FirstBox;
    HBox SecondBox;
    HBox ThirdBox;
    HBox FourthBox;
    TextField[][] Fields;
    Button continueBtn;
    /**
     * Set when the list is empty or panel creation throws; the constructor then returns early and
     * the dialog is left only partly built.
     */
    private boolean mFailedToSetup;
    /**
     * Stays null unless the confirm button is pressed, so closing the window any other way yields
     * no selection.
     */
    private CompensationMatrixInfo mMatrixSelected;
    private BufferedImage ImageForCap;
    CompensationMatrixPanel matrixPanel;

    /**
     *  This constructor will return a dialog that will display any compensation
     *  matrices passed in.
     *
     *  @param firstCompensationMatrix - The compensation matrix that should be initially selected
     *  @param dialogMetadata - Identifying information about the dialog
     */
    public SelectCompensationMatrix_fx_controller(CompensationMatrixInfo firstCompensationMatrix, SelectCompensationMatrixDialogMetadata dialogMetadata) {

        // Set the scene
        PlatformImpl.runAndWait(() ->
        {
        // The Stage is created on the FX application thread; runAndWait blocks until it exists, so
        // the rest of the constructor can use dialog.
        dialog = new Stage();

        createScene();
        });

        List<CompensationMatrixInfo> compensationMatrices = dialogMetadata.getCompensationMatrices();

        if (compensationMatrices.size() < 1){
            mFailedToSetup = true;
            HelperMethods.JFXInformationDialog("This operation requires that you first create or load a compatible compensation matrix.");
            return;
        }

        ComboBox<CompensationMatrixInfo> comboBox = new ComboBox<>();
        comboBox.setItems(FXCollections.observableList(compensationMatrices));

        // A new combo box normally has no selection, so the null branch usually selects and uses
        // the first matrix in the list.
        if (firstCompensationMatrix == null) {
            CompensationMatrixInfo selectedItem = comboBox.getSelectionModel().getSelectedItem();
            if (selectedItem != null) {
                firstCompensationMatrix = selectedItem;
            } else {
                comboBox.getSelectionModel().selectFirst();
                firstCompensationMatrix = comboBox.getValue();
            }
        } else {
            comboBox.setValue(firstCompensationMatrix);
        }

        dialog.setTitle("Select Matrix");

        rootBox.setAlignment(Pos.CENTER);
        rootBox.setPadding(new Insets(5, 0, 5, 0));
        rootBox.setSpacing(10);


        String[] names = new String[compensationMatrices.size()];
        for (int i = 0; i < compensationMatrices.size(); i++) {
            CompensationMatrixInfo compensationMatrixInfo = compensationMatrices.get(i);
            names[i] = compensationMatrixInfo.getMatrixName();
        }

        TitleHBox = new HBox();
        Label comboLabel = new Label(dialogMetadata.dialogAllowsSelectionOfMatrix() ? "Select Compensation Matrix" : "Matrix Viewer");
        comboLabel.setStyle("-fx-font-weight: bold;");

        // Registered after the initial value is set, so it fires only on later user changes, when
        // matrixPanel exists. It refills the panel from the new matrix and resizes the window to
        // its parameter count.
        comboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            AbstractLaserComboTypeParameters laserCombo = newValue.getLaserCombo();
            int lengthOfLaserHeader = laserCombo.getCompensationParameterTypes().length;
            try {
                Map<CompensationParameterType, Integer> offsetMap = newValue.getOffsets();
                matrixPanel.updateMatrix(newValue.getSpillOverMatrixReadable(),
                        offsetMap,
                        isOffsetsEnabled(offsetMap),
                        laserCombo.getCompensationParameterTypes());
            } catch (CreatingMatrixException e) {
                DisplayHelper.getInstance().showAndWaitAlert(e.toString(), "Message", Alert.AlertType.INFORMATION, null);
                log.error("Error creating matrix " + e.toString());
                UtilityMethods.printStackTrace(e);
            }

            // The resize runs even when updateMatrix threw, using the new matrix's parameter
            // count.
            setDialogSize(lengthOfLaserHeader);
        });
        TitleHBox.setAlignment(Pos.CENTER);
        TitleHBox.setSpacing(10);

        TitleHBox.getChildren().addAll(comboLabel, comboBox);

        rootBox.getChildren().addAll(TitleHBox);

        // Get the column headers
        AbstractLaserComboTypeParameters laserCombo = firstCompensationMatrix.getLaserCombo();
        final String[] headerNames = Arrays.stream(laserCombo.getCompensationParameterTypes())
                .map(Object::toString)
                .toArray(String[]::new);

        // If the panel cannot be built an alert is shown and the failure flag is set, so no panel
        // is added to the dialog.
        try {
            Map<CompensationParameterType, Integer> offsetMap = firstCompensationMatrix.getOffsets();
            matrixPanel = new CompensationMatrixPanel(firstCompensationMatrix.getSpillOverMatrixReadable(), offsetMap, laserCombo, isOffsetsEnabled(offsetMap));
        } catch (CreatingMatrixException ex) {
            ex.printStackTrace();
            DisplayHelper.getInstance().showAndWaitAlertModal(ex.toString(), "Message", Alert.AlertType.INFORMATION, null);
            mFailedToSetup = true;
            return;
        }

        rootBox.getChildren().add(matrixPanel);

        // Put the button box together - consists of one button
        if (dialogMetadata.dialogAllowsSelectionOfMatrix()) {
            continueBtn = new Button(dialogMetadata.getButtonText());
            continueBtn.setStyle("-fx-font-weight: bold;");
            // Only this button sets mMatrixSelected, taking whatever the combo box shows at the
            // moment it is pressed.
            continueBtn.setOnAction(event -> {
                mMatrixSelected = comboBox.getValue();
                dialog.close();
            });
            rootBox.getChildren().add(continueBtn);
        }

        dialog.setAlwaysOnTop(true);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.getIcons().add(new Image("images/Icon.png"));

        // Sizes from the first matrix's parameter count, for example 5 types gives 650 × 325.
        setDialogSize(headerNames.length);
    }

    /**
     * Sizes the window in four bands by parameter count: 8 or more gives 800 × 425, 6–7 gives 650
     * × 375, 4–5 gives 650 × 325, and fewer gives 500 × 275.
     */
    private void setDialogSize(int lengthOfLaserHeader) {
        if (lengthOfLaserHeader >= 8) {
            dialog.setHeight(425);
            dialog.setWidth(800);
        } else if (lengthOfLaserHeader >= 6) {
            dialog.setHeight(375);
            dialog.setWidth(650);
        } else if (lengthOfLaserHeader >= 4) {
            dialog.setHeight(325);
            dialog.setWidth(650);
        } else {
            dialog.setHeight(275);
            dialog.setWidth(500);
        }
    }

    public CompensationMatrixInfo getSelectedMatrix() {
        return mMatrixSelected;
    }

    public boolean failedSetup(){
        return mFailedToSetup;
    }

    public void makeImage(){
        // A snapshot must be taken on the FX thread, and runAndWait makes getImage valid once this
        // method returns; before the first call getImage returns null.
        PlatformImpl.runAndWait(() -> {
                    WritableImage wri = matrixPanel.snapshot(null, null);
                    BufferedImage bi = new BufferedImage((int) wri.getWidth(), (int) wri.getHeight(), BufferedImage.TYPE_INT_ARGB);
                    SwingFXUtils.fromFXImage(wri, bi);

                    ImageForCap = bi;
                }
        );
    }
    public BufferedImage getImage(){
        return ImageForCap;
    }

    public void showDialog() {

        DisplayHelper.getInstance().showAndWait(dialog);
    }

    public Stage getStage(){
        return dialog;
    }

    public void createScene(){
        Scene dialogScene = new Scene(rootBox);
        dialog.setScene(dialogScene);
    }
    /**
     * True as soon as any key maps to a non-null, non-zero value. A null map, an empty one or all
     * zeros give false; for example {A=0, B=3} gives true.
     */
    private boolean isOffsetsEnabled(Map<CompensationParameterType, Integer> offsetMap) {

        if (null != offsetMap) {
            for (CompensationParameterType compensationParamType : offsetMap.keySet()) {

                Integer value = offsetMap.get(compensationParamType);
                if ((null != value) && (0 != value))
                    return true;
            }
        }
        return false;
    }
}
