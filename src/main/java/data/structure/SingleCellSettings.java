package data.structure;

import java.time.Duration;
import java.util.Arrays;

import com.weldezo.cyto.server.common.SortChannel;
import com.weldezo.wolfi.singlecell.singlecell.config.PlateConfigService;
import com.weldezo.wolfi.singlecell.singlecell.model.SingleCellException;
import com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.WellType;
import com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions.WellConfig;

import enums.CartridgeMaterialType;
import enums.SingleCellMode;
import model.N1DeviceSpecification;
import n1.Plate;
import n1.WellGroupType;

/**
 * The settings of a single-cell (N1 plate) run: the plate and its wells, the cells per well, the
 * prefill, the sorting speed and timings, and the N1's hardware specification. One instance lives
 * in NanoGUI for the session; templates save and restore it. Rows and columns are 1-based, end
 * row and end column inclusive. Distances are in mm, volumes in uL, delays in seconds.
 */
public class SingleCellSettings {

    /**
     * How deep the needle dips below the fluid surface of a prefilled well.
     */
    private static final double DIP_BELOW_FLUID_SURFACE_MM = 2.0;

    /**
     * The sorting speeds a single-cell run offers, each with the delay between two dispenses.
     */
    public enum SingleCellSpeedSettings {
        STANDARD("Standard", 1.5);

        private final String text;
        private final double dispensingDelay;

        SingleCellSpeedSettings(String text, double dispensingDelay) {
            this.text = text;
            this.dispensingDelay = dispensingDelay;
        }

        /**
         * The text has no spaces, as templates write it between spaces.
         */
        @Override
        public String toString() {
            return text;
        }
    }

    private int mSizeOfPlate = 96;
    private int mStartRow = 1;
    private int mStartCol = 1;
    private int mEndRow = 8;
    private int mEndCol = 12;
    private WellType mWellType = WellType.FLAT_BOTTOM;
    private WellGroupType[][] mSelectedWells = emptySelection(8, 12);
    private String mSelectedWellsString = "";
    private String mFocusingWell = "";
    private String mSelectablePlateName;
    private boolean mPlateAnalysis;
    private short mCellsPerWell = 1;
    private int mCellsPerAnalysisWell = 10;
    private double mPrefillVolume;
    private double mPlateZOffset;
    private Plate mPlate;
    private N1DeviceSpecification mN1HardwareSpec = new N1DeviceSpecification();

    private boolean mSingleCellOn;
    private SingleCellMode mSingleCellMode = SingleCellMode.NORMAL;
    private boolean mDebugging;
    private boolean mTemplateLoaded;
    private boolean mPCRDispensingMode;
    private boolean mPCRDispensingAvailable;
    private boolean mVolumeOverride;

    private SingleCellSpeedSettings mSortingSpeed = SingleCellSpeedSettings.STANDARD;
    private double mDispensingDelay = SingleCellSpeedSettings.STANDARD.dispensingDelay;
    private int mSingleCellSheathFlowRate = 160;
    private double mDeadVolume;
    private double mDilutionPercent = 0.5;
    private int mDilutionLength = 10;
    private double mPhaseDelayChA;
    private double mPhaseDelayChC;
    private Duration mSlugBufferPreSortStd = Duration.ofMillis(1000);
    private Duration mSlugBufferPostSortStd = Duration.ofMillis(1000);
    private Duration mTransitTimeA = Duration.ofMillis(10 * 1000);
    private Duration mTransitTimeC = Duration.ofMillis(11 * 1000);
    private Duration mMaxSlugDuration = Duration.ofMillis(30 * 1000);
    private SortChannel mSortChannel = SortChannel.BOTH;

    private static WellGroupType[][] emptySelection(int rows, int cols) {
        WellGroupType[][] wells = new WellGroupType[rows][cols];
        for (WellGroupType[] row : wells) {
            Arrays.fill(row, WellGroupType.NONE);
        }
        return wells;
    }

    /**
     * Forgets the plate selection of the last run (wells, focusing wells, plate type); the
     * hardware specification and the sorting parameters stay.
     */
    public void clearSettings() {
        mSelectedWells = emptySelection(mEndRow, mEndCol);
        mSelectedWellsString = "";
        mFocusingWell = "";
        mSelectablePlateName = null;
        mPlateAnalysis = false;
        mPCRDispensingMode = false;
        mTemplateLoaded = false;
    }

    // ---- plate and wells

    public int getSizeOfPlate() {
        return mSizeOfPlate;
    }

    public void setSizeOfPlate(int size) {
        mSizeOfPlate = size;
    }

    public int getStartRow() {
        return mStartRow;
    }

    public void setStartRow(int row) {
        mStartRow = row;
    }

    public int getStartCol() {
        return mStartCol;
    }

    public void setStartCol(int col) {
        mStartCol = col;
    }

    public int getEndRow() {
        return mEndRow;
    }

    public void setEndRow(int row) {
        mEndRow = row;
    }

    public int getEndCol() {
        return mEndCol;
    }

    public void setEndCol(int col) {
        mEndCol = col;
    }

    public WellType getWellType() {
        return mWellType;
    }

    public void setWellType(WellType wellType) {
        mWellType = wellType;
    }

    /**
     * Indexed [row][col] from 0; the array is kept, not copied.
     */
    public WellGroupType[][] getSelectedWells() {
        return mSelectedWells;
    }

    public void setSelectedWells(WellGroupType[][] wells) {
        mSelectedWells = wells;
    }

    public String getSelectedWellsString() {
        return mSelectedWellsString;
    }

    public void setSelectedWellsString(String val) {
        mSelectedWellsString = val;
    }

    public String getFocusingWell() {
        return mFocusingWell;
    }

    public void setFocusingWell(String val) {
        mFocusingWell = val;
    }

    /**
     * @return the name of the plate specification file chosen, null before one is chosen
     */
    public String getSelectablePlateName() {
        return mSelectablePlateName;
    }

    public void setSelectablePlateName(String selectablePlateName) {
        mSelectablePlateName = selectablePlateName;
    }

    public boolean getPlateAnalysisMode() {
        return mPlateAnalysis;
    }

    public void setPlateAnalysis(boolean rb) {
        mPlateAnalysis = rb;
    }

    public short getCellsPerWell() {
        return mCellsPerWell;
    }

    public void setCellsPerWell(short cellsPerWell) {
        mCellsPerWell = cellsPerWell;
    }

    public int getCellsPerAnalysisWell() {
        return mCellsPerAnalysisWell;
    }

    public void setCellsPerAnalysisWell(int cellsPerAnalysisWell) {
        mCellsPerAnalysisWell = cellsPerAnalysisWell;
    }

    public double getPrefillVolume() {
        return mPrefillVolume;
    }

    public void setPrefillVolumeUL(double prefillVolume) {
        mPrefillVolume = prefillVolume;
    }

    /**
     * @return how much higher than the calibrated plate the plate's surface sits
     */
    public double getPlateZOffset() {
        return mPlateZOffset;
    }

    public void setPlateZOffset(double offset) {
        mPlateZOffset = offset;
    }

    public Plate getPlate() {
        return mPlate;
    }

    public void setPlate(Plate pv) {
        mPlate = pv;
    }

    /**
     * Wells of a 96 plate sit 9 mm apart.
     */
    public double get96WellPlatePitch() {
        return PlateConfigService.X_PITCH_96;
    }

    /**
     * Wells of a 384 plate sit 4.5 mm apart.
     */
    public double get384WellPlatePitch() {
        return PlateConfigService.X_PITCH_384;
    }

    /**
     * @return the geometry of the wells of the chosen plate size and well type, null for a pairing
     *         no plate has
     */
    private WellConfig getWellConfig() {
        try {
            return PlateConfigService.buildPlate(mSizeOfPlate, mWellType, 0, 0).getWellConfig();
        } catch (SingleCellException | RuntimeException e) {
            return null;
        }
    }

    /**
     * @return the height above the well bottom that the given prefill volume fills to
     */
    public double getPlateCalculatedPrefillHeight(double prefillVolume) {
        WellConfig wellConfig = getWellConfig();
        return wellConfig == null ? 0 : wellConfig.calcFluidZLevelFromBottom(prefillVolume);
    }

    /**
     * @return the volume a well holds on top of the prefill
     */
    public double getRemainingWellVolume() {
        WellConfig wellConfig = getWellConfig();
        return wellConfig == null ? 0 : wellConfig.getMaxWellVolumeUL() - mPrefillVolume;
    }

    // ---- N1 dip depths (Z grows downwards)

    public N1DeviceSpecification getN1HardwareSpec() {
        return mN1HardwareSpec;
    }

    public void setN1HardwareSpec(N1DeviceSpecification spec) {
        mN1HardwareSpec = spec;
    }

    /**
     * @return the lowest Z the needle may reach over this plate
     */
    public double getAbsoluteDipDepth() {
        return mN1HardwareSpec.getAbsoluteDipDepth() - mPlateZOffset;
    }

    /**
     * @return the Z of the well bottom of this plate
     */
    public double getRawDipHeight() {
        return mN1HardwareSpec.getMechDipLength() - mPlateZOffset;
    }

    /**
     * @return the Z at which the needle is just below the surface of the prefill, never below the
     *         well bottom
     */
    public double getCalculatedDipDepth() {
        double fillHeight = getPlateCalculatedPrefillHeight(mPrefillVolume);
        return Math.min(getRawDipHeight(), getRawDipHeight() - fillHeight + DIP_BELOW_FLUID_SURFACE_MM);
    }

    // ---- modes

    public boolean isSingleCellOn() {
        return mSingleCellOn;
    }

    public void setSingleCellOn(boolean on) {
        mSingleCellOn = on;
    }

    public SingleCellMode getSingleCellMode() {
        return mSingleCellMode;
    }

    public void setSingleCellMode(SingleCellMode mode) {
        mSingleCellMode = mode;
    }

    public boolean isDebuggingEnabled() {
        return mDebugging;
    }

    public void setDebuggingFlag(boolean debugging) {
        mDebugging = debugging;
    }

    public void setTemplateLoaded(boolean templateLoaded) {
        mTemplateLoaded = templateLoaded;
    }

    /**
     * Sidewall dispensing into PCR plates.
     */
    public boolean isPCRDispensingMode() {
        return mPCRDispensingMode;
    }

    public void setPCRDispensingMode(boolean PCRDispensingMode) {
        mPCRDispensingMode = PCRDispensingMode;
    }

    public boolean isPCRDispensingAvailable() {
        return mPCRDispensingAvailable;
    }

    public void setPCRDispensingAvailable(boolean PCRDispensingAvailable) {
        mPCRDispensingAvailable = PCRDispensingAvailable;
    }

    public void setVolumeOverride(boolean volumeOverrideFlag) {
        mVolumeOverride = volumeOverrideFlag;
    }

    // ---- sorting speed and timing

    public SingleCellSpeedSettings getSortingSpeed() {
        return mSortingSpeed;
    }

    public void setSortingSpeed(SingleCellSpeedSettings val) {
        mSortingSpeed = val;
    }

    /**
     * Sets the speed and the dispensing delay that goes with it.
     */
    public void setSortingSpeedAndDelay(SingleCellSpeedSettings speed) {
        mSortingSpeed = speed;
        mDispensingDelay = speed.dispensingDelay;
    }

    /**
     * Sets the speed and its dispensing delay for the cartridge material and plate size of the
     * run. The speeds offered have one delay for every material and plate size.
     */
    public void setSortingSpeedAndDelay(SingleCellSpeedSettings speed, CartridgeMaterialType material, int droplets) {
        setSortingSpeedAndDelay(speed);
    }

    public double getDispensingDelay() {
        return mDispensingDelay;
    }

    public void setDispensingDelay(double delay) {
        mDispensingDelay = delay;
    }

    /**
     * @return the sheath pump rate of single-cell runs, uL/min
     */
    public int getSingleCellSheathFlowRate() {
        return mSingleCellSheathFlowRate;
    }

    public void setSingleCellSheathFlowRate(int flowRate) {
        mSingleCellSheathFlowRate = flowRate;
    }

    public double getDeadVolume() {
        return mDeadVolume;
    }

    public void setDeadVolume(double deadVolume) {
        mDeadVolume = deadVolume;
    }

    /**
     * @return the fraction of drops expected to hold a target cell in the dilution test
     */
    public double getDilutionPercent() {
        return mDilutionPercent;
    }

    public void setDilutionPercent(double percent) {
        mDilutionPercent = percent;
    }

    /**
     * @return how long the dilution test samples, in seconds
     */
    public int getDilutionLength() {
        return mDilutionLength;
    }

    public void setDilutionLength(int length) {
        mDilutionLength = length;
    }

    public void setPhaseDelayChA(double chADelay) {
        mPhaseDelayChA = chADelay;
    }

    public void setPhaseDelayChC(double chCDelay) {
        mPhaseDelayChC = chCDelay;
    }

    public Duration getSlugBufferPreSortStd() {
        return mSlugBufferPreSortStd;
    }

    public void setSlugBufferPreSortStd(Duration val) {
        mSlugBufferPreSortStd = val;
    }

    public Duration getSlugBufferPostSortStd() {
        return mSlugBufferPostSortStd;
    }

    public void setSlugBufferPostSortStd(Duration val) {
        mSlugBufferPostSortStd = val;
    }

    public Duration getTransitTimeA() {
        return mTransitTimeA;
    }

    public void setTransitTimeA(Duration val) {
        mTransitTimeA = val;
    }

    public Duration getTransitTimeC() {
        return mTransitTimeC;
    }

    public void setTransitTimeC(Duration val) {
        mTransitTimeC = val;
    }

    public Duration getMaxSlugDuration() {
        return mMaxSlugDuration;
    }

    public void setMaxSlugDuration(Duration val) {
        mMaxSlugDuration = val;
    }

    public SortChannel getSortChannel() {
        return mSortChannel;
    }

    public void setSortChannel(SortChannel val) {
        mSortChannel = val;
    }
}
