/*
 * Builds a titled panel, loaded from FXML, that shows a gallery's statistics tables in a scroll
 * area and can copy or export them. A single instance is created lazily through getInstance. Its
 * constructor loads the FXML, wraps the injected layout in a TitledPane, builds the tables with
 * setUpGateDialog, and wires the refresh button, a clipboard-copy context menu and CSV export.
 * Both image paths size their snapshot with getStatsTableHeight, and makeImage keeps its result
 * for getTableImage.
 */
package gui_controller;

import com.weldezo.wolfi.aop.UIActivityLogUtil;

import dialogs.Dialogs;

import graphing.ImageSelection;

import gui.AlertFactory;
import gui.HelperMethods;
import gui.NanoGUI;
import gui.NanoGallery;
import gui.StatsTableViews;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

import model.StatsModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StatsScrollPanelController {

    private static final Logger log = LogManager.getLogger(StatsScrollPanelController.class);

    private TitledPane pane;

    @FXML
    private Pane AnchorPane;

    @FXML
    private Button mRefreshButton;

    @FXML
    private Button mExport;

    @FXML
    private ScrollPane ScrollForTable;

    @FXML
    public Text mMessage;

    private StatsTableViews mStatsTableViews;

    private WritableImage wri;

    private int statsTableHeight;

    private BufferedImage biReport;

    private NanoGallery nanoGallery;

    /**
     * Fixed width of every table snapshot; a snapshot into a fixed-size WritableImage captures
     * only this many pixels across.
     */
    private final static int STATS_TABLE_WIDTH = 1245;

    private final static int THIRTY_PIXELS = 30;

    private final static int TWENTY_FIVE_PIXELS = 25;

    private final static int TEN_PIXELS = 10;

    /**
     * The one shared panel; it is set only inside the synchronized getInstance.
     */
    private static StatsScrollPanelController instance = null;

    private static boolean initialized = false;

    /**
     * The gallery is read from NanoGUI only on the first call; later calls return the same panel
     * built for that gallery.
     */
    public synchronized static StatsScrollPanelController getInstance() {
        if (instance == null) {
            instance = new StatsScrollPanelController(NanoGUI.returnGUI().getGalleryUsed());
            initialized = true;
        }
        return instance;
    }

    private StatsScrollPanelController(NanoGallery gallery) {
        // Must run first: loading the FXML injects AnchorPane, ScrollForTable and the buttons,
        // which the following lines use.
        init();

        pane = new TitledPane();
        pane.setText("Plot Statistics");
        pane.setStyle("-fx-background-color: #eeeeee; -fx-text-fill: #1b75bc;");
        pane.setContent(AnchorPane);
        setUpGateDialog(gallery);

        ScrollForTable.setPrefHeight(pane.getHeight() - 100);
        ScrollForTable.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        ScrollForTable.setStyle("-fx-background-color:transparent;");
        // Keeps the scroll area 100 pixels shorter than the titled pane whenever the pane's height
        // changes.
        pane.heightProperty().addListener((ChangeListener<Number>) (obs, oldHeight, newHeight) -> {
            ScrollForTable.setPrefHeight(newHeight.intValue() - 100);
        });

        // Each refresh logs the click and rebuilds the tables from the gallery captured when the
        // panel was constructed.
        mRefreshButton.setOnAction((ActionEvent e) -> {
            UIActivityLogUtil.buttonClicked(e);
            setUpGateDialog(gallery);
        });

        ContextMenu contextMenu = new ContextMenu();
        MenuItem item1 = new MenuItem("Copy Image To Clipboard");
        item1.setOnAction((ActionEvent e) -> {
            // Example: 2 tables holding 10 rows in total give 30 + 10*25 + 2*10 = 300, so a
            // 1245x300 image is snapshotted, converted to ARGB and placed on the system clipboard.
            statsTableHeight = getStatsTableHeight();
            wri = new WritableImage(STATS_TABLE_WIDTH, statsTableHeight);
            mStatsTableViews.getRoot().snapshot(null, wri);
            BufferedImage bi = new BufferedImage(STATS_TABLE_WIDTH, statsTableHeight, BufferedImage.TYPE_INT_ARGB);
            SwingFXUtils.fromFXImage(wri, bi);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(bi), null);
        });

        mExport.setTooltip(new Tooltip("Save data as .CSV File"));
        // Builds the whole CSV text in memory first and only then asks for a file, so cancelling
        // the file dialog discards it.
        mExport.setOnAction((ActionEvent e) -> {
            List<TableView> tables = StatsTableViews.getTableList(gallery);

            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < tables.size(); i++) {
                TableView tempTable = tables.get(i);

                // The first row alone decides whether every row of this table is written in the
                // one- or two-dimension layout.
                StatsModel firstModel = (StatsModel)tempTable.getItems().get(0);
                ObservableList<TableColumn<String, ?>> columns = tempTable.getColumns();

                List<String> columnNames = columns.stream().map(col -> col.getText()).collect(Collectors.toList());
                // Each table starts with its own header line made from its column titles.
                builder.append(String.join(", ", columnNames));
                builder.append("\n");

                // Two-dimension rows carry ten fields: gate, plot, total count, of-parent, then
                // mean, CV and median for each axis; one-dimension rows carry the first seven.
                if(!firstModel.isOneDimension()) {
                    for (int j = 0; j < tempTable.getItems().size(); j++) {

                        StatsModel DataModel = (StatsModel) tempTable.getItems().get(j);
                        // have to remove the commas from this data because otherwise there are too many columns in the .csv and the data will shift and this breaks things
                        setGatePlotName(builder, DataModel);

                        // Stripping commas turns a count such as "1,234" into "1234"; of-parent
                        // and CV values are appended as returned.
                        String toReplace = DataModel.getTotalCount();
                        toReplace = toReplace.replace(",", "");
                        builder.append(toReplace);
                        builder.append(", ");

                        builder.append(DataModel.getOfParent());
                        builder.append(", ");

                        toReplace = DataModel.getMean1();
                        toReplace = toReplace.replace(",", "");
                        builder.append(toReplace);
                        builder.append(", ");

                        builder.append(DataModel.getCv1());
                        builder.append(", ");

                        toReplace = DataModel.getMedian1();
                        toReplace = toReplace.replace(",", "");
                        builder.append(toReplace);
                        builder.append(", ");

                        toReplace = DataModel.getMean2();
                        toReplace = toReplace.replace(",", "");
                        builder.append(toReplace);
                        builder.append(", ");

                        builder.append(DataModel.getCv2());
                        builder.append(", ");

                        toReplace = DataModel.getMedian2();
                        toReplace = toReplace.replace(",", "");
                        builder.append(toReplace);
                        builder.append("\n");
                    }
                } else {
                    for (int j = 0; j < tempTable.getItems().size(); j++) {

                        StatsModel DataModel = (StatsModel) tempTable.getItems().get(j);
                        // have to remove the commas from this data because otherwise there are too many columns in the .csv and the data will shift and this breaks things
                        setGatePlotName(builder, DataModel);

                        String toReplace = DataModel.getTotalCount();
                        toReplace = toReplace.replace(",", "");
                        builder.append(toReplace);
                        builder.append(", ");

                        builder.append(DataModel.getOfParent());
                        builder.append(", ");

                        toReplace = DataModel.getMean1();
                        toReplace = toReplace.replace(",", "");
                        builder.append(toReplace);
                        builder.append(", ");

                        builder.append(DataModel.getCv1());
                        builder.append(", ");

                        toReplace = DataModel.getMedian1();
                        toReplace = toReplace.replace(",", "");
                        builder.append(toReplace);
                        builder.append("\n");
                    }
                }
            }

            File csvFile = Dialogs.getSaveFileFX(".csv", "Sava To .CSV file");
            // A null file means the save dialog was cancelled, so nothing is written.
            if (csvFile != null) {
                try {
                    Dialogs.setRecentFilePath(csvFile);
                    PrintWriter stream = new PrintWriter(csvFile);
                    stream.write(builder.toString());
                    stream.close();
                } catch (FileNotFoundException e1) {
                    // A file that cannot be opened for writing is reported in a dialog, not
                    // logged.
                    HelperMethods.JFXInformationDialog("Not Valid File Selected");
                }
            }
        });

        contextMenu.getItems().add(item1);
        // Shows the copy menu at the mouse's screen position anywhere over the scroll area.
        ScrollForTable.setOnContextMenuRequested((ContextMenuEvent e) -> {
            contextMenu.show(ScrollForTable, e.getScreenX(), e.getScreenY());
        });
    }

    public static boolean isInitialized(){
        return initialized;
    }

    /**
     * Replaces the scroll content with a fresh FlowPane holding a newly built StatsTableViews, so
     * old tables are dropped on every call.
     */
    public void setUpGateDialog(NanoGallery gallery) {
        nanoGallery = gallery;
        pane.setCollapsible(false);
        ScrollForTable.setContent(null);
        FlowPane container = new FlowPane();
        mStatsTableViews = new StatsTableViews(gallery);
        container.getChildren().add(mStatsTableViews.getRoot());
        ScrollForTable.setContent(container);
    }

    /**
     * Workaround to create a BufferedImage representing the stats table.
     */
    public void makeImage() {
        WritableImage wri1 = new WritableImage(STATS_TABLE_WIDTH, getStatsTableHeight());
        Alert tempAlert = AlertFactory.getInstance().createAlert(Alert.AlertType.INFORMATION);
        // The table root must sit in a showing scene before the snapshot; adding it here detaches
        // it from the scroll area's FlowPane, since a JavaFX node has one parent.
        tempAlert.getDialogPane().getChildren().add(mStatsTableViews.getRoot());
        tempAlert.show();
        mStatsTableViews.getRoot().snapshot(null, wri1);
        // Recomputes the height, matching the image above as long as the tables did not change in
        // between.
        BufferedImage bi = new BufferedImage(STATS_TABLE_WIDTH, getStatsTableHeight(), BufferedImage.TYPE_INT_ARGB);
        SwingFXUtils.fromFXImage(wri1, bi);
        biReport = bi;
        tempAlert.close();
    }

    /**
     * Fires the refresh button twice.
     */
    public void refreshButtonClick() {
        // Each fire runs the refresh handler, so the tables are rebuilt twice and two clicks are
        // logged.
        mRefreshButton.fire();
        mRefreshButton.fire();
    }

    /**
     * returns the screenshot image taken from makeImage method.
     * @return biReport
     */
    public BufferedImage getTableImage() {
        // Null until makeImage has run.
        return this.biReport;
    }

    public Button getmRefreshButton() {
        return this.mRefreshButton;
    }

    public TitledPane getRoot() {
        return pane;
    }

    private void init() {
        // Setting this object as controller lets the loader fill the @FXML fields; on an
        // IOException the error is only logged and those fields stay null.
        FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/StatsScrollPanel.fxml"));
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException ex) {
            log.error("Loading fxml/StatsScrollPanel.fxml", ex);
        }
    }

    /**
     * Writes the first two CSV fields; commas are removed from gate and plot names.
     */
    private void setGatePlotName(StringBuilder builder, StatsModel statsModel) {
        builder.append(statsModel.getGateName().replace(",", ""));
        builder.append(", ");
        builder.append(statsModel.getPlotName().replace(",", ""));
        builder.append(", ");
    }


    /**
     * Estimates the pixel height as 30 plus 25 per row plus 10 per table, and returns 0 when no
     * tables have been built.
     */
    public int getStatsTableHeight() {
        if (mStatsTableViews == null) {
            return 0;
        }
        return (THIRTY_PIXELS + (mStatsTableViews.getRowCount() * TWENTY_FIVE_PIXELS) + (mStatsTableViews.getTableCount() * TEN_PIXELS));
    }
}
