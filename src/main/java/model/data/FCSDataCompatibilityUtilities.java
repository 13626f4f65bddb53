package model.data;

import compensation.alg.CompensationMatrixInfo;

import enums.Compatibility;

/**
 * This class is used to find out the compatibility between
 * a {@link CompensationMatrixInfo} and {@link FCSData} or
 * between a combo of {@link CompensationMatrixInfo} and
 * {@link AbstractLaserComboTypeParameters}
 *
 */
public class FCSDataCompatibilityUtilities {

    /**
     * Instance of this class
     */
    private static FCSDataCompatibilityUtilities INSTANCE;

    /**
     * Default constructor
     */
    private FCSDataCompatibilityUtilities() {
        
    }

    /**
     * Gets the instance of the singleton
     * 
     * @return the instance
     */
    public static FCSDataCompatibilityUtilities getInstance() {

        // The instance is created on the first call, and every later call returns that same
        // object.
        if (INSTANCE == null) {
            INSTANCE = new FCSDataCompatibilityUtilities();
        }

        return INSTANCE;
    }
    
    /**
     * Checks if the two facades have the same parameter types.
     * Two facades have the same parameter types if they have the same number
     * of parameters, and if the parameters match as described in
     * {@link #parameterTypesMatch(ParameterType[], ParameterType[])}.
     * 
     * @param fcsFacade1 Facade 1
     * @param fcsFacade2 Facade 2        
     */
    public boolean hasSameParameterTypes(IFCSFacade fcsFacade1, IFCSFacade fcsFacade2) {
        
        ParameterType[] parameterTypes1 = fcsFacade1.getParameterTypes();
        ParameterType[] parameterTypes2 = fcsFacade2.getParameterTypes();
        
        return parameterTypesMatch(parameterTypes1, parameterTypes2);
    }

    /**
     * Checks position by position whether both arrays hold parameters with the
     * same original name, bits, amp decades, amp zero and range.
     */
    public boolean parameterTypesMatch(ParameterType[] types,
			ParameterType[] secondTypes) {
		
        // The length check keeps the index in range for the second array in the loop below; two
        // empty arrays match.
        if (types.length != secondTypes.length) {
            return false;
        }
        
        for (int i = 0; i < types.length; i++) {
            // Parameters are compared by position, so the same parameters in a different order do
            // not match. The first mismatch returns at once.
            if (!types[i].getOriginalName().equals(secondTypes[i].getOriginalName())) {
                return false;
            }           
            
            if (types[i].getBits() != secondTypes[i].getBits()) {
            	return false;
            }
            
            if (types[i].getAmpDecades() != secondTypes[i].getAmpDecades()) {
            	return false;
            }
            
            if (types[i].getAmpZero() != secondTypes[i].getAmpZero()) {
            	return false;
            }
            
            if (! types[i].getRange().equals(secondTypes[i].getRange())) {
            	return false;
            }
        }
        
        return true;
	}

	/**
     * Checks if a matrix and an fcs file are compatible. Results can be one of the
     * {@link Compatibility} enum values.
     * The compatibility of the two is based on the lasers and the number of
     * fluorescent height parameters.
     * 
     * @param fcsFacade The fcs facade.
     * @param compensationMatrixInfo compensation matrix
     * @return Compatibility of the fcs with the compensation matrix as
     * described in {@link Compatibility}.
     */
    public Compatibility isCompatible(IFCSFacade fcsFacade, CompensationMatrixInfo compensationMatrixInfo) {
        
        boolean laser1Matches = fcsFacade.getLaser1() == compensationMatrixInfo.getLaser1();
        boolean laser2Matches = fcsFacade.getLaser2() == compensationMatrixInfo.getLaser2();
        
        // Only the first dimension of the readable matrix is used, so its row count alone decides
        // the size match.
        int numberOfParametersInMatrix = compensationMatrixInfo.getCompensationMatrixReadable().length; 
        // Only parameters that are both fluorescent and of HEIGHT property are counted, so
        // fluorescent area parameters never add to the count.
        int countOfFLInFCSData = countFLHeightParameters(fcsFacade);
        boolean numberOfParametersMatch = numberOfParametersInMatrix == countOfFLInFCSData;
        
        // Every check must pass; any single mismatch gives NOT_COMPATIBLE, and no other enum value
        // is ever returned here.
        if (laser1Matches && laser2Matches && numberOfParametersMatch) {
        	
            return Compatibility.COMPATIBLE;

        } else {
            
        	return Compatibility.NOT_COMPATIBLE;
        	
        }
    }
    
    /**
     * Checks if a matrix and a laser combo type are compatible. Results can
     * be one of the {@link Compatibility} enum values
     * 
     * @param laserComboTypeParameters Laser combo type parameters
     * @param compensationMatrixInfo Compensation matrix info
     * 
     * @return Compatibility of the laser combo with the compensation matrix as
     * described in {@link Compatibility}.
     */
    public Compatibility isCompatible(AbstractLaserComboTypeParameters laserComboTypeParameters,
        CompensationMatrixInfo compensationMatrixInfo) {
        
        boolean laser1Matches = laserComboTypeParameters.getLaser1() == compensationMatrixInfo.getLaser1();
        boolean laser2Matches = laserComboTypeParameters.getLaser2() == compensationMatrixInfo.getLaser2();       
        
        // Integer division halves the channel count and compares it with the matrix row count: 8
        // channels give 4 and match a 4-row matrix, and 9 channels also give 4.
        boolean numberOfFLMatches = laserComboTypeParameters.getFluorescentChannels().length / 2 == 
            compensationMatrixInfo.getCompensationMatrixReadable().length;
        
        if (laser1Matches && laser2Matches && numberOfFLMatches) {
        	
            return Compatibility.COMPATIBLE;

        } else {
            
        	return Compatibility.NOT_COMPATIBLE;
        	
        }        
    }
    
    /**
     * Counts the number of fluorescent height parameters of the facade.
     *
     * @param fcsFacade the fcs facade
     *
     * @return count
     */
    private int countFLHeightParameters(IFCSFacade fcsFacade) {

        int countOfFLInFCSData = 0;
        ParameterType[] parameterTypes = fcsFacade.getParameterTypes();

        for (int i = 0; i < parameterTypes.length; i++) {

            ParameterType parameterType = parameterTypes[i];

            if (parameterType.isFluorescent()
                && (parameterType.getParameterHeightAreaProperty() == ParameterHeightAreaProperty.HEIGHT)) {
            	
            	countOfFLInFCSData++;
            }
        }
        
        return countOfFLInFCSData;
    }
}
