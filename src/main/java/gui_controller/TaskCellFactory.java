/*
 * Builds the cells of a sample-and-folder file tree. Each cell shows a folder or file icon with
 * its name, or the placeholder row's text, and carries handlers for drag-and-drop moves and a
 * right-click context menu. Which menu is built depends on the cell's shown text and on whether
 * the selected item is a folder. Its actions add folders, rename, remove, clear everything, or
 * apply and remove compensation through the owning GUI and tree. Every cell from one factory
 * shares the draggedItem and dropZone fields: dragDetected fills draggedItem, dragOver moves the
 * highlight, drop rearranges the tree, and drag-done clears the highlight. Most tree edits end by
 * moving the tree's empty node back to the last place under the root.
 */
package gui_controller;

import data.structure.NanoGUIModel;

import enums.WorkflowStatus;

import gui.HelperMethods;
import gui.NanoGUI;

import java.io.File;
import java.util.Objects;
import java.util.Optional;

import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;
import javafx.util.Callback;

import model.NanoFileSelectorModel;
import model.data.IFCSFacade;
import model.data.NullFCSFacade;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A TreeView calls this once per cell it creates. One instance therefore holds drag state that all
 * of its cells read and write, so a drag that starts in one cell is finished by another.
 */
public class TaskCellFactory implements Callback<TreeView<NanoFileSelectorModel>, TreeCell<NanoFileSelectorModel>> {

    private static final Logger log = LogManager.getLogger(TaskCellFactory.class);

    /**
     * The dragged value is put on the dragboard under this format. dragOver and drop return at
     * once for drags whose dragboard lacks it. The moved item itself is taken from draggedItem,
     * not from the dragboard.
     */
    private static final DataFormat JAVA_FORMAT = new DataFormat("model/x-java-serialized-object");

    /**
     * Icons are static, so every cell shares the same two images. Each cell still wraps them in
     * its own ImageView.
     */
    private static final Image NANO_IMAGE = new Image("images/FileSmallIcon.png");

    private static final Image FOLDER_IMAGE = new Image("images/NanoFolder.png");

    /**
     * An amber bottom border marks the cell the pointer is over during a drag. clearDropLocation
     * resets the style to an empty string.
     */
    private static final String DROP_HINT_STYLE = "-fx-border-color: #eea82f; -fx-border-width: 0 0 2 0; -fx-padding: 3 3 1 3";
    /**
     * Shown on the placeholder row only while the root holds more than one child.
     */
    private static final String NEW_FCS_FILE_STR = "+New Sample";

    /**
     * Loaded by the first constructor call while still null, then reused as graphic and window
     * icon by every dialog that any factory opens.
     */
    private static ImageView microWOLFImageView = null;
    private static Image microWOLFImage = null;

    /**
     * The tree supplies the root node, the placeholder empty node, duplicate-name checks and
     * removal. The GUI supplies the file pane, the gallery and the model flags.
     */
    NanoGUI ngui;
    NanoFileTree_fx nanoFileTree;

    /**
     * dropZone is the currently highlighted target cell, or null. draggedItem is set on every drag
     * detection, even one that is then refused, and is never reset after a drop.
     */
    private TreeCell<NanoFileSelectorModel> dropZone;
    private TreeItem<NanoFileSelectorModel> draggedItem;

    /**
     * The static images are created only when still null, so later factories reuse the first ones.
     */
    public TaskCellFactory(NanoGUI gui, NanoFileTree_fx nanoFileTree_fx) {

        ngui = gui;
        this.nanoFileTree = nanoFileTree_fx;

        if (microWOLFImageView == null) {
            microWOLFImageView = new ImageView(new Image("images/microWolf.png"));
        }
        if (microWOLFImage == null) {
            microWOLFImage = new Image("images/microWolf.png");
        }
    }

    @Override
    public TreeCell<NanoFileSelectorModel> call(TreeView<NanoFileSelectorModel> treeView) {

        // One tooltip per cell, reused on each update and given the new name rather than
        // recreated.
        Tooltip tooltip = new Tooltip();

        TreeCell<NanoFileSelectorModel> cell = new TreeCell<NanoFileSelectorModel>() {

            @Override
            protected void updateItem(NanoFileSelectorModel item, boolean empty) {
                // The superclass must record the new item and empty flag first, or getItem and
                // isEmpty would report stale values.
                super.updateItem(item, empty);

                // Cells are recycled, so an empty cell must clear graphic, tooltip and text or it
                // would keep showing a former item.
                if (item == null || empty) {
                    setGraphic(null);
                    setTooltip(null);
                    setText(null);
                } else {
                    // The placeholder node is recognized by its name and shown as text only. For
                    // example, if the root holds one folder plus the placeholder, the size is 2
                    // and the row reads "+New Sample". With only the placeholder, the size is 1
                    // and the row is blank.
                    if (item.getFCSname().equals("EMPTYTRASHNODEFOREMPTYSPACE")) {
                        setGraphic(null);
                        setTooltip(null);
                        if (nanoFileTree.getRootNode().getChildren().size() > 1) {
                            setText(NEW_FCS_FILE_STR);
                        } else {
                            setText("");
                        }
                    } else {
                        // A fresh ImageView is made on each update because a JavaFX node can sit
                        // in only one place in the scene graph. The shared Image is picked by the
                        // isFolder flag.
                        ImageView icon = new ImageView();
                        if (item.isFolder) {
                            icon.setImage(FOLDER_IMAGE);
                        } else {
                            icon.setImage(NANO_IMAGE);
                        }
                        tooltip.setText(item.getFCSname());
                        setGraphic(icon);
                        setText(item.getFCSname());
                        setTooltip(tooltip);
                    }
                }
            }
        };

        //Methods for setup and functionality
        cell.setOnDragDetected((event) -> dragDetected(event, cell, treeView));
        // Drag-over and drop run on the target cell. Drag-done runs on the source cell and only
        // removes the highlight.
        cell.setOnDragOver((event) -> dragOver(event, cell, treeView));
        cell.setOnDragDropped((event) -> drop(event, cell, treeView));
        cell.setOnDragDone((event) -> clearDropLocation());

        cell.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {

                // The menu actions act on the tree's selection as it was at click time, captured
                // by the lambdas below, not on the item of the clicked cell.
                TreeItem<NanoFileSelectorModel> selectedItem = treeView.getSelectionModel().getSelectedItem();
                if(event.getButton() == MouseButton.PRIMARY ){
                    if(selectedItem == null) {
                        // With nothing selected, a primary click selects the empty node, so later
                        // reads of the selection get the placeholder rather than null.
                        nanoFileTree.getTreeView().getSelectionModel().select(nanoFileTree.getEmptyNode());
                    }
                    AdvancedSettingsController.getInstance().unGrayMultiSettingSelect();
                }

                if (event.getButton() == MouseButton.SECONDARY) {

                    // A new menu is built on each right click. Only the items that a branch below
                    // adds are shown, so the rest are thrown away.
                    ContextMenu contextMenu = new ContextMenu();
                    MenuItem addFolder = new MenuItem("Add Folder");

                    MenuItem delFolder = new MenuItem("Remove Folder");
                    MenuItem delItem = new MenuItem("Remove File");
                    MenuItem renameItem = new MenuItem("Rename");
                    MenuItem clearAll = new MenuItem("Clear All");
                    MenuItem compensationItem = new MenuItem("Apply Compensation");
                    MenuItem deCompensationItem = new MenuItem("Decompensate");

                    // The compensation handlers receive the captured selection, which may be null.
                    // fcsFileNullCheck inside them handles that.
                    compensationItem.setOnAction(e -> {
                        handleCompensation(selectedItem);
                    });

                    deCompensationItem.setOnAction(e -> {
                        handleDecompensation(selectedItem);
                    });

                    clearAll.setOnAction(e -> {
                        try {

                            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                            alert.setTitle("Delete Everything?");
                            alert.setHeaderText("Delete Everything? (Will delete all sub folders and files!)");
                            alert.setContentText(null);
                            alert.setGraphic(microWOLFImageView);

                            // The alert's window exists before showAndWait, so its icon can be set
                            // first.
                            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                            stage.getIcons().add(microWOLFImage);

                            Optional<ButtonType> result = alert.showAndWait();
                            // Only OK goes on to clear. Any other button leaves the tree
                            // untouched.
                            if (result.get() == ButtonType.OK) {

                                // Clearing is refused while the workflow is sorting, analyzing,
                                // calibrating or paused in sorting or analyzing. Any other status
                                // goes ahead.
                                WorkflowStatus wolfStatus = NanoGUIModel.getWolfStatus();
                                if (wolfStatus == WorkflowStatus.SORTING ||
                                        wolfStatus == WorkflowStatus.ANALYZING ||
                                        wolfStatus == WorkflowStatus.ANALYZING_PAUSED ||
                                        wolfStatus == WorkflowStatus.SORTING_PAUSED ||
                                        wolfStatus == WorkflowStatus.CALIBRATING) {
                                    HelperMethods.JFXInformationDialog("Currently calibrating, collecting or analyzing, please stop before clearing files.\n" +
                                            "Unable to remove files");
                                    return;
                                }
                                //Clear Folder

                                utilities.UtilityMethods.purgeDirectory(new File("temp"));
                                // After the temp directory is purged, the file pane drops all
                                // loaded files and the gallery drops its overlay nodes. Only then
                                // is the tree emptied.
                                ngui.getFilePaneFX().getFilePane().clearAllFCS();

                                ngui.getGalleryUsed().removeAllOverlayFCSNodes();
                                // clear() also detaches the placeholder. The two lines below put
                                // it back as the root's only child.
                                nanoFileTree.getRootNode().getChildren().clear();

                                //Removes remaining EmptyNode if it is there and then adds the now "last" empty
                                nanoFileTree.getRootNode().getChildren().remove(nanoFileTree.getEmptyNode());
                                nanoFileTree.getRootNode().getChildren().add(nanoFileTree.getEmptyNode());
                            }
                        } catch (RuntimeException ee) {
                            // Failures are only logged; the user sees no message.
                            log.error("tree cell", ee);
                        }
                    });

                    // A blank cell, such as an empty row or a placeholder showing "", gets only
                    // Add Folder and Clear All. A placeholder reading "+New Sample" has text, so
                    // it falls to the else branch and acts on the current selection.
                    if (cell.getText() == null || cell.getText().equals("")) {

                        // Root-level folder creation: the new entry is added directly under the
                        // root.
                        addFolder.setOnAction(e -> {
                            try {
                                String foldName = null;

                                TextInputDialog dialog = new TextInputDialog("");
                                dialog.setTitle("Add a folder?");
                                dialog.setHeaderText("Add a folder?");
                                dialog.setContentText("Please enter folder name :");

                                dialog.setGraphic(microWOLFImageView);
                                Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
                                stage.getIcons().add(microWOLFImage);

                                Optional<String> result = dialog.showAndWait();
                                if (result.isPresent()) {
                                    foldName = result.get();
                                }

                                // A cancelled dialog leaves foldName null, and it reaches
                                // isDuplicateName before the null and empty check below. A
                                // duplicate name ends the action silently.
                                boolean check = nanoFileTree.isDuplicateName(foldName);
                                if (check) {
                                    return;
                                }

                                if (foldName == null || foldName.equals("")) {
                                    return;
                                }

                                // The new entry is built from the entered name alone and wrapped
                                // in a fresh tree item.
                                TreeItem<NanoFileSelectorModel> folderForRoot = new TreeItem<>(new NanoFileSelectorModel(foldName));

                                nanoFileTree.getRootNode().getChildren().add(folderForRoot);
                                // Removing and re-adding the empty node moves it behind the new
                                // folder. For example, root [A, Empty] becomes [A, Empty, B] after
                                // the add, then [A, B] and finally [A, B, Empty].
                                nanoFileTree.getRootNode().getChildren().remove(nanoFileTree.getEmptyNode());
                                nanoFileTree.getRootNode().getChildren().add(nanoFileTree.getEmptyNode());
                            } catch (RuntimeException ee) {
                                log.error("cell mouse clicked", ee);
                            }
                        });

                        contextMenu.getItems().addAll(addFolder, clearAll);
                    } else {
                        //Not Null Option
                        if (selectedItem.getValue().isFolder) {                            //Folder Option

                            // For a selected folder, the new folder becomes its last child. The
                            // placeholder shuffle at the root below keeps the empty node last even
                            // though the root did not change here.
                            addFolder.setOnAction(e -> {
                                try {
                                    String foldName = null;
                                    TextInputDialog dialog = new TextInputDialog("");
                                    dialog.setTitle("Add a folder?");
                                    dialog.setHeaderText("Add a folder?");
                                    dialog.setContentText("Please enter folder name :");

                                    dialog.setGraphic(microWOLFImageView);
                                    Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
                                    stage.getIcons().add(microWOLFImage);

                                    Optional<String> result = dialog.showAndWait();
                                    if (result.isPresent()) {
                                        foldName = result.get();
                                    }

                                    boolean check = nanoFileTree.isDuplicateName(foldName);
                                    if (check) {
                                        return;
                                    }

                                    if (foldName == null || foldName.equals("")) {
                                        return;
                                    }

                                    TreeItem<NanoFileSelectorModel> folderForFolder = new TreeItem<>(new NanoFileSelectorModel(foldName));
                                    selectedItem.getChildren().add(folderForFolder);

                                    nanoFileTree.getRootNode().getChildren().remove(nanoFileTree.getEmptyNode());

                                    nanoFileTree.getRootNode().getChildren().add(nanoFileTree.getEmptyNode());

                                } catch (RuntimeException ee) {
                                    log.error("add folder", ee);
                                }
                            });

                            // Removal of the folder and its contents is left to the tree.
                            delFolder.setOnAction(e -> {
                                nanoFileTree.removeFolder(selectedItem);

                            });

                            // Here the empty check comes before the duplicate check, so a null
                            // name never reaches isDuplicateName.
                            renameItem.setOnAction(e -> {
                                try {
                                    String rename = null;

                                    TextInputDialog dialog = new TextInputDialog(selectedItem.getValue().getFCSname());
                                    dialog.setTitle("New File Name?");
                                    dialog.setHeaderText("New File Name?");
                                    dialog.setContentText("Please enter new name :");

                                    dialog.setGraphic(microWOLFImageView);
                                    Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
                                    stage.getIcons().add(microWOLFImage);

                                    Optional<String> result = dialog.showAndWait();
                                    if (result.isPresent()) {
                                        rename = result.get();
                                    }

                                    if (rename == null || rename.equals("")) {
                                        return;
                                    }

                                    boolean check = nanoFileTree.isDuplicateName(rename);
                                    if (check) {
                                        return;
                                    }

                                    (selectedItem.getValue()).setFCSname(rename);
                                    // The facade is renamed as well only when the folder item
                                    // holds a real facade rather than the shared null instance.
                                    if (selectedItem.getValue().getFcsFacade() != NullFCSFacade.NULL_INSTANCE) {
                                        selectedItem.getValue().getFcsFacade().setFileName(rename, false);
                                    }

                                    //Update the other components that can have file open
                                    ngui.getGalleryUsed().completeUpdate();
                                    ngui.selectorUpdated();
                                    nanoFileTree.getTreeView().refresh();

                                } catch (RuntimeException ee) {
                                    log.error("rename cell", ee);
                                }

                            });

                            // The folder menu offers compensation, rename, add folder, remove
                            // folder and clear all. Decompensate is added below only when the
                            // model reports the internal version.
                            contextMenu.getItems().addAll(compensationItem, renameItem, addFolder, delFolder, clearAll);

                            if (ngui.getModel().isInternalVersion()) {
                                contextMenu.getItems().add(deCompensationItem);
                            }

                        } else {
                            //File Option

                            renameItem.setOnAction(e -> {
                                // File rename follows the same dialog, empty and duplicate checks
                                // as folder rename.
                                try {
                                    String rename = null;
                                    TextInputDialog dialog = new TextInputDialog(selectedItem.getValue().getFCSname());

                                    dialog.setTitle("New File Name?");
                                    dialog.setHeaderText("New File Name?");
                                    dialog.setContentText("Please enter new name :");

                                    dialog.setGraphic(microWOLFImageView);
                                    Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
                                    stage.getIcons().add(microWOLFImage);

                                    Optional<String> result = dialog.showAndWait();
                                    if (result.isPresent()) {
                                        rename = result.get();
                                    }

                                    if (rename == null || rename.equals("")) {
                                        return;
                                    }

                                    boolean check = nanoFileTree.isDuplicateName(rename);
                                    if (check) {
                                        return;
                                    }

                                    // The GUI's file list is scanned for a facade whose hashCode
                                    // matches that of the selected item's facade, and the
                                    // underlying file of each match is renamed. The item's name is
                                    // set to the entered text afterwards whether or not a match
                                    // was found.
                                    for (IFCSFacade fcs : NanoGUI.getFCSFiles()) {

                                        if (fcs.hashCode() == selectedItem.getValue().getFcsFacade().hashCode()) {
                                            fcs.getNanoFCS().setFileName(rename, false);
                                            (selectedItem.getValue()).setFCSname(fcs.getFileName());
                                        }
                                    }
                                    (selectedItem.getValue()).setFCSname(rename);

                                    //Update the other components that can have file open
                                    ngui.getGalleryUsed().completeUpdate();
                                    // Gallery, selector and tree are refreshed so other views show
                                    // the new file name.
                                    ngui.selectorUpdated();
                                    nanoFileTree.getTreeView().refresh();
                                } catch (RuntimeException ee) {
                                    log.error("rename item", ee);
                                }
                            });

                            // For a selected file, the new folder is added as the file's sibling,
                            // at the end of the file's parent's children.
                            addFolder.setOnAction(e -> {
                                try {
                                    String foldName = null;
                                    TextInputDialog dialog = new TextInputDialog("");
                                    dialog.setTitle("Add a folder?");
                                    dialog.setHeaderText("Add a folder?");
                                    dialog.setContentText("Please enter folder name :");

                                    dialog.setGraphic(microWOLFImageView);
                                    Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
                                    stage.getIcons().add(microWOLFImage);

                                    Optional<String> result = dialog.showAndWait();
                                    if (result.isPresent()) {
                                        foldName = result.get();
                                    }

                                    boolean check = nanoFileTree.isDuplicateName(foldName);
                                    if (check) {
                                        return;
                                    }

                                    if (foldName == null || foldName.equals("")) {
                                        return;
                                    }

                                    TreeItem<NanoFileSelectorModel> folderForFile = new TreeItem<>(new NanoFileSelectorModel(foldName));
                                    // When the parent is the root, the new folder lands after the
                                    // placeholder. The next two lines move the placeholder back to
                                    // last.
                                    selectedItem.getParent().getChildren().add(folderForFile);
                                    nanoFileTree.getRootNode().getChildren().remove(nanoFileTree.getEmptyNode());
                                    nanoFileTree.getRootNode().getChildren().add(nanoFileTree.getEmptyNode());
                                } catch (RuntimeException ee) {
                                    log.error("add folder", ee);
                                }
                            });

                            // Wrapped in an Optional because the selection captured at click time
                            // may be null.
                            delItem.setOnAction(e -> {
                                nanoFileTree.removeFile(Optional.ofNullable(selectedItem));
                            });

                            // File menu order: compensation, rename, add folder, remove file,
                            // clear all. Decompensate is then added with no version check.
                            contextMenu.getItems().addAll(compensationItem, renameItem, addFolder, delItem, clearAll);
                            contextMenu.getItems().add(deCompensationItem);
                        }
                    }
                    // Detached once hidden, so the next menu request does not open this stale menu.
                    cell.setContextMenu(contextMenu);
                    contextMenu.setOnHidden(e -> cell.setContextMenu(null));
                    // Shown at the click's screen coordinates, anchored to this cell.
                    contextMenu.show(cell, event.getScreenX(), event.getScreenY());
                }
            }
        });
        // Every cell returned carries its own tooltip, handlers and click-built menu.
        return cell;
    }

    /**
     * Needs a real facade that already has a matrix. A null-instance facade gets a "none selected"
     * message, and a facade without a matrix gets a message asking for one.
     */
    private static void handleDecompensation(TreeItem<NanoFileSelectorModel> selectedItem){

        if(fcsFileNullCheck(selectedItem)) return;
        IFCSFacade fcs = selectedItem.getValue().getFcsFacade();

        // NullFCSFacade.NULL_INSTANCE stands for an item with no loaded file, such as a folder
        // without data.
        if(fcs == NullFCSFacade.NULL_INSTANCE){
            HelperMethods.JFXInformationDialog("No FCS File Selected To Decompensate");
        } else if (fcs.getMatrixUsed() != null){
            NanoGUI.returnGUI().decompensateFile(fcs);
        } else {
            HelperMethods.JFXInformationDialog("Can Only Decompensate file With Matrix or Attach Matrix To FCS File.");
        }
    }

    /**
     * Compensation needs a real facade with no matrix yet. Both a null-instance facade and an
     * already compensated file get the same message.
     */
    private static void handleCompensation(TreeItem<NanoFileSelectorModel> selectedItem){

        if(fcsFileNullCheck(selectedItem)) return;
        IFCSFacade fcs = selectedItem.getValue().getFcsFacade();

        if(fcs != NullFCSFacade.NULL_INSTANCE && fcs.getMatrixUsed() == null){
            NanoGUI.returnGUI().createCompensatedFile(fcs);
        }
        else {
            HelperMethods.JFXInformationDialog("Can Only Apply Compensation To Un-Compensated Files.");
        }
    }

    /**
     * Returns true when the caller should stop: the item, its value or its facade is null. The
     * warning logs the class name of the tree item itself, or null when there is no item.
     */
    private static boolean fcsFileNullCheck(TreeItem<NanoFileSelectorModel> selectedItem){
        if(selectedItem == null ||
                selectedItem.getValue() == null ||
                selectedItem.getValue().getFcsFacade() == null){

            log.warn("selectedItem is of type - {} and not an FCS file TaskCellFactory",
                    selectedItem != null ? selectedItem.getClass().getName() : null);
            return true;
        }
        return false;
    }

    /**
     * Starts a drag for items that are neither missing, the placeholder nor the root. draggedItem
     * is assigned before these checks, so a refused drag still overwrites it.
     */
    private void dragDetected(MouseEvent event, TreeCell<NanoFileSelectorModel> treeCell, TreeView<NanoFileSelectorModel> treeView) {

        draggedItem = treeCell.getTreeItem();

        // empty cells and the placeholder node can't be dragged
        if (draggedItem == null || draggedItem == nanoFileTree.getEmptyNode()) {
            return;
        }

        // root can't be dragged
        if (draggedItem.getParent() == null) {
            // An item with no parent is the root, and moving it would detach the whole tree.
            return;
        }

        // Both copy and move are offered, but drop always moves the tree item.
        Dragboard db = treeCell.startDragAndDrop(TransferMode.COPY_OR_MOVE);

        ClipboardContent content = new ClipboardContent();
        // The value is stored only so the dragboard carries JAVA_FORMAT for the format checks in
        // dragOver and drop.
        content.put(JAVA_FORMAT, draggedItem.getValue());

        db.setContent(content);
        // A snapshot of the source cell follows the pointer as the drag image.
        db.setDragView(treeCell.snapshot(null, null));
        event.consume();
    }

    /**
     * Accepts the drag over any cell other than the dragged item itself and moves the highlight to
     * that cell.
     */
    private void dragOver(DragEvent event, TreeCell<NanoFileSelectorModel> treeCell, TreeView<NanoFileSelectorModel> treeView) {
        if (!event.getDragboard().hasContent(JAVA_FORMAT)) {
            return;
        }

        // An empty row has no tree item, and a drag that was refused at detection may leave
        // draggedItem null. Both cases fall through the check below without accepting.
        TreeItem<NanoFileSelectorModel> thisItem = treeCell.getTreeItem();

        // can't drop on itself
        if (draggedItem == null || thisItem == null || thisItem == draggedItem) {
            return;
        }
        // ignore if this is the root
        if (draggedItem.getParent() == null) {
            clearDropLocation();
            return;
        }

        // Ancestors of the dragged item are accepted here too. drop rejects those moves later.
        event.acceptTransferModes(TransferMode.COPY_OR_MOVE);

        // The style changes only when the pointer enters a different cell, so repeated drag-over
        // events on one cell do nothing.
        if (!Objects.equals(dropZone, treeCell)) {
            clearDropLocation();
            this.dropZone = treeCell;
            dropZone.setStyle(DROP_HINT_STYLE);
        }
    }

    /**
     * Moves draggedItem relative to the target cell's item and selects it in its new place.
     */
    private void drop(DragEvent event, TreeCell<NanoFileSelectorModel> treeCell, TreeView<NanoFileSelectorModel> treeView) {
        Dragboard db = event.getDragboard();
        boolean success = false;

        if (!db.hasContent(JAVA_FORMAT)) {
            return;
        }

        TreeItem<NanoFileSelectorModel> thisItem = treeCell.getTreeItem();

        // The old parent is captured before any removal, because getParent changes once the item
        // is detached.
        TreeItem<NanoFileSelectorModel> droppedItemParent = draggedItem.getParent();

        // Guard against moving a folder into its own subtree: the target's ancestors are walked up
        // to the root. If any ancestor's value equals the dragged value, the drop ends without
        // being marked complete.
        if (thisItem.getParent() != null) {
            TreeItem<NanoFileSelectorModel> ancestor = thisItem.getParent();

            while (ancestor != null) {
                if (ancestor.getValue().equals(draggedItem.getValue())) {
                    return;
                }
                ancestor = ancestor.getParent();
            }
        }

        // A drop on the placeholder moves the item to the root, just before the placeholder. For
        // example, dragging C out of folder A with root [A, B, Empty] inserts it at index 3 - 1 =
        // 2, giving [A, B, C, Empty].
        if (thisItem.getValue().getFCSname().equals("EMPTYTRASHNODEFOREMPTYSPACE")) {
            droppedItemParent.getChildren().remove(draggedItem);
            nanoFileTree.getRootNode().getChildren().add(nanoFileTree.getRootNode().getChildren().size() - 1, draggedItem);
            event.setDropCompleted(true);
            event.consume();
            return;
        }

        // remove from previous location
        droppedItemParent.getChildren().remove(draggedItem);

        // dropping on parent node makes it first child
        if (Objects.equals(droppedItemParent, thisItem)) {
            // Dropping onto the item's own parent makes the item that parent's first child.
            thisItem.getChildren().add(0, draggedItem);
            treeView.getSelectionModel().select(draggedItem);

        } else {

            // The index is taken after the removal above. For parent [X, D, T], dragging D onto
            // file T leaves [X, T], so the index is 1 and D is inserted at 2, giving [X, T, D].
            int indexInParent = thisItem.getParent().getChildren().indexOf(thisItem);

            if (thisItem.getValue() == null) {
                droppedItemParent.getChildren().add(droppedItemParent.getChildren().size() - 1, draggedItem);
            }

            // A folder target takes the item as its last child. A file target gets it as the next
            // sibling.
            if (thisItem.getValue().isFolder) {
                thisItem.getChildren().add(draggedItem);
            } else {
                thisItem.getParent().getChildren().add(indexInParent + 1, draggedItem);
            }
        }

        // Selecting the moved item keeps the selection on it in its new place. The drop is then
        // reported as completed.
        treeView.getSelectionModel().select(draggedItem);
        success = true;
        event.setDropCompleted(success);
        event.consume();
    }

    /**
     * The style of the last target is reset and the dropZone reference is cleared.
     */
    private void clearDropLocation() {
        if (dropZone != null) {
            dropZone.setStyle("");
        }
        dropZone = null;
    }
}
