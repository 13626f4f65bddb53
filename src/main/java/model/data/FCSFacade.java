/*
 * Wraps one NanoFCS and presents its events, parameter metadata, channel names, trigger counts and
 * single-cell well data through IFCSFacade. Parameter types are rebuilt on each call from three
 * sources: the laser combo's original axis names, its valid padded indices and the FCS settings.
 * The naming methods read and write the NanoFCS's name, analyte and tag arrays, which are indexed
 * by padded parameter index. Events are read through EventDataIterator: check hasNext, call
 * becomeNext, then read values. Apart from the wrapped NanoFCS, the only state the facade holds is
 * the selected cell.
 */
package model.data;

import compensation.alg.CompensationMatrixInfo;

import controller.wolf.CSVReaderException;
import controller.wolf.SingleCellCSVReader;
import controller.wolf.SingleCellCSVWell;

import data.structure.CollectionStatsModel;

import enums.SingleCellMode;

import graphing.FCSSetting;
import graphing.FCSSettings;
import graphing.ModifiedPoint;

import gui.FCSRange;
import gui.NanoGUIGetter;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import model.CompensationParameterType;
import model.FluorescentChannel;
import model.WolfGeneration;
import model.data.AbstractLaserComboTypeParameters.FluorescentParameter;
import model.data.sortedWellData.preSlug.SingleCellDataAggregator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.Constants;

public class FCSFacade implements IFCSFacade {

    private static final Logger log = LogManager.getLogger(FCSFacade.class);

    /**
     * Original axis name that marks the per-event determination column read by the A and C trigger
     * counts.
     */
    private static final String DETERMINATION_PARAMETER_NAME = "Determination";
    private NanoFCS nanoFCS;
    /**
     * Point stored by setCellSelected; null until one is set, and never derived from the event
     * data here.
     */
    private ModifiedPoint cellSelected = null;

    /**
     * Lazily created singleton; FCSFacade's constructor is private, so facades are built through
     * buildFCSFacade.
     */
    public static class FCSFacadeFactory {
        private static FCSFacadeFactory _instance = null;

        public static FCSFacadeFactory getInstance() {
            if (_instance == null) {
                _instance = new FCSFacadeFactory();
            }
            return _instance;
        }

        private FCSFacadeFactory() {
            // private constructor for singleton pattern
        }

        /**
         * A null NanoFCS yields the shared NullFCSFacade instance instead of a facade, so callers
         * get an object rather than null.
         */
        public IFCSFacade buildFCSFacade(final NanoFCS fcs) {
            if (fcs != null) {
                return new FCSFacade(fcs);
            }
            return NullFCSFacade.NULL_INSTANCE;
        }
    }

    /**
     * Walks the NanoFCS's ModifiedPoints one at a time: call hasNext, then becomeNext to load a
     * point, then read it with getValue or getUnpaddedData. Reading before the first becomeNext
     * finds no data loaded.
     */
    public final class EventDataIterator implements DataAwareIteratorInterface {
        private Iterator<ModifiedPoint> iterator;

        private int totalEventCount;
        private int[] paddedData;
        /**
         * Scratch buffer for unpadData, cleared at the start of every call.
         */
        private LinkedList<Integer> unpaddedData = new LinkedList<>();
        private ModifiedPoint currentPoint;

        /**
         * Iterates every event in the list returned by getData; the total is fixed when the
         * iterator is created.
         */
        private EventDataIterator() {
            final ArrayList<ModifiedPoint> data = nanoFCS.getData();
            totalEventCount = data.size();
            iterator = data.iterator();
        }

        /**
         * Iterates only the newest numDataPoints events, taken straight from the live data list.
         * With 1000 events and numDataPoints 100, the list iterator starts at index 900 and the
         * total is 100. If numDataPoints is at least the size, all events are covered.
         */
        private EventDataIterator(int numDataPoints) {
            final ArrayList<ModifiedPoint> dataReference = nanoFCS.getDataByReference();
            final int originalSize = dataReference.size();
            iterator = originalSize > numDataPoints ? dataReference.listIterator(originalSize - numDataPoints) : dataReference.iterator();
            totalEventCount = originalSize > numDataPoints ? numDataPoints : originalSize;
        }

        @Override
        public int[] getUnpaddedData() {
            return unpadData();
        }

        @Override
        public int getValue(final ParameterType parameterType) {
            // The padded index addresses the full ps array, which includes positions that are not
            // valid parameters for the laser combo.
            return paddedData[parameterType.getPaddedIndex()];
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public void becomeNext() {
            // Sets both the current point and its raw value array, which getValue and
            // getUnpaddedData then read.
            currentPoint = iterator.next();
            paddedData = currentPoint.ps;
        }

        @Override
        public int getTotalNumberOfEvents() {
            return totalEventCount;
        }

        @Override
        public ModifiedPoint getModifiedPoint() {
            return currentPoint;
        }

        /**
         * Keeps only the values at the laser combo's valid parameter indices, in their listed
         * order. For example, valid indices {0, 2, 5} turn ps into a three-element array of ps[0],
         * ps[2] and ps[5]. A new array is returned on each call.
         */
        private int[] unpadData() {
            unpaddedData.clear();
            final int[] paddedParameterIndex = getLaserCombo().getValidParameterIndices();
            for (final int paddedIndex : paddedParameterIndex) {
                unpaddedData.add(paddedData[paddedIndex]);
            }
            return unpaddedData.stream().mapToInt(i -> i).toArray();
        }

    }

    private FCSFacade(final NanoFCS nanoFCS) {
        this.nanoFCS = nanoFCS;
    }

    /**
     * Builds one ParameterType per valid padded index, in ascending axis order, each carrying that
     * index, its FCS setting and its height/area kind.
     */
    @Override
    public ParameterType[] getParameterTypes() {
        final List<ParameterType> parameterTypes = new ArrayList<>();
        final FCSSettings fcsSetting = nanoFCS.getSettings();
        final AbstractLaserComboTypeParameters laserComboTypes = getLaserCombo();
        final String[] originalParameterNames = laserComboTypes.getOriginalAxisNames();
        final int[] validParameterIndexes = laserComboTypes.getValidParameterIndices();
        ParameterType parameter = null;
        final List<Integer> validParameterIndexAsList = Arrays.stream(validParameterIndexes).boxed().collect(Collectors.toList());
        final String[] customNames = nanoFCS.getNames();
        final String[] customAnalytes = nanoFCS.getAnalyteNames();
        final String[] customTags = nanoFCS.getTagNames();

        for (int i = 0; i < originalParameterNames.length; i++) {
            // i is both the position in the axis names and the padded index, so skipped invalid
            // indices leave gaps that getPaddedIndex keeps.
            if (validParameterIndexAsList.contains(i)) {
                final String originalParameterName = originalParameterNames[i];
                // An axis counts as fluorescent when its name contains the default name of a
                // fluorescent parameter of the laser combo; the first match in that array wins.
                final Optional<FluorescentParameter> matchingfluorescentParameter = Arrays.stream(laserComboTypes.getFluorescentParameters())
                        .filter(flp -> originalParameterName.contains(flp.getDefaultName())).findFirst();
                final FluorescentParameter fluorescentParameter = buildFluorescentParameter(customNames, customAnalytes, customTags, i, originalParameterName, matchingfluorescentParameter);
                final boolean isFluorescent = matchingfluorescentParameter.isPresent();
                final ParameterHeightAreaProperty heightAreaProperty;
                // Suffix test, with height checked before area; a name matching neither suffix
                // gets NONE.
                if (originalParameterNames[i].endsWith(ParameterHeightAreaProperty.HEIGHT.getSuffix())) {
                    heightAreaProperty = ParameterHeightAreaProperty.HEIGHT;
                } else if (originalParameterNames[i].endsWith(ParameterHeightAreaProperty.AREA.getSuffix())) {
                    heightAreaProperty = ParameterHeightAreaProperty.AREA;
                } else {
                    heightAreaProperty = ParameterHeightAreaProperty.NONE;
                }

                // The third argument is ignored by buildParameter; the settings come from the FCS
                // setting at the same index i.
                parameter = buildParameter(fcsSetting.settings[i], originalParameterName, 0, isFluorescent, heightAreaProperty, i, fluorescentParameter);
                parameterTypes.add(parameter);
            }
        }
        return parameterTypes.toArray(new ParameterType[0]);
    }

    /**
     * For a fluorescent axis, uses the custom name at the same index if one is set, paired with
     * its analyte and tag, or empty strings where those are absent. Without a custom name, the
     * original axis name is used with an empty tag and analyte. Every non-fluorescent axis gets
     * the shared NONFLOURESCENT_PARAMETER constant.
     */
    private FluorescentParameter buildFluorescentParameter(final String[] customNames, final String[] customAnalytes, final String[] customTags, final int parameterNameIndex, final String originalParameterName,
            final Optional<FluorescentParameter> matchingFluorescentParameter) {
        final FluorescentParameter fluorescentParameter;
        if (matchingFluorescentParameter.isPresent()) {
            if (customNames != null && customNames[parameterNameIndex] != null) {
                String analyte = "";
                if (customAnalytes != null && customAnalytes[parameterNameIndex] != null) {
                    analyte = customAnalytes[parameterNameIndex];
                }
                String tag = "";
                if (customTags != null && customTags[parameterNameIndex] != null) {
                    tag = customTags[parameterNameIndex];
                }
                FluorescentNameSetting fns = new FluorescentNameSetting(customNames[parameterNameIndex], tag, analyte);
                fluorescentParameter = cloneFluorescentTypeWithRename(fns, matchingFluorescentParameter);
            } else {
                FluorescentNameSetting fns = new FluorescentNameSetting(originalParameterName, "", "");
                fluorescentParameter = cloneFluorescentTypeWithRename(fns, matchingFluorescentParameter);

            }
        } else {
            fluorescentParameter = AbstractLaserComboTypeParameters.NONFLOURESCENT_PARAMETER;
        }
        return fluorescentParameter;
    }

    /**
     * Drops the last two characters of the custom name (a name ending in -H loses that ending) and
     * writes the shortened name back into fns before cloning. The name needs at least two
     * characters, and the Optional must hold a value for get to succeed.
     */
    @Override
    public FluorescentParameter cloneFluorescentTypeWithRename(final FluorescentNameSetting fns,
            final Optional<FluorescentParameter> matchingfluorescentParameter) {
        final String customName = fns.getCustomName();
        final String trimmedCustomName = customName.substring(0, customName.length() - 2);
        fns.setCustomName(trimmedCustomName);
        final FluorescentParameter originalFluorescent = matchingfluorescentParameter.get();

        return originalFluorescent.cloneWithRename(fns);
    }

    /**
     * Returns parameter types in the order of the laser combo's compensation types, matching each
     * FCS index to a padded index. A compensation type with no matching valid parameter makes get
     * throw NoSuchElementException.
     */
    @Override
    public ParameterType[] getOrderedCompensationParameterTypes() {
        final CompensationParameterType[] channelMatrixParameterTypes = getLaserCombo().getCompensationParameterTypes();
        final ParameterType[] allParameterTypes = getParameterTypes();
        final ArrayList<ParameterType> compensationList = new ArrayList<>();
        for (final CompensationParameterType compensationParameterType : channelMatrixParameterTypes) {
            final Optional<ParameterType> matchingParameterType = Stream.of(allParameterTypes).filter(pt -> pt.getPaddedIndex() == compensationParameterType.getFCSIndex()).findFirst();
            compensationList.add(matchingParameterType.get());
        }
        return compensationList.toArray(new ParameterType[0]);
    }

    @Override
    public DataAwareIteratorInterface getEventDataIterator() {
        return new EventDataIterator();
    }

    @Override
    public DataAwareIteratorInterface getDataIteratorForMostRecentEvents(final int numDataPoints) {
        return new EventDataIterator(numDataPoints);
    }

    @Override
    public int getTotalNumberOfEventsFromFCS() {
        return nanoFCS.getTotal();
    }

    @Override
    public String getFileName() {
        return nanoFCS.getFileName();
    }

    @Override
    public void setFileName(final String fileName, final boolean isDuplicate) {
        nanoFCS.setFileName(fileName, isDuplicate);
    }

    @Override
    public String getOriginalName() {
        return nanoFCS.getOrigName();
    }

    /**
     * notUsed is never read; every other value comes from the given FCS setting, and paddedIndex
     * is stored so values can later be read from ps.
     */
    private ParameterType buildParameter(final FCSSetting settings, final String parameterName, final float notUsed, final boolean isFluorescent,
            final ParameterHeightAreaProperty heightAreaProperty, final int paddedIndex, final FluorescentParameter fluorescentParameter) {
        return new ParameterType(parameterName, settings.getBits(), settings.getAmpDecades(), new FCSRange(settings.getMin(), settings.getMax()), settings.getAmpZero(),
                settings.getUsefulBits(), settings.getLastByteMultiplier(), settings.getVoltage(), heightAreaProperty, paddedIndex, fluorescentParameter);
    }

    @Override
    public AbstractLaserComboTypeParameters getLaserCombo() {
        return nanoFCS.getLaserCombo();
    }

    @Override
    public int getTriggerThreshold() {
        return nanoFCS.getTriggerThreshold();
    }

    @Override
    public String getTriggerChannelName() {
        return nanoFCS.getTriggerChannelName();
    }

    @Override
    public String getTriggerLaserUsed() {
        return nanoFCS.getTriggerLaserUsed();
    }

    @Override
    public double getVolume() {
        return nanoFCS.getVolume();
    }

    @Override
    public SingleCellMode getSingleCellMode() {
        // Only the exact string NORMAL maps to NORMAL; null or any other value gives NONE, because
        // equals is called on the literal.
        if ("NORMAL".equals(nanoFCS.getSingleCellMode())) {
            return SingleCellMode.NORMAL;
        }

        return SingleCellMode.NONE;
    }

    @Override
    public String getSingleCellPlateSize() {
        return nanoFCS.getSingleCellPlateSize();
    }

    @Override
    public String getSingleCellSelection() {
        return nanoFCS.getSingleCellSelection();
    }

    @Override
    public ModifiedPoint getCellSelected() {
        return cellSelected;
    }

    @Override
    public void setCellSelected(final ModifiedPoint modifiedPoint) {
        cellSelected = modifiedPoint;
    }

    @Override
    public boolean getFocusingWellsEnabled() {
        // Case-sensitive comparison against On; a null status would fail, since equals is called
        // on it.
        return nanoFCS.getFocusingWellsStatus().equals("On");
    }

    @Override
    public String getG1GatesUsed() {
        return nanoFCS.getG1GatesUsed();
    }
    
    @Override
    public String getG2GatesUsed() {
        return nanoFCS.getG2GatesUsed();
    }

    @Override
    public CompensationMatrixInfo getMatrixUsed() {
        return nanoFCS.getMatrixUsed();
    }

    @Override
    public int getDeadVolumeForPlate() {
        return nanoFCS.getDeadVolumeForPlate();
    }

    @Override
    public int getLaser1() {
        return nanoFCS.getLaser1();
    }

    @Override
    public int getLaser2() {
        return nanoFCS.getLaser2();
    }

    /**
     * Only height parameters have offsets. The compensation matrix's offset map is scanned for a
     * key whose optional parameter type equals the given one; area parameters and unmatched ones
     * give 0.
     */
    @Override
    public int getOffset(final ParameterType parameterType) {
        final CompensationMatrixInfo matrixUsed = nanoFCS.getMatrixUsed();
        final Map<CompensationParameterType, Integer> offsets = matrixUsed.getOffsets();
        if (parameterType.getParameterHeightAreaProperty() == ParameterHeightAreaProperty.HEIGHT) {
            for (final Entry<CompensationParameterType, Integer> ent : offsets.entrySet()) {
                if (ent.getKey().getParameterType().isPresent() && ent.getKey().getParameterType().get().equals(parameterType)) {
                    return ent.getValue().intValue();
                }
            }
        }

        return 0;
    }

    /**
     * Counts events whose value in the determination column equals the A-trigger flag, over the
     * list from getData.
     */
    @Override
    public long getATriggerCount() {
        final int index = getDeterminationIndex();
        return nanoFCS.getData().stream().filter(point -> point.ps[index] == Constants.DETERMINATION_A_TRIGGER_FLAG).count();
    }

    @Override
    public long getCTriggerCount() {
        final int index = getDeterminationIndex();
        return nanoFCS.getData().stream().filter(point -> point.ps[index] == Constants.DETERMINATION_C_TRIGGER_FLAG).count();
    }

    /**
     * Position of the Determination axis in the original names, used directly as the ps index by
     * both trigger counts. This relies on that axis being present, since indexOf returns -1
     * otherwise.
     */
    private int getDeterminationIndex() {
        final AbstractLaserComboTypeParameters laserComboTypes = getLaserCombo();
        return Arrays.asList(laserComboTypes.getOriginalAxisNames()).indexOf(DETERMINATION_PARAMETER_NAME);
    }
    
    @Override
    public WolfGeneration getGeneration() {
        return getLaserCombo().getGeneration();
    }

    /**
     * Tries three sources in order. First, tuples already stored on the NanoFCS, if non-empty.
     * Second, for slug sorted-well data, a conversion that is stored back before being returned.
     * Otherwise the events are aggregated, written as CSV text and parsed back. Only the second
     * path stores its result; a CSV read failure gives an empty list.
     */
    @Override
    public List<SingleCellCSVWell> getTuples() {
        final List<SingleCellCSVWell> tuples = nanoFCS.getTuples();
        if (tuples != null && !tuples.isEmpty()) {
            return tuples;
        }

        if (isSlugSW()) {
            nanoFCS.setTuples(convertSortedWellDataToPlateAnalyzer());
            return nanoFCS.getTuples();
        }

        // The aggregator's CSV text is read back by SingleCellCSVReader, so these tuples come from
        // the same parser used for single-cell CSV input.
        final SingleCellDataAggregator agg = new SingleCellDataAggregator(NanoGUIGetter.getInstance().getNanoGUI(), this);
        agg.createDataSetFromExistingFCS();
        final String commaSeperatedData = agg.saveCSVFile(false, false);
        try {
            return new SingleCellCSVReader().readAndCreateFCS(new Scanner(commaSeperatedData)).getSingleCellCSVTuples();
        } catch (final CSVReaderException e) {
            return new ArrayList<>();
        }
    }

    @Override
    public FCSSettings getFCSSettings() {
        return nanoFCS.getSettings();
    }

    @Override
    public String[] getCustomGraphLabels() {
        return nanoFCS.getNames();
    }

    /**
     * For each height axis, maps its name without the -H ending to the custom label at the same
     * index, also trimmed by two characters, together with that index's tag and analyte. All three
     * name arrays must be non-null and cover every axis. For example, axis FL2-H with custom label
     * CD4-H maps FL2 to CD4.
     */
    @Override
    public HashMap<String, FluorescentNameSetting> getChannelRenamedMap() {
        HashMap<String, FluorescentNameSetting> channelRenamedMap = new HashMap<>();
        String[] originalAxisNames = nanoFCS.getLaserCombo().getOriginalAxisNames();
        String[] labelNames = nanoFCS.getNames();
        String[] labelTags = nanoFCS.getTagNames();
        String[] labelAnalytes = nanoFCS.getAnalyteNames();
        for (int i = 0; i < originalAxisNames.length; i++) {
            if (originalAxisNames[i].endsWith("-H")) {
                String defaultLabel = originalAxisNames[i].substring(0, originalAxisNames[i].length() - 2);
                String customLabel = labelNames[i].substring(0, labelNames[i].length() - 2);
                FluorescentNameSetting customLabelSettings = new FluorescentNameSetting(customLabel, labelTags[i], labelAnalytes[i]);
                channelRenamedMap.put(defaultLabel, customLabelSettings);
            }
        }
        return channelRenamedMap;
    }
    
    @Override
    public void setNames(final String[] names) {
        nanoFCS.setNames(names);
    }

    @Override
    public String[] getAnalyteNames() {
        return nanoFCS.getAnalyteNames();
    }

    @Override
    public String[] getTagNames() {
        return nanoFCS.getTagNames();
    }

    @Override
    public void setAnalyteNames(final String[] analyteNameArray) {
        nanoFCS.setAnalyteNames(analyteNameArray);
    }

    @Override
    public void setTagNames(final String[] tagNameArray) {
        nanoFCS.setTagNames(tagNameArray);
    }

    /**
     * Applies name settings per fluorescent channel: each entry renames every parameter on that
     * channel, so both the height and area axes change. The arrays read from the NanoFCS are
     * updated at padded indices and then written back, so they must be non-null and long enough
     * for every padded index.
     */
    @Override
    public void setNameSettings(HashMap<FluorescentParameter, FluorescentNameSetting> fluorescentNameSettingMap) {
        ParameterType[] parameterTypes = getParameterTypes();
        String[] newCustomNames = nanoFCS.getNames();
        String[] newTagNames = nanoFCS.getTagNames();
        String[] newAnalyteNames = nanoFCS.getAnalyteNames();

        Set<Entry<FluorescentParameter, FluorescentNameSetting>> parameterToSettingEntries = fluorescentNameSettingMap.entrySet();
        for (Entry<FluorescentParameter, FluorescentNameSetting> entry : parameterToSettingEntries) {
            //get fluorescentParameter of Entry key
            FluorescentParameter keyFluorescentParameter = entry.getKey();

            // get List of ParameterTypes that match the FluorescentParameter channel
            ParameterType[] matchingParameters =
                    Stream.of(parameterTypes).filter(pt -> pt.getFluorescentParameter().getFluorescentChannel().equals(keyFluorescentParameter.getFluorescentChannel())).toArray(ParameterType[]::new);
            for (int i = 0; i < matchingParameters.length; i++) {
                ParameterType matchingParameter = matchingParameters[i];

                // xxx-A/xxx-H has "-A"/"-H" at the final two characters; both the -A and -H
                // parameters of the channel are renamed at their padded index, with the
                // matching suffix appended to the custom name
                FluorescentNameSetting valueFluorescentNameSetting = entry.getValue();
                newCustomNames[matchingParameter.getPaddedIndex()] = valueFluorescentNameSetting.getCustomName() + matchingParameter.getParameterHeightAreaProperty().getSuffix();
                newAnalyteNames[matchingParameter.getPaddedIndex()] = valueFluorescentNameSetting.getAnalyte();
                newTagNames[matchingParameter.getPaddedIndex()] = valueFluorescentNameSetting.getTag();
            }
        }

        nanoFCS.setNames(newCustomNames);
        nanoFCS.setAnalyteNames(newAnalyteNames);
        nanoFCS.setTagNames(newTagNames);
    }

    /**
     * Delegates to the NanoFCS, so facades that are equal (they share one NanoFCS instance) hash
     * alike.
     */
    @Override
    public int hashCode() {
        return nanoFCS.hashCode();
    }

    @Override
    public NanoFCS getNanoFCS() {
        return this.nanoFCS;
    }

    @Override
    public long getATriggerLatestCount() {
        return nanoFCS.getCollectionStats().getATriggerLatestCount();
    }

    @Override
    public long getCTriggerLatestCount() {
        return nanoFCS.getCollectionStats().getCTriggerLatestCount();
    }

    /**
     * Finds the fluorescent height parameter for the channel, then the FCS setting with the same
     * original name, and converts its voltage to millivolts; the int cast truncates toward zero.
     * Returns 0 when no such parameter or setting exists.
     */
    @Override
    public int getMilliVoltageFcsSettings(FluorescentChannel fl) {
        // without a nanoFCS there are no settings to read
        if (nanoFCS == null) {
            return 0;
        }
        AbstractLaserComboTypeParameters laserComboParams = nanoFCS.getLaserCombo();
        ParameterType[] parameterList = laserComboParams.getParameterTypes();
        for (ParameterType parameterType : parameterList) {
            if (parameterType.getParameterHeightAreaProperty() == ParameterHeightAreaProperty.HEIGHT && parameterType.isFluorescent()
                && parameterType.getFluorescentParameter().getFluorescentChannel() == fl) {
                for (FCSSetting fcsSetting : nanoFCS.getSettings().settings) {
                    if (parameterType.getOriginalName().equals(fcsSetting.getOriginalName())) {
                        return (int) (fcsSetting.getVoltage() * Constants.VOLTS_TO_MILLIVOLTS);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Compares NanoFCS references, not contents, so facades over two distinct but identical
     * NanoFCS objects are not the same.
     */
    @Override
    public boolean hasSameFCS(final IFCSFacade fcsFacade) {
        if (this.getNanoFCS() == fcsFacade.getNanoFCS()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(final Object obj) {
        // Requires exactly the FCSFacade class; any other class, including NullFCSFacade, is
        // unequal.
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }

        return this.hasSameFCS((FCSFacade) obj);
    }

    @Override
    public void initializeMaxesToDefault() {
        nanoFCS.initializeMaxesToDefault();
    }

    @Override
    public boolean wasGeneratedFromSingleCellCSV() {
        return this.nanoFCS.wasGeneratedFromSingleCellCSV();
    }

    @Override
    public void setSingleCellMode(final SingleCellMode newMode) {
        this.nanoFCS.setSingleCellMode(newMode.toString());
    }
    
    @Override
    public CollectionStatsModel getCollectionStats() {
        return nanoFCS.getCollectionStats();
    }

    @Override
    public void setIsSlugSW(final boolean isSlugSW) {
        nanoFCS.setIsSlugSW(isSlugSW);
    }

    @Override
    public boolean isSlugSW() {
        return nanoFCS.isSlugSW();
    }

    @Override
    public String getSortedWellData() {
        return nanoFCS.getSortedWellData();
    }

    @Override
    public void setSortedWellData(String sortedWellData) {
        nanoFCS.setSortedWellData(sortedWellData);
    }

    /**
     * Parses sorted well data into wells. Records are split on |, and each record's
     * space-separated tokens are read as well, cell ID and, from the last token, time in well in
     * milliseconds. For example, A1 42 1500 becomes well A1 with the event whose cell number is
     * 42, lasting 1.5 s.
     */
    private List<SingleCellCSVWell> convertSortedWellDataToPlateAnalyzer() {
        final List<SingleCellCSVWell> singleCellCSVWells = new ArrayList<>();

        final String[] splitData = nanoFCS.getSortedWellData().split("\\|");
        final ParameterType cellNumberParameter = getLaserCombo().getCellNumberParameter();

        Arrays.stream(splitData).forEach(s -> {
            final String well;
            final String cellID;
            final String timeInWell;

            try {
                final String[] wellAndCellId = s.split(" ");
                well = wellAndCellId[0];
                
                // Records with fewer than three tokens are skipped; this return ends only the
                // current lambda call.
                if (wellAndCellId.length < 3) {
                    return;
                }

                cellID = wellAndCellId[1];
                timeInWell = wellAndCellId[wellAndCellId.length - 1];
                // Searches the live events in parallel, so if several events share the cell
                // number, findAny may return any of them. When none matches, the exception is
                // logged by the catch below and the record is skipped.
                final ModifiedPoint event = nanoFCS.getDataByReference().stream()
                        .parallel()
                        .filter(mp -> mp.getValue(cellNumberParameter) == Integer.parseInt(cellID))
                        .findAny()
                        .orElseThrow(() -> new NoSuchElementException(
                                "Could not find event associated with cellID: " + cellID + " in well: " + well + "."));

                final Map<ParameterType, Integer> parameterValues = new HashMap<>();

                // Stores the event's value for each parameter type of the laser combo, keyed by
                // that type.
                for (final ParameterType p : getLaserCombo()
                        .getParameterTypes()) {
                    parameterValues.put(p, event.getValue(p));
                }

                final Duration timeInWellDuration = Duration.of(Long.parseLong(timeInWell), ChronoUnit.MILLIS);
                singleCellCSVWells.add(new SingleCellCSVWell(well, parameterValues, timeInWellDuration));
            } catch (final NoSuchElementException e) {
                log.error(e);
            }
        });

        return singleCellCSVWells;
    }
}
