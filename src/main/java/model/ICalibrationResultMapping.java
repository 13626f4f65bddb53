/*
 * Declares the operations of a count map keyed by CalibrationStatus: incrementing on a result,
 * reading counts, clearing failures and overhead status, and building failure messages.
 */
package model;

import java.util.Map;
import java.util.Set;

public interface ICalibrationResultMapping {
    void clearFailureMap();

    void clearOverheadStatus();

    void clearOverheadStatusNoMovementClear();

    Set<Map.Entry<CalibrationStatus, Integer>> entrySet();

    boolean get3FailureEntries();

    String getFailureMessage(CalibrationResult result, boolean setFlush);

    void incrementMapResultAtLocation(CalibrationResult result);

    Integer get(CalibrationStatus status);
}
