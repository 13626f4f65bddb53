package gui_controller;

import data.structure.GateReferenceTreeNode;

import gui.GateTable_fx;
import gui.NanoGallery;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import model.GateGraphicNode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GateGraphicDialog{
    private static final Logger log = LogManager.getLogger(GateGraphicDialog.class);

    private static final long serialVersionUID = 1L;
    
    private Stage dialog;
    private VBox pane;
    @FXML
    private FlowPane PaneForTree;
    @FXML
    private ScrollPane PaneForTable;
    @FXML
    private Button gateRefresh;

    private GateTable_fx mGateTable_fx;
    private NanoGallery gallery;
    private TreeView<GateGraphicNode> mTreeView;
    private TreeView<GateGraphicNode> mTreeViewImage;
    private FlowPane PaneForImage;
    /**
     * Constructor for GateGraphicDialog.
     * 
     * @param isPDF Whether the dialog will show for pdf generation, if not , it will be shown as a
     *              normal dialog.
     */
    public GateGraphicDialog(NanoGallery Gallery,boolean isPDF) {

        // Dialog title, image, resize
        init();
        
        // The title, icon and modality below rely on init() having created the stage, so init()
        // must stay first in the constructor.
        dialog.setTitle("Boolean Gate Graphic");
        dialog.setAlwaysOnTop(true);
        dialog.getIcons().add(new Image("images/Icon.png"));
        dialog.setResizable(false);
        dialog.initModality(Modality.NONE);
        
        this.gallery = Gallery;

        // Only PDF mode builds PaneForImage. getImage() needs it, so call getImage() only on a
        // dialog built with isPDF true.
        if (isPDF) {
            // Create a image just for reference during pdf output between tree and table.
            PaneForImage = createGateStateImage(Gallery);
            pane.getChildren().add(PaneForImage);

            // For the table we create a new GateTable_fx instead of bind the actual gateTable_fx in program.
            GateTable_fx TempGateTable_fx = new GateTable_fx(Gallery);
            PaneForImage.getChildren().add(TempGateTable_fx.root);
        }

        // Set refresh button behaviour for normal window.
        gateRefresh.getStyleClass().add("Button");
        // Refresh rebuilds both the tree and the table from the gallery field set above, not from
        // the constructor argument.
        gateRefresh.setOnAction(e-> {
            
            createGateState(gallery);
            setUpGateDialog(gallery);
        });

        // Set no horizontal scroll for the table.
        PaneForTable.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        // The table is built first and the tree second. Each builder replaces only its own pane,
        // so their order does not matter.
        setUpGateDialog(Gallery);

        createGateState(gallery);

    }

    /**
     * This is the method that create the data when refresh.
     */
    private void createGateState(final NanoGallery gallery) {
        // Remove the old Tree, bind with the new one.
        PaneForTree.getChildren().remove(mTreeView);
        // On the first call mTreeView is null and the remove above changes nothing.
        mTreeView = new TreeView(gallery.getGateRefModel().getGraphicTree());
        mTreeView.setPrefWidth(233);
        mTreeView.setPrefHeight(370);
        mTreeView.setShowRoot(false);

        PaneForTree.getChildren().add(mTreeView);
    }

    //Expand all the tree.
    private void expandRecursively(final TreeItem<?> node){
        // The recursion goes one call deep per tree level, so every descendant ends up expanded.
        node.setExpanded(true);
        node.getChildren().forEach(child -> expandRecursively(child));
    }

    /**
     * Create the image for bitmap pdf out put method.
     *
     * @return Complete paned flow of Gate graphic and data displays(pdf mode only).
     */
    private FlowPane createGateStateImage(NanoGallery gallery){

        FlowPane pane = new FlowPane();
        int pdfGateSize = 0;

        List<GateReferenceTreeNode> list = Collections.unmodifiableList(gallery.getGateRefModel().getTreeElements());

        // Height grows by 1200 for every 40 tree elements.
        pdfGateSize = 1100+(list.size()/40)*1200;

        pane.setPrefSize(700,pdfGateSize);

        // Create the tree with every node expanded.
        TreeItem<GateGraphicNode>  rootNode = gallery.getGateRefModel().getGraphicTree();
        expandRecursively(rootNode);
        mTreeViewImage = new TreeView(rootNode);
        mTreeViewImage.setPrefSize(280,pdfGateSize);
        mTreeViewImage.setShowRoot(false);

        pane.getChildren().add(mTreeViewImage);

        return pane;
    }

    /**
     * Get the fix size image for pdf output.
     *
     * @return The image with correct size.
     */
    public BufferedImage getImage() {
        // Only the top 700x1100 region is captured, whatever the pane's preferred height is.
        int ImageHeight = 1100;
        WritableImage wri = new WritableImage(700, ImageHeight);
        PaneForImage.snapshot(null, wri);
        BufferedImage bi = new BufferedImage(700, ImageHeight,
                BufferedImage.TYPE_INT_ARGB);
        SwingFXUtils.fromFXImage(wri, bi);
        return bi;
    }

    private void setUpGateDialog(NanoGallery gallery) {

        PaneForTable.setContent(null);
        FlowPane container = new FlowPane();
        mGateTable_fx = new GateTable_fx(gallery);

        container.getChildren().add(mGateTable_fx.root);
        PaneForTable.setContent(container);
    }

    public Button getGateRefresh() {
        return gateRefresh;
    }

    public boolean isShown() {

        return dialog.isShowing();
    }

    /**
     * Show the dialog (normal mode).
     */
    public void showDialog() {
        // Returns at once. The stage is shown later on the FX thread, so isShown() can still be
        // false right after this call.
        Platform.runLater(() -> {
            dialog.show();
        });
    }

    /**
     * Close the dialog(normal mode).
     */
    public void closeDialog() {
        Platform.runLater(() -> {
            dialog.close();
        });
    }

    private void init() {

        dialog = new Stage();
        // FXML setup
        FXMLLoader loader = new FXMLLoader(getClass()
                .getClassLoader()
                .getResource("fxml/GateGraphicPanel.fxml"));

        // The FXML has no controller of its own, so this object receives the @FXML fields
        // PaneForTree, PaneForTable and gateRefresh.
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException ex) {

            // A failed load is only logged. The root and the @FXML fields then stay null, and
            // building the scene fails.
            log.error("Error loading Gate Graphic Panel fxml", ex);
        }
        pane = loader.getRoot();

        createScene();
    }

    private void createScene() {

        Scene scene = new Scene(pane);

        pane.getStylesheets().add("/css/GateGraphicPanel.css");
        dialog.setScene(scene);
    }
}
