/*
 * Builds a read-only JavaFX grid that shows a square compensation matrix as percentages, with
 * parameter labels along the top and left and a row of offsets at the bottom. Both the constructor
 * and updateMatrix check that the matrix row count equals the number of parameter types and throw
 * CreatingMatrixException otherwise. They then hand the rebuild to HelperMethods.runLater, where
 * createMatrixView replaces the grid and Fields is filled with the values.
 */
package compensation.tables;

import exception.CreatingMatrixException;

import gui.HelperMethods;

import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import model.CompensationParameterType;
import model.data.AbstractLaserComboTypeParameters;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompensationMatrixPanel extends VBox {

    private static final Logger log = LogManager.getLogger(CompensationMatrixPanel.class);
    /**
     * Shared message for both size checks and the only text given to CreatingMatrixException here.
     */
    private static final String errorMsg = "Error creating compensation matrix. The Matrix size is different than the number of column names.\n "
            + "Possible causes: \n"
            + "1.) Incompatible FCS or CMAT file \n"
            + "2.) Laser2 is set to wrong value";

    private String setFontBold = "-fx-font-weight: bold;";
    /**
     * Matrix cells indexed [row][column], recreated on every rebuild, so references kept from an
     * earlier rebuild point at cells that are no longer shown.
     */
    TextField[][] Fields;
    private AbstractLaserComboTypeParameters appLaserCombo;
    /**
     * Only the constructor sets this, so getValueField keeps returning the first matrix even after
     * updateMatrix shows another.
     */
    private double[][] valueField;

    public CompensationMatrixPanel(double[][] valueField, Map<CompensationParameterType, Integer> offsets,
            AbstractLaserComboTypeParameters laserCombo, boolean isAutoCompOffsetEnabled) throws CreatingMatrixException {
        super();

        this.valueField = valueField;
        this.appLaserCombo = laserCombo;

        // The size is checked here against the laser combo's parameter types, and updateMatrix
        // checks again against the types it is given.
        if (!isValidParams(valueField, laserCombo.getCompensationParameterTypes())) {
            throw new CreatingMatrixException(errorMsg);
        }

        updateMatrix(valueField, offsets, isAutoCompOffsetEnabled, laserCombo.getCompensationParameterTypes());
    }

    private static boolean isValidParams(double[][] valueField, CompensationParameterType[] header) {
        // Compares only the row count with the number of types, so a 3-row matrix needs exactly 3
        // types.
        return valueField.length == header.length;
    }

    private void createMatrixView(double[][] valueField, Map<CompensationParameterType, Integer> offsets,
            boolean isAutoCompOffsetEnabled, CompensationParameterType[] compensationParameterTypes) {
        // The grid size comes from the first row's length, so valueField needs at least one row,
        // and its rows must be that long for every cell of Fields to get a value.
        int mValueFieldLength = valueField[0].length;

        // Removes the grid from any earlier call, so each rebuild leaves exactly one grid.
        getChildren().clear();
        GridPane gridPane = new GridPane();

        // Headers
        // Top left "Source"
        TextField sourceHeader = new TextField("Source");
        sourceHeader.setEditable(false);
        sourceHeader.setStyle(setFontBold);
        sourceHeader.setCursor(Cursor.DEFAULT);
        sourceHeader.setAlignment(Pos.CENTER);
        gridPane.add(sourceHeader, 0, 0);

        // Top center "Target"
        TextField targetHeader = new TextField("Target");
        targetHeader.setEditable(false);
        targetHeader.setStyle(setFontBold);
        targetHeader.setCursor(Cursor.DEFAULT);
        targetHeader.setAlignment(Pos.CENTER);
        GridPane.setColumnSpan(targetHeader, compensationParameterTypes.length);
        gridPane.add(targetHeader, 1, 0);

        // Left - "Spillover"
        TextField SpilloverText = new TextField("Spillover");
        SpilloverText.setCursor(Cursor.DEFAULT);
        SpilloverText.setEditable(false);
        SpilloverText.setStyle(setFontBold);
        gridPane.add(SpilloverText, 0, 1);


        //Top - parameter labels
        for (int i = 0; i < compensationParameterTypes.length; i++) {
            TextField t = new TextField(compensationParameterTypes[i].toString());
            t.setCursor(Cursor.DEFAULT);
            t.setEditable(false);
            t.setStyle(setFontBold);
            gridPane.add(t, i + 1, 1);
        }

        Fields = new TextField[mValueFieldLength][mValueFieldLength];

        // For n types, row 0 holds the titles, row 1 holds Spillover and the column labels, matrix
        // row i sits on grid row i+2, and the offsets go on row n+2; with 3 types the offsets land
        // on grid row 5.
        for (int i = 0; i < mValueFieldLength; i++) {

            //left - parameter labels
            TextField rowHeader = new TextField(compensationParameterTypes[i].toString());
            rowHeader.setCursor(Cursor.DEFAULT);
            rowHeader.setEditable(false);
            rowHeader.setStyle(setFontBold);
            gridPane.add(rowHeader, 0, i + 2);

            // Matrix
            for (int j = 0; j < mValueFieldLength; j++) {

                Fields[i][j] = new TextField();
                Fields[i][j].setCursor(Cursor.DEFAULT);
                Fields[i][j].setEditable(false);
                gridPane.add(Fields[i][j], j + 1, i + 2);
            }
        }

        // Bottom row "Offset"
        TextField offsetHeader = new TextField("Offset");
        offsetHeader.setCursor(Cursor.DEFAULT);
        offsetHeader.setEditable(false);
        offsetHeader.setStyle(setFontBold);
        // When automatic offsets are off, the offset label and values are shown disabled rather
        // than hidden.
        offsetHeader.setDisable(!isAutoCompOffsetEnabled);
        gridPane.add(offsetHeader, 0, mValueFieldLength + 2);

        // Bottom row - offset values
        for (int i = 0; i < compensationParameterTypes.length; i++) {

            CompensationParameterType param = compensationParameterTypes[i];

            String value = "";

            // A null map, or a type with no entry, leaves that offset cell blank.
            if (offsets != null && offsets.get(param) != null) {
                value = offsets.get(param).toString();
            }

            TextField t = new TextField(value);

            t.setCursor(Cursor.DEFAULT);
            t.setEditable(false);
            t.setDisable(!isAutoCompOffsetEnabled);
            gridPane.add(t, i + 1, mValueFieldLength + 2);
        }

        getChildren().add(gridPane);
    }

    public void updateMatrix(double[][] valueArray, Map<CompensationParameterType, Integer> offsets,
            boolean isAutoCompOffsetEnabled, CompensationParameterType[] compensationParameterTypes) throws CreatingMatrixException {

        if (!isValidParams(valueArray, compensationParameterTypes)) {
            throw new CreatingMatrixException(errorMsg);
        }

        // Building the grid and writing the values happen in one task, so the values are written
        // into the Fields array that was created just before them.
        HelperMethods.runLater(() -> {
            createMatrixView(valueArray, offsets, isAutoCompOffsetEnabled, compensationParameterTypes);

            for (int i = 0; i < valueArray[0].length; i++) {
                for (int j = 0; j < valueArray[0].length; j++) {

                    // shown as percent, rounded to two decimals
                    this.Fields[i][j].setText(String.valueOf(Math.round(valueArray[i][j] * 10000.0) / 100.0));
                }
            }
        });
    }

    public AbstractLaserComboTypeParameters getAppLaserCombo() {
        return appLaserCombo;
    }

    public double[][] getValueField() {
        return valueField;
    }
}
