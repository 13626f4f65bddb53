package model.data;

import graphing.ModifiedPoint;

/**
 * Iterates over event data, one event at a time, for computations done per event.
 */
public interface EventDataIteratorInterface {
    /**
     * @return device unpadded event data arr
     */
    int[] getUnpaddedData();

    /**
     * @param parameterType
     * @return value of particular parameter type
     */
    int getValue(ParameterType parameterType);

    /**
     * @return true while there are more events
     */
    boolean hasNext();

    /**
     * advances to the next event
     */
    void becomeNext();

    /**
     * @return a modified point of this event
     */
    ModifiedPoint getModifiedPoint();


}
