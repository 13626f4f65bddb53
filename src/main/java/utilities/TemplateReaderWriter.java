/*
 * Reads and writes a plain-text sorter template that holds laser and gain settings, axis names,
 * plots with their gates, nested-gate links, collection criteria, single-cell plate settings and
 * the sort gate lists. saveTemplate writes the lines in a fixed order, and loadTemplate reads them
 * back by position for the header and by leading keyword for the body, so the two methods must
 * change together. Loading first checks the template's laser combination against the one already
 * in use, then clears the current plots, gates and sort lists and rebuilds them from the file.
 * Hardware settings are read and written while holding the HardwareConnectionController monitor.
 */
package utilities;

import com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.WellType;

import controller.wolf.ApplicationLaserCombo;

import data.structure.SettingsHousing;
import data.structure.SingleCellSettings;

import dialogs.DialogsFacade;

import enums.Laser;

import graphing.FCSSetting;

import gui.HardwareConnectionController;
import gui.HelperMethods;
import gui.NanoFilter;
import gui.NanoGUI;
import gui.NanoGUIGetter;
import gui.NanoPlotterPanel;

import gui_controller.AdvancedSettingsController;
import gui_controller.CollectionCriteriaPanel_fx_controller;
import gui_controller.NanoSortGateSelectorDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import model.SortingControlsModel;
import model.WolfGeneration;
import model.data.AbstractLaserComboTypeParameters;
import model.data.FCSFacade;
import model.data.FluorescentNameSetting;
import model.data.NanoFCS;
import model.data.NanoGate;
import model.data.NullFCSFacade;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stateless helper reached through getInstance; every method reads the shared GUI state through
 * NanoGUIGetter or a passed NanoGUI.
 */
public class TemplateReaderWriter {
    private final static Logger log = LogManager.getLogger(TemplateReaderWriter.class);
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static TemplateReaderWriter INSTANCE = null;
    /**
     * Keyword at the start of the single-cell settings line; saveTemplate writes it and
     * loadTemplate matches it.
     */
    private static final String SINGLE_CELL_SETTING_VER2_STR = "SingleCellSettingVer2";
    private static final String SINGLE_CELL_SETTING_VER1_STR = "SingleCellSetting";
    private TemplateReaderWriter() {}
    /**
     * Returns the lazily created shared instance; the private constructor keeps other classes from
     * making their own.
     */
    public static TemplateReaderWriter getInstance()
    {
        if(INSTANCE==null)
            INSTANCE = new TemplateReaderWriter();
        return INSTANCE;
    }
    /**
     * Replaces the current gating setup with the one in the file; returns early without changing
     * anything when the laser combinations do not match, and stops partway when an old Exclude
     * line is met.
     */
    public void loadTemplate(File file, ApplicationLaserCombo appLaserCombo) throws FileNotFoundException {
        NanoGUI nanoGUI = NanoGUIGetter.getInstance().getNanoGUI();
        SingleCellSettings singleCellSettings = nanoGUI.getSingleCellSettings();
        // try-with-resources closes the scanner on normal return, on the early returns and when
        // parsing throws.
        try (Scanner s = new Scanner(file)) {
            AbstractLaserComboTypeParameters templateLaserCombo;
            // Skips the two header lines that saveTemplate always writes first.
            s.nextLine();
            s.nextLine();
            // For a Gen2 file this line is "Gen2 Template File, L1 L2"; older files have no such
            // line, and it is already the trigger line.
            String line = s.nextLine();
            boolean isGen2 = line.contains("Gen2");
            // Splitting on ", " and taking index 1 leaves "L1 L2"; non-Gen2 files get the single
            // placeholder token, so lasers has length 1.
            String laserString = isGen2 ? line.split(", ")[1] : "None";
            String[] lasers = laserString.split(" ");
            // One laser token means the file predates the two-laser format; Gen1 files always
            // count as legacy, because the placeholder is one token.
            boolean isLegacyFile = lasers.length == 1;
            if (isGen2) {
                int laser1 = Integer.parseInt(lasers[0]);
                int laser2;
                if (isLegacyFile) {
                    // Legacy Gen2 files stored only the first laser, so the second is taken as
                    // FREQ_561_NM.
                    laser2 = Laser.FREQ_561_NM.frequency();
                } else {
                    laser2 = Integer.parseInt(lasers[1]);
                }
                templateLaserCombo = AbstractLaserComboTypeParameters.getParameterObject(WolfGeneration.Gen2, laser1, laser2);
            } else {
                // Gen1 templates always map to a FREQ_488_NM first laser and a second laser of 0.
                templateLaserCombo = AbstractLaserComboTypeParameters.getParameterObject(WolfGeneration.Gen1, Laser.FREQ_488_NM.frequency(), 0);
            }
            String[] triggerThresholdSettings;
            if (isGen2) {
                triggerThresholdSettings = s.nextLine().split(", ");
            } else {
                // Gen1 files have no Gen2 line, so the line already read holds the trigger values.
                triggerThresholdSettings = line.split(", ");
            }
            AbstractLaserComboTypeParameters FCSLaserCombo = appLaserCombo.getFCSLaserCombo();
            // An Unknown generation means no laser combination is set yet, so any template is
            // accepted; otherwise generation and both lasers must be equal.
            if (FCSLaserCombo.getGeneration() != WolfGeneration.Unknown) {
                if (!lasersAreCompatible(FCSLaserCombo, templateLaserCombo)) {
                    DialogsFacade.getInstance().showMismatchTemplateParametersDialog();
                    return;
                }
            }
            // Stored before the body is parsed, because the plots built below receive
            // appLaserCombo.
            appLaserCombo.setTemplateComboTypeParameters(templateLaserCombo);
            line = s.nextLine();
            // saveTemplate replaces spaces inside each label with underscores, so splitting on
            // single spaces gives one token per axis after the leading "AxisName" keyword.
            String[] axisNames = line.split(" ");
            HashMap<String, FluorescentNameSetting> axisRenames = new HashMap<>();
            String[] defaultChannelNames = templateLaserCombo.getOriginalAxisNames();
            // Starts at 1 to skip the keyword, so token i pairs with default name i-1; the
            // template must not list more axes than the combination has defaults.
            for (int i = 1; i < axisNames.length; i++) {
                String customNameFromTemplate = axisNames[i];
                // Only height labels are renamed: for example, token "CD4-H" at i=1 maps the first
                // default name, minus its last two characters, to the custom name "CD4".
                if (customNameFromTemplate.endsWith("-H")) {
                    String defaultChannelName = defaultChannelNames[i - 1];
                    FluorescentNameSetting setting = new FluorescentNameSetting(customNameFromTemplate.substring(0, customNameFromTemplate.length() - 2), "", "");
                    axisRenames.put(defaultChannelName.substring(0, defaultChannelName.length() - 2), setting);
                }
            }
            // Custom channel names are applied only when no FCS file is selected, so a loaded data
            // file keeps its own names.
            if (nanoGUI.getSelectedFCS() == NullFCSFacade.NULL_INSTANCE) {
                templateLaserCombo.setCustomChannelNames(axisRenames);
                AdvancedSettingsController.getInstance().refreshDetectionSettingsPanel();
            }
            SortingControlsModel sortingControlsModel = nanoGUI.getSortingControlsController().getModel();
            // Old plots, gates, the three sort lists and the gate trees are all emptied before
            // parsing, so gates from the file never mix with earlier ones and name lookups below
            // find only loaded gates.
            nanoGUI.getGalleryUsed().clearPlots();
            nanoGUI.setGates(new ArrayList<>());
            sortingControlsModel.getG3Gates().clear();
            sortingControlsModel.getG1Gates().clear();
            sortingControlsModel.getG2Gates().clear();
            nanoGUI.getGalleryUsed().getGateRefModel().getTreeElements().clear();//clear the gate reference tree just in case
            nanoGUI.getGalleryUsed().getColoredGateModel().removeAllGates();
            nanoGUI.getGalleryUsed().getEnlargedGateModel().removeAllGates();
            nanoGUI.getSortingControlsController().clearNGS(null);
            HardwareConnectionController hardwareConnectionController = nanoGUI.getHardwareConnectionController();
            // saveTemplate reads the same settings under this monitor, so a load and a save never
            // interleave their access to the hardware settings.
            synchronized(hardwareConnectionController) {
                SettingsHousing newSettings = hardwareConnectionController.getSettings();
                // Token 9 is the laser that saveTemplate wrote last on the trigger line; legacy
                // files have no such choice and use the first laser.
                boolean isLaser1 = isLegacyFile ? true : triggerThresholdSettings[9].equals(Integer.toString(Laser.FREQ_488_NM.frequency()));
                // The file stores the default channel name; this loop turns it back into the
                // custom name of the parameter on the same laser side, keeping the stored name
                // when none matches.
                String flChannelName = triggerThresholdSettings[0];
                String channelName = flChannelName;
                for (AbstractLaserComboTypeParameters.FluorescentParameter parameter: templateLaserCombo.getFluorescentParameters()) {
                    if (parameter.getFluorescentChannel().getChannelName().equals(flChannelName)) {
                        if (isLaser1 == parameter.getFluorescentChannel().isLaser1()) {
                            channelName = parameter.getCustomName();
                        }
                    }
                }
                AdvancedSettingsController advancedSettingsController = AdvancedSettingsController.getInstance();
                advancedSettingsController.setTriggerSpecifications(Integer.parseInt(triggerThresholdSettings[1]),
                        channelName);
                // Tokens 2 to 5 are the first three fluorescence multipliers and the back-scatter
                // gain, sent as voltages for indices 0 to 3; the int cast drops any fractional
                // millivolts.
                advancedSettingsController.setVoltageValue((int)(Float.parseFloat(triggerThresholdSettings[2]) * Constants.VOLTS_TO_MILLIVOLTS), 0);
                advancedSettingsController.setVoltageValue((int)(Float.parseFloat(triggerThresholdSettings[3]) * Constants.VOLTS_TO_MILLIVOLTS), 1);
                advancedSettingsController.setVoltageValue((int)(Float.parseFloat(triggerThresholdSettings[4]) *Constants.VOLTS_TO_MILLIVOLTS), 2);
                advancedSettingsController.setVoltageValue((int)(Float.parseFloat(triggerThresholdSettings[5]) *Constants.VOLTS_TO_MILLIVOLTS), 3);
                // The primary axis is looked up by the custom channel name resolved above, so it
                // follows any renaming.
                newSettings.setPrimaryAxis((short)advancedSettingsController.getChannelIndexByName(channelName));
                newSettings.setPrimaryThreshold(Integer.parseInt(triggerThresholdSettings[1]));

                newSettings.setFluorescenceMultiplier1(Float.parseFloat(triggerThresholdSettings[2]));
                newSettings.setFluorescenceMultiplier2(Float.parseFloat(triggerThresholdSettings[3]));
                newSettings.setFluorescenceMultiplier3(Float.parseFloat(triggerThresholdSettings[4]));
                // Only Gen2 lines carry tokens 6 and 7 for the fourth and fifth multipliers; Gen1
                // lines end before them.
                if (isGen2) {
                    advancedSettingsController.setVoltageValue((int)(Float.parseFloat(triggerThresholdSettings[6]) *Constants.VOLTS_TO_MILLIVOLTS), 4);
                    advancedSettingsController.setVoltageValue((int)(Float.parseFloat(triggerThresholdSettings[7]) *Constants.VOLTS_TO_MILLIVOLTS), 5);
                    newSettings.setFluorescenceMultiplier4(Float.parseFloat(triggerThresholdSettings[6]));
                    newSettings.setFluorescenceMultiplier5(Float.parseFloat(triggerThresholdSettings[7]));
                }
                newSettings.setBackScatterGain(Float.parseFloat(triggerThresholdSettings[5]));
                // High purity mode is always switched off on load.
                newSettings.setHighPurityModeEnabled(false);
                // Pushes the edited settings object back while still holding the monitor.
                hardwareConnectionController.setNewSettings(newSettings);
            }
            boolean isG2GateMissed = false;
            boolean isG1GateMissed = false;
            boolean isSingleCellSettingsVer2Missed = true;
            boolean isUserOverwritePlateSettingValues = true;
            StringBuilder G2Missed = new StringBuilder("");
            StringBuilder G1Missed = new StringBuilder("");

            // Body lines are told apart by their first space-separated token; unknown keywords are
            // skipped without error.
            while (s.hasNextLine()) {
                NanoPlotterPanel np;
                line = s.nextLine();
                String[] splitBody = line.split(" ");
                String gateName = null;
                boolean G2GateNameExists = false;
                boolean G1GateNameExists = false;
                if (splitBody[0].equals("NanoFilter")) {
                    // Each plot gets an empty data set sized to the template's axis count and
                    // lasers, so gates can be drawn before any data is loaded.
                    NanoFCS fcs = new NanoFCS("Empty", templateLaserCombo.getOriginalAxisNames().length, new FCSSetting(), hardwareConnectionController.getRunDataHousing(), templateLaserCombo.getLaser1(), templateLaserCombo.getLaser2());
                    np = NanoPlotterPanel.buildPanelForTemplateReading(nanoGUI.getGalleryUsed(), FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(fcs), line, nanoGUI, appLaserCombo);
                    // Token 9 is the gate count; populateGates then reads that many gates from the
                    // lines that follow, so gate data must come right after its NanoFilter line.
                    String numberOfGatesToLoad = line.split(" ")[9];
                    populateGates(Integer.parseInt(numberOfGatesToLoad), np, np.getNanoFilter(), s);
                    // Tokens 5 to 8 restore the zoom, and token 12 exists only in newer files,
                    // which is why the length check keeps older files loadable.
                    np.getNanoGraph().loadTemplateZoom(Integer.parseInt(splitBody[5]), Integer.parseInt(splitBody[6]), Integer.parseInt(splitBody[7]), Integer.parseInt(splitBody[8]));
                    if (splitBody.length > 12) {
                        np.getNanoGraph().loadTemplateType(splitBody[12]);
                    } //do not break back compatibility
                    nanoGUI.getGalleryUsed().initializeUIPlot(np, true);
                } else if (splitBody[0].equals("BlankPlot")) {
                    NanoFCS nanoFCS = new NanoFCS("Empty", templateLaserCombo.getOriginalAxisNames().length, new FCSSetting(), hardwareConnectionController.getRunDataHousing(), templateLaserCombo.getLaser1(), templateLaserCombo.getLaser2());
                    nanoGUI.getGalleryUsed().initializeUIPlot(NanoPlotterPanel.buildPanelForTemplateReading(nanoGUI.getGalleryUsed(),
                            FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(nanoFCS), line, nanoGUI, appLaserCombo), true);
                    // Selects the blank plot just added, which is the last plot in the gallery.
                    nanoGUI.getGalleryUsed().switchToUIPlot(nanoGUI.getGalleryUsed().getPlots().get(nanoGUI.getGalleryUsed().getPlots().size() - 1));
                } else if (splitBody[0].equals("Include")) {
                    // Include lines link saved gates as nested gates of the plot with the ID in
                    // token 1; saveTemplate writes them after every plot, so all gate names
                    // already exist when they are matched.
                    for (int i = 0; i < nanoGUI.getGalleryUsed().getPlots().size(); i++)
                    {
                        np = nanoGUI.getGalleryUsed().getPlots().get(i);
                        if (np.plotID == Integer.parseInt(splitBody[1])) {
                            for (int k = 2; k < splitBody.length; k++)
                                for (NanoGate g : nanoGUI.getGates())
                                    if (g.getName().equals(splitBody[k])) {
                                        np.getNanoFilter().loadTemplateNestedGate(g);
                                    }
                        }
                    }
                } else if (splitBody[0].equals("Exclude")) {
                    // Files with Exclude lines stop loading here, leaving any plots and settings
                    // already read in place; the selection panel added at the end of the method is
                    // skipped too.
                    nanoGUI.showMessageDialog("Template is old, and had Exclude Gates, please create a new template.");
                    return;
                } else if (splitBody[0].equals("GID")) {
                    // Restores the gallery's gate ID counter as saved.
                    nanoGUI.getGalleryUsed().gateID = Integer.parseInt(splitBody[1]);
                }
                else if (splitBody[0].equals("CollectionCriteria"))
                {
                    CollectionCriteriaPanel_fx_controller collectionCriteriaController = nanoGUI.getCollectionCriteriaPanel_fx_controller();
                    // Boolean.valueOf gives true only for "true" in any case, so a missing or
                    // malformed flag turns the box off.
                    boolean enabled = Boolean.valueOf(splitBody[1]);
                    collectionCriteriaController.setTimeCheckBox(enabled);
                    enabled = Boolean.valueOf(splitBody[2]);
                    collectionCriteriaController.setCountCheckBox(enabled);
                    enabled = Boolean.valueOf(splitBody[3]);
                    collectionCriteriaController.setASortCheckBox(enabled);
                    enabled = Boolean.valueOf(splitBody[4]);
                    collectionCriteriaController.setVolumeCheckBox(enabled);
                    enabled = Boolean.valueOf(splitBody[5]);
                    collectionCriteriaController.setCSortCheckBox(enabled);
                    // Tokens 6 and 7 are minutes and seconds, then events, A sort, volume and C
                    // sort limits; each is parsed as a float string and converted to an integer.
                    collectionCriteriaController.setTimeTextField(UtilityMethods.convertStringFloatToInteger(splitBody[6]), UtilityMethods.convertStringFloatToInteger(splitBody[7]));
                    collectionCriteriaController.setEventsTextField(UtilityMethods.convertStringFloatToInteger(splitBody[8]));
                    collectionCriteriaController.setASortField(UtilityMethods.convertStringFloatToInteger(splitBody[9]));
                    collectionCriteriaController.setvolumeTextField(UtilityMethods.convertStringFloatToInteger(splitBody[10]));
                    collectionCriteriaController.setCSortField(UtilityMethods.convertStringFloatToInteger(splitBody[11]));
                    // Commits the values after all fields are set, so they are applied together.
                    collectionCriteriaController.commitFields();
                }
                else if (splitBody[0].equals(SINGLE_CELL_SETTING_VER2_STR))
                {
                    // Tokens follow the order saveTemplate writes them. In single cell mode a
                    // template of another plate size is refused and the plate in use is kept.
                    int currentPlateSize = singleCellSettings.getSizeOfPlate(), currentEndRow = singleCellSettings.getEndRow(), currentEndColumn = singleCellSettings.getEndCol();
                    // The new size is set before the comparison so it can be shown in the error
                    // message; displayPlateSizeErrorMessage restores it along with the end row and
                    // column.
                    singleCellSettings.setSizeOfPlate(Integer.parseInt(splitBody[5]));
                    if (singleCellSettings.isSingleCellOn() && singleCellSettings.getSizeOfPlate() != currentPlateSize) {
                        displayPlateSizeErrorMessage(singleCellSettings, currentPlateSize, currentEndRow, currentEndColumn);
                        continue;
                    }
                    singleCellSettings.setStartRow(Integer.parseInt(splitBody[1]));
                    singleCellSettings.setStartCol(Integer.parseInt(splitBody[2]));
                    singleCellSettings.setEndRow(Integer.parseInt(splitBody[3]));
                    singleCellSettings.setEndCol(Integer.parseInt(splitBody[4]));
                    singleCellSettings.setCellsPerWell(Short.parseShort(splitBody[6]));
                    singleCellSettings.setPrefillVolumeUL(Double.parseDouble(splitBody[7]));
                    // Picks the speed whose toString equals token 8; an unknown name leaves the
                    // current speed unchanged.
                    for (SingleCellSettings.SingleCellSpeedSettings speed : SingleCellSettings.SingleCellSpeedSettings.values())
                        if (speed.toString().equals(splitBody[8]))
                            singleCellSettings.setSortingSpeed(speed);
                    singleCellSettings.setDebuggingFlag(Boolean.valueOf(splitBody[9]));
                    singleCellSettings.setSingleCellSheathFlowRate(Integer.parseInt(splitBody[10]));
                    singleCellSettings.setDeadVolume(Double.parseDouble(splitBody[11]));
                    singleCellSettings.setDilutionPercent(Double.parseDouble(splitBody[12]));
                    singleCellSettings.setDilutionLength(Integer.parseInt(splitBody[13]));
                    singleCellSettings.setSelectedWellsString(splitBody[14]);
                    singleCellSettings.setPlateAnalysis(Boolean.valueOf(splitBody[15]));
                    // Focusing well and cells per analysis well are there only in plate analysis
                    // mode, so the last two tokens are counted from the end.
                    if (singleCellSettings.getPlateAnalysisMode()) {
                        singleCellSettings.setFocusingWell(splitBody[16]);
                        singleCellSettings.setCellsPerAnalysisWell(Integer.parseInt(splitBody[17]));
                    }
                    // With plate analysis the line has 20 tokens and otherwise 18, so the last two
                    // are always well type and PCR mode.
                    singleCellSettings.setWellType(WellType.valueOf(splitBody[splitBody.length - 2]));
                    singleCellSettings.setPCRDispensingMode(Boolean.valueOf(splitBody[splitBody.length - 1]));
                }
                 else if (splitBody[0].equals("pushGateList") && !singleCellSettings.isSingleCellOn())
                 {
                     // Push gates are loaded only outside single-cell mode, so a template saved in
                     // single-cell mode has no line that fills them.
                     sortingControlsModel.getG2Gates().clear();
                     for (int i = 1; i < splitBody.length; i++) {
                         G2GateNameExists = false;
                         // Each name is matched against all gates loaded so far; unknown names are
                         // collected for the warning shown after the loop.
                         gateName = splitBody[i];
                         for (NanoGate gate : nanoGUI.getGates()) {
                             if (gate.getName().equals(gateName)) {
                                 if (sortingControlsModel.getG2Gates().contains(gate) == false) {//To prevent gates from being added twice
                                     sortingControlsModel.getG2Gates().add(gate);
                                 }
                                 G2GateNameExists = true;
                             }
                         }
                         if (G2GateNameExists == false) {
                             isG2GateMissed = true;
                             G2Missed.append(gateName).append(" ");
                         }
                     }
                     // A new C side selector is built on the freshly filled list, and clearNGS is
                     // given that selector so its display matches the loaded gates.
                     nanoGUI.getSortingControlsController().setG2NGSFX(new NanoSortGateSelectorDialog(nanoGUI,sortingControlsModel.getG3Gates(),nanoGUI.getOverlayGates(), sortingControlsModel.getG2Gates(), sortingControlsModel.getG1Gates(), "C Side", appLaserCombo));
                     nanoGUI.getSortingControlsController().clearNGS(nanoGUI.getSortingControlsController().getG2NGSFX());
                 }
                  else if ((splitBody[0].equals("pullGateList") && !singleCellSettings.isSingleCellOn())
                          || (splitBody[0].equals("SingleCellGates") && singleCellSettings.isSingleCellOn()))
                  {
                      // Single cell mode sorts by the G1 gates, which saveTemplate writes as
                      // SingleCellGates.
                      sortingControlsModel.getG1Gates().clear();
                      // Same matching as for push gates, but into the G1 list; in single-cell mode
                      // this reads the SingleCellGates line and ignores pullGateList.
                      for (int i = 1; i < splitBody.length; i++) {
                          G1GateNameExists = false;
                          gateName = splitBody[i];
                          for (NanoGate gate : nanoGUI.getGates()) {
                              if (gate.getName().equals(gateName)) {
                                  if (sortingControlsModel.getG1Gates().contains(gate) == false) {//To prevent gates from being added twice
                                      sortingControlsModel.getG1Gates().add(gate);
                                  }
                                  G1GateNameExists = true;
                              }
                          }
                          if (G1GateNameExists == false) {
                              isG1GateMissed = true;
                              G1Missed.append(gateName).append(" ");
                          }
                      }
                      // Button set 1 is refreshed only outside single-cell mode, and set 0 always.
                      nanoGUI.getSortingControlsController().updateNGSButtons(0);
                      if (!singleCellSettings.isSingleCellOn())
                          nanoGUI.getSortingControlsController().updateNGSButtons(1);
                      // Builds the A side selector with the G1 list first, mirroring the C side
                      // order above.
                      nanoGUI.getSortingControlsController().setG1NGSFX(new NanoSortGateSelectorDialog(nanoGUI,sortingControlsModel.getG3Gates(), nanoGUI.getOverlayGates(), sortingControlsModel.getG1Gates(), sortingControlsModel.getG2Gates(), "A Side", appLaserCombo));
                      nanoGUI.getSortingControlsController().clearNGS(nanoGUI.getSortingControlsController().getG1NGSFX());
                  }

            }
            if (isG2GateMissed == true || isG1GateMissed == true || isUserOverwritePlateSettingValues == true) {
                String errorString="";
                // Lists missing A gate names from the pull or single-cell list and C gate names
                // from the push list in one warning.
                if ((isG2GateMissed == true || isG1GateMissed == true) ) {
                    errorString = "There was some push or pull gates that don't exist in gate list.";
                    nanoGUI.showWarningDialog(errorString+"\n"+"A Gate : "+G1Missed+"\n"+"C Gate : "+G2Missed);
                }
            }
        }
        // Runs after the scanner closes and is skipped by the early returns; saveTemplate leaves
        // out the last plot, so this re-adds that trailing selection panel.
        nanoGUI.getGalleryUsed().addNewUIPlotter(NanoPlotterPanel.PlotterPanelType.SELECTION_PANEL);
    }
    /**
     * Shows the mismatch to the user and puts back the plate size, end row and end column saved
     * before the template line was read, so the plate in use stays whole.
     */
    private void displayPlateSizeErrorMessage(SingleCellSettings singleCellSettings, int currentPlateSize, int currentEndRow, int currentEndColumn) {
        HelperMethods.getInstance().JFXInformationDialogModal("Error, plate size " + singleCellSettings.getSizeOfPlate() + " in template file doesn't match the current selected template. Please change the current selected plate size or reload a matching template file. ");
        singleCellSettings.setSizeOfPlate(currentPlateSize);
        singleCellSettings.setEndRow(currentEndRow);
        singleCellSettings.setEndCol(currentEndColumn);
        log.error("Plate size in template file doesn't match the current settings.");
    }
    /**
     * Reads numberOfGatesToLoad gates from the shared scanner, each NanoGate constructor consuming
     * its own lines, and registers each gate both globally and on this plot's filter.
     */
    private void populateGates(int numberOfGatesToLoad, NanoPlotterPanel plotter, NanoFilter nanoFilter, Scanner s) {
        NanoGUI nanoGUI = NanoGUIGetter.getInstance().getNanoGUI();
        for(int i = 0; i < numberOfGatesToLoad; i++) {
            NanoGate ng = new NanoGate(s, plotter, nanoFilter);
            // A split leader brings its right and left gates, which are registered right after it
            // in that order.
            if (ng.subGateType == NanoGate.SubGateType.SPLITLEADER) {
                nanoGUI.getGates().add(ng);
                nanoFilter.addGate(ng);
                nanoGUI.getGates().add(ng.rightGate);
                nanoFilter.addGate(ng.rightGate);
                nanoGUI.getGates().add(ng.leftGate);
                nanoFilter.addGate(ng.leftGate);
            } else if(ng.subGateType==NanoGate.SubGateType.QUADLEADER)
            {
                nanoGUI.getGates().add(ng);
                nanoFilter.addGate(ng);
                nanoGUI.getGates().add(ng.upperLeft);
                nanoFilter.addGate(ng.upperLeft);
                nanoGUI.getGates().add(ng.lowerLeft);
                nanoFilter.addGate(ng.lowerLeft);
                nanoGUI.getGates().add(ng.lowerRight);
                nanoFilter.addGate(ng.lowerRight);
                nanoGUI.getGates().add(ng.upperRight);
                nanoFilter.addGate(ng.upperRight);
            } else if (ng.subGateType == NanoGate.SubGateType.NONE) {
                nanoGUI.getGates().add(ng);
                nanoFilter.addGate(ng);
            }
        }
    }
    /**
     * Writes every setting that loadTemplate reads, in the order it expects; a file that cannot be
     * opened shows a message instead of throwing.
     */
    public void saveTemplate(File file, NanoGUI nanoGUI)
    {
        SingleCellSettings singleCellSettings = nanoGUI.getSingleCellSettings();
        int i;
        try {
            AbstractLaserComboTypeParameters currentLaserComboParameters = nanoGUI.getGalleryUsed().getLaserCombo().getCurrentLaserComboParameters();
            // PrintWriter does not throw IOException on writes, so after opening succeeds only the
            // open itself can fail here.
            PrintWriter pw = new PrintWriter(file);
            pw.println("ExampleCorp Template File (Do Not Manually Edit)");
            pw.println("Gain Settings");
            // Only Gen2 combinations write the laser line; without it loadTemplate treats the next
            // line as the trigger line and the file as Gen1.
            if (currentLaserComboParameters.getGeneration() == WolfGeneration.Gen2) {
                pw.println("Gen2 Template File, " + currentLaserComboParameters.getLaser1() + " " + currentLaserComboParameters.getLaser2());
            }
            HardwareConnectionController hardwareConnectionController = nanoGUI.getHardwareConnectionController();
            synchronized (hardwareConnectionController) {
                String channelName = AdvancedSettingsController.getInstance().getTriggerChannelBox();
                String flChannelName = channelName;
                for(AbstractLaserComboTypeParameters.FluorescentParameter parameter: currentLaserComboParameters.getFluorescentParameters()) {
                    // The trigger box shows a custom name, but the file stores the default channel
                    // name so it survives renaming; if no parameter matches, the shown name is
                    // written as is.
                    if (parameter.getCustomName().equals(channelName)) {
                        flChannelName = parameter.getFluorescentChannel().getChannelName();
                    }
                }
                // Field order is channel, threshold, multipliers 1 to 3, back-scatter gain,
                // multipliers 4 to 6, then the laser used, which gives loadTemplate indices 0 to
                // 9.
                String triggerThresholdValues = flChannelName + ", " + AdvancedSettingsController.getInstance().getTriggerThreshold() + ", " + hardwareConnectionController.getSettings().getFluorescenceMultiplier1() + ", " + hardwareConnectionController.getSettings().getFluorescenceMultiplier2() + ", " +
                        hardwareConnectionController.getSettings().getFluorescenceMultiplier3() + ", " + hardwareConnectionController.getSettings().getBackScatterGain() + ", " +
                        hardwareConnectionController.getSettings().getFluorescenceMultiplier4() + ", " + hardwareConnectionController.getSettings().getFluorescenceMultiplier5() + ", " +
                        hardwareConnectionController.getSettings().getFluorescenceMultiplier6() + ", ";
                // Writes the first laser when the laser in use reads "488" and the second
                // otherwise; on load this token decides which laser side the trigger channel
                // belongs to.
                String laserUsed = AdvancedSettingsController.getInstance().getLaserBeingUsed().equals("488") ? String.valueOf(currentLaserComboParameters.getLaser1()) : String.valueOf(currentLaserComboParameters.getLaser2());
                pw.println(triggerThresholdValues + laserUsed);
            }
            pw.print("AxisName ");
            String[] axisNames = currentLaserComboParameters.getCustomGraphAxisLabels();
            for(String s : axisNames) {
                // Spaces become underscores because loadTemplate splits this line on single
                // spaces.
                pw.print(s.replaceAll(" ", "_") + " ");
            }
            pw.println("");
            // Stops one short of the plot count so the trailing selection panel is not saved.
            for(i = 0; i < nanoGUI.getGalleryUsed().getPlots().size() - 1; i++) {
                NanoPlotterPanel np = nanoGUI.getGalleryUsed().getPlots().get(i);
                if (np.getNanoGraph() != null) {
                    // Unnamed plots get a 1-based default, so the third plot becomes "Plot 3"; the
                    // name is then sanitized and kept on the panel.
                    if (np.plotName == null || np.plotName.equals("")) {
                        np.plotName = String.format("Plot %d", i + 1);
                    }
                    np.plotName = HelperMethods.sanitizeTemplateName(np.plotName);
                    np.getNanoFilter().saveSelf(pw, np.plotID, np.plotName, np.getNanoGraph());
                } else if (!np.defaultUIPlotter) {
                    pw.println(String.format("BlankPlot %d", np.getPlotIndex()));
                }
            }
            // Nested gate links are written only after every plot and gate, so on load each name
            // already exists when an Include line refers to it.
            for(i = 0; i < nanoGUI.getGalleryUsed().getPlots().size()-1; i++ ) {//-1 skips the default plotter
                NanoPlotterPanel np = nanoGUI.getGalleryUsed().getPlots().get(i);
                if(np.getNanoGraph() != null)
                    if(!np.getNanoFilter().getIncludeGates().isEmpty())
                        np.getNanoFilter().saveNestedGates(pw, np.plotID);
            }
            // Saves the gate ID counter so that, after loading, it continues from the saved value.
            pw.println("GID " + nanoGUI.getGalleryUsed().gateID);
            CollectionCriteriaPanel_fx_controller collectionCriteriaController = nanoGUI.getCollectionCriteriaPanel_fx_controller();
            pw.print("CollectionCriteria ");
            pw.print(collectionCriteriaController.isTimeCheckBoxChecked() + " ");
            pw.print(collectionCriteriaController.isCountCheckBoxChecked()+ " ");
            pw.print(collectionCriteriaController.isASortCheckBoxChecked()+ " ");
            pw.print(collectionCriteriaController.isVolumeCheckBoxChecked()+ " ");
            pw.print(collectionCriteriaController.isCSortCheckBoxChecked()+ " ");
            pw.print(collectionCriteriaController.getMinutes()+ " ");
            pw.print(collectionCriteriaController.getSeconds()+ " ");
            pw.print(collectionCriteriaController.geteventsTextField()+ " ");
            pw.print(collectionCriteriaController.getASortField()+ " ");
            pw.print(collectionCriteriaController.getvolumeTextField()+ " ");
            pw.println(collectionCriteriaController.getCSortField()+ " ");
            SortingControlsModel sortingControlsModel = nanoGUI.getSortingControlsController().getModel();
            // Single-cell mode writes the plate line and its gates as SingleCellGates; otherwise
            // push and pull lists are written, and loadTemplate applies each only in the matching
            // mode.
            if(singleCellSettings.isSingleCellOn()) {
                pw.print(SINGLE_CELL_SETTING_VER2_STR+" ");
                pw.print(singleCellSettings.getStartRow()+" ");
                pw.print(singleCellSettings.getStartCol()+" ");
                pw.print(singleCellSettings.getEndRow()+" ");
                pw.print(singleCellSettings.getEndCol()+" ");
                // Plate size is token 5, which loadTemplate checks before applying the rest of the
                // line.
                pw.print(singleCellSettings.getSizeOfPlate()+" ");
                pw.print(singleCellSettings.getCellsPerWell()+" ");
                pw.print(singleCellSettings.getPrefillVolume()+" ");
                pw.print(singleCellSettings.getSortingSpeed().toString()+" ");
                pw.print(singleCellSettings.isDebuggingEnabled() +" ");;
                pw.print(singleCellSettings.getSingleCellSheathFlowRate()+" ");
                pw.print(singleCellSettings.getDeadVolume()+" ");
                pw.print(singleCellSettings.getDilutionPercent()+" ");
                pw.print(singleCellSettings.getDilutionLength()+" ");
                pw.print(singleCellSettings.getSelectedWellsString()+" ");
                pw.print(singleCellSettings.getPlateAnalysisMode()+" ");;
                // Focusing well and cells per analysis well appear only in plate analysis mode,
                // which shifts the later tokens; loadTemplate reads those from the end.
                if(singleCellSettings.getPlateAnalysisMode())
                {
                    pw.print(singleCellSettings.getFocusingWell()+" ");
                    pw.print(singleCellSettings.getCellsPerAnalysisWell()+" ");;
                }
                pw.print(singleCellSettings.getWellType().toString()+" ");
                pw.println(singleCellSettings.isPCRDispensingMode()+ " ");
                pw.print("SingleCellGates ");
                // No line break follows, so this gate list is the last line of the file.
                for(NanoGate gate: sortingControlsModel.getG1Gates())
                    pw.print(gate.getSanitizedName() + " ");
            }
            else
            {
                pw.print("pushGateList ");
                // Push gates come from the G2 list and pull gates from the G1 list, matching the
                // lists loadTemplate fills.
                for(NanoGate gate: sortingControlsModel.getG2Gates())
                    pw.print(gate.getSanitizedName()+" ");
                pw.println("");
                pw.print("pullGateList ");
                for(NanoGate gate: sortingControlsModel.getG1Gates())
                    pw.print(gate.getSanitizedName()+" ");
                pw.println("");
            }
            pw.close();
        }
        catch (FileNotFoundException e) {
            UtilityMethods.printStackTrace(e);
            // Reached when the file cannot be created or opened for writing.
            nanoGUI.showMessageDialog("Failed To Save File (Either invalid file permissions, try new location, if failure persists contact support@vendor.example");
        }
    }
    /**
     * Combinations match only when generation and both laser values are all equal.
     */
    private boolean lasersAreCompatible(AbstractLaserComboTypeParameters laserCombo1, AbstractLaserComboTypeParameters laserCombo2) {
        return laserCombo1.getGeneration() == laserCombo2.getGeneration() &&
                laserCombo1.getLaser1() == laserCombo2.getLaser1() &&
                laserCombo1.getLaser2() == laserCombo2.getLaser2();
    }
}
