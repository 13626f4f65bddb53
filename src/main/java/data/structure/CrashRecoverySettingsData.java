package data.structure;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A structure to hold calibration and alignment values for crash recovery.
 */
public class CrashRecoverySettingsData implements Serializable {
    /**
     * The Logger is static, so it is not part of the serialized state. Only the instance fields
     * below are written.
     */
    private static final Logger log = LogManager.getLogger(CrashRecoverySettingsData.class);
    
    /**
     * A fixed serialVersionUID lets previously written instances still load after compatible field
     * changes, such as added fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Starts as, and is cleared back to, an empty string rather than null.
     */
    private String cartridgeId = "";

    /**True if the calibration data is valid, otherwise false*/
    private boolean isCalibrationDataValid = false;

    /**True if the alignment data is valid, otherwise false*/
    private boolean isAlignmentDataValid = false;

    private float[] chipAlignmentModelCenterChannel;
    private float calibratedChannelYMovement;
    private float optimizedPositionX;
    private float optimizedPositionZ;
    private float delayC;
    private float delayA;

    public String getCartridgeId() { return cartridgeId; }
    public void setCartridgeId(String cartridgeId) { this.cartridgeId = cartridgeId; }
    /**
     * Returns everything to the state of a fresh instance. Both flags become false and the channel
     * array becomes null.
     */
    public void clearData()
    {
        isCalibrationDataValid = false;
        isAlignmentDataValid = false;
        chipAlignmentModelCenterChannel = null;
        cartridgeId = "";
        calibratedChannelYMovement = 0;
        optimizedPositionX = 0;
        optimizedPositionZ = 0;
        delayC = 0;
        delayA = 0;
    }
    
    /**
     * Getter to retrieve isCalibrationDataValid value
     * 
     * @return true if the calibration data is valid
     */
    public boolean isCalibrationDataValid()
    { 
        return isCalibrationDataValid;
    }
    
    /**
     * Setter to set isCalibrationDataValid to a passed in value.
     * 
     * @param isValid Defines if the calibration data is valid or not
     */
    public void setCalibrationDataValid(boolean isValid)
    { 
        isCalibrationDataValid = isValid; 
    }
    
    /**
     * Getter to retrieve isAlignmentDataValid value.
     * 
     * @return true if the alignment data is valid
     */
    public boolean isAlignmentDataValid()  
    { 
        return isAlignmentDataValid; 
    }
    
    /**
     * Setter to set isAlignmentDataValid to a passed in value.
     * 
     * @param isValid Value to set isAlignmentDataValid to, where true = valid.
     */
    public void setAlignmentDataValid(boolean isValid)
    {
        isAlignmentDataValid = isValid;
    }

    /**
     * Getter old Center channel values.
     * 
     * @return Array of floats of the old Center channel.
     */
    public float[] getChipAlignmentModelCenterChannel() 
    {
        // Precondition: the array must have been set. This getter dereferences it for logging and
        // throws on null, including after clearData. The stored array itself is returned, so
        // changes made by the caller alter this state.
        String values = "";

        for (int i=0 ; i<chipAlignmentModelCenterChannel.length  ; i++)
        {
            values += " " + chipAlignmentModelCenterChannel[i];
        }
        log.info("crash recovery getChipAlignmentModelCenterChannel() " + values);
        return chipAlignmentModelCenterChannel;
    }

    /**
     * Setter for the old Center channel values.
     * 
     * @param chipAlignmentModelCenterChannel Array of floats of the old Center channel.
     */
    public void setChipAlignmentModelCenterChannel(float[] chipAlignmentModelCenterChannel) 
    {
        String values = "";

        // The argument must be non-null, since the logging loop reads it before it is stored. The
        // reference is kept as given.
        for (int i=0 ; i<chipAlignmentModelCenterChannel.length  ; i++)
        {
            values += " " + chipAlignmentModelCenterChannel[i];
        }
        log.info("crash recovery setChipAlignmentModelCenterChannel() " + values);
        this.chipAlignmentModelCenterChannel = chipAlignmentModelCenterChannel;
    }

    /**
     * Getters log every read; the plain setters log nothing.
     */
    public float getCalibratedChannelYMovement() 
    {
        log.info("crash recovery CalibratedChannelYMovement " + calibratedChannelYMovement);
        return calibratedChannelYMovement; 
    }

    public void setCalibratedChannelYMovement(float calibratedChannelYMovement) 
    { 
        this.calibratedChannelYMovement = calibratedChannelYMovement; 
    }

    /**
     * True when at least one of calibration or alignment data is valid. It is false only when both
     * flags are false.
     */
    public boolean isDataValid()
    {
        return (isCalibrationDataValid || isAlignmentDataValid);
    }

    public float getOptimizedPositionX() 
    { 
        log.info("crash recovery OptimizedPositionX " + optimizedPositionX);
        return optimizedPositionX; 
    }

    public void setOptimizedPositionX(float optimizedPositionX) 
    { 
        this.optimizedPositionX = optimizedPositionX; 
    }

	public float getOptimizedPositionZ() 
    { 
        log.info("crash recovery OptimizedPositionZ " + optimizedPositionZ);
        return optimizedPositionZ; 
    }
    
    public void setOptimizedPositionZ(float optimizedPositionZ) 
    { 
        this.optimizedPositionZ = optimizedPositionZ; 
    }

    public float getDelayC() 
    { 
        log.info("crash recovery getDelayC " + delayC);
        return delayC; 
    }
    
    public void setDelayC(float delayC) 
    { 
        this.delayC = delayC; 
    }
    
    public float getDelayA() 
    { 
        log.info("crash recovery DelayA " + delayA);
        return delayA; 
    }
    
    public void setDelayA(float delayA) 
    { 
        this.delayA = delayA; 
    }

}
