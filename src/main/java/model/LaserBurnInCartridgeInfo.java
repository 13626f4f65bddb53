/*
 * Tracks a cartridge's burn-in use, meaning how often it has moved and how many seconds the laser
 * has been on since its insertion. The move count, total laser time and last cartridge id are kept
 * in Preferences so they outlive the process, while the on, insertion and last-move instants stay
 * in memory. setCartridgeId must come before laser time can accumulate, and startLaserOnTime and
 * stopLaserOnTime bracket each on period.
 */
package model;

import enums.WaveLength;

import java.time.Duration;
import java.time.Instant;
import java.util.prefs.Preferences;

public class LaserBurnInCartridgeInfo {
    private static final String TOTAL_LASER_TIME_ON = "totalLaserTimeOn";
    private static final String LAST_CARTRIDGE_ID = "lastCartridgeId";
    private static final String TOTAL_BURN_IN_MOVEMENTS = "totalBurnInMovements";

    /**
     * The node belongs to this class's package for the current OS user, so every instance reads
     * and writes the same stored counters.
     */
    private final Preferences cartridgeUsage = Preferences.userNodeForPackage(this.getClass());

    WaveLength laser;

    private Instant lastMoveTime;
    private long laserOnElapsedTime;
    private Instant timeLaserTurnedOn;
    private long laserTotalTimeOn;
    private Instant cartridgeInsertionTime;
    /**
     * Seconds of the current on period already added to the totals, so that repeated updates add
     * only the new part.
     */
    private long capturedSecondsSinceTurnedOn = 0;
    private int allowedMovements = 3;

    public long getLaserTotalTimeOn(){
        return cartridgeUsage.getLong(TOTAL_LASER_TIME_ON,0);
    }

    public WaveLength getLaser() {
        return laser;
    }

    public void setLaser(WaveLength laser) {
        this.laser = laser;
    }

    public int getCurrentNumberOfMovements(){
        return cartridgeUsage.getInt(TOTAL_BURN_IN_MOVEMENTS, 0);
    }

    public void updateLastMoveTime(){
        // The count is persisted but lastMoveTime is not, so after a restart the stored count
        // remains while no last move is known.
        cartridgeUsage.putInt(TOTAL_BURN_IN_MOVEMENTS, getCurrentNumberOfMovements() + 1);
        lastMoveTime = Instant.now();
    }

    public long getLaserOnElapsedTimeInSeconds() {
        updateLaserOnTime();
        return laserOnElapsedTime;
    }

    public void startLaserOnTime() {
        timeLaserTurnedOn = Instant.now();
        capturedSecondsSinceTurnedOn = 0;

    }
    public void stopLaserOnTime() {
        updateLaserOnTime();
        // Flushes the final delta before clearing the start instant; clearing first would drop it.
        timeLaserTurnedOn = null;
    }

    public void updateLaserOnTime() {
        // With the laser off or no cartridge inserted in this session, nothing is counted.
        if (timeLaserTurnedOn == null || cartridgeInsertionTime == null) return;
        Instant currentTime = Instant.now();
        // Timing starts at the later of laser-on and insertion. Example: with the laser on at 0 s,
        // updates at 30 s and 50 s add 30 and then 20 seconds.
        long secondsSinceTurnedOn = Duration.between(getLatestInstant(timeLaserTurnedOn, cartridgeInsertionTime), currentTime).getSeconds();
        laserOnElapsedTime += (secondsSinceTurnedOn - capturedSecondsSinceTurnedOn);
        // The stored total is reread and extended by the same delta, then the captured value
        // advances.
        laserTotalTimeOn = cartridgeUsage.getLong(TOTAL_LASER_TIME_ON,0) + (secondsSinceTurnedOn - capturedSecondsSinceTurnedOn);
        capturedSecondsSinceTurnedOn = secondsSinceTurnedOn;
        cartridgeUsage.putLong(TOTAL_LASER_TIME_ON, laserTotalTimeOn);

    }

    private Instant getLatestInstant(Instant first, Instant second){
        if (first.isAfter(second)) return first;
        else return second;
    }

    public void resetLaserOnElapsedTime() {
        laserOnElapsedTime = 0;
    }

    public String getCartridgeId() {
        return cartridgeUsage.get(LAST_CARTRIDGE_ID, "");
    }

    public void setCartridgeId(String cartridgeId) {
        resetIfNewCartridge(cartridgeId);
        cartridgeInsertionTime = Instant.now();
    }

    private void resetIfNewCartridge(String cartridgeId) {
        // Only a different id resets the stored movement count and laser time; reinserting the
        // same id keeps them.
        if (cartridgeUsage.get(LAST_CARTRIDGE_ID, "").equals(cartridgeId)) {
            return;
        }
        else{
            cartridgeUsage.put(LAST_CARTRIDGE_ID, cartridgeId);
            resetCartridgeLaserInfo();
        }

    }
    private void resetCartridgeLaserInfo(){
        cartridgeUsage.putInt(TOTAL_BURN_IN_MOVEMENTS, 0);
        laserOnElapsedTime = 0;
        timeLaserTurnedOn = null;
        cartridgeUsage.putLong(TOTAL_LASER_TIME_ON, 0);
        laserTotalTimeOn = 0;
        lastMoveTime = null;
    }
    public long getSecondsSinceLastMove(){
        if(lastMoveTime != null){
            return Duration.between(lastMoveTime, Instant.now()).getSeconds();
        } else{
            // With no known move, the last move counts as infinitely long ago, so
            // hasCartridgeMovedSince returns false.
            return Long.MAX_VALUE;
        }
    }

    public boolean hasCartridgeMovedSince(long timeInSeconds){
        return getSecondsSinceLastMove() < timeInSeconds;
    }


    public int getAllowedMovements() {
        return allowedMovements;
    }

    public void setAllowedMovements(int allowedMovements) {
        this.allowedMovements = allowedMovements;
    }

    public boolean hasCartridgeMovedAllowedTimes() {
        // Compares the stored move count with the in-memory limit, which starts at 3 for each new
        // instance.
        return getCurrentNumberOfMovements() >= getAllowedMovements();
    }
}
