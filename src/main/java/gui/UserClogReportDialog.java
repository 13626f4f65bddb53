/*
 * Builds a single reusable window that asks the user about a cartridge clog. It has five drop-down
 * answers and one text answer, filled from enums, plus a reference image and a Submit button.
 * getInstance creates the window once and puts every answer back to its default on each call;
 * showDialog then displays it on the JavaFX thread. On Submit, getUserReportedClog maps each
 * drop-down's selected position back to an enum value and builds a UserReportedClog, which
 * WebRequestClogReport.execute sends before the window closes. The public getters return either
 * the current text or the controls themselves.
 */
package gui;

import enums.CartridgeType;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import model.ClogDescription;
import model.ClogDescription.ClogSize;
import model.ClogDescription.ClogTiming;
import model.ClogDescription.ClogType;
import model.UserClogDescription;
import model.UserReportedClog;
import model.UserReportedClog.CellConcentration;

import web.WebRequestClogReport;

public class UserClogReportDialog 
{
	private VBox vBox;
	private Stage dialog;
	/**
	 * Share of the VBox width given to each answer control. Labels take 0.4, so each row uses 65%
	 * of the width plus spacing.
	 */
	private static final float COMBO_BOX_WIDTH_FACTOR = 0.25f;
	private static final String setFontBold = "-fx-font-weight: bold;";
	
	private static final String TITLE_STR = "Please report whether you have encountered any clogs. "
			+ "This information will help us detect any issues with cartridges.";
	
	/**
	 * The combo boxes hold display names only. getUserReportedClog reads the selected position
	 * rather than the text, so list order must match the enum indexes.
	 */
	private ComboBox<String> clogTimeComboBox = new ComboBox<String>();
	private ComboBox<String> clogTypeComboBox = new ComboBox<String>();
	private ComboBox<String> clogSizeComboBox = new ComboBox<String>();
	private ComboBox<String> cellConcentrationComboBox = new ComboBox<String>();
	private ComboBox<String> cartTypeComboBox = new ComboBox<String>();
	
	/**
	 * Package-visible and sent exactly as typed. It may be empty, because resetDefaultValues
	 * clears it.
	 */
	TextField cellTypeText = new TextField();
	/**
	 * Created lazily. The synchronized getInstance keeps two threads from building two windows.
	 * Because the constructor builds a Stage, JavaFX requires the first call to run on the FX
	 * application thread.
	 */
	private static UserClogReportDialog instance = null;
	public static synchronized UserClogReportDialog getInstance()
    {
        if (instance == null) 
        {
        	instance = new UserClogReportDialog();
        }
        
        // If you call the dialog again after setting the default value to something else 
        // during a prior user report, the old values will be inserted by default 
        // when you show the dialog again. You must call this everytime to reset the dialog.
        instance.resetDefaultValues();
        return instance;
    }
	
	/**
	 * The UI is built only here, once, so the item lists are filled only once.
	 */
	private UserClogReportDialog()
	{
		initDialog();
	}
	
	private void initDialog()
	{
		vBox = new VBox();
		// Preferred size in pixels. Every bound width below scales from the VBox width.
		vBox.setPrefSize(1000, 750);
		
		dialog = new Stage();
		Scene dialogScene = new Scene(vBox);
		dialog.setScene(dialogScene);

		dialog.setAlwaysOnTop(false);
		dialog.setTitle("Report Clog");
		CreateQuestionAndAnswerPanel(vBox);
	}
	
	/**
	 * Sets each answer back to its first-run default without touching the item lists, so repeated
	 * calls never add duplicate entries.
	 */
	private void resetDefaultValues()
	{
		clogTimeComboBox.setValue(ClogTiming.NONE.getName());
		clogTypeComboBox.setValue(ClogType.NONE.getName());
		clogSizeComboBox.setValue(ClogSize.NONE.getName());
		cellConcentrationComboBox.setValue(CellConcentration.NONE.getName());
		cartTypeComboBox.setValue(CartridgeType.ANALYSIS.toString());
		cellTypeText.clear();
	}
	
	private void CreateQuestionAndAnswerPanel(VBox vBox)
	{
		Label title = new Label(TITLE_STR);
		title.setPadding(new Insets(5, 5, 5, 5));
		title.setStyle(setFontBold);
		vBox.setSpacing(10);
		
		Label timelabel = new Label("When was it clogged?");
		
		// get enum values to fill in combo box
		for (ClogTiming val: ClogTiming.values())
		{	
			// The list grows one item at a time, so each getIndex must be no greater than the
			// number of items already added. For example, indexes 0, 1, 2 in declaration order
			// work. The resulting position is the index that getUserReportedClog passes back to
			// ClogDescription.
			clogTimeComboBox.getItems().add(val.getIndex(), val.getName());
		}
		// Set default value to combo box
		clogTimeComboBox.setValue(ClogTiming.NONE.getName());
		
		HBox timeHBox = createHBox();
		timeHBox.getChildren().addAll(timelabel, clogTimeComboBox);
		// Bound rather than set, so the label and control widths follow the window as it is
		// resized.
		timelabel.prefWidthProperty().bind(vBox.widthProperty().multiply(0.4));
		clogTimeComboBox.prefWidthProperty().bind(vBox.widthProperty().multiply(COMBO_BOX_WIDTH_FACTOR));
		
		Label typelabel = new Label("What type was the clog?");
		
		for (ClogType val: ClogType.values())
		{	
			clogTypeComboBox.getItems().add(val.getIndex(), val.getName());
		}
		
		clogTypeComboBox.setValue(ClogType.NONE.getName());
		
		HBox typeHBox = createHBox();
		typeHBox.getChildren().addAll(typelabel, clogTypeComboBox);
		typelabel.prefWidthProperty().bind(vBox.widthProperty().multiply(0.4));
		clogTypeComboBox.prefWidthProperty().bind(vBox.widthProperty().multiply(COMBO_BOX_WIDTH_FACTOR));
		
		Label sizelabel = new Label("What is the size of the clog?");
		
		for (ClogSize val: ClogSize.values())
		{	
			clogSizeComboBox.getItems().add(val.getIndex(), val.getName());
		}
		
		clogSizeComboBox.setValue(ClogSize.NONE.getName());
		HBox sizeHBox = createHBox();
		sizeHBox.getChildren().addAll(sizelabel, clogSizeComboBox);
		sizelabel.prefWidthProperty().bind(vBox.widthProperty().multiply(0.4));
		clogSizeComboBox.prefWidthProperty().bind(vBox.widthProperty().multiply(COMBO_BOX_WIDTH_FACTOR));
		
		Label cartTypelabel = new Label("What is the cartridge type?");
		// Only two cartridge types are offered, at positions 0 and 1. getUserReportedClog treats 0
		// as ANALYSIS and any other index as SINGLE_CELL.
		cartTypeComboBox.getItems().add(0, CartridgeType.ANALYSIS.toString());
		cartTypeComboBox.getItems().add(1, CartridgeType.SINGLE_CELL.toString());
		
		cartTypeComboBox.setValue(CartridgeType.ANALYSIS.toString());
		HBox cartTypeHBox = createHBox();
		cartTypeHBox.getChildren().addAll(cartTypelabel, cartTypeComboBox);
		cartTypelabel.prefWidthProperty().bind(vBox.widthProperty().multiply(0.4));
		cartTypeComboBox.prefWidthProperty().bind(vBox.widthProperty().multiply(COMBO_BOX_WIDTH_FACTOR));
		
		Label concentlabel = new Label("What was the cell concentration prior to clog?");
		
		for (CellConcentration val: CellConcentration.values())
		{	
			cellConcentrationComboBox.getItems().add(val.getIndex(), val.getName());
		}
		
		cellConcentrationComboBox.setValue(CellConcentration.NONE.getName());
		HBox concentHBox = createHBox();
		concentHBox.getChildren().addAll(concentlabel, cellConcentrationComboBox);
		concentlabel.prefWidthProperty().bind(vBox.widthProperty().multiply(0.4));
		cellConcentrationComboBox.prefWidthProperty().bind(vBox.widthProperty().multiply(COMBO_BOX_WIDTH_FACTOR));
		
		cellTypeText.prefWidthProperty().bind(vBox.widthProperty().multiply(COMBO_BOX_WIDTH_FACTOR));
		Label cellTypelabel = new Label("What type of cell did you use?");
		cellTypelabel.prefWidthProperty().bind(vBox.widthProperty().multiply(0.4));
		HBox cellTypeHBox = createHBox();
		cellTypeHBox.getChildren().addAll(cellTypelabel, cellTypeText);
		
		// Sets the on-screen row order. The image and Submit rows are appended afterwards, so they
		// appear below the questions.
		vBox.getChildren().addAll(title, timeHBox, typeHBox, sizeHBox, cartTypeHBox, concentHBox, cellTypeHBox);
		
		
		displayCameraImage(vBox);
		
		Button submitBtn = new Button("Submit");
		submitBtn.setPrefWidth(150);
		submitBtn.setPrefHeight(30);
		// Sends the report and closes the window straight away. The instance is kept, so the next
		// getInstance reuses it with its answers reset.
		submitBtn.setOnAction(e ->
		{
			// Get all comboBex values and create a class from combo box values
			UserReportedClog userReport = getUserReportedClog();
			WebRequestClogReport webClogReport = new WebRequestClogReport(userReport);
			webClogReport.execute();
			closeDialog();
		});
		
		HBox submitHBox = createHBox();
		submitHBox.setPadding(new Insets(15, 15, 15, 15));
		submitHBox.setAlignment(Pos.BOTTOM_CENTER);
		submitHBox.getChildren().addAll(submitBtn);
		vBox.getChildren().addAll(submitHBox);
	}
	
	private void closeDialog() 
	{
		dialog.close();
	}
	
	/**
	 * This will display the clog reference image
	 * 
	 * @param vBox
	 */
	private void displayCameraImage(VBox vBox)
	{
		// A path with no URL scheme is resolved against the classpath.
		Image image = new Image("images/clogReferenceImage.png");
		ImageView imageView = new ImageView(image);

		HBox hbox = new HBox();
		hbox.setSpacing(10);
		hbox.setPadding(new Insets(20, 0, 0, 20));
		// The minimum width stops the image row from shrinking below 700 pixels.
		hbox.setPrefWidth(700);
		hbox.setMinWidth(700);

		hbox.getChildren().addAll(imageView);

		vBox.getChildren().addAll(hbox);
	}
	
	private HBox createHBox()
	{
		HBox hbox = new HBox();
		hbox.setSpacing(10);
		hbox.setPadding(new Insets(5, 0, 0, 5));
		return hbox;
	}

	public void showDialog()
	{
		// Queued with runLater so callers on any thread can use it. It returns before the window
		// actually appears.
		Platform.runLater(() -> dialog.show());
	}
	
	public String getClogTimeCombobox()
	{
		return clogTimeComboBox.getValue();
	}
	
	public String getClogTypeCombobox()
	{
		return clogTypeComboBox.getValue();
	}
	
	/**
	 * Unlike the two getters above, these return the controls themselves, so callers can read or
	 * change them directly.
	 */
	public ComboBox<String> getClogSizeCombobox()
	{
		return clogSizeComboBox;
	}
	
	public ComboBox<String> getCartTypeCombobox()
	{
		return cartTypeComboBox;
	}
	
	public TextField getCellTypeText()
	{
		return cellTypeText;
	}
	
	private UserReportedClog getUserReportedClog()
	{
		// Each selected position goes through a lookup. For example, choosing the third timing
		// entry passes 2 to getClogTiming. After a reset, setValue selects the matching NONE item,
		// so its position is what gets sent.
		ClogTiming clogTiming = ClogDescription.getClogTiming(clogTimeComboBox.getSelectionModel().getSelectedIndex());
		ClogType clogType = ClogDescription.getClogType(clogTypeComboBox.getSelectionModel().getSelectedIndex());
		ClogSize clogSize = ClogDescription.getClogSize(clogSizeComboBox.getSelectionModel().getSelectedIndex());
		UserClogDescription userClogDesc = new UserClogDescription(clogTiming, clogType, clogSize);
		CartridgeType cartType = cartTypeComboBox.getSelectionModel().getSelectedIndex() == 0 ? 
				CartridgeType.ANALYSIS : CartridgeType.SINGLE_CELL;
		CellConcentration cellConcentration = UserReportedClog.getCellConcentration(cellConcentrationComboBox.getSelectionModel().getSelectedIndex());
		return new UserReportedClog(userClogDesc, cartType, cellConcentration, cellTypeText.getText());
	}
	
}
