/*
 * Builds and maintains a JavaFX tree of loaded FCS files and folders, kept in step with an
 * observable list of IFCSFacade objects, a list of selector models and a list of tree items. Files
 * enter through addFCS, under the root or under a selected folder. They leave through the Delete
 * key, the confirmation dialogs, removeFCS or clearAllFCS, which all end in remove so the three
 * collections and the gallery overlays drop an entry together. A placeholder node is kept as the
 * last child of the root. Selection changes reach updateInfo, which fills the rate and size
 * labels, notifies observers and refreshes the gallery plots.
 */
package gui_controller;

import com.weldezo.wolfi.aop.UIActivityAspect;

import controller.wolf.ApplicationLaserCombo;

import data.structure.MeasurementsDistributeThread;
import data.structure.NanoGUIModel;

import enums.WorkflowStatus;

import gui.HelperMethods;
import gui.NanoGUI;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import model.NanoFileSelectorModel;
import model.UnknownLaserComboTypeParameters;
import model.data.IFCSFacade;
import model.data.NullFCSFacade;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import utilities.UtilityMethods;

/**
 * Registers itself as the listener of its own FCS list, so every add or remove on listFCS also
 * updates the shared laser combo through onChanged.
 */
@SuppressWarnings("restriction")
public class NanoFileTree_fx implements ListChangeListener<IFCSFacade> {

  NanoGUI ngui;

  private static final Logger log = LogManager.getLogger(NanoFileTree_fx.class);
  
  private static final long serialVersionUID = 1L;

  private VBox root;
  private FlowPane flowPane;

  /**
   * Static and created lazily in the constructor, so only the first instance loads the image; the
   * view is reused as the graphic of both confirmation dialogs.
   */
  private static ImageView microWOLFImageView = null;
  private static Image microWOLFImage = null;

  private TreeItem<NanoFileSelectorModel> rootNode;
  /**
   * Placeholder child of the root, built around a model holding the sentinel name; addFCS moves it
   * back to the end after each insert, and updateCurrentSelection treats selecting it as selecting
   * nothing.
   */
  private TreeItem<NanoFileSelectorModel> EmptyNode;

  private TreeView<NanoFileSelectorModel> fileTree;
  private TreeItem<NanoFileSelectorModel> selectedNode;

  /**
   * Observed by this instance; getListFCS hands out a copy, so callers iterating it are not
   * affected by later changes.
   */
  private ObservableList<IFCSFacade> listFCS;
  
  NanoFileFolderSelectorController controller;

  /**
   * Parallel to TreeItems; remove and addFCS keep both lists and listFCS in step, so an entry
   * should never be added to or dropped from just one of them.
   */
  private ArrayList<NanoFileSelectorModel> fileModelNodeList;
  private ArrayList<TreeItem<NanoFileSelectorModel>> TreeItems;

  private ApplicationLaserCombo appLaserCombo;

  /**
   * A HashSet, so registering the same observer twice has no extra effect, and the order of
   * notification is not defined.
   */
  private Set<NanoFileTreeObserver> observerSet;
  
  
  public NanoFileTree_fx(NanoGUI Gui, NanoFileFolderSelectorController Controller, ApplicationLaserCombo appLaserCombo) {
    this.controller = Controller;
    this.ngui = Gui;
    
    this.appLaserCombo = appLaserCombo;
    
    if (microWOLFImageView == null) {
      microWOLFImageView = new ImageView(new Image("images/microWolf.png"));
    }
    if (microWOLFImage == null) {
      microWOLFImage = new Image("images/microWolf.png");
    }
    this.listFCS = FXCollections.observableArrayList();
    // Registered before any file is added, so onChanged sees every insertion, including the first.
    this.listFCS.addListener(this);
    
    this.fileModelNodeList = new ArrayList<>();
    this.TreeItems = new ArrayList<>();

    this.root = new VBox();
    this.root.setPrefSize(270, 273);

    this.flowPane = new FlowPane();
    this.flowPane.setPrefSize(270, 273);

    this.fileTree = new TreeView<>();
    this.fileTree.setPrefSize(270, 273);

    // The root holds a default model and is hidden by setShowRoot(false), so its children appear
    // as top-level rows.
    this.rootNode = new TreeItem(new NanoFileSelectorModel());

    this.EmptyNode = new TreeItem(new NanoFileSelectorModel("EMPTYTRASHNODEFOREMPTYSPACE"));

    // The root starts with only the placeholder, which is the case the size() == 1 check in addFCS
    // detects for the first file.
    this.rootNode.getChildren().add(EmptyNode);
    this.fileTree.setRoot(this.rootNode);
    this.fileTree.setShowRoot(false);

    this.fileTree.setCellFactory(new TaskCellFactory(Gui, this));
    // Ctrl+Shift+M and Ctrl+Shift+F open the matching NanoGUI windows; Delete removes the selected
    // entry.
    this.fileTree.setOnKeyPressed((KeyEvent event) -> {
      if (event.isControlDown() && event.isShiftDown() && event.getCode() == KeyCode.M) {
        NanoGUI.returnGUI().openSecretMenu();
      }
      if (event.isControlDown() && event.isShiftDown() && event.getCode() == KeyCode.F) {
        NanoGUI.returnGUI().openPasswordWindow();
      }
      if (event.getCode() == KeyCode.DELETE) {
        TreeItem clickedVal = fileTree.getSelectionModel().getSelectedItem();
        // Deletion is skipped when nothing is selected or the selected model holds
        // NullFCSFacade.NULL_INSTANCE; otherwise folders and files go to their own confirming
        // methods.
        if (clickedVal == null
            || ((NanoFileSelectorModel) clickedVal.getValue()).getFcsFacade() == NullFCSFacade.NULL_INSTANCE) {
          return;
        }
        if (((NanoFileSelectorModel) clickedVal.getValue()).isFolder) {
          removeFolder(clickedVal);
        } else {
          removeFile(Optional.ofNullable(clickedVal));
        }
      }
    });    

    this.observerSet = new HashSet<>();
    
    this.flowPane.getChildren().add(this.fileTree);
    this.root.getChildren().add(this.flowPane);
  }

  /**
   * Remove file selected from the Node tree. Will pop up a dialog confirming that you want to remove
   */
  @SuppressWarnings("unchecked")
  void removeFile(Optional<TreeItem<NanoFileSelectorModel>> selectedItem) {
    // An empty Optional means nothing to delete, so the method returns before any dialog is built.
    if(!selectedItem.isPresent()) {
      return;
    }
    TreeItem selectedFile = selectedItem.get();
    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
    alert.setTitle("Delete file?");
    
    // Falls back to NullFCSFacade.NULL_INSTANCE when the item has no value or no facade, so the
    // header can still be built from getFileName.
    IFCSFacade selectedFcsFacade = (selectedFile.getValue() != null && ((NanoFileSelectorModel) selectedFile.getValue()).getFcsFacade() != null) 
        ? ((NanoFileSelectorModel) selectedFile.getValue()).getFcsFacade() : NullFCSFacade.NULL_INSTANCE;
    
    alert.setHeaderText("Are you sure you want to delete " + selectedFcsFacade.getFileName());
    alert.setContentText("Remove Sample?");
    
    alert.setGraphic(microWOLFImageView);
    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
    stage.getIcons().add(microWOLFImage);
    
    // The join point describes the showAndWait call, and the finally block reports it to
    // UIActivityAspect even if showing the dialog throws.
    JoinPoint point = Factory.makeJP(removeFileJoinPoint, this, alert);
    Optional<ButtonType> result;
    try {
      result = alert.showAndWait();
    } finally {
      UIActivityAspect.aspectOf().afterShowAntWait(point);
    }
    
    if (result.get() == ButtonType.OK) {
      // Removal is refused only when this exact file is the one being collected and the workflow
      // is sorting, analyzing, calibrating or one of the paused states; in any other state the
      // file goes even if it is collecting.
      if(NanoGUI.getCollectingFCS().hasSameFCS(selectedFcsFacade)
          && (NanoGUIModel.getWolfStatus() == WorkflowStatus.SORTING 
          || NanoGUIModel.getWolfStatus() == WorkflowStatus.ANALYZING 
          || NanoGUIModel.getWolfStatus() == WorkflowStatus.ANALYZING_PAUSED
          || NanoGUIModel.getWolfStatus() == WorkflowStatus.SORTING_PAUSED
          || NanoGUIModel.getWolfStatus() == WorkflowStatus.CALIBRATING)) {
        HelperMethods.JFXInformationDialog("This file is currently in use, please stop its use before removing\nUnable to remove file");
        return;
      }
      
      removeFCS(selectedFcsFacade);
      // Raises the shared filter flag so the measurements thread rebuilds its filters without the
      // removed file.
      MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
    }
  }
  
  /**
   * Built once by the static initializer below, before any instance can open a dialog; removeFile
   * and removeFolder each pass their own static part to Factory.makeJP.
   */
  private static JoinPoint.StaticPart removeFileJoinPoint;
  private static JoinPoint.StaticPart removeFolderJoinPoint;
  

  static {
    NanoFileTree_fx.initJoinPoints();
  }
  
  private static void initJoinPoints()
  {
      Factory factory1 = new Factory("NanoFileTree_fx.java", NanoFileTree_fx.class);
      // Both static parts describe a method-call to Alert.showAndWait returning java.util.Optional
      // and differ only in the final argument.
      removeFileJoinPoint = factory1.makeSJP("method-call", 
              factory1.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 139);
      removeFolderJoinPoint = factory1.makeSJP("method-call", 
              factory1.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 171);
  }
  
  /**
   * Remove folder selected from the Node Tree. Will pop up a dialog confirming that you want to remove it
   *
   * @param clickedVal
   */
  void removeFolder(TreeItem<NanoFileSelectorModel> clickedVal) {
    // Any RuntimeException in the whole removal is logged rather than passed up, so a failure can
    // leave the folder partly removed.
    try {
      Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
      alert.setTitle("Delete folder?");
      alert.setHeaderText("Delete folder? (Will delete sub-folders and files in current folder)");
      alert.setContentText(null);

      alert.setGraphic(microWOLFImageView);
      Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
      stage.getIcons().add(microWOLFImage);
      
      JoinPoint point = Factory.makeJP(removeFolderJoinPoint, this, alert);
      Optional<ButtonType> result;
      try {
        result = alert.showAndWait();
      } finally {
        UIActivityAspect.aspectOf().afterShowAntWait(point);
      }

      // Anything other than OK, such as Cancel, leaves the tree unchanged.
      if (result.get() != ButtonType.OK) {
        return;
      }
      
      WorkflowStatus wolfStatus = NanoGUIModel.getWolfStatus();
      // Unlike removeFile, this blocks when any file is being collected in a busy state, whether
      // or not that file sits inside this folder.
      if(NanoGUI.getCollectingFCS() != NullFCSFacade.NULL_INSTANCE
          && (wolfStatus == WorkflowStatus.SORTING || wolfStatus == WorkflowStatus.ANALYZING 
              || wolfStatus == WorkflowStatus.ANALYZING_PAUSED || wolfStatus == WorkflowStatus.SORTING_PAUSED
              || wolfStatus == WorkflowStatus.CALIBRATING)) {
        HelperMethods.JFXInformationDialog("This folder (or sub folder) has a file is currently in use, please stop its use before removing\nUnable to remove folder");
        return;
      }
      
      //get files from this directory and remove them
      ArrayList<TreeItem<NanoFileSelectorModel>> fileList = getFileListFromFolder(clickedVal);
      clickedVal.getParent().getChildren().remove(clickedVal);
      clickedVal.setValue(null);
      
      fileList.stream().forEach(f -> this.remove(f));
      
      ngui.getGalleryUsed().completeUpdate();
    } catch (RuntimeException ee) {
      log.error("nano file tree", ee);
    }
  }

  /**
   * Remove FCS File from filetree
   *
   * @param treeItem
   */
  public void remove(TreeItem<NanoFileSelectorModel> treeItem) {
    treeItem.getParent().getChildren().remove(treeItem);
      NanoFileSelectorModel model = treeItem.getValue();
      IFCSFacade ifcsFacade = model.getFcsFacade();
      treeItem.setValue(null);
      fileModelNodeList.remove(model);
      TreeItems.remove(treeItem);
      if (ifcsFacade != null) {
        // removeAll drops every equal occurrence of the facade and fires onChanged, which resets
        // the laser combo if the list becomes empty.
        listFCS.removeAll(ifcsFacade);
        this.ngui.getGalleryUsed().removeOverlayFCSNodes(ifcsFacade);
      }
  }

  /**
   * Adds a new fcs file to the tree
   *
   * @param file
   */
  public void addFCS(IFCSFacade file, boolean isLastFile) {
    // Adding to listFCS first makes onChanged switch the laser combo to this file's combo before
    // the tree node exists.
    listFCS.add(file);
    NanoFileSelectorModel node = new NanoFileSelectorModel(file);
    fileModelNodeList.add(node);
    TreeItem itemNode;
    // A root holding only the placeholder means this is the first file, so it goes to the root.
    // Otherwise it goes under the selected item when that is a folder, and to the root when a file
    // or nothing is selected.
    if (this.rootNode.getChildren().size() == 1) {
      itemNode = new TreeItem(node);
      this.rootNode.getChildren().add(itemNode);
      TreeItems.add(itemNode);
    } else {
      itemNode = new TreeItem(node);
      selectedNode = fileTree.getSelectionModel().getSelectedItem();
      if (selectedNode != null) {
        if (selectedNode.getValue().isFolder) {
          selectedNode.getChildren().add(itemNode);
          TreeItems.add(itemNode);
        } else {
          this.rootNode.getChildren().add(itemNode);
          TreeItems.add(itemNode);
        }
      } else {
        this.rootNode.getChildren().add(itemNode);
        TreeItems.add(itemNode);
      }

    }
    
    // Removing and re-adding keeps the placeholder last. For example, root [Empty] plus file A
    // gives [Empty, A], then [A, Empty]; adding B while A is selected gives [A, Empty, B], then
    // [A, B, Empty].
    this.rootNode.getChildren().remove(EmptyNode);
    this.rootNode.getChildren().add(this.EmptyNode);
    fileTree.refresh();
    // Only the last file of a batch is selected and drives the channel names and advanced
    // settings, so a multi-file load ends showing that file. The row is read after refresh so it
    // reflects the new node.
    if (isLastFile) {
      MultipleSelectionModel msm = fileTree.getSelectionModel();
      int row = fileTree.getRow(itemNode);
      msm.select(row);
      this.appLaserCombo.getFCSLaserCombo().setCustomChannelNames(file.getChannelRenamedMap());
      
      AdvancedSettingsController advancedSettings_controller = AdvancedSettingsController.getInstance();
      advancedSettings_controller.refreshDetectionSettingsPanel();
      advancedSettings_controller.notifyParametersUpdated();
    }
    this.ngui.selectorUpdated();
    MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
    this.ngui.getGalleryUsed().completeUpdate();
  }

  /**
   * Checks for duplicate names in FCS list and Root node of tree to prevent two files with the same
   * name
   *
   * @param name
   * @return true if duplicate name is found
   */
  public boolean isDuplicateName(String name) {
    // Checks the original names of every loaded facade, then the names of the root's direct
    // children only; items nested in folders are not compared in the second loop. The dialog is
    // shown on the first hit.
    for (IFCSFacade fcsFacade : listFCS) {
      if (fcsFacade.getOriginalName().equals(name)) {
        HelperMethods.JFXInformationDialog("Duplicate name detected\nThis name is already in use, please use another.");
        return true;
      }
    }

    for (TreeItem<NanoFileSelectorModel> Items : this.rootNode.getChildren()) {
      if (Items.getValue().getFCSname().equals(name)) {
        HelperMethods.JFXInformationDialog("Duplicate name detected\nThis name is already in use, please use another.");
        return true;
      }
    }
    return false;
  }

  /**
   * Selects a specific node in the tree
   *
   * @param fileModel
   */
  public void updateNewSelection(NanoFileSelectorModel fileModel) {
    MultipleSelectionModel msm = fileTree.getSelectionModel();

    // Selects the first tree item whose facade equals the one in fileModel; if none matches,
    // selectedNode keeps its earlier value and that is what updateInfo receives.
    for (TreeItem<NanoFileSelectorModel> item : TreeItems) {
      if ((item.getValue()).getFcsFacade().equals(fileModel.getFcsFacade())) {
        int row = fileTree.getRow(item);
        msm.select(row);
        selectedNode = item;
        break;
      }
    }

    // Refreshes statistics on every model whose facade has the same hashCode as a listed facade,
    // skipping models that hold the null facade.
    for (IFCSFacade fcsFacade : listFCS) {
      for (NanoFileSelectorModel node : fileModelNodeList) {
        if ((node.getFcsFacade() == NullFCSFacade.NULL_INSTANCE)) {
          continue;
        }
        if (fcsFacade.hashCode() == node.getFcsFacade().hashCode()) {
          node.updateStats(fcsFacade);
        }
      }
    }
    updateInfo(this.selectedNode.getValue());
  }

  /**
   * Updates the stats and info of the currently selected file
   */
 public void updateCurrentSelection() {
    // For a selected file, the facade is matched by hashCode against a copy of listFCS. If the
    // selected model holds the null facade, the loop stops at once and the labels are left as they
    // were. A selected folder, or no selection, blanks the labels.
    selectedNode = fileTree.getSelectionModel().getSelectedItem();
    if ((selectedNode != null) && !selectedNode.getValue().isFolder) {
      for (IFCSFacade fcsFacade : getListFCS()){
        if((selectedNode.getValue().getFcsFacade() == NullFCSFacade.NULL_INSTANCE)){  
          break;
        }
        if (fcsFacade.hashCode() == selectedNode.getValue().getFcsFacade().hashCode()) {
          selectedNode.getValue().updateStats(fcsFacade);
          updateInfo(selectedNode.getValue());
          break;
        }
      }
    } else {
      updateInfo(null);
    }
    if(selectedNode != null){
      NanoFileSelectorModel nanoFileSelModel = selectedNode.getValue();
      // The placeholder is recognised by its sentinel name, and selecting it blanks the labels as
      // if nothing were selected.
      if(nanoFileSelModel != null && nanoFileSelModel.getFCSname() != null){
        if(nanoFileSelModel.getFCSname().equals("EMPTYTRASHNODEFOREMPTYSPACE")){
          updateInfo(null);
        }
      }
    }
  }

  /**
   * Removes the FCSEvents from the gui list
   *
   * @param fcsFacade
   */
  public void removeFCS(IFCSFacade fcsFacade) {
    try {
    // The null facade is never in the tree, so it is ignored rather than matched.
    if (fcsFacade == NullFCSFacade.NULL_INSTANCE) {
      return;
    }
    
    // Walks every file under the root, at any depth, and removes each item whose facade
    // hasSameFCS, so copies in several folders all go. Iterating a separate list keeps the
    // removals from disturbing the loop.
    ArrayList<TreeItem<NanoFileSelectorModel>> fileList = getFileListFromFolder(rootNode);
    for (TreeItem<NanoFileSelectorModel> iterate : fileList) {
      IFCSFacade fcsFacadeFromList = iterate.getValue().getFcsFacade();
      if (fcsFacadeFromList == NullFCSFacade.NULL_INSTANCE) {
        continue;
      }
      if (fcsFacadeFromList.hasSameFCS(fcsFacade)) {
        this.remove(iterate);
      }
    }
    this.ngui.getGalleryUsed().removeOverlayFCSNodes(fcsFacade);
    
    } catch (RuntimeException ex) { 
      // Logs the failing file's original name, or a placeholder text for the null facade, then
      // prints the stack trace; the tree may be partly updated.
      log.error("Failed to remove FCS: " + (fcsFacade != NullFCSFacade.NULL_INSTANCE ? fcsFacade.getOriginalName() : "Null FCS") + " From File Selector");
      UtilityMethods.printStackTrace(ex);
    }
  }
  
  /**
   * Depth-first collection of non-folder items in display order; folders are walked but not
   * returned. For example, root [A, F1[B, F2[C]], D] gives [A, B, C, D]. Every child must have a
   * non-null value.
   */
  public ArrayList<TreeItem<NanoFileSelectorModel>> getFileListFromFolder(TreeItem<NanoFileSelectorModel> cellitem) {
    ObservableList<TreeItem<NanoFileSelectorModel>> itemlist = cellitem.getChildren();
    ArrayList<TreeItem<NanoFileSelectorModel>> fileList = new ArrayList<>();
    for (TreeItem<NanoFileSelectorModel> item : itemlist) {
      if (item.getValue().isFolder == false) {
        fileList.add(item);
      } else {
        fileList.addAll(getFileListFromFolder(item));
      }
    }
    return fileList;
  }

  /**
   * Pre-order list of folders only, each parent before its subfolders; for the example tree above
   * it returns [F1, F2].
   */
  public ArrayList<TreeItem<NanoFileSelectorModel>> getFolderListFromFolder(TreeItem<NanoFileSelectorModel> cellitem) {
    ObservableList<TreeItem<NanoFileSelectorModel>> itemlist = cellitem.getChildren();
    ArrayList<TreeItem<NanoFileSelectorModel>> fileList = new ArrayList<>();
    for (TreeItem<NanoFileSelectorModel> item : itemlist) {
      if (item.getValue().isFolder == true) {
        fileList.add(item);
        fileList.addAll(getFolderListFromFolder(item));
      }
    }
    return fileList;
  }

  /**
   * Updates the count, volume, time and rate labels for the given file
   *
   * @param fileModel
   */
  public void updateInfo(NanoFileSelectorModel fileModel) {
    final AdvancedSettingsController advancedSettingsController = AdvancedSettingsController.getInstance();

    // A null model blanks every label and resets both rate colours in the else branch.
    if (fileModel != null) {
      advancedSettingsController.refreshDetectionSettingsPanel();

      this.controller.setCount("Count: " + String.valueOf(fileModel.getFCScount()));
      // Volume is shown to one decimal, for example 12.345 becomes round(123.45) = 123, then 12.3.
      this.controller.setvolume("uLs: " + String.valueOf(Math.round(fileModel.getFCSvolume() * 10) / 10D));
      this.controller.setTime("Min:Sec: " + fileModel.getFCStime());
      if(StatsScrollPanelController.isInitialized()) {
        // The stats message is highlighted when the file holds more events than the graphs
        // display.
        if(fileModel.getFCScount() > ngui.getModel().getPointsToDisplay()){
          StatsScrollPanelController.getInstance().mMessage.setFill(Color.RED);
          
        }else {
          StatsScrollPanelController.getInstance().mMessage.setFill(Color.BLACK);
        }
        
      }

      // Zero volume leaves the events per uL blank instead of dividing by zero. Otherwise, for
      // example, 5000 events in 4.2 uL rounds to 1190, which is at least 1000, so the label uses
      // the warning colour.
      if (fileModel.getFCSvolume() == 0) {
        this.controller.getEventULLabel().setTextFill(Color.web("#000000"));
        this.controller.setPerUL("Events/uL: ");
      } else {
        int EventsPerUL = (int) Math.round((fileModel.getFCScount() / fileModel.getFCSvolume()));
        
        if (EventsPerUL >= 1000){
          this.controller.getEventULLabel().setTextFill(Color.web("#d20730"));
        }
        else{
          this.controller.getEventULLabel().setTextFill(Color.web("#000000"));
        }
        this.controller.setPerUL("Events/uL: " + String.valueOf(EventsPerUL));
      }
      
      IFCSFacade current = this.ngui.getSelectedFCS();
      if (current != NullFCSFacade.NULL_INSTANCE) {
        // The elapsed time comes from the GUI's selected FCS, while the count comes from fileModel.
        int seconds = (int) current.getNanoFCS().getCollectionStats().getTimeElapsed();
        // Elapsed time is truncated to whole seconds, so under one second shows a blank rate. For
        // example, 12000 events over 25 seconds gives 480, above 400, so the warning colour is
        // used.
        if (seconds == 0) {          
          this.controller.getEventSecLabel().setTextFill(Color.web("#000000"));
          this.controller.setPerSec("Events/s: ");
        } 
        else {
          int EventsPerSec = (int) Math.round(fileModel.getFCScount()/(double)seconds);
          if(EventsPerSec > 400){
            this.controller.getEventSecLabel().setTextFill(Color.web("#d20730"));
          }
          else{
            this.controller.getEventSecLabel().setTextFill(Color.web("#000000"));
          }
          this.controller.setPerSec("Events/s: " + EventsPerSec);
        }
        
      } else {
        this.controller.setPerSec("Events/s: ");
      }
      
    } else {
      this.controller.setCount("Count: ");
      this.controller.setvolume("uLs: ");
      this.controller.setTime("Min:Sec: ");

      this.controller.getEventULLabel().setTextFill(Color.web("#000000"));
      this.controller.getEventSecLabel().setTextFill(Color.web("#000000"));
      this.controller.setPerUL("Events/uL: ");
      this.controller.setPerSec("Events/s: ");
    }
    
    if(StatsScrollPanelController.isInitialized()){
      // The message always states the current display limit, formatted with US grouping, for
      // example 10,000.
      StatsScrollPanelController.getInstance().mMessage.setText("Graphs show the last " + NumberFormat.getNumberInstance(Locale.US).format(ngui.getModel().getPointsToDisplay()) + " events collected. Stats Panel displays the analysis of all events collected."); 
    }

    // Observers and gallery plots are refreshed on every call, including when the labels are
    // blanked.
    notifyObservers();
    
    this.ngui.getGalleryUsed().updateAllPlots_AxisMenusAndButtons();

  }

  public TreeItem<NanoFileSelectorModel> getEmptyNode() {
    return this.EmptyNode;
  }

  public ArrayList<TreeItem<NanoFileSelectorModel>> getTreeItems() {
    return TreeItems;
  }

  /**
   * Replaces the list wholesale; later calls to remove and addFCS act on the new list.
   */
  public void setTreeItems(ArrayList<TreeItem<NanoFileSelectorModel>> treeItems) {
    TreeItems = treeItems;
  }

  public ArrayList<NanoFileSelectorModel> getFileModelNodeList() {
    return fileModelNodeList;
  }

  public void setFileModelNodeList(ArrayList<NanoFileSelectorModel> FileModelNodeList) {
    this.fileModelNodeList = FileModelNodeList;
  }

  /**
   * Returns a snapshot, not the live observable list, so changes to it do not reach the tree.
   */
  public Iterable<IFCSFacade> getListFCS() {
    return new ArrayList<>(listFCS);
  }

  public void setnullSelected() {
    this.fileTree.getSelectionModel().select(null);
  }

  public TreeView<NanoFileSelectorModel> getTreeView() {
    return fileTree;
  }

  public TreeItem<NanoFileSelectorModel> getRootNode() {
    return rootNode;
  }

  /**
   * Also updates selectedNode as a side effect. It returns the null facade for folders, for no
   * selection, or while no file is loaded.
   */
  public IFCSFacade getSelectedFCS() {
    this.selectedNode = fileTree.getSelectionModel().getSelectedItem();
    if (this.selectedNode != null && !selectedNode.getValue().isFolder && listFCS != null && listFCS.size() >= 1) {
      return this.selectedNode.getValue().getFcsFacade();
    }
    return NullFCSFacade.NULL_INSTANCE;
  }

  public void setSelect(IFCSFacade fcsFacade) {
    if(fcsFacade == NullFCSFacade.NULL_INSTANCE)
      return;
    
    // Matching is by hashCode and stops at the first hit; if nothing matches, the row stays -1.
    int row = -1;
    
    ArrayList<TreeItem<NanoFileSelectorModel>> fileList = getFileListFromFolder(this.rootNode);
    for (TreeItem<NanoFileSelectorModel> iterate : fileList) {
      if (iterate.getValue().getFcsFacade().hashCode() == fcsFacade.hashCode()) {
        row = fileTree.getRow(iterate);
        break;
      }
    }
    
    MultipleSelectionModel msm = fileTree.getSelectionModel();
    msm.select(row);
  }

  public void clearAllFCS() {
    // Files holding a real facade are removed first. Clearing listFCS then fires onChanged, which
    // resets the combo to unknown. Folders go last, parents before subfolders, so each subfolder
    // is removed from its already detached parent.
    ArrayList<TreeItem<NanoFileSelectorModel>> fileList = getFileListFromFolder(this.rootNode);
    
    fileList.stream().forEach(f -> {
      if((f.getValue().getFcsFacade()) != NullFCSFacade.NULL_INSTANCE){
       this.remove(f); 
      }
    });
    
    this.listFCS.clear();
    getFolderListFromFolder(this.rootNode).stream().forEach(f -> this.remove(f));
  }

  public VBox getRoot() {
    return root;
  }

  @Override
  public void onChanged(ListChangeListener.Change<? extends IFCSFacade> c) {
    // When several files are added in one change, the last added facade's laser combo is the one
    // left in place.
    while (c.next()) {
      if (c.wasAdded()) {
        for (IFCSFacade fcsFacade : c.getAddedSubList()) {
          this.appLaserCombo.setFCSLaserCombo(fcsFacade.getLaserCombo());
        }
      }
    }
    
    // An empty list after any change means no file remains, so plots are refreshed and the combo
    // falls back to the unknown type.
    if(this.listFCS.isEmpty()) {
      NanoGUI.returnGUI().getGalleryUsed().updateAllPlots_AxisMenusAndButtons();
      this.appLaserCombo.setFCSLaserCombo(UnknownLaserComboTypeParameters.getInstance());
    }
  }

  public void addObserver(NanoFileTreeObserver observer) {
    this.observerSet.add(observer);
  }

  public void removeObserver(NanoFileTreeObserver observer) {
    this.observerSet.remove(observer);
  }

  public void notifyObservers() {
    // The selected facade comes from the GUI rather than from this tree, and all observers receive
    // the same snapshot of listFCS.
    IFCSFacade fcsFacade = this.ngui.getSelectedFCS();
    @SuppressWarnings("unchecked")
    List<IFCSFacade> allFCSFacades = listFCS.stream().collect(Collectors.toList());

    for (NanoFileTreeObserver observers : this.observerSet) {
      observers.notifyFCSSelected(fcsFacade, allFCSFacades);
    }
  }

  /**
   * Counts entries in listFCS, not tree items, so folders and the placeholder are not included.
   */
  public int getNumberOfFiles() {
    return this.listFCS.size();
  }

}
