/*
 * Builds and runs a modal JavaFX window that draws a 96- or 384-well plate as a grid of round
 * buttons. Each button is colored by a heat map for the chosen channel, or filled or outlined by a
 * threshold test. setController must run before any drawing, because refreshDraw, changeMinMax and
 * the well-click handler all read the controller for plate size, colors, threshold results and
 * per-well values. Clicking a well turns its CSV values into a point, marks it selected on the
 * current FCS file and flags every gallery plot for redraw; closing or hiding the window clears
 * that selection. A menu row loads a CSV through the controller and saves a PNG snapshot of the
 * content area.
 */
package view;

import com.sun.javafx.application.PlatformImpl;

import controller.wolf.PlateAnalyzerStatisticsCalculator;
import controller.wolf.SingleCellCSVReader;
import controller.wolf.SingleCellCSVWell;
import controller.wolf.SingleCellPlateAnalyzerController;

import dialogs.Dialogs;

import graphing.ModifiedPoint;
import graphing.ModifiedPointGen1;
import graphing.ModifiedPointGen2;

import gui.FCSPadder;
import gui.HelperMethods;
import gui.NanoGUI;
import gui.NanoGUIGetter;
import gui.NanoPlotterPanel;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

import model.WolfGeneration;
import model.data.AbstractLaserComboTypeParameters;
import model.data.IFCSFacade;
import model.data.NullFCSFacade;
import model.data.ParameterType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.UtilityMethods;

/**
 * The isShown flag is static, so it tracks the most recent show or hide across every instance of
 * this view.
 */
public class SingleCellPlateAnalyzerViewFX {
	private static final Logger log = LogManager.getLogger(SingleCellPlateAnalyzerViewFX.class);

	/**
	 * Scene root: the menu bar sits at index 0 and ContentVBox at index 1.
	 */
	VBox rootBox;

	Stage dialog;

	private SingleCellPlateAnalyzerController mController;
	/**
	 * Set after a CSV is loaded so that the next refreshDraw rebuilds hoveredWell for the new
	 * plate size.
	 */
	private boolean refreshWells = false;
	private Label mFCSTitleLabel;

	/**
	 * All-true grid sized to the current plate; refreshDraw rebuilds it when it is null or
	 * refreshWells is set, and both view switches rebuild it.
	 */
	private boolean[][] hoveredWell = null;
	/**
	 * Loaded once from the classpath and shared by all instances; shown in HeatMapImage as the
	 * color legend above the grid.
	 */
	private static Image heatMap = new Image("images/BlueToRedColorMap.png");

	private ImageView HeatMapImage;

	private static boolean isShown = false;
	private VBox BottomGraphicBox;
	private HBox BottomHBox;
	private Label MinLabel;
	private Label MaxLabel;
	/**
	 * Button of the currently selected well; the next click resets its style before styling the
	 * new one.
	 */
	private Button clickedBtn;
	/**
	 * Header labels are created once and reused on every redraw. Adding a node to a new parent
	 * removes it from its old parent in JavaFX, so each rebuilt grid takes them over.
	 */
	private Label[] numRow96, wellLabels96;
	private Label[] numRow384, wellLabels384;
	/**
	 * Filled by makeImage and read by the Save Image action and getImage.
	 */
	private BufferedImage ImageForCap;
	private VBox ContentVBox;

	private String setFontBold = "-fx-font-weight: bold";
	/**
	 * Threshold-view styles: a filled circle for a passing well, an outline only for a failing
	 * well, and a thick black border for the clicked well.
	 */
	private String ThreasholdTrueDefault = "-fx-background-color: #0080ff; -fx-border-color: #0080ff; -fx-border-width:0.5;";
	private String ThreasholdFalseDefault = "-fx-background-color: transparent; -fx-border-color: #0080ff; -fx-border-width:0.5;";
	private String ThreasholdClicked = "-fx-background-color: #0080ff; -fx-border-color: BLACK; -fx-border-width: 2;";

	/**
	 * Heat-map styles. TrueDefault has no background entry, so the fill set with setBackground
	 * stays visible. FalseDefault marks wells with no color. The clicked border is thinner on the
	 * 384 grid because its buttons are smaller.
	 */
	private String NonThreasholdTrueDefault = "-fx-border-color: transparent; -fx-border-width: 0;";
	private String NonThreasholdFalseDefault = "-fx-background-color: transparent; -fx-border-color: BLACk; -fx-border-width:0.4;";
	private String NonThreashold96Clicked = "-fx-border-color: BLACK; -fx-border-width: 2;";
	private String NonThreashold384Clicked = "-fx-border-color: BLACK; -fx-border-width: 1.5;";

	/**
	 * Backing list of the channel dropdown, replaced as a whole by changeDropdownItems.
	 */
	private ObservableList<ParameterType> dropdownItems;

	private ComboBox<ParameterType> channelSelectionDropdown;
	private ComboBox<String> viewSelectDropdown;

	/**
	 * These strings are both the entries of the view dropdown and the values refreshDraw and the
	 * view handler compare against, so changing one changes both.
	 */
	private static final String heatmapString = "Heat Map";
	private static final String thresholdViewString = "Threshold View";

	/**
	 * Shown in place of the heat-map legend in threshold view; it starts empty and is filled by
	 * updateSliderSettings.
	 */
	private SliderBox upperSliderBox;

	public SingleCellPlateAnalyzerViewFX() {
		rootBox = new VBox();
		rootBox.setPrefWidth(630);
		dialog = new Stage();
		
		// createScene wraps rootBox, so rootBox must exist before this call.
		createScene();
		dialog.setTitle("Single Cell Plate Analyzer");
		dialog.getIcons().add((new Image("images/Icon.png")));
		dialog.setResizable(false);
		dialog.initModality(Modality.WINDOW_MODAL);
		// Closing through the window frame runs the same cleanup as hideDialog: the selected cell
		// is cleared and the plots are redrawn.
		dialog.addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, event -> {
			destructor();
			isShown = false;
		});

		// The leading spaces pad each column number so it sits above its column of 22-pixel
		// buttons, which are spaced 15 apart in the 96-well grid.
		numRow96 = new Label[] { new Label("        1"), new Label("     2"), new Label("    3"), new Label("    4"),
				new Label("    5"), new Label("     6"), new Label("    7"), new Label("     8"), new Label("    9"),
				new Label("   10"), new Label("  11"), new Label("   12") };

		wellLabels96 = new Label[] { new Label("A"), new Label("B"), new Label("C"), new Label("D"), new Label("E"),
				new Label("F"), new Label("G"), new Label("H") };
		for (Label numrow : numRow96)
			numrow.setStyle(setFontBold);
		for (Label welllabel : wellLabels96)
			welllabel.setStyle(setFontBold);
		// Narrower padding than the 96-well headers, to match 15-pixel buttons spaced 4 apart in
		// the 384-well grid.
		numRow384 = new Label[] { new Label("       1"), new Label("  2"), new Label("   3"), new Label("  4"),
				new Label("  5"), new Label("  6"), new Label("   7"), new Label("  8"), new Label("  9"),
				new Label(" 10"), new Label(" 11"), new Label("12"), new Label("13"), new Label("14"), new Label(" 15"),
				new Label("16"), new Label("17"), new Label("18"), new Label(" 19"), new Label("20"), new Label(" 21"),
				new Label("22"), new Label("23"), new Label("24") };
		wellLabels384 = new Label[] { new Label("A"), new Label("B"), new Label("C"), new Label("D"), new Label("E"),
				new Label("F"), new Label("G"), new Label("H"), new Label("I"), new Label("J"), new Label("K"),
				new Label("L"), new Label("M"), new Label("N"), new Label("O"), new Label("P") };
		for (Label numrow : numRow384)
			numrow.setStyle(setFontBold);
		for (Label welllabel : wellLabels384)
			welllabel.setStyle(setFontBold);
		HBox menuBar = new HBox();
		menuBar.setSpacing(1.0);
		menuBar.setAlignment(Pos.BASELINE_LEFT);
		Button openFile = new Button("Load File");
		openFile.setStyle(setFontBold);
		// Cancelling the file chooser leaves everything as it was. Otherwise the controller loads
		// the file, and refreshWells makes the next redraw resize hoveredWell.
		openFile.setOnAction(event -> {
			File file = Dialogs.getOpenFileFX(".csv", "Select Single Cell CSV");
			if (file != null) {
				mController.loadCSV(new SingleCellCSVReader(), file);
				refreshWells=true;
			} else
				return;
		});

		Button saveImage = new Button("Save Image");
		saveImage.setStyle(setFontBold);
		// makeImage blocks until the FX-thread snapshot is done, so ImageForCap is set before it
		// is written. A write failure shows a modal message and logs the stack trace.
		saveImage.setOnAction(event -> {
			File output = Dialogs.getSaveFileFX(".png", "Select Location");
			if (output == null)
				return;
			else {
				try {
					makeImage();
					ImageIO.write(ImageForCap, "png", output);
				} catch (IOException e1) {
					HelperMethods.getInstance().JFXInformationDialogModal(
							"Invalid filename, or location permission.  If problem persists, contact support@vendor.example");
					UtilityMethods.printStackTrace(e1);
				}
			}
		});

		// With no current file (the null-object instance) the title stays empty; refreshView
		// applies the same rule later.
		IFCSFacade currentFCS = NanoGUIGetter.getInstance().getNanoGUI().getCurrentFCS();

		// Conditional: Check if IFCSFacade instance is a Null Object
		if (currentFCS == NullFCSFacade.NULL_INSTANCE) {
			mFCSTitleLabel = new Label("");
			mFCSTitleLabel.setStyle(setFontBold);
		} else {
			mFCSTitleLabel = new Label("   Currently Viewing: " + currentFCS.getFileName());
			mFCSTitleLabel.setStyle(setFontBold);
		}

		menuBar.getChildren().addAll(openFile, saveImage, mFCSTitleLabel);
		rootBox.getChildren().add(0, menuBar);

		// Holds the legend or slider box at index 0 and BottomHBox at index 1; makeImage snapshots
		// this box and not the menu bar.
		ContentVBox = new VBox();
		ContentVBox.setPadding(new Insets(10, 0, 10, 0));

		// Holds the well grid at index 0 followed by the dropdown column; refreshDraw inserts each
		// new grid at index 0 and removes the old one.
		BottomHBox = new HBox();

		VBox upperImageBox = new VBox();
		// Width tracks 99% of the root width and height 20% of the root's preferred height; the
		// slider box uses the same bindings so swapping the two keeps the layout.
		upperImageBox.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.99));
		upperImageBox.prefHeightProperty().bind(rootBox.prefHeightProperty().multiply(0.2));
		upperImageBox.setAlignment(Pos.CENTER);

		upperSliderBox = SliderBox.createEmpty();

		upperSliderBox.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.99));
		upperSliderBox.prefHeightProperty().bind(rootBox.prefHeightProperty().multiply(0.2));

		// Drop down right side
		VBox dropdownBox = new VBox();

		dropdownBox.setAlignment(Pos.CENTER);
		dropdownBox.setSpacing(8.0);

		dropdownBox.setPadding(new Insets(0, 10, 0, 0));

		Button resetButton = new Button("Reset Sliders");
		resetButton.setStyle(setFontBold);
		// Hidden in heat-map view; changeToThresholdView shows it and changeToHeatMap hides it
		// again.
		resetButton.setVisible(false);

		viewSelectDropdown = new ComboBox<String>(
				FXCollections.observableArrayList(heatmapString, thresholdViewString));

		viewSelectDropdown.setValue(heatmapString);
		// Swaps the upper box to match the chosen view, shrinks or grows the window to fit, then
		// rebuilds the grid in the new mode.
		viewSelectDropdown.setOnAction(event -> {
			boolean isThreasholdViewSelected = viewSelectDropdown.getValue().equals(thresholdViewString);

			if (isThreasholdViewSelected) {
				changeToThresholdView(upperImageBox, upperSliderBox, resetButton);
			} else {
				changeToHeatMap(upperImageBox, upperSliderBox, resetButton);
			}

			dialog.sizeToScene();
			refreshDraw();
		});
		// Resetting the thresholds is left to the controller.
		resetButton.setOnAction(event -> mController.resetThresholds());

		dropdownItems = FXCollections.observableArrayList();
		channelSelectionDropdown = new ComboBox<ParameterType>(dropdownItems);

		// A channel only drives heat-map colors, so choosing one forces heat-map view, refreshes
		// the min and max labels and redraws. A ComboBox fires its action when its value changes,
		// so setting the view dropdown here can also run the view handler.
		channelSelectionDropdown.setOnAction(event -> {
			viewSelectDropdown.setValue(heatmapString);

			changeToHeatMap(upperImageBox, upperSliderBox, resetButton);
			dialog.sizeToScene();
			refreshDraw();
		});

		Label channelSelectDropdownLabel = new Label("Channel Select");
		channelSelectDropdownLabel.setStyle(setFontBold);

		Label viewSelectDropdownLabel = new Label("View Select");
		viewSelectDropdownLabel.setStyle(setFontBold);

		dropdownBox.getChildren().addAll(viewSelectDropdownLabel, viewSelectDropdown, channelSelectDropdownLabel,
				channelSelectionDropdown, resetButton);

		// The dropdown column takes 20% of the row; refreshDraw binds the grid to the other 80%.
		dropdownBox.prefWidthProperty().bind(BottomHBox.widthProperty().multiply(0.2));
		BottomHBox.getChildren().add(0, dropdownBox);
		BottomHBox.setPadding(new Insets(0, 0, 10, 0));

		Label IntensityLabel = new Label("Intensity Values");
		IntensityLabel.setStyle(setFontBold);
		HBox MinMax = new HBox();

		// The padding and 320-pixel spacing place the Min and Max labels above the two ends of the
		// legend image.
		MinMax.setPadding(new Insets(0, 34, 0, 90));

		MinMax.setSpacing(320.0);

		MinLabel = new Label("   Min");
		MinLabel.setStyle(setFontBold);
		MinLabel.setPrefWidth(100);
		MaxLabel = new Label("   Max");
		MaxLabel.setStyle(setFontBold);
		MaxLabel.setPrefWidth(100);
		MinMax.getChildren().addAll(MinLabel, MaxLabel);
		HeatMapImage = new ImageView(heatMap);
		
		upperImageBox.getChildren().addAll(IntensityLabel, MinMax, HeatMapImage);
		upperImageBox.setPadding(new Insets(0, 0, 40, 0));
		ContentVBox.getChildren().add(0, upperImageBox);

		ContentVBox.getChildren().add(1, BottomHBox);
		rootBox.getChildren().add(1, ContentVBox);

		// The grid is only drawn here if a controller is already present; setController supplies
		// one after construction.
		if (mController != null) {
			BottomGraphicBox = refreshDraw();
		}
	}

	/**
	 * Replaces the legend with the slider box only when the legend is showing, so repeated calls
	 * never add the slider box twice.
	 */
	private void changeToThresholdView(VBox upperImageBox, VBox upperSliderBox, Button resetButton) {
		resetButton.setVisible(true);

		hoveredWell = fillGridWithValidWells();
		if (ContentVBox.getChildren().contains(upperImageBox)) {
			ContentVBox.getChildren().remove(upperImageBox);
			ContentVBox.getChildren().add(0, upperSliderBox);
		}
	}

	/**
	 * Reverse of changeToThresholdView: restores the legend image, puts it back in place of the
	 * sliders if they are showing, and queues updated min and max values for the selected channel.
	 */
	private void changeToHeatMap(VBox upperImageBox, VBox upperSliderBox, Button resetButton) {
		resetButton.setVisible(false);
		HeatMapImage.setImage(heatMap);
		hoveredWell = fillGridWithValidWells();

		if (ContentVBox.getChildren().contains(upperSliderBox)) {
			ContentVBox.getChildren().remove(upperSliderBox);
			ContentVBox.getChildren().add(0, upperImageBox);
		}
		changeMinMax();
	}

	/**
	 * Rebuilds the whole grid into a new VBox on the FX thread. runAndWait blocks the caller until
	 * the build finishes, so the returned box is complete. The plate layout comes from the width
	 * of the controller's array: 12 columns gives the 8 by 12 layout, and any other width gives 16
	 * by 24. Threshold view uses thresholdSearch booleans; heat-map view uses heatMapSearch colors
	 * for the selected channel.
	 */
	public VBox refreshDraw() {
		BottomGraphicBox = new VBox();

		Runnable run = () -> {
			BottomGraphicBox.setVgrow(BottomGraphicBox, Priority.ALWAYS);
			boolean[][] enabledWells;

			if (hoveredWell == null || refreshWells) {
				hoveredWell = fillGridWithValidWells();
				refreshWells = false;
			}

			enabledWells = fillGridWithValidWells();

			if (viewSelectDropdown.getValue().equals(thresholdViewString)) {
				enabledWells = mController.thresholdSearch();
				// For example, an 8 by 12 result has a first row of length 12 and takes the
				// 96-well branch; a 16 by 24 result has length 24 and takes the 384-well branch.
				boolean plateSize96 = (enabledWells[0].length == 12);

				if (plateSize96) {
					BottomGraphicBox.setSpacing(10.0);

					// Row 0 holds a blank corner label and the column numbers; rows 1 to 8 each
					// start with a row letter followed by that row's 12 wells.
					HBox[] CircleGraphicBoxs = new HBox[9];
					for (int i = 0; i < 9; i++) {
						CircleGraphicBoxs[i] = new HBox();
						CircleGraphicBoxs[i].setSpacing(15.0);
					}

					Label[] numRow = numRow96;
					Label[] wellLabels = wellLabels96;

					CircleGraphicBoxs[0].getChildren().add(new Label(""));
					for (int i = 0; i < numRow.length; i++) {
						CircleGraphicBoxs[0].getChildren().add(numRow[i]);
					}

					Button[][] Buttons = new Button[8][12];

					for (int i = 0; i < 8; i++) {
						wellLabels[i].setPrefWidth(20.0);
						CircleGraphicBoxs[i + 1].getChildren().add(wellLabels[i]);

						for (int j = 0; j < 12; j++) {
							// Copies of the loop indices are needed because the click lambda can
							// only capture effectively final locals.
							int clickedI = i, clickedJ = j;
							Buttons[i][j] = new Button();
							Buttons[i][j].setMinSize(22.0, 22.0);
							Buttons[i][j].setMaxSize(22.0, 22.0);
							Buttons[i][j].setShape(new Circle(2.0));

							// Only wells that pass the threshold get a click handler; failing
							// wells are drawn as outlines and do nothing when clicked.
							if (enabledWells[i][j]) {
								Buttons[i][j].setOnAction(event -> {
									if (clickedBtn != null)
										clickedBtn.setStyle(ThreasholdTrueDefault);
									clickedBtn = Buttons[clickedI][clickedJ];
									clickedBtn.setStyle(ThreasholdClicked);
									highlightSelectedPoint(clickedI, clickedJ);
								});

								Buttons[i][j].setStyle(ThreasholdTrueDefault);
							} else {
								Buttons[i][j].setStyle(ThreasholdFalseDefault);
							}
							CircleGraphicBoxs[i + 1].getChildren().add(Buttons[i][j]);
						}
					}

					for (int i = 0; i < CircleGraphicBoxs.length; i++) {
						BottomGraphicBox.getChildren().add(CircleGraphicBoxs[i]);
					}

					// After the insert the children are new grid, old grid, dropdown column, so
					// removing index 1 drops the old grid. On the first draw there are only two
					// children and nothing is removed.
					BottomHBox.getChildren().add(0, BottomGraphicBox);
					if (BottomHBox.getChildren().size() > 2)
						BottomHBox.getChildren().remove(1);
				} else {
					BottomGraphicBox.setSpacing(3.0);

					// Same layout as the 96-well branch with 16 lettered rows of 24 smaller,
					// tighter buttons.
					HBox[] CircleGraphicBoxs = new HBox[17];
					for (int i = 0; i < 17; i++) {
						CircleGraphicBoxs[i] = new HBox();
						CircleGraphicBoxs[i].setSpacing(4.0);
					}

					Label[] numRow = numRow384;
					Label[] wellLabels = wellLabels384;

					CircleGraphicBoxs[0].getChildren().add(new Label(""));
					for (int i = 0; i < numRow.length; i++) {
						CircleGraphicBoxs[0].getChildren().add(numRow[i]);
					}

					Button[][] Buttons = new Button[16][24];

					for (int i = 0; i < 16; i++) {
						wellLabels[i].setPrefWidth(20.0);
						CircleGraphicBoxs[i + 1].getChildren().add(wellLabels[i]);

						for (int j = 0; j < 24; j++) {
							int clickedI = i, clickedJ = j;
							Buttons[i][j] = new Button();
							Buttons[i][j].setMinSize(15.0, 15.0);
							Buttons[i][j].setMaxSize(15.0, 15.0);

							Buttons[i][j].setShape(new Circle(1.0));

							if (enabledWells[i][j]) {
								Buttons[i][j].setOnAction(event -> {
									if (clickedBtn != null)
										clickedBtn.setStyle(ThreasholdTrueDefault);
									clickedBtn = Buttons[clickedI][clickedJ];
									clickedBtn.setStyle(ThreasholdClicked);
									highlightSelectedPoint(clickedI, clickedJ);
								});

								Buttons[i][j].setStyle(ThreasholdTrueDefault);
							} else {
								Buttons[i][j].setStyle(ThreasholdFalseDefault);
							}
							CircleGraphicBoxs[i + 1].getChildren().add(Buttons[i][j]);
						}
					}

					for (int i = 0; i < CircleGraphicBoxs.length; i++) {
						BottomGraphicBox.getChildren().add(CircleGraphicBoxs[i]);

					}

					BottomHBox.getChildren().add(0, BottomGraphicBox);
					if (BottomHBox.getChildren().size() > 2)
						BottomHBox.getChildren().remove(1);
				}
			} else {
				ParameterType value = channelSelectionDropdown.getValue();

				// A null color marks a well with no value for this channel; such wells are
				// outlined and not clickable.
				Color[][] colorWells = mController.heatMapSearch(value);
				boolean plateSize96 = (colorWells[0].length == 12);
				if (plateSize96) {
					BottomGraphicBox.setSpacing(10.0);
					HBox[] CircleGraphicBoxs = new HBox[9];
					for (int i = 0; i < 9; i++) {
						CircleGraphicBoxs[i] = new HBox();
						CircleGraphicBoxs[i].setSpacing(15.0);
					}

					Label[] numRow = numRow96;
					Label[] wellLabels = wellLabels96;

					CircleGraphicBoxs[0].getChildren().add(new Label(""));
					for (int i = 0; i < numRow.length; i++) {
						CircleGraphicBoxs[0].getChildren().add(numRow[i]);
					}

					Button[][] Buttons = new Button[8][12];

					for (int i = 0; i < 8; i++) {
						wellLabels[i].setPrefWidth(20.0);
						CircleGraphicBoxs[i + 1].getChildren().add(wellLabels[i]);
						for (int j = 0; j < 12; j++) {
							int clickedI = i, clickedJ = j;
							Buttons[i][j] = new Button();
							Buttons[i][j].setMinSize(22.0, 22.0);
							Buttons[i][j].setMaxSize(22.0, 22.0);
							Buttons[i][j].setShape(new Circle(2.0));

							// Colored wells get a click handler and a background fill converted
							// from the AWT color of the controller.
							if (colorWells[i][j] != null) {
								Buttons[i][j].setOnAction(event -> {
									if (clickedBtn != null)
										clickedBtn.setStyle(NonThreasholdTrueDefault);
									clickedBtn = Buttons[clickedI][clickedJ];
									clickedBtn.setStyle(NonThreashold96Clicked);
									highlightSelectedPoint(clickedI, clickedJ);
								});
								
								int r = colorWells[i][j].getRed();
								int g = colorWells[i][j].getGreen();
								int b = colorWells[i][j].getBlue();
								int a = colorWells[i][j].getAlpha();

								// AWT alpha runs 0 to 255; for example an alpha of 128 gives an
								// opacity of 128 / 255, about 0.50.
								double opacity = (double) a / 255;
								// JavaFX Color constructor uses opacity range of 0.0 -> 1.0
								javafx.scene.paint.Color fxColor = javafx.scene.paint.Color.rgb(r, g, b, opacity);
								Buttons[i][j].setBackground(new Background(new BackgroundFill(fxColor, null, null)));
							} else
								Buttons[i][j].setStyle(NonThreasholdFalseDefault);
							CircleGraphicBoxs[i + 1].getChildren().add(Buttons[i][j]);
						}
					}

					for (int i = 0; i < CircleGraphicBoxs.length; i++) {
						BottomGraphicBox.getChildren().add(CircleGraphicBoxs[i]);
					}

					BottomHBox.getChildren().add(0, BottomGraphicBox);
					if (BottomHBox.getChildren().size() > 2)
						BottomHBox.getChildren().remove(1);
				} else {
					BottomGraphicBox.setSpacing(3.0);

					HBox[] CircleGraphicBoxs = new HBox[17];
					for (int i = 0; i < 17; i++) {
						CircleGraphicBoxs[i] = new HBox();
						CircleGraphicBoxs[i].setSpacing(4.0);
					}

					Label[] numRow = numRow384;
					Label[] wellLabels = wellLabels384;

					CircleGraphicBoxs[0].getChildren().add(new Label(""));
					for (int i = 0; i < numRow.length; i++) {
						CircleGraphicBoxs[0].getChildren().add(numRow[i]);
					}

					Button[][] Buttons = new Button[16][24];

					for (int i = 0; i < 16; i++) {
						wellLabels[i].setPrefWidth(20.0);
						CircleGraphicBoxs[i + 1].getChildren().add(wellLabels[i]);
						for (int j = 0; j < 24; j++) {
							int clickedI = i, clickedJ = j;
							Buttons[i][j] = new Button();
							Buttons[i][j].setMinSize(15.0, 15.0);
							Buttons[i][j].setMaxSize(15.0, 15.0);

							Buttons[i][j].setShape(new Circle(1.0));

							// Same conversion as the 96-well branch, with the thinner 384 clicked
							// border.
							if (colorWells[i][j] != null) {
								Buttons[i][j].setOnAction(event -> {
									if (clickedBtn != null)
										clickedBtn.setStyle(NonThreasholdTrueDefault);
									clickedBtn = Buttons[clickedI][clickedJ];
									clickedBtn.setStyle(NonThreashold384Clicked);
									highlightSelectedPoint(clickedI, clickedJ);
								});
								
								int r = colorWells[i][j].getRed();
								int g = colorWells[i][j].getGreen();
								int b = colorWells[i][j].getBlue();
								int a = colorWells[i][j].getAlpha();

								double opacity = (double) a / 255;
								// JavaFX Color constructor uses opacity range of 0.0 -> 1.0
								javafx.scene.paint.Color fxColor = javafx.scene.paint.Color.rgb(r, g, b, opacity);
								Buttons[i][j].setBackground(new Background(new BackgroundFill(fxColor, null, null)));
							} else
								Buttons[i][j].setStyle(NonThreasholdFalseDefault);
							CircleGraphicBoxs[i + 1].getChildren().add(Buttons[i][j]);
						}
					}

					for (int i = 0; i < CircleGraphicBoxs.length; i++) {
						BottomGraphicBox.getChildren().add(CircleGraphicBoxs[i]);
					}

					BottomHBox.getChildren().add(0, BottomGraphicBox);
					if (BottomHBox.getChildren().size() > 2)
						BottomHBox.getChildren().remove(1);
				}
			}

			// Left padding indents the grid from the window edge; the width binding fills the 80%
			// left over by the dropdown column.
			BottomGraphicBox.setPadding(new Insets(10.0, 0.0, 0.0, 15.0));
			BottomGraphicBox.prefWidthProperty().bind(BottomHBox.widthProperty().multiply(0.8));
		};
		// Build the well grid on the FX thread and wait until it is done
		PlatformImpl.runAndWait(run);

		return BottomGraphicBox;
	}

	/**
	 * Runs later on the FX thread without blocking. The labels show the controller's lowest and
	 * highest values for the selected channel.
	 */
	public void changeMinMax() {
		Runnable run = () -> {
			int lowestValue = mController.getLowestValueForKey(channelSelectionDropdown.getValue());
			int highestValue = mController.getHighestValueForKey(channelSelectionDropdown.getValue());

			MinLabel.setText(String.valueOf(lowestValue));
			MaxLabel.setText(String.valueOf(highestValue));
		};

		HelperMethods.runLater(run);
	}

	/**
	 * Fills the slider box from the statistics, passing this view as the box's owner, then
	 * refreshes the title and redraws the grid.
	 */
	public void updateSliderSettings(PlateAnalyzerStatisticsCalculator statsCalculator) {
		upperSliderBox.fill(statsCalculator, this);
		refreshView();
	}

	/**
	 * Looks up the CSV well at grid row i and column j and builds one int per parameter of the
	 * selected FCS file's laser combo. Values follow the sorted order of the parameter types. For
	 * example, sorted types A, B, C and a well holding A=5 and C=9 give 5, 0, 9. Gen1 wraps the
	 * array directly. Gen2 pads it through FCSPadder for the laser combo and wraps the padded
	 * point. Any other generation returns without selecting anything.
	 */
	private void highlightSelectedPoint(int i, int j) {
		SingleCellCSVWell singleCellCSVWell = mController.getIndexTuple(i, j);

		// Get all parameters associated with selected FCS
		AbstractLaserComboTypeParameters laserComboTypeParameters = NanoGUI.returnGUI().getSelectedFCS()
				.getLaserCombo();

		ParameterType[] parameterTypes = laserComboTypeParameters.getParameterTypes();

		// Sorts the parameter types in place into their natural order so each value lands in a
		// fixed slot.
		Arrays.sort(parameterTypes);

		// Get well info from CSV, find it in FCS, set it selected
		int[] intArray = new int[parameterTypes.length];
		Map<ParameterType, Integer> parameterValues = singleCellCSVWell.getParameterValues();

		for (int i1 = 0; i1 < parameterTypes.length; i1++) {
			ParameterType parameterType = parameterTypes[i1];
			// Parameters missing from the well default to 0
			intArray[i1] = parameterValues.getOrDefault(parameterType, 0);
		}

		ModifiedPoint modifiedPoint;
		if (laserComboTypeParameters.getGeneration() == WolfGeneration.Gen1) {
			modifiedPoint = new ModifiedPointGen1(intArray);
		} else if (laserComboTypeParameters.getGeneration() == WolfGeneration.Gen2) {
			// Pad based on laser combo
			ModifiedPoint paddedPoint = FCSPadder.getInstance().padPoint(
					new ModifiedPointGen2(intArray), laserComboTypeParameters);

			modifiedPoint = new ModifiedPointGen2(paddedPoint);
		} else {
			return;
		}

		// The chosen point is marked on the current FCS file, then every plot is flagged to draw
		// the highlight.
		NanoGUI.returnGUI().getCurrentFCS().setCellSelected(modifiedPoint);

		redrawPlots();
	}

	/**
	 * Flags every gallery plot that has a graph for redraw; plots without a graph are skipped.
	 */
	private void redrawPlots() {
		List<NanoPlotterPanel> plotPanelList = NanoGUI.returnGUI().gallery.getPlots();
		for (NanoPlotterPanel plotPanel : plotPanelList) {
			if (plotPanel.getNanoGraph() != null) {
				plotPanel.getNanoGraph().setRedraw(true);
			}
		}
	}

	/**
	 * The title update is queued on the FX thread, while refreshDraw blocks until the new grid is
	 * built.
	 */
	public void refreshView() {
		IFCSFacade currentFCS = NanoGUIGetter.getInstance().getNanoGUI().getCurrentFCS();

		// Conditional: Check if IFCSFacade instance is a Null Object

		if (currentFCS == NullFCSFacade.NULL_INSTANCE) {
			HelperMethods.runLater(() -> mFCSTitleLabel.setText(""));

		}

		else {
			HelperMethods.runLater(() -> mFCSTitleLabel.setText("   Currently Viewing: " + currentFCS.getFileName()));
		}

		refreshDraw();
	}

	/**
	 * Rejects null. Most other methods read mController, so this must run before the first redraw.
	 */
	public void setController(SingleCellPlateAnalyzerController controller) {
		mController = Objects.requireNonNull(controller);
	}

	/**
	 * Returns a grid with every well set to true, sized 8 by 12 for a 96-well plate and 16 by 24
	 * otherwise.
	 */
	private boolean[][] fillGridWithValidWells() {
		boolean is96WellPlate = mController.is96WellPlate();

		boolean[][] plate = is96WellPlate ? new boolean[8][12] : new boolean[16][24];

		if (is96WellPlate) {
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 12; j++) {
					plate[i][j] = true;
				}
			}
		} else {
			for (int i = 0; i < 16; i++) {
				for (int j = 0; j < 24; j++) {
					plate[i][j] = true;
				}
			}
		}
		return plate;
	}

	/**
	 * Changing the value fires the channel dropdown's action, which switches to heat-map view and
	 * redraws.
	 */
	public void selectHeatMapOption(ParameterType parameterType) {
		channelSelectionDropdown.setValue(parameterType);
	}

	/**
	 * Snapshots ContentVBox on the FX thread into an ARGB BufferedImage stored in ImageForCap,
	 * blocking until it is stored.
	 */
	public void makeImage() {
		Runnable runner = new Runnable() {
			public void run() {
				WritableImage wri = ContentVBox.snapshot(null, null);
				BufferedImage bi = new BufferedImage((int) wri.getWidth(), (int) wri.getHeight(),
						BufferedImage.TYPE_INT_ARGB);

				SwingFXUtils.fromFXImage(wri, bi);
				ImageForCap = bi;

			}
		};

		PlatformImpl.runAndWait(runner);
	}

	public BufferedImage getImage() {
		return ImageForCap;
	}

	/**
	 * The flag is set at once, while the window itself is shown later on the FX thread.
	 */
	public void showDialog() {
		isShown = true;
		Platform.runLater(() -> dialog.show());
	}

	/**
	 * Clears the selected cell on the current FCS file and redraws the plots so the well highlight
	 * disappears.
	 */
	private void destructor() {
		NanoGUI.returnGUI().getCurrentFCS().setCellSelected(null);
		redrawPlots();
	}

	/**
	 * Clears the selection and flag at once; the window is hidden later on the FX thread.
	 */
	public void hideDialog() {
		destructor();
		isShown = false;
		Platform.runLater(() -> dialog.hide());
	}

	public static boolean isShown() {
		return isShown;
	}

	/**
	 * Called from the constructor after rootBox exists.
	 */
	public void createScene() {
		Scene dialogScene = new Scene(rootBox);
		dialog.setScene(dialogScene);
	}

	/**
	 * Replaces the channel list and selects the first entry, which fires the channel action and
	 * redraws in heat-map view. An empty list makes get(0) throw; the exception is caught and
	 * logged, and no channel is selected.
	 */
	public void changeDropdownItems(List<ParameterType> parameterTypes) {
		dropdownItems.clear();
		dropdownItems.addAll(parameterTypes);
		try {
			channelSelectionDropdown.setValue(parameterTypes.get(0));
		} catch (IndexOutOfBoundsException e) {
			log.info("Unable to load non single cell file into plate analyzer.");

		}
	}

	/**
	 * The sliders come from the slider box and stay empty until updateSliderSettings fills it.
	 */
	public List<PlateAnalyzerSlider> getSliders() {
		return upperSliderBox.getSliders();
	}

	/**
	 * Brings the window to the front.
	 */
	public void toFront() {
		dialog.toFront();
	}
}
