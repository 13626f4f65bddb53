package enums;

/**
 * Defines the results of loading a data file.
 */
public enum FileLoadOutcome {
    /**
     * There was a problem loading the specified data file
     */
    Corrupt, 
    
    /**
     * The specified data file loaded without error
     */
    Success, 
    
    /**
     * The specified data file did not contain the required parameters
     */
    ParametersDoNotMatch,
    
    /**
     * The specified data file did not contain the required axis names
     */
    MissingAxisNames
}
