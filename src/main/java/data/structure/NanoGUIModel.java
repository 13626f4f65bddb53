/*
 * Holds miscellaneous GUI settings and run state in two tiers. Static fields are shared across the
 * whole process (workflow status, debug, shutdown, flash, report, trigger and display flags) and
 * are reached through static accessors. Per-instance fields hold one model's counts, volumes,
 * cartridge data and option objects, reached through instance getters and setters. The only value
 * this class stores itself is the internal-mode flag, kept in a user Preferences node named after
 * the class; every other value lives in memory and starts from its field default on each launch.
 * setManualCompensation is the one setter that also reaches into the GUI, by toggling the
 * compensation menu.
 */
package data.structure;

import enums.PointScale;
import enums.WorkflowStatus;

import gui_controller.ApplicationMenuBarController;

import java.util.prefs.Preferences;

import model.CartridgeTrackingInformationModel;

/**
 * This will contain all the little settings for the nanoGUI that do not deserve their own class.
 */
public class NanoGUIModel
{
  /**
   * User-level preferences node keyed by the fully qualified class name, so the stored flag
   * survives restarts and is kept separately for each OS user.
   */
  private static final Preferences PREFERENCES = Preferences.userRoot().node(NanoGUIModel.class.getName());
  private static final String INTERNAL_VERSION_PREFERENCE_STR = "internalMode";
  /**
   * Public, and also exposed through static setters. setWolfStatus never updates this field, so a
   * caller that wants the prior status kept must copy getWolfStatus() here before changing the
   * status.
   */
  public static WorkflowStatus wolfPreviousStatus = WorkflowStatus.IDLE;
  public static WorkflowStatus wolfStatus = WorkflowStatus.IDLE;

  private static boolean debug = false;
  /**
   * Volatile so that a flag set on one thread is seen at once by readers on other threads, without
   * locking.
   */
  private static volatile boolean unsafeShutdown = false;
  public static boolean flashModeEnabled;
  private static boolean isCreatingPdfReport;

  /**
   * Both start at -1 and have no accessors here, so only code in the same package reads or writes
   * them, and it does so directly.
   */
  double sheathValue = -1;
  double sampleValue = -1;
  private int aSortCountOriginal, cSortCountOriginal;
  private long runFor, timeOffset;
  private int runVolume;
  private double startingRunVolume;
  private int overflowTracker;
  private int sheathOverflowTracker;
  private int previousCounts;
  private int totalCellCountRequired;
  /**
   * Public and volatile, so it can be read or written directly as well as through
   * isWasteContainerDumped and its setter, and writes are visible across threads.
   */
  public volatile boolean wasteContainerDumped;
  private boolean cartridgeDecayTracker;
  private boolean coloringDeterminationOn;

  /**
   * Null until setCartridgeId is called.
   */
  String cartridgeId;

  // Save the trigger status between runs
  public static volatile boolean aTriggerCheckBoxUsedThisRun = false;
  public static volatile boolean cTriggerCheckBoxUsedThisRun = false;
  public static boolean justFinished = false;

  /**
   * Starts at NONE on every launch, because it is not stored in preferences.
   */
  private static PointScale pointScaleSettings = PointScale.NONE;
  /**
   * Color points to display.
   */
  private static volatile int pointsToDisplay = 100000;
  private boolean isExporting;
  private boolean isManualCompensation;
  /**
   * The constructor leaves this null, so getCustomerModuleSettings returns null until the setter
   * supplies an object.
   */
  private CustomerModuleSettings customerModuleSettings;

  /**
   * The last two arguments are computed: (int) Math.pow(2, 15) is 32768 and (int) Math.pow(2, 23)
   * is 8388608. Both powers are exact in a double, so the int cast drops nothing. Each instance
   * gets its own object until setCalibrationOptions replaces it.
   */
  private CalibrationOptions  calibrationOptions = new CalibrationOptions(5, 95, 10, "FL-1", (int) Math.pow(2, 15), (int) Math.pow(2, 23));

  private CVOptimizationSettings cVOptimizationSettings;
  /**
   * Built from the literal text "NULL", not a null reference, so the getter returns an object
   * until the setter is passed something else.
   */
  public CartridgeTrackingInformationModel cartridgeTrackingInformationModel = new CartridgeTrackingInformationModel("NULL");


  /**
   * Gives each instance its own CVOptimizationSettings; the two boolean assignments only restate
   * the field defaults of false.
   */
  public NanoGUIModel()
  {
    cVOptimizationSettings = new CVOptimizationSettings();
    coloringDeterminationOn = false;
    cartridgeDecayTracker = false;
  }

  public static boolean isFlashModeEnabled()
  {
    return flashModeEnabled;
  }

  public static void setFlashModeEnabled(boolean flashModeEnabled)
  {
    NanoGUIModel.flashModeEnabled = flashModeEnabled;
  }

  public static void setIsCreatingPdfReport(boolean isCreatingPdfReport)
  {
    NanoGUIModel.isCreatingPdfReport = isCreatingPdfReport;
  }

  public static boolean isCreatingPdfReport()
  {
    return isCreatingPdfReport;
  }

  public int getASortCountOriginal()
  {
    return aSortCountOriginal;
  }

  public void setASortCountOriginal(int aSortCountOriginal)
  {
    this.aSortCountOriginal = aSortCountOriginal;
  }

  public int getCSortCountOriginal()
  {
    return cSortCountOriginal;
  }

  public void setCSortCountOriginal(int cSortCountOriginal)
  {
    this.cSortCountOriginal = cSortCountOriginal;
  }

  public long getRunFor()
  {
    return runFor;
  }

  public void setRunFor(long runFor)
  {
    this.runFor = runFor;
  }

  public long getTimeOffset()
  {
    return timeOffset;
  }

  public void setTimeOffset(long timeOffset)
  {
    this.timeOffset = timeOffset;
  }

  public int getRunVolume()
  {
    return runVolume;
  }

  public void setRunVolume(int runVolume)
  {
    this.runVolume = runVolume;
  }

  public double getStartingRunVolume()
  {
    return startingRunVolume;
  }

  public void setStartingRunVolume(double startingRunVolume)
  {
    this.startingRunVolume = startingRunVolume;
  }

  public int getOverflowTracker()
  {
    return overflowTracker;
  }

  public void setOverflowTracker(int overflowTracker)
  {
    this.overflowTracker = overflowTracker;
  }

  public int getSheathOverflowTracker()
  {
    return sheathOverflowTracker;
  }

  public void setSheathOverflowTracker(int sheathOverflowTracker)
  {
    this.sheathOverflowTracker = sheathOverflowTracker;
  }

  public int getPreviousCounts()
  {
    return previousCounts;
  }

  public void setPreviousCounts(int previousCounts)
  {
    this.previousCounts = previousCounts;
  }

  public int getTotalCellCountRequired()
  {
    return totalCellCountRequired;
  }

  public void setTotalCellCountRequired(int totalCellCountRequired)
  {
    this.totalCellCountRequired = totalCellCountRequired;
  }

  public boolean isWasteContainerDumped()
  {
    return wasteContainerDumped;
  }

  public void setWasteContainerDumped(boolean wasteContainerDumped)
  {
    this.wasteContainerDumped = wasteContainerDumped;
  }

  public String getCartridgeId()
  {
    return cartridgeId;
  }

  public void setCartridgeId(String cartridgeId)
  {
    this.cartridgeId = cartridgeId;
  }

  public boolean isCartridgeDecayTracker()
  {
    return cartridgeDecayTracker;
  }

  public void setCartridgeDecayTracker(boolean cartridgeDecayTracker)
  {
    this.cartridgeDecayTracker = cartridgeDecayTracker;
  }

  public boolean getIsExporting()
  {
    return isExporting;
  }

  public void setIsExporting(boolean exporting)
  {
    isExporting = exporting;
  }

  public boolean isManualCompensation()
  {
    return isManualCompensation;
  }

  public boolean isColoringDeterminationOn()
  {
    return coloringDeterminationOn;
  }

  public void setColoringDeterminationOn(boolean coloringDetermination)
  {
    coloringDeterminationOn = coloringDetermination;
  }

  public void setManualCompensation(boolean isManualCompensation)
  {
    this.isManualCompensation = isManualCompensation;
    // Keeps the menu in the opposite state to the flag: turning manual compensation on makes the
    // compensation menu unclickable, and turning it off makes it clickable again. The call has no
    // guard, so ApplicationMenuBarController.getInstance() must be usable whenever this setter
    // runs.
    ApplicationMenuBarController.getInstance().setIsCompensationMenuClickable(!isManualCompensation);
  }

  public CustomerModuleSettings getCustomerModuleSettings()
  {
    return customerModuleSettings;
  }

  public void setCustomerModuleSettings(CustomerModuleSettings customerModuleSettings)
  {
    this.customerModuleSettings = customerModuleSettings;
  }

  public CalibrationOptions getCalibrationOptions()
  {
    return calibrationOptions;
  }

  public void setCalibrationOptions(CalibrationOptions calibrationOptions)
  {
    this.calibrationOptions = calibrationOptions;
  }

  public static WorkflowStatus getWolfPreviousStatus()
  {
    return wolfPreviousStatus;
  }

  public static void setWolfPreviousStatus(WorkflowStatus previousStatus)
  {
    wolfPreviousStatus = previousStatus;
  }

  public static WorkflowStatus getWolfStatus()
  {
    return wolfStatus;
  }

  public static void setWolfStatus(WorkflowStatus status)
  {
    wolfStatus = status;
  }

  public static boolean isJustFinished()
  {
    return justFinished;
  }

  public static void setJustFinished(boolean justFinished)
  {
    NanoGUIModel.justFinished = justFinished;
  }

  /**
   * Reads the stored value on every call rather than caching it, and returns false when nothing
   * has ever been stored for this user.
   */
  public static boolean isInternalVersion()
  {
    return PREFERENCES.getBoolean(INTERNAL_VERSION_PREFERENCE_STR, false);
  }

  public static void setInternalVersion(boolean isInternalVersion)
  {
    // The value goes to the preferences node, so it carries into later launches; the Preferences
    // API may write the change to its backing store asynchronously.
    PREFERENCES.putBoolean(INTERNAL_VERSION_PREFERENCE_STR, isInternalVersion);
  }

  public static boolean isUnsafeShutdownOccurred()
  {
    return unsafeShutdown;
  }

  public static void setUnsafeShutdown(boolean unsafeShutdown)
  {
    NanoGUIModel.unsafeShutdown = unsafeShutdown;
  }

  public static boolean isDebug()
  {
    return debug;
  }

  public static void setDebug(boolean debug)
  {
    NanoGUIModel.debug = debug;
  }

  public static int getPointsToDisplay()
  {
    return pointsToDisplay;
  }

  public static void setPointsToDisplay(int pointsToDisplay)
  {
    NanoGUIModel.pointsToDisplay = pointsToDisplay;
  }

  public static PointScale getPointScaleSettings()
  {
    return pointScaleSettings;
  }

  public static void setPointScaleSettings(PointScale pointScaleSettings)
  {
    NanoGUIModel.pointScaleSettings = pointScaleSettings;
  }

  public CVOptimizationSettings getCVOptimizationSettings()
  {
    return cVOptimizationSettings;
  }

  /**
   * Replaces the object the constructor created; passing null makes getCVOptimizationSettings
   * return null.
   */
  public void setCVOptimizationSettings(CVOptimizationSettings aCVOptimizationSettings)
  {
    cVOptimizationSettings = aCVOptimizationSettings;
  }

  public CartridgeTrackingInformationModel getCartridgeTrackingInformationModel()
  {
    return cartridgeTrackingInformationModel;
  }

  public void setCartridgeTrackingInformationModel(CartridgeTrackingInformationModel cartridgeTracker)
  {
    cartridgeTrackingInformationModel = cartridgeTracker;
  }

}
