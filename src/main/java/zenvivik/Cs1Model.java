/*
 * Holds the CS1's latest readings and identity, keeps the user's pulse, stir and temperature
 * settings in java.util.prefs, and relays events to observers. The settings getters read the
 * preference store and use the in-memory field only as the fallback, while setters write both, so
 * stored values survive restarts. setCs1CommandPacket and setConnectionStatus both notify
 * observers, passing either a Cs1CommandPacket or a ConnectionStatus as the argument, so an
 * observer must check the argument's type. Thermistor readings, firmware and serial change
 * silently.
 */
package zenvivik;

import java.util.Observable;
import java.util.prefs.Preferences;

public class Cs1Model extends Observable {

    private double sampleThermistor;
    private double sheathThermistor;

    private String firmware;
    private String serial;

    private Cs1CommandPacket cs1CommandPacket;

    private static final String PULSE_INTERVAL_PREFERENCE_STR = "pulseInterval";
    private long pulseInterval = 10;

    private static final String PULSE_DURATION_PREFERENCE_STR = "pulseDuration";
    private long pulseDuration = 2;

    private static final String STIR_SPEED_PREFERENCE_STR = "stirSpeed";
    private int stirSpeed = 50;
    private static final String TEMPERATURE_PREFERENCE_STR = "temperature";
    private double temperature = 5;

    private int startupStirRpm;
    private Preferences preferences;

    public Cs1Model() {
        // The node path comes from the class name, so every Cs1Model instance for the same OS user
        // shares one set of stored settings.
        preferences = Preferences.userRoot().node(this.getClass().getName());
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setSampleThermistor(double sampleThermistor) {
        this.sampleThermistor = sampleThermistor;
    }

    public void setSheathThermistor(double sheathThermistor) {
        this.sheathThermistor = sheathThermistor;
    }

    public double getSampleThermistor() {
        return sampleThermistor;
    }

    public double getSheathThermistor() {
        return sheathThermistor;
    }

    public void setCs1CommandPacket(Cs1CommandPacket commandPacket) {
        cs1CommandPacket = commandPacket;
        // Observable delivers only after setChanged. When called from Cs1UdpClient.receive,
        // notifyObservers runs every observer synchronously on the send/receive loop's thread.
        this.setChanged();
        this.notifyObservers(commandPacket);
    }

    public long getPulseInterval() {
        // With nothing stored this returns the field, which is 10 on a fresh model; after
        // setPulseInterval(30) it returns 30, even in a later run.
        return preferences.getLong(PULSE_INTERVAL_PREFERENCE_STR, pulseInterval);
    }

    public void setPulseInterval(long pulseInterval) {
        this.pulseInterval = pulseInterval;
        preferences.putLong(PULSE_INTERVAL_PREFERENCE_STR, pulseInterval);
    }

    public long getPulseDuration() {
        return preferences.getLong(PULSE_DURATION_PREFERENCE_STR, pulseDuration);
    }

    public void setPulseDuration(long pulseDuration) {
        this.pulseDuration = pulseDuration;
        preferences.putLong(PULSE_DURATION_PREFERENCE_STR, pulseDuration);
    }

    public int getStirRpm(){
        return preferences.getInt(STIR_SPEED_PREFERENCE_STR, stirSpeed);
    }

    public void setStirRpm( int stirSpeed) {
        this.stirSpeed = stirSpeed;
        preferences.putInt(STIR_SPEED_PREFERENCE_STR, stirSpeed);
    }

    public double getTemperature(){
        return preferences.getDouble(TEMPERATURE_PREFERENCE_STR, temperature);
    }

    public void setTemperature( double temperature) {
        this.temperature = temperature;
        preferences.putDouble(TEMPERATURE_PREFERENCE_STR, temperature);
    }

    public void setConnectionStatus(Cs1UdpClient.ConnectionStatus connectionStatus) {
        this.setChanged();
        this.notifyObservers(connectionStatus);
    }

    public String getFirmware() {
        return firmware;
    }

    public String getSerial() {
        return serial;
    }
}
