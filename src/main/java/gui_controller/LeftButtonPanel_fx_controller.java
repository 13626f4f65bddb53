/*
 * Controls a titled pane that groups the Setup, Run and Fluidics buttons of the sorter. The
 * constructor loads the FXML with this object as its controller, which injects buttonPane and the
 * fixed buttons. It then wraps buttonPane in the TitledPane, creates the Calibrate, Single Cell
 * and Calculate Offsets buttons, and lays them out for the Gen1 or Gen2 configuration. Each
 * refresh clears the pane, then redraws the titled borders, the run and fluidics buttons and the
 * setup buttons in that order. Timed buttons arrive through a set, get and setLocation sequence:
 * set stores the TimedButtonFX, get caches its Button in a field, and setLocation places it. The
 * cached fields are what a later refresh re-adds. Text and title setters post their changes to the
 * FX thread.
 */
package gui_controller;

import gui.NanoGUI;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.GuiWidgets;

/** The LeftButtonPanel is a Titled Pane holding the setup, run and
 * fluidics buttons.
 */
@SuppressWarnings("unused")
public class LeftButtonPanel_fx_controller {
	private static final Logger log = LogManager.getLogger(LeftButtonPanel_fx_controller.class);
	private TitledPane rootpane;
	NanoGUI ngui;

	@FXML
	private AnchorPane buttonPane;
	@FXML
	private Button mAlignChipBtnFX;
	@FXML
	private Button mNewCartridgeBtnFX;
	@FXML
	private Button mAnalyzeButtonFX;
	@FXML
	private Button mSortButtonFX;
	@FXML
	private Button mStopBtnFX;
	@FXML
	private Button mToggleSheathBtnFX;

	/**
	 * These stay null until the matching get...BtnFX method caches a timed button's Button, which
	 * is why the add methods check them for null.
	 */
	private Button mFlushChipBtnFX;
	private Button mPrimeChipBtnFX;
	private Button mPrimeCOCChipBtnFX;
	private Button mRePrimeCOCChipBtnFX;
	private Button mCalculateOffsetBtnFX;
	private Button mSingleCellBtnFX;
	private Button mCalibrateSortDelayBtnFX;
	private TimedButtonFX mPrimePDMSTimedBtnFX;
	private TimedButtonFX mFlushTimedBtnFX;
	private TimedButtonFX mPrimeCOCTimedBtnFX;
	private TimedButtonFX mRePrimeCOCTimedBtnFX;

	private static final int X1_BORDER_SETUP = 10;
	private static final int X2_BORDER_SETUP = 143;
	private static final int Y1_BORDER_SETUP = 12;

	/**
	 * The Gen1 Setup border is taller (bottom at 213 rather than 184) to fit the extra Calculate
	 * Offsets row.
	 */
	private static final int Y2_BORDER_SETUP_GEN2 = 184;
	private static final int Y2_BORDER_SETUP_GEN1 = 213;

	/**
	 * Setup rows are 31 px apart; Gen2 has no offset row, so Calibrate takes 118, the slot
	 * Calculate Offsets uses in Gen1 (118, 149, 180).
	 */
	private static final int Y_CALIBRATE_GEN2 = 118;
	private static final int Y_SINGLE_CELL_GEN2 = 149;

	private static final int Y_CALCULATE_OFFSET_GEN1 = 118;
	private static final int Y_CALIBRATE_GEN1 = 149;
	private static final int Y_SINGLE_CELL_GEN1 = 180;

	private static final int X_POS_SETUP_BTNS = 20;

	public LeftButtonPanel_fx_controller(NanoGUI Ngui) {
		// Must come before setContent, because buttonPane is injected only by the FXML load. A
		// load IOException is only logged.
		init();
		this.rootpane = new TitledPane();

		rootpane.getStylesheets().add("/css/LeftButtonPanel.css");
		rootpane.setText("WOLF Sorter");
		rootpane.setStyle("-fx-background-color: #eeeeee; -fx-text-fill: #1b75bc;");
		rootpane.setContent(buttonPane);
		this.ngui = Ngui;

		mCalibrateSortDelayBtnFX = new Button("Calibrate");
		buttonPane.getChildren().add(mCalibrateSortDelayBtnFX);
		mSingleCellBtnFX = new Button("Single Cell");
		buttonPane.getChildren().add(mSingleCellBtnFX);
		mCalculateOffsetBtnFX = new Button("Calculate Offsets");
		// This button is not added here; only the Gen1 layout adds it and makes it visible.
		mCalculateOffsetBtnFX.setVisible(false);
		
		if (NanoGUI.mWolfConfig.isGen2Config()) {
			refreshGen2Buttons();
		} else {
			refreshGen1Buttons();
		}
	}	 // end Left Button Panel

	public void refreshGen2Buttons() {
		// Clearing also removes the previously drawn borders, so setupBorder redraws them.
		// Children added later are painted on top of earlier ones.
		buttonPane.getChildren().clear(); // remove all children so can order differently
		setupBorder(true);
		initCalibrateSortDelayBtn(Y_CALIBRATE_GEN2);
		initSingleCellBtn(Y_SINGLE_CELL_GEN2);
		addRunFluidicsBtns();
		addSetupBtns();
	}
	
	public void refreshGen1Buttons() {
		buttonPane.getChildren().clear(); // remove all children so can order differently
		setupBorder(false);
		initCalculateOffsetBtn(Y_CALCULATE_OFFSET_GEN1);
		initCalibrateSortDelayBtn(Y_CALIBRATE_GEN1);
		initSingleCellBtn(Y_SINGLE_CELL_GEN1);
		addRunFluidicsBtns();
		addSetupBtns();
	}
	
	private void addSetupBtns() {
		// The FXML-injected buttons are added without a check. Timed buttons not yet fetched
		// through their getters are null and are skipped.
		buttonPane.getChildren().addAll(mNewCartridgeBtnFX, mAlignChipBtnFX);
		if (mPrimeChipBtnFX != null) { buttonPane.getChildren().add(mPrimeChipBtnFX); }
		if (mPrimeCOCChipBtnFX != null) { buttonPane.getChildren().add(mPrimeCOCChipBtnFX); }
		if (mRePrimeCOCChipBtnFX != null) { buttonPane.getChildren().add(mRePrimeCOCChipBtnFX); }
		if (mCalibrateSortDelayBtnFX != null) { buttonPane.getChildren().add(mCalibrateSortDelayBtnFX); }
		if (mSingleCellBtnFX != null) { buttonPane.getChildren().add( mSingleCellBtnFX); }
	}
	
	private void addRunFluidicsBtns() {
		buttonPane.getChildren().addAll(mAnalyzeButtonFX, mSortButtonFX, mStopBtnFX);
		buttonPane.getChildren().add(mToggleSheathBtnFX);
		if (mFlushChipBtnFX != null) { buttonPane.getChildren().add(mFlushChipBtnFX); }
	}
	
	private void setupBorder(boolean isGen2) {
		// For example, isGen2 = true gives a Setup border from y = 12 to y = 184.
		int y2 = (isGen2) ?  Y2_BORDER_SETUP_GEN2 : Y2_BORDER_SETUP_GEN1;
		GuiWidgets.drawBorderWithTitle(X1_BORDER_SETUP, Y1_BORDER_SETUP, X2_BORDER_SETUP, y2, "Setup", buttonPane, 70);
		// The Fluidics and Run borders are the same for both generations.
		GuiWidgets.drawBorderWithTitle(153, 137, 286, 213, "Fluidics", buttonPane, 70);
		GuiWidgets.drawBorderWithTitle(153, 12, 286, 122, "Run", buttonPane, 70);
	}
	
	private void initCalculateOffsetBtn(int yPos) {
		// After a refresh has cleared the pane, this remove does nothing; it keeps the button from
		// being added twice.
		buttonPane.getChildren().remove(mCalculateOffsetBtnFX);
		mCalculateOffsetBtnFX.setLayoutX(20);
		mCalculateOffsetBtnFX.setLayoutY(yPos);
		mCalculateOffsetBtnFX.setPrefSize(113, 25);
		mCalculateOffsetBtnFX.setVisible(true);
		buttonPane.getChildren().add(mCalculateOffsetBtnFX);
	}
	
	private void initCalibrateSortDelayBtn(int yPos) {
		mCalibrateSortDelayBtnFX.setLayoutX(X_POS_SETUP_BTNS);
		mCalibrateSortDelayBtnFX.setLayoutY(yPos);
		mCalibrateSortDelayBtnFX.setPrefSize(113, 25);
	}
	
	private void initSingleCellBtn(int yPos) {
		mSingleCellBtnFX.setLayoutX(X_POS_SETUP_BTNS);
		mSingleCellBtnFX.setLayoutY(yPos);
		mSingleCellBtnFX.setPrefSize(113, 25);
	}

	/******************** Mutator Methods *********************************/
	/** Sets the button style class from the given color name **/
	public void setBtnColor(Button btn, String color) {
		// Clearing also drops the default "button" style class. Any color other than the two names
		// leaves the style classes unchanged.
		if (color.equals("NanoBlue")) {
			btn.getStyleClass().clear();
			btn.getStyleClass().add("BlueBtn");
		} else if (color.equals("NanoGreen")) {
			btn.getStyleClass().clear();
			btn.getStyleClass().add("GreenBtn");
		}
	}

	public void setmToggleSheathBtnFXText(String value) {
		// runLater lets device or worker threads update button text safely.
		Platform.runLater(() -> mToggleSheathBtnFX.setText(value));
	}

	public void setmSortButtonFXText(String value) {
		Platform.runLater(() -> mSortButtonFX.setText(value));
	}

	public void setmAnalyzeButtonFXText(String value) {
		Platform.runLater(() -> mAnalyzeButtonFX.setText(value));
	}

	public void setmCalibrateSortDelayBtnFXText(String value) {
		Platform.runLater(() -> mCalibrateSortDelayBtnFX.setText(value));
	}

	public void setmCalculateOffsetBtnFXText(String value) {
		Platform.runLater(() -> mCalculateOffsetBtnFX.setText(value));
	}

	public void setTitle(String value) {
		Platform.runLater(() -> {
			// Any title containing "NOT" is shown in red (#d20730); all others use the blue from
			// the constructor.
			if (value.contains("NOT")) {
				rootpane.setStyle("-fx-text-fill: #d20730; -fx-background-color: #eeeeee;");
			} else {
				rootpane.setStyle("-fx-text-fill: #1b75bc; -fx-background-color: #eeeeee;");
			}
			rootpane.setText(value);
		});
	}
	
	public void setprimeCOC(TimedButtonFX PrimeCOCFX) {
		mPrimeCOCTimedBtnFX = PrimeCOCFX;
	}
	
	public Button getPrimeCOCBtnFX() {
		// setprimeCOC must be called first, or the timed button is null here.
		mPrimeCOCChipBtnFX = mPrimeCOCTimedBtnFX.getImageCustom();
		return mPrimeCOCChipBtnFX;
	}
	
	public void setPrimeCOCLocation() {	
		// Adds the node without removing it first, so it must not already be a child of
		// buttonPane, because JavaFX rejects duplicate children.
		buttonPane.getChildren().add(mPrimeCOCChipBtnFX);
		mPrimeCOCChipBtnFX.setLayoutX(20);
		mPrimeCOCChipBtnFX.setLayoutY(56);
		mPrimeCOCChipBtnFX.setPrefSize(113,25);
	}
	
	public void setReprimeCOC(TimedButtonFX RePrimeCOCFX) {
		mRePrimeCOCTimedBtnFX = RePrimeCOCFX;
	}
	
	public Button getRePrimeCOCBtnFX() {
		mRePrimeCOCChipBtnFX = mRePrimeCOCTimedBtnFX.getImageCustom();
		return mRePrimeCOCChipBtnFX;
	}
	
	public void setRePrimeCOCLocation() {	
		buttonPane.getChildren().add(mRePrimeCOCChipBtnFX);
		// Uses the same position as the Prime COC button (20, 56), so the two overlap if both are
		// shown.
		mRePrimeCOCChipBtnFX.setLayoutX(20);
		mRePrimeCOCChipBtnFX.setLayoutY(56);
		mRePrimeCOCChipBtnFX.setPrefSize(113,25);
	}
	
	public void setFlush(TimedButtonFX FlushBtn) {
		mFlushTimedBtnFX = FlushBtn;
	}
	
	public Button getFlushChipBtnFX() {
		// setFlush must be called first; the cached Button is what addRunFluidicsBtns re-adds on
		// later refreshes.
		mFlushChipBtnFX = mFlushTimedBtnFX.getImageCustom();
		return mFlushChipBtnFX;
	}
	
	public void setFlushLocation() {	
		buttonPane.getChildren().add(mFlushChipBtnFX);
		// Places the Flush button inside the Fluidics border (x 153 to 286, y 137 to 213).
		mFlushChipBtnFX.setLayoutX(163);
		mFlushChipBtnFX.setLayoutY(149);
		mFlushChipBtnFX.setPrefSize(113,25);
	}

	
	/******************** accessor methods *********************************/
	public Button getAlignChipBtnFX()  	{ return this.mAlignChipBtnFX; }	
	public Button getCalculateOffsetBtnFX()  			{ return this.mCalculateOffsetBtnFX; }	
	public Button getCalibrateSortDelayBtnFX()			{ return this.mCalibrateSortDelayBtnFX; }
	public Button getNewCartridgeBtnFX()				{ return this.mNewCartridgeBtnFX; }
	public Button getSingleCellBtnFX()					{ return this.mSingleCellBtnFX; }
	public Button getAnalyzeButtonFX()					{ return this.mAnalyzeButtonFX; }
	public Button getSortButtonFX()						{ return this.mSortButtonFX; }
	public Button getStopBtnFX()						{ return this.mStopBtnFX; }
	public Button getToggleSheathBtnFX()				{ return this.mToggleSheathBtnFX; }
	public TitledPane getRealRoot() 					{ return rootpane; }


	/***************************************************************************/
	/********************** Initialize *****************************************/
	private void init() {
		// The class loader resolves the path from the classpath root. Because setController is
		// used, the FXML itself cannot also name a controller.
		FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/LeftButtonPanel.fxml"));
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException ex) {
			log.error("Error loading Left Button Panel fxml", ex);
		}
	}
}
