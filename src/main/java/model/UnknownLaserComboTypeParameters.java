/*
 * Stands in as a single shared parameter set for an unknown laser combination. Every parameter
 * getter returns the same zero-ranged "Unknown" ParameterType. The lasers read as 0, the second
 * wavelength as INVALID, and the generation as Unknown. Compensation yields no parameter types,
 * but auto-compensation yields exactly one blank sample.
 */
package model;

import enums.WaveLength;

import gui.FCSRange;

import java.util.Optional;

import model.data.AbstractLaserComboTypeParameters;
import model.data.ParameterHeightAreaProperty;
import model.data.ParameterType;

/** Placeholder parameters for an unknown laser combination */
public class UnknownLaserComboTypeParameters extends AbstractLaserComboTypeParameters {
    /**
     * Created on the first getInstance call and reused for every call after that.
     */
    private static UnknownLaserComboTypeParameters INSTANCE;
    /**
     * All seven parameter getters below return this one object, so identity comparisons between
     * them are always true. It is also marked NONFLOURESCENT and has an FCSRange of 0 to 0.
     */
    private static ParameterType dummyParameter = new ParameterType("Unknown", 0, 0, new FCSRange(0,0), 0.0, 0, 0, 0.0f, ParameterHeightAreaProperty.NONE, 0, NONFLOURESCENT_PARAMETER);

    /** This class is a singleton */
    public static UnknownLaserComboTypeParameters getInstance(){
	if (INSTANCE == null){
	    INSTANCE = new UnknownLaserComboTypeParameters();
	}
	return INSTANCE;
    }

    private UnknownLaserComboTypeParameters(){
	// Passes an empty parameter array, so the base class starts with no regular parameters.
	super(new ParameterType[0] );
    }

    @Override
    public WolfGeneration getGeneration() {
        return WolfGeneration.Unknown;
    }

    @Override
    public int getLaser1() {
        return 0;
    }

    @Override
    public int getLaser2() {
        return 0;
    }

    @Override
    public WaveLength getWaveLengthLaser2() {
        return WaveLength.INVALID;
    }
    
    @Override
    public CompensationParameterType[] getCompensationParameterTypes() {
        // This is empty, while getAutoCompensationSampleTypes below returns one entry.
        return new CompensationParameterType[0];
    }

    @Override
    public CompensationParameterType[] getAutoCompensationSampleTypes() {
        // The single sample reports itself as blank, uses FCS index 0, has no ParameterType and
        // prints as "Blank".
        CompensationParameterType sampleType = new CompensationParameterType(){
            @Override
            public boolean isBlank() {
                return true;
            }

            @Override
            public int getFCSIndex() {
                return 0;
            }

            @Override
            public String toString() {
                return "Blank";
            }

            @Override
            public Optional<ParameterType> getParameterType() {
                return Optional.empty();
            }

            @Override
            public WolfGeneration wolfGeneration() {
                // Returns null rather than WolfGeneration.Unknown, so callers that read the
                // generation from this sample must handle null.
                return null;
            }    
        };
        return new CompensationParameterType[]{ sampleType };
    }

    @Override
    public ParameterType getWidthParameter() {
        return dummyParameter;
    }

    @Override
    public ParameterType getTimeParameter() {
        return dummyParameter;
    }

    @Override
    public ParameterType getDeterminationParameter() {
        return dummyParameter;
    }

    @Override
    public ParameterType getCellNumberParameter() {
        return dummyParameter;
    }

    @Override
    public ParameterType getFSCHeightParameter() {
        return dummyParameter;
    }

    @Override
    public ParameterType getBSCHeightParameter() {
        return dummyParameter;
    }

    @Override
    public ParameterType getFirstFluorescentParameter() {
        return dummyParameter;
    }

    /** 
     * Default values for Rainbow Peak voltages.
     */
    @Override
    public double[] getRainbowVoltages() {
        // Six zero voltages, one per expected rainbow peak entry.
        return  new double[]{0, 0, 0, 0, 0, 0};
    }

}
