package model.data;

import controller.wolf.AbstractLaserComboTypeParametersObserver;

import enums.Laser;
import enums.WaveLength;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import model.CompensationParameterType;
import model.FluorescentChannel;
import model.LaserComboChNomenclature_488_405;
import model.LaserComboChNomenclature_488_561;
import model.LaserComboChNomenclature_488_637;
import model.LaserComboChNomenclature_488_none;
import model.LaserComboChNomenclature_Gen1;
import model.UnknownLaserComboTypeParameters;
import model.WolfGeneration;

/**
 * Base for one laser combination's parameter layout. It holds the parameter types and the names of
 * the fluorescent channels, and tells observers when those names change.
 */
public abstract class AbstractLaserComboTypeParameters {
    public static final Laser LASER1_DEFAULT = Laser.FREQ_488_NM;

    /**
     * Stands in for a parameter with no fluorescent channel. Indices of -1 mean it has no height
     * or area slot.
     */
    public static final FluorescentParameter NONFLOURESCENT_PARAMETER = new FluorescentParameter("", -1, -1,
            FluorescentChannel.UNKNOWN, new FluorescentNameSetting("", "", ""));

    /**
     * Any axis name containing this text is skipped by getValidParameterIndices and
     * getValidParameterNames.
     */
    public static final String INVALID_STR = "invalid";

    private ParameterType [] parameterTypes;
    private HashSet<AbstractLaserComboTypeParametersObserver> abstractLaserComboTypeParametersObservers = new HashSet<>();

    /**
     * Filled on first use and never reset. It is built from default names only, so renaming
     * channels does not change it.
     */
    private int[] computedValidParameterIndices;

    /**
     * One fluorescent channel: its default name, the positions of its height and area values in
     * the generation's name array, and its naming, which can be changed.
     */
    public static class FluorescentParameter {
        // information is mainly a defaultName + set of different values
        private String defaultName;
        private int heightParameterIndex;
        private int areaParameterIndex;
        private FluorescentChannel fluorescentChannel;
        private FluorescentNameSetting fluorescentNameSetting;

        public FluorescentParameter(String defaultName,
                                    int heightParameterIndex, int areaParameterIndex,
                                    FluorescentChannel fluorescentChannel, FluorescentNameSetting fluorescentNameSetting) {
            this.defaultName = defaultName;
            this.heightParameterIndex = heightParameterIndex;
            this.areaParameterIndex = areaParameterIndex;
            this.fluorescentNameSetting = fluorescentNameSetting;
            this.fluorescentChannel = fluorescentChannel;
        }


        public FluorescentParameter(String defaultName,
                                    int heightParameterIndex, int areaParameterIndex,
                                    FluorescentChannel fluorescentChannel) {
            this(defaultName, heightParameterIndex, areaParameterIndex, fluorescentChannel,
                    new FluorescentNameSetting(defaultName, "", ""));
        }

        /**
         * @return Area Parameter Index
         */
        int getPaddedAreaParameterIndex() { return  areaParameterIndex; }

        /**
         * @return default channel name
         */
        public String getDefaultName() { return  defaultName; }

        /**
         * @return analyte name
         */
        public String getAnalyteName() { return  fluorescentNameSetting.getAnalyte(); }

        /**
         * @return tag name
         */
        public String getTagName() { return  fluorescentNameSetting.getTag(); }

        /**
         * @return Height Parameter Index
         */
        int getPaddedHeightParameterIndex() { return  heightParameterIndex; }

        /**
         * @return Name set by user
         */
        public String getCustomName() { return  fluorescentNameSetting.getCustomName(); }

        public FluorescentChannel getFluorescentChannel() { return  fluorescentChannel; }

        /**
         * setCustomName edits the current name setting in place, while resetCustomName swaps in a
         * fresh one built from the default name.
         */
        private void setCustomName(String customName) {
            fluorescentNameSetting.setCustomName(customName);
        }
        private void resetCustomName() {
            fluorescentNameSetting = new FluorescentNameSetting(defaultName, "", "");
        }

        /**
         * Returns a new parameter with the same indices and the given names, leaving this one
         * unchanged.
         */
        public FluorescentParameter cloneWithRename(FluorescentNameSetting fns) {
            return new FluorescentParameter(defaultName, heightParameterIndex, areaParameterIndex, fluorescentChannel, fns);
        }
    }

    public AbstractLaserComboTypeParameters(ParameterType[] parameterTypes) {
        this.parameterTypes = parameterTypes;
    }

    public ParameterType[] getParameterTypes() {
        return parameterTypes;
    }

    /**
     * Only HEIGHT entries are taken, so each channel appears once rather than once for height and
     * again for area. Order follows parameterTypes.
     */
    public FluorescentParameter[] getFluorescentParameters() {
        List<FluorescentParameter> fluorescentParameters = new ArrayList<>();
        for (ParameterType parameterType : parameterTypes) {
            if (parameterType.isFluorescent() && parameterType.getParameterHeightAreaProperty() == ParameterHeightAreaProperty.HEIGHT) {
                fluorescentParameters.add(parameterType.getFluorescentParameter());

            }
        }
        return fluorescentParameters.toArray(new FluorescentParameter[fluorescentParameters.size()]);
    }

    public ParameterType[] getFluorescentHeightParameterTypes() {
        List<ParameterType> parameterTypes = new ArrayList<>();
        for (ParameterType parameterType : this.parameterTypes) {
            if ( parameterType.isFluorescent() && parameterType.getParameterHeightAreaProperty() == ParameterHeightAreaProperty.HEIGHT) {
                parameterTypes.add(parameterType);
            }
        }
        return parameterTypes.toArray(new ParameterType[parameterTypes.size()]);
    }
    public ParameterType[] getHeightParameterTypes() {
        return Arrays.stream(parameterTypes).filter(parameterType -> parameterType.getParameterHeightAreaProperty() == ParameterHeightAreaProperty.HEIGHT).toArray(ParameterType[]::new);
    }

    /**
     * @return an array of fluorescent names with custom names appended, will contain the PreSort names (if set) or the default names otherwise
     */
    public String[] getCustomGraphAxisLabels() {
        // Starts from a copy of the generation's defaults and overwrites both slots of each
        // channel. Every padded index must fall inside that array, or an
        // ArrayIndexOutOfBoundsException is thrown.
        String[] names = getGeneration().getDefaultNames();
        for (FluorescentParameter parameter : getFluorescentParameters()) {
            names[parameter.getPaddedAreaParameterIndex()] = parameter.getCustomName() + ParameterHeightAreaProperty.AREA.getSuffix();
            names[parameter.getPaddedHeightParameterIndex()] = parameter.getCustomName() + ParameterHeightAreaProperty.HEIGHT.getSuffix();
        }
        return names;
    }

    /**
     * @return all custom names, sorted by their default names.  Defaults to default names if none are set.
     */
    @Deprecated
    public String[] getCustomChannelNames() {
        String[] names = new String[getFluorescentParameters().length];
        // Sorted by default name, so position i here need not match position i of
        // getFluorescentParameters().
        List<FluorescentParameter> sortedParameters = Arrays.stream(getFluorescentParameters()).sorted(Comparator.comparing(AbstractLaserComboTypeParameters.FluorescentParameter::getDefaultName)).collect(Collectors.toList());
        for (int i = 0; i < sortedParameters.size(); i++) {
            names[i] = sortedParameters.get(i).getCustomName();
        }
        return names;
    }

    /**
     * Returns the custom names as stored, in their original order from getFluorescentParameters()
     * Default names will be used if none are set for a particular channel.
     * @return getFluorescentParameters() output array elements set to to getCustomName()
     */
    public String[] getUnsortedCustomChannelNames() {
        String[] names = new String[getFluorescentParameters().length];
        FluorescentParameter[] fluorescentParameters2 = getFluorescentParameters();
        for (int i = 0; i < fluorescentParameters2.length; i++) {
            FluorescentParameter parameter = fluorescentParameters2[i];
            names[i] = parameter.getCustomName();
        }
        return names;
    }
    
    /**
     * Can be used when fluorescent parameter order matters.
     * @return Array of default names in the order of getFluorescentParameters()
     */
    public String[] getDefaultChannelNames() {
        String[] names = new String[getFluorescentParameters().length];
        for (int i = 0; i < names.length; i++) {
            // The array is rebuilt on every pass, and its order is the same each time because it
            // follows parameterTypes.
            names[i] = getFluorescentParameters()[i].getDefaultName();
        }
        return names;
    }

    /**
     * @return an array of fluorescent names with original names appended, will always contain the original names and never PreSort names
     */
    @Deprecated
    public final String[] getOriginalAxisNames() {
        // Like getCustomGraphAxisLabels but with default names, so the result does not depend on
        // user renaming.
        String[] names = getGeneration().getDefaultNames();

        for (FluorescentParameter parameter : getFluorescentParameters()){
            names[parameter.getPaddedAreaParameterIndex()] = parameter.getDefaultName() + ParameterHeightAreaProperty.AREA.getSuffix();
            names[parameter.getPaddedHeightParameterIndex()] = parameter.getDefaultName() + ParameterHeightAreaProperty.HEIGHT.getSuffix();
        }

        return names;

    }

    /**
     * Returns the valid parameter indices for the current instance.
     * <p>
     * The method checks if the parameter indices have already been computed. If not,
     * it retrieves the original axis names and computes the
     * valid parameter indices, caching them for future use.
     *
     * @return an array of valid parameter indices
     */
    public int[] getValidParameterIndices() {
        // Computed once and then reused. Callers share the returned array, so writing into it
        // changes the cache.
        if (computedValidParameterIndices == null) {
            String[] originalAxisNames = getOriginalAxisNames();
            computedValidParameterIndices = computeValidParameterIndices(originalAxisNames);
        }
        return computedValidParameterIndices;
    }

    /**
     * Keeps the positions whose name lacks "invalid". For example, {"FSC-H", "invalidFL1-H",
     * "BSC-H"} gives {0, 2}.
     */
    private int[] computeValidParameterIndices(String[] originalAxisNames) {
        List<Integer> validParameters = new ArrayList<>();

        for (int i = 0; i < originalAxisNames.length; i++) {
            if (!originalAxisNames[i].contains(INVALID_STR)) {
                validParameters.add(i);
            }
        }

        return validParameters.stream().mapToInt(i -> i).toArray();
    }

    /**
     * Returns the padded height and area indices of all fluorescent parameters, sorted ascending.
     *
     * @return a sorted array of padded height and area indices from FluorescentParameter objects
     */
    public int[] getFluorescentChannels() {
        // Two slots per channel, height then area, sorted afterwards. For example, heights 4 and 2
        // with areas 5 and 3 give {2, 3, 4, 5}.
        int[] fluorescentChannels = new int[getFluorescentParameters().length * 2];
        int index = 0;
        for (FluorescentParameter fluorescentParameter : getFluorescentParameters()) {
            fluorescentChannels[index++] = fluorescentParameter.getPaddedHeightParameterIndex();
            fluorescentChannels[index++] = fluorescentParameter.getPaddedAreaParameterIndex();
        }
        Arrays.sort(fluorescentChannels);
        return fluorescentChannels;
    }



    /**
     * Returns the valid parameter names for a specific laser combination object.
     * The list of parameter names will contain any parameter which doesn't contain the keyword "invalid" in it which is used
     * by ComboObjs to flag parameters as invalid for the specific Hardware configuration.
     *
     * @return an array of valid parameter names for the specified laser combination
     */
    public String[] getValidParameterNames() {
        // Uses the same filter as computeValidParameterIndices, so these names line up one-to-one
        // with getValidParameterIndices.
        String [] originalNames = getOriginalAxisNames();
        ArrayList<String> validParameters = new ArrayList<>();
        for (int i = 0; i < originalNames.length; i++) {
            if (!originalNames[i].contains(INVALID_STR)) {
                validParameters.add(originalNames[i]);
            }
        }
        return validParameters.toArray(new String[0]);
    }


    /**
     * map the parameters which should be named from presort names, to their current sort names
     *
     * @param customNamesMap
     */
    public void setCustomChannelNames(HashMap<String, FluorescentNameSetting> customNamesMap) {
        // Entries are matched by default name, and channels without an entry keep their current
        // names. Observers are notified even when nothing matched.
        for (FluorescentParameter fluorescentParameter : getFluorescentParameters()) {
            String defaultName = fluorescentParameter.getDefaultName();
            if (customNamesMap.containsKey(defaultName)) {
                FluorescentNameSetting fluorescentNameSetting = customNamesMap.get(defaultName);
                // Stores the caller's object itself, so later edits to it, including through
                // setCustomChannelNamesStr, change this channel.
                fluorescentParameter.fluorescentNameSetting = fluorescentNameSetting;
            }
        }
        notifyObservers();
    }

    @Deprecated //use struct in variant
    public void setCustomChannelNamesStr(HashMap<String, String> customNamesMap) {
        for (FluorescentParameter fluorescentParameter : getFluorescentParameters()) {
            String defaultName = fluorescentParameter.getDefaultName();
            if (customNamesMap.containsKey(defaultName)) {
                fluorescentParameter.setCustomName(customNamesMap.get(defaultName));
            }
        }
        notifyObservers();
    }

    /**
     * Each channel gets a fresh setting built from its default name, dropping any earlier custom
     * naming.
     */
    public void resetCustomChannelNames() {
        for (FluorescentParameter fluorescentParameter : getFluorescentParameters()) {
            fluorescentParameter.resetCustomName();
        }
        notifyObservers();
    }

    public abstract WolfGeneration getGeneration();
    public abstract int getLaser1();
    public abstract int getLaser2();

    public abstract WaveLength getWaveLengthLaser2();

    public abstract CompensationParameterType[] getCompensationParameterTypes();

    public abstract CompensationParameterType[] getAutoCompensationSampleTypes();

    // cannot make these class as they differ based on which parameters are selected
    public abstract ParameterType getWidthParameter();
    public abstract ParameterType getTimeParameter();
    public abstract ParameterType getDeterminationParameter();
    public abstract ParameterType getCellNumberParameter();

    public abstract ParameterType getFSCHeightParameter();
    public abstract ParameterType getBSCHeightParameter();

    public abstract double[] getRainbowVoltages();

    /**
     * Throws ArrayIndexOutOfBoundsException if getAutoCompensationSampleTypes returns an empty
     * array.
     */
    public CompensationParameterType getBlank() {
        // the first auto compensation sample type is the blank
        return getAutoCompensationSampleTypes()[0];
    }

    /**
     * Gen1 ignores both lasers. Gen2 needs laser1 to be 488 and laser2 to be 0 (no second laser),
     * 405, 561 or 637. Anything else, including the Unknown generation, gives the unknown combo.
     */
    @SuppressWarnings("all")
    public static AbstractLaserComboTypeParameters getParameterObject(WolfGeneration gen, int laser1, int laser2) {
        // gen1 legacy
        if (gen == WolfGeneration.Gen1) {
            return LaserComboChNomenclature_Gen1.getInstance();
        }
        else if (gen != WolfGeneration.Gen2) {
            return UnknownLaserComboTypeParameters.getInstance();
        }
        // Gen 2
        else if (laser1 != 488) {
        	return UnknownLaserComboTypeParameters.getInstance();
		}
		else if (laser2 == 0) {
			return LaserComboChNomenclature_488_none.getInstance();
		}
		else if (laser2 == 561) {
            return LaserComboChNomenclature_488_561.getInstance();
        }
        else if (laser2 == 637) {
            return LaserComboChNomenclature_488_637.getInstance();
        }
        else if (laser2 == 405) {
            return LaserComboChNomenclature_488_405.getInstance();
        }
        else {
            return UnknownLaserComboTypeParameters.getInstance();
        }
    }

    // Observer

    public void addObserver(AbstractLaserComboTypeParametersObserver abstractLaserComboTypeParametersObserver) {
        abstractLaserComboTypeParametersObservers.add(abstractLaserComboTypeParametersObserver);
    }

    public void removeObserver(AbstractLaserComboTypeParametersObserver abstractLaserComboTypeParametersObserver) {
        abstractLaserComboTypeParametersObservers.remove(abstractLaserComboTypeParametersObserver);
    }

    /**
     * Observers must not register or unregister during notification, because changing the HashSet
     * mid-iteration throws ConcurrentModificationException.
     */
    private void notifyObservers() {
        for (AbstractLaserComboTypeParametersObserver o : abstractLaserComboTypeParametersObservers) {
            o.notifyParametersUpdated();
        }
    }

    /**
     * @return The first fluorescent height ParameterType, or null if there is none.
     */
    public ParameterType getFirstFluorescentParameter() {
        ParameterType[] fluorescentParameterTypes = getFluorescentHeightParameterTypes();
        if (fluorescentParameterTypes.length == 0) return null;
        return fluorescentParameterTypes[0];
    }
}
