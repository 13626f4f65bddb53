package compensation.tables;

import compensation.data.MatrixData;

import gui.EditableCompensationGalleryPanel;
import gui.HelperMethods;
import gui.NanoGraph;
import gui.NanoPlotterPanel;
import gui.SpinnerWithSlider;

import gui_controller.CompensationEditableMatrixController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;

import model.CompensationParameterType;
import model.data.ParameterType;

/**
 * Draw the compensation matrix and handle the callback functions.
 */
public class EditableCompensationMatrixPanel extends VBox implements Observer {
  // Background colors statically defined.
  private static final String GRAY_BACKGROUND = "-fx-background-color: #DCDCDC";
  private static final String RED_BACKGROUND = "-fx-background-color: #FF0000";
  private static final String YELLOW_BACKGROUND = "-fx-background-color: #FFFF00";
  private static final String WHITE_BACKGROUND = "-fx-background-color: #FFFFFF";
  // Each TextField represents an entry in the compensation matrix.
  TextField[][] textFields;
  // Checkbox list used for determining which rows are selected/enabled.
  final CheckBox[] axisCheckBoxList;
  // Map for getting matrix index ie. <0,0>, from the ParameterType.
  final Map<Integer, ParameterType> parameterTypeMap = new HashMap<>();
  private String setFontBold = "-fx-font-weight: bold;";
  private boolean isManualCompensationMatrix;
  private EditableCompensationGalleryPanel compensationGalleryPanel;
  // Keep a map between the parameterType and its NanoPlotterPanel ie. GFP --> NanoPlotterPanel.
  private Map<ParameterType, NanoPlotterPanel> nanoPlotterPanelMap = new HashMap<>();
  // A list of the compensation parameter types used ie. FITC.
  private CompensationParameterType[] compensationParameterTypeList;
  // For placing plots to the correct location in the gridPane.
  private int firstPlotColumnIndex = -1;
  private int firstPlotRowIndex = -1;
  // For the actual location in the gridpane of the textfields.
  GridPane gridPane = new GridPane();

  private CompensationEditableMatrixController compensationEditableMatrixController;
  // Stores the current highlighted text field.
  private volatile int currentSelectedRow = -1;
  private volatile int currentSelectedColumn = -1;
  private StackPane stackPaneYAxisLabel = new StackPane();
  Text yAxisLabelText = new Text();

  /**
   * Build the panel with the text fields and coordinate the callback functions.
   *
   * @param ValueField2DArr : Compensation Matrix as 2D double array.
   * @param channelMatrixParameterTypes : A list of the compensation parameter types used ie. FITC.
   * @param offsets : Offset values for each value.
   * @param controller : Current compensationMatrix controller.
   * @param compGalleryPanel : Gallery panel used to hold all the plots.
   * @param isManualCompensationMatrix : Whether this is the manual compensation matrix.
   */
  public EditableCompensationMatrixPanel(double[][] ValueField2DArr,
                                         CompensationParameterType[] channelMatrixParameterTypes,
                                         Map<CompensationParameterType, Integer> offsets,
                                         CompensationEditableMatrixController controller,
                                         EditableCompensationGalleryPanel compGalleryPanel,
                                         boolean isManualCompensationMatrix) {
    // Remove VBOX add gridPane. Set up headers.
    getChildren().clear();
    compensationGalleryPanel = compGalleryPanel;
    // The gallery gets this panel as its back-reference, then drops its existing plots.
    compGalleryPanel.setEditableCompensationMatrixPanel(this);

    compGalleryPanel.clearNanoPlotterPanels();

    // Keeps track of if this is the manual compensation matrix.
    this.isManualCompensationMatrix = isManualCompensationMatrix;
    compensationParameterTypeList = channelMatrixParameterTypes;
    // Build matrix to hold the plots.
    Label sourceHeader = new Label("Source");
    sourceHeader.setStyle(setFontBold);
    Label targetHeader = new Label("Target");
    targetHeader.setStyle(setFontBold);
    gridPane.setPrefWidth(2800.0);
    gridPane.setMinWidth(2800.0);
    this.setMinWidth(gridPane.getMinWidth());

    // Grid layout: column 0 holds the checkboxes, column 1 the row headers and columns from 2 the
    // matrix cells; rows 0 and 1 hold the headers and rows from 2 the matrix.
    gridPane.add(sourceHeader, 1, 0);
    // Add target header spanning multiple columns.
    GridPane.setColumnSpan(targetHeader, channelMatrixParameterTypes.length);
    GridPane.setHalignment(targetHeader, HPos.CENTER);
    gridPane.add(targetHeader, 2, 0);

    // Controller to perform callback functions.
    compensationEditableMatrixController = controller;
    // Rotating by -90 degrees makes the y-axis label read bottom to top.
    yAxisLabelText.getTransforms().add(new Rotate(-90.0));
    stackPaneYAxisLabel.setPrefHeight(173.0);
    stackPaneYAxisLabel.setMinHeight(173.0);


    axisCheckBoxList = new CheckBox[channelMatrixParameterTypes.length];
    // Generate checkboxes.
    for (int i = 0; i < channelMatrixParameterTypes.length; i++) {
      axisCheckBoxList[i] = new CheckBox();
      axisCheckBoxList[i].setOnAction(e -> this.updateSelectedAxisCallBack());
    }
    // Build spillover on second row.
    Label SpilloverText = new Label("Spillover");
    SpilloverText.setStyle(this.setFontBold);
    gridPane.add(SpilloverText, 1, 1);
    // Set up header.
    for (int i = 0; i < channelMatrixParameterTypes.length; i++) {
      Label temp = new Label(channelMatrixParameterTypes[i].toString());
      GridPane.setHalignment(temp, HPos.CENTER);
      temp.setStyle(this.setFontBold);
      gridPane.add(temp, 2 + i, 1);
      // Optional.get throws NoSuchElementException when a channel has no parameter type, so every
      // channel passed in must carry one.
      parameterTypeMap.put(i, channelMatrixParameterTypes[i].getParameterType().get());
    }
    // The matrix is treated as square and sized from its first row; channelMatrixParameterTypes is
    // indexed by row below, so it must be at least that long.
    textFields = new TextField[ValueField2DArr[0].length][ValueField2DArr[0].length];
    // Generate header, checkboxes and matrix
    for (int i = 0; i < ValueField2DArr[0].length; i++) {
      Label rowHeader = new Label(channelMatrixParameterTypes[i].toString());
      rowHeader.setStyle(this.setFontBold);
      rowHeader.setPadding(new Insets(0, 8, 0, 0));
      gridPane.add(rowHeader, 1, 2 + i);
      gridPane.add(axisCheckBoxList[i], 0, 2 + i);
      GridPane.setHalignment(axisCheckBoxList[i], HPos.CENTER);
      for (int j = 0; j < ValueField2DArr[0].length; j++) {
        // Need to create effectively final variables for lamdas.
        final int x = i;
        final int y = j;
        textFields[i][j] = new TextField();
        // Every cell starts gray and disabled; highlightRowWhite and highlightRowYellow enable the
        // cells that pair checked axes.
        textFields[i][j].setDisable(true);
        textFields[i][j].setStyle(GRAY_BACKGROUND);
        // Diagonal cells get no handlers because validateMatrixFormat derives them from the rest
        // of their row.
        if (i != j) {  // Diagonal cells always disabled.
          // Keyboard Entry TextField
          textFields[i][j].setOnKeyPressed(evt -> {
            // Handling is deferred with Platform.runLater so it runs after the key event has been
            // dispatched.
            Platform.runLater(() -> {
              if (evt.getCode().equals(KeyCode.ENTER) || evt.getCode().equals(KeyCode.TAB)) {
                if (textFields[x][y].getText() == null || textFields[x][y].getText().equals("")) {
                  textFields[x][y].setText("0.0");
                }
                // matches() needs the whole text to be an optional minus, at most four digits and
                // an optional point with at most three decimals, e.g. "-12.345"; anything else,
                // such as "12345" or "1e3", is reset to "0.0".
                if (!textFields[x][y].getText().matches("^-?\\d{0,4}([\\.]\\d{0,3})?")) {
                  textFields[x][y].setText("0.0");
                }
                if (checkCurrentFieldsState()) {
                  validateMatrixFormat();
                  // Read after the diagonal rewrite; the edited cell is off-diagonal, so its text
                  // is unchanged by it.
                  double newVal = Double.parseDouble(textFields[x][y].getText());

                  // The spinner for column y lives on the plot keyed by that column's parameter
                  // type; unchecked columns have no plot, so nothing is updated for them.
                  ParameterType tempParamType = this.parameterTypeMap.get(y);
                  if (tempParamType != null) {
                    NanoPlotterPanel tempNanoPlotPanel = this.nanoPlotterPanelMap.get(tempParamType);
                    if (tempNanoPlotPanel != null) {
                      SpinnerWithSlider spinner = tempNanoPlotPanel.getSpinnerWithSlider();
                      spinner.setValue(newVal);
                    }
                  }

                  controller.compensateSamples();
                }
              }
            });
          });
          // Callback for gaining or losing focus on TextField
          textFields[i][j].focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue,
                                Boolean newPropertyValue) {
              // Gaining focus makes this the selected red cell and rebuilds the plots; losing
              // focus normalises the text. In both cases the diagonal is recomputed and the
              // samples recompensated once every field can be parsed.
              Platform.runLater(() -> {
                if (newPropertyValue) {
                  highlightCurrentCellRed(x, y, getSelectedAxisList());
                }
                if (!newPropertyValue) { // Focus lost
                  if (textFields[x][y].getText() == null ||
                      textFields[x][y].getText().equals("")) {
                    textFields[x][y].setText("0.0");
                  }
                  if (!textFields[x][y].getText().matches("^-?\\d{0,4}([\\.]\\d{0,3})?")) {
                    textFields[x][y].setText("0.0");
                  }
                }
                if (checkCurrentFieldsState()) {
                  validateMatrixFormat();
                  controller.compensateSamples();
                }
              });
            }
          });
        }
        // Add string field to matrix
        gridPane.add(textFields[i][j], 2 + j, 2 + i);
      }
    }
    firstPlotColumnIndex = 2;
    // Generate offset row if not the manual compensation matrix.
    if (!isManualCompensationMatrix) {
      Label offsetHeader = new Label("Offset");
      offsetHeader.setStyle(setFontBold);
      gridPane.add(offsetHeader, 1, 2 + ValueField2DArr[0].length);
      for (int i = 0; i < ValueField2DArr[0].length; i++) {
        CompensationParameterType param = channelMatrixParameterTypes[i];
        String value = "";
        // The offset cell stays empty when no offsets were given or the channel has none; offsets
        // are shown read-only.
        if (offsets != null && offsets.get(param) != null) {
          value = offsets.get(param).toString();
        }
        TextField temp = new TextField(value);
        temp.setCursor(Cursor.DEFAULT);
        temp.setDisable(true);
        temp.setStyle(GRAY_BACKGROUND);
        gridPane.add(temp, 2 + i, 2 + ValueField2DArr[0].length);
      }
      // Plots go on the first grid row below the matrix, after the offset row when there is one.
      // Example: with 4 channels the matrix fills rows 2-5, the offset row is 6 and plots start at
      // row 7; for the manual matrix they start at row 6.
      firstPlotRowIndex = 3 + ValueField2DArr[0].length;
    } else {
      firstPlotRowIndex = 2 + ValueField2DArr[0].length;
    }

    getChildren().add(gridPane);
    updateMatrix(ValueField2DArr);
    // Highlight the cells of the selected axes white.
    highlightRowWhite(getSelectedAxisList());
    // Default to highlighting row 2 for editable compensation matrix.
    highlightRowYellow(2, getSelectedAxisList());
    // With fewer than three channels no checkbox is set, so no plots are drawn and the -1
    // selection keeps row highlighting a no-op.
    if (axisCheckBoxList.length < 3) { // Probably not the main comp matrix.
      // Set the currentSelectedRow/Column so it doesn't try to draw any plots
      this.currentSelectedRow = -1;
      this.currentSelectedColumn = -1;
      return;
    }
    // Manual is default checked. Check which rows have values.
    if (this.isManualCompensationMatrix) {
      // Set first two default.
      axisCheckBoxList[0].setSelected(true);
      axisCheckBoxList[1].setSelected(true);
      updateSelectedAxisCallBack();
    } else {
      this.checkDefaultAxisCheckBoxesEditCompMatrix();
    }
  }

  /**
   * Sets the default selected cell on start of editable compensation matrix panel.
   *
   * @param axisList : List of the checked axis.
   */
  private void setDefaultSelectedCell(List<Integer> axisList) {
    // This is a disabled matrix, no cells to set.
    if (axisList.size() <= 1) {
      this.currentSelectedRow = -1;
      this.currentSelectedColumn = -1;
      return;
    }
    // Otherwise set the first selected cell ie. the first two axis with checkboxes.
    this.currentSelectedRow = axisList.get(0);
    this.currentSelectedColumn = axisList.get(1);
  }

  /**
   * Check the default axis checkbox positions on the Editable Matrix.
   */
  private void checkDefaultAxisCheckBoxesEditCompMatrix() {
    boolean isNonZeroVal = false;
    // Loop over each matrix entry, starting from row 0
    for (int row = 0; row < this.textFields[0].length; row++) {
      for (int col = 0; col < this.textFields.length; col++) {
        // Relies on updateMatrix having filled every cell with a number. The checkboxes of both
        // the row and the column holding a positive off-diagonal value are set.
        double value = Double.parseDouble(textFields[row][col].getText());
        if (value > 0 && row != col) {
          axisCheckBoxList[row].setSelected(true);
          axisCheckBoxList[col].setSelected(true);
          if (!isNonZeroVal) {
            isNonZeroVal = true;
            this.currentSelectedRow = row;
            this.currentSelectedColumn = col;
            break;
          }
        }
      }
    }
    // With no positive off-diagonal value, the first two axes are checked.
    if (!isNonZeroVal) {
      axisCheckBoxList[0].setSelected(true);
      axisCheckBoxList[1].setSelected(true);
    }
    int selectedRow = this.currentSelectedRow;
    int selectedColumn = this.currentSelectedColumn;
    this.updateSelectedAxisCallBack();
    if (isNonZeroVal) {
      highlightCurrentCellRed(selectedRow, selectedColumn, getSelectedAxisList());
    }
  }

  /**
   * Callback for updating the selected axis.
   */
  private void updateSelectedAxisCallBack() {
    // Get checked axis
    List<Integer> axisList = this.getSelectedAxisList();
    // Every checkbox change resets the selected cell to the first two checked axes: with axes 1, 3
    // and 4 checked, row 1 and column 3 become selected.
    this.setDefaultSelectedCell(axisList);
    // Set all boxes to gray initially.
    this.highlightMatrixGray();
    // Fewer than two checked axes leave no off-diagonal cell to edit, so all plots are removed.
    if (axisList.size() > 1) {
      // Enable selected row/columns.
      highlightRowWhite(axisList);
      // Add plots to gridPane.
      addNanoPlotterPanels(axisList);
      // Index of selected row where spinner will be.
      highlightRowYellow(this.currentSelectedRow, axisList);
      // Highlight Current selected value red.
      highlightCurrentCellRed(this.currentSelectedRow, this.currentSelectedColumn,
          axisList);
    } else {
      this.clearGridPaneAllPlots();
    }
  }

  /**
   * Add the nano Plotter panels to display changes in the main plot (comp matrix tab).
   *
   * @param xAxisList : The matrix indices of the x-Axis parameters.
   */
  private void addNanoPlotterPanels(List<Integer> xAxisList) {
    // A column of -1 means no cell is selected; row and column are set together, so the row index
    // below is in range otherwise.
    if (this.currentSelectedColumn < 0) {
      return;
    }
    // Remove existing.
    clearGridPaneAllPlots();
    CompensationParameterType currRow = this.compensationParameterTypeList[
        this.currentSelectedRow];
    Optional<ParameterType> yAxisParameterType = currRow.getParameterType();
    int yLabelIndex = -1;

    // Build nano plotters for listed axis.
    for (int colNum : xAxisList) {
      CompensationParameterType compParamType = this.compensationParameterTypeList[colNum];
      // The selected row's own channel is skipped, as it would be the diagonal cell.
      if (compParamType == currRow) {
        continue;
      }
      Optional<ParameterType> xAxisParamType = compParamType.getParameterType();
      // Current value of the matrix cell.
      double initValueCell = Double.parseDouble(
          textFields[this.currentSelectedRow][colNum].getText());
      NanoPlotterPanel tempNanoPlotter = compensationGalleryPanel.addNanoPlotterPanels(
          this, xAxisParamType, yAxisParameterType, initValueCell);

      this.nanoPlotterPanelMap.put(xAxisParamType.get(), tempNanoPlotter);
      // Only the plot of the selected column gets an editable spinner.
      if (this.currentSelectedColumn == colNum) {
        tempNanoPlotter.getSpinnerWithSlider().setDisabled(false);
      } else {
        tempNanoPlotter.getSpinnerWithSlider().setDisabled(true);
      }
      // Each plot sits under the matrix column of its x-axis, and the y-axis label one grid column
      // left of the first plot. Example: selected row 1 with axes 0, 1 and 3 checked gives plots
      // in grid columns 2 and 5 and the label in column 1.
      int column = firstPlotColumnIndex + getMatrixIndex(xAxisParamType.get());
      if (yLabelIndex == -1) {
        yLabelIndex = column - 1;
      }
      // Add to matrix
      gridPane.add(tempNanoPlotter, column, this.firstPlotRowIndex, 1, 1);
    }
    // Display the y axis Label
    this.drawYAxisLabel(yAxisParameterType.get(), yLabelIndex);
    compensationGalleryPanel.updateFilters();
  }

  /**
   * Draw the Y Axis label in the left display location.
   *
   * @param yAxisParameterType : The parameter type of the yAxis parameter.
   * @param labelColumnIndex : The column index for the yLabel.
   */
  private void drawYAxisLabel(ParameterType yAxisParameterType, int labelColumnIndex) {
    // The label node is taken out of the grid first, since JavaFX rejects adding a node that is
    // already a child of the same parent.
    this.clearYAxisLabel();
    yAxisLabelText.setText(yAxisParameterType.getFluorescentParameter().getCustomName());
    this.stackPaneYAxisLabel.setAlignment(Pos.CENTER_RIGHT);
    this.stackPaneYAxisLabel.getChildren().add(yAxisLabelText);

    this.gridPane.add(stackPaneYAxisLabel, labelColumnIndex, this.firstPlotRowIndex, 1, 1);
  }

  /**
   * Remove the Y-Axis label from display.
   */
  private void clearYAxisLabel() {
    this.stackPaneYAxisLabel.getChildren().removeAll(yAxisLabelText);
    this.gridPane.getChildren().removeAll(this.stackPaneYAxisLabel);
  }

  /**
   * Remove the plots from the gridPane and from the gallery panel.
   */
  private void clearGridPaneAllPlots() {
    // The panels are removed from the grid before the map that lists them is cleared.
    this.gridPane.getChildren().removeAll(this.nanoPlotterPanelMap.values());
    this.compensationGalleryPanel.clearNanoPlotterPanels();
    this.nanoPlotterPanelMap.clear();
    this.clearYAxisLabel();
  }


  /**
   * Get the checked boxes.
   */
  private List<Integer> getSelectedAxisList() {
    List<Integer> returnList = new ArrayList<>();
    for (int i = 0; i < axisCheckBoxList.length; i++) {
      if (axisCheckBoxList[i].isSelected()) {
        returnList.add(i);
      }
    }
    return returnList;
  }

  /**
   * Set the current selected cell to RED highlight.
   *
   * @param newRow : Row number to access the TextField.
   * @param newCol : Col number to access the TextField.
   * @param axisList : The list of axis to check for highlighting.
   */
  private void highlightCurrentCellRed(int newRow, int newCol, List<Integer> axisList) {
    if (newRow < 0) {
      return;
    } // Reset border on the previously selected plot
    this.highlightPlotBorder(false, this.currentSelectedColumn);
    //Reset all Background to WHITE and selected row to Yellow.
    this.highlightRowWhite(axisList);
    //Highlight row yellow.
    this.highlightRowYellow(newRow, axisList);
    // Highlight current cell red
    textFields[newRow][newCol].setStyle(RED_BACKGROUND);
    // Store the new selected cell.
    this.currentSelectedColumn = newCol;
    this.currentSelectedRow = newRow;
    // Clear and add the update Plot panel.
    addNanoPlotterPanels(this.getSelectedAxisList());
    // The border is set after the rebuild, since the rebuild replaces every plot panel in
    // nanoPlotterPanelMap.
    this.highlightPlotBorder(true, newCol);
  }

  /**
   * Turn the border of the given plot to RED or BLACK.
   *
   * @param isRed : True for a red border, false for black.
   * @param col : The column of the plot.
   */
  private void highlightPlotBorder(boolean isRed, int col) {
    ParameterType parameterType = this.parameterTypeMap.get(col);
    if (parameterType == null) {
      return;
    }
    NanoPlotterPanel nanoPlotterPanel = this.nanoPlotterPanelMap.get(parameterType);
    if (nanoPlotterPanel == null) {
      return;
    }
    if (isRed) {
      nanoPlotterPanel.setBorderRed();
    } else {
      nanoPlotterPanel.setBorderBlack();
    }
  }

  /**
   * Set the cells between checked axes white and enabled, their diagonal gray and disabled.
   *
   * @param axisList : The list of axis to check for highlighting.
   */
  private void highlightRowWhite(List<Integer> axisList) {
    for (int i = 0; i < axisList.size(); i++) {
      for (int j = 0; j < axisList.size(); j++) {
        if (i != j) {
          // Every cell pairing two checked axes is enabled; the diagonal ones stay gray and
          // disabled.
          textFields[axisList.get(i)][axisList.get(j)].setStyle(WHITE_BACKGROUND);
          textFields[axisList.get(i)][axisList.get(j)].setDisable(false);
        } else {
          textFields[axisList.get(i)][axisList.get(j)].setStyle(GRAY_BACKGROUND);
          textFields[axisList.get(i)][axisList.get(j)].setDisable(true);
        }
      }
    }
  }

  /**
   * Highlight the selected row yellow
   *
   * @param rowNumber : The row to highlight yellow.
   * @param axisList : List of axis to check for highlighting.
   */
  private void highlightRowYellow(int rowNumber,
                                  List<Integer> axisList) {
    if (rowNumber < 0) {
      return;
    }
    for (int i = 0; i < axisList.size(); i++) {
      // The Integer is unboxed against the int, so this compares values, not references.
      if (axisList.get(i) != rowNumber) {
        textFields[rowNumber][axisList.get(i)].setStyle(YELLOW_BACKGROUND);
        textFields[rowNumber][axisList.get(i)].setDisable(false);
      }
    }
  }

  /**
   * Set everything to gray or disabled state.
   */
  private void highlightMatrixGray() {
    for (int i = 0; i < textFields.length; i++) {
      for (int j = 0; j < textFields.length; j++) {
        textFields[i][j].setStyle(GRAY_BACKGROUND);
        textFields[i][j].setDisable(true);
      }
    }
  }

  /**
   * Make sure the current fields are valid.
   */
  public boolean checkCurrentFieldsState() {
    for (int i = 0; i < textFields.length; i++) {
      for (int j = 0; j < textFields.length; j++) {
        // The entry pattern accepts a lone "-", "." or "-." and a half-typed field can be empty;
        // Double.parseDouble accepts none of these, so recomputing and compensating waits until
        // they are gone.
        if (textFields[i][j].getText().matches("-?\\.?")) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Convert the text field entries into a 2D array.
   * Doesn't ensure that it is in the correct format.
   */
  public double[][] convertFieldsToArr() {
    double[][] arr = new double[textFields.length][textFields.length];
    for (int i = 0; i < textFields.length; i++) {
      for (int j = 0; j < textFields.length; j++) {
        arr[i][j] = Double.parseDouble(textFields[i][j].getText());
      }
    }
    return arr;
  }

  /**
   * Recalculate the diagonal of the matrix from the other values in each row.
   */
  public void validateMatrixFormat() {
    double[][] arr = this.convertFieldsToArr();
    // Update diagonal rows. Currently correct values could be overwritten, this is a
    // recalculation of the diagonal row.
    for (int i = 0; i < arr.length; i++) {
      double runningSum = 0;
      for (int j = 0; j < arr.length; j++) {
        if (i != j) {
          runningSum += arr[i][j];
        }
      }
      // Subtract from 100 for max value. Set diagonal text field.
      double value = Math.round((100.0 - runningSum) * 100.0) / 100.0;
      textFields[i][i].setText(value + "");
    }
  }

  /**
   * Compensation matrix is scaled 0-100%, divide by 100 to get the compensation matrix format 0-1.
   */
  public double[][] getMatrixDivided() {
    double[][] matrix = new double[textFields.length][textFields.length];
    try {
      double[][] arr = this.convertFieldsToArr();
      for (int i = 0; i < matrix.length; i++) {
        for (int j = 0; j < matrix.length; j++) {
          // Percent to fraction: 12.5 becomes 0.125.
          matrix[i][j] = arr[i][j] / 100.0;
        }
      }
    } catch (RuntimeException ex) {
      HelperMethods.JFXInformationDialog("Must only contain numbers.");
      return new double[textFields.length][textFields.length];
    }
    return matrix;
  }

  /**
   * Given a 2D array repopulate the textFields.
   *
   * @param valueArray : The array to repopulate the text fields with.
   */
  public void updateMatrix(double[][] valueArray) {
    for (int i = 0; i < valueArray.length; i++) {
      for (int j = 0; j < valueArray.length; j++) {
        // Values are shown rounded to two decimals, e.g. 3.14159 shows as 3.14.
        textFields[i][j].setText(String.valueOf(Math.round(valueArray[i][j] * 100.0) / 100.0));
      }
    }
    // Update the spinner to the latest value.
    if (this.nanoPlotterPanelMap.size() > 0 && this.currentSelectedRow < valueArray.length) {
      for (int i = 0; i < valueArray.length; i++) {
        ParameterType tempParamType = this.parameterTypeMap.get(i);
        if (tempParamType != null) {
          NanoPlotterPanel tempNanoPlotPanel = this.nanoPlotterPanelMap.get(tempParamType);
          if (tempNanoPlotPanel != null) {
            SpinnerWithSlider spinner = tempNanoPlotPanel.getSpinnerWithSlider();
            spinner.setValue(valueArray[this.currentSelectedRow][i]);
          }
        }
      }
    }
  }

  @Override
  public void update(Observable o, Object arg) {
    if (arg instanceof MatrixData) {
      MatrixData matrixData = (MatrixData) arg;
      int colNum = this.getMatrixIndex(matrixData.getxAxisParameterType());
      int rowNum = this.getMatrixIndex(matrixData.getyAxisParameterType());
      // Axis types not in this matrix are ignored.
      if (rowNum == -1 || colNum == -1) {
        return;
      }
      // The raw double text is written without rounding or the entry pattern, and the diagonal is
      // not recomputed here.
      textFields[rowNum][colNum].setText(
          String.valueOf(matrixData.getValue()));
      compensationEditableMatrixController.compensateSamples();
      repaintAllPlots();
    }
  }

  public void updateCompensatePlots() {
    compensationEditableMatrixController.compensateSamples();
    repaintAllPlots();
  }

  private void repaintAllPlots() {
    for (NanoPlotterPanel plotPanel : nanoPlotterPanelMap.values()) {
      NanoGraph nanoGraph = plotPanel.getNanoGraph();
      nanoGraph.repaint();
    }
  }

  /**
   * Get the matrix index ie. <0,0> of the given parameter type ie. FITC-A.
   *
   * @param parameterType : The parameter type
   */
  private int getMatrixIndex(ParameterType parameterType) {
    for (Map.Entry<Integer, ParameterType> entry : this.parameterTypeMap.entrySet()) {
      // Reference comparison: only the same ParameterType instance stored in parameterTypeMap is
      // found; -1 means the type is not in this matrix.
      if (entry.getValue() == parameterType) {
        return entry.getKey();
      }
    }
    return -1;
  }
}
