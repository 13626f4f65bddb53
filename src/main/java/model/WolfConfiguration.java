/*
 * Tracks how to reach one instrument (serial number, last known IP starting at loopback, and port)
 * and which laser-combination parameters it uses. The combination starts as the unknown instance
 * and is replaced only through setLaserConfig, which then tells every registered observer. The
 * serial, IP and port setters notify nobody. The second-laser, wavelength and generation getters
 * all read from whichever combination is current.
 */
package model;

import enums.WaveLength;

import java.util.HashSet;

import model.data.AbstractLaserComboTypeParameters;

import utilities.Constants;

public class WolfConfiguration {

    private AbstractLaserComboTypeParameters laserCombo;
    private String mSerialNumber = null;
    private String mLastKnownWolfIP = "127.0.0.1";
    private int mWolfPort = Constants.WOLF_PORT;
    /**
     * A set, so adding the same observer twice registers it only once.
     */
    private HashSet<WolfConfigurationObserver> observers = new HashSet<>();

    public WolfConfiguration() {
        laserCombo = UnknownLaserComboTypeParameters.getInstance();
    }

    public void setSerialNumber(String serial) {
        mSerialNumber = serial;
    }

    /**
     * Laser 1 is passed as 488, so (Gen2, 561) selects the 488/561 combination while an unmatched
     * laser2 such as 532 gives the unknown combination; observers are notified even when the
     * result is the same instance as before.
     */
    public void setLaserConfig(WolfGeneration gen, int laser2) {
        // the first laser is always 488 nm
        laserCombo = AbstractLaserComboTypeParameters.getParameterObject(gen, 488, laser2);

        for(WolfConfigurationObserver o : observers) {
            o.notifyWolfParametersUpdated();
        }
    }

    public void setLastKnownIP(String lastKnownIP) {
        mLastKnownWolfIP = lastKnownIP;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }
    public int getSecondLaser() {
        return laserCombo.getLaser2();
    }

    public WaveLength getSecondLaserWaveLength() {
        return laserCombo.getWaveLengthLaser2();
    }

    public boolean isGen2Config() {
        return WolfGeneration.Gen2 == laserCombo.getGeneration();
    }

    public String getLastKnownIP() {
        return mLastKnownWolfIP;
    }

    public void setWolfPort(int port) {
        mWolfPort = port;
    }

    public int getWolfPort() {
        return mWolfPort;
    }

    public AbstractLaserComboTypeParameters getWolfLaserCombo() {
        return laserCombo;
    }

    public void addObserver(WolfConfigurationObserver observer) {
        observers.add(observer);
    }


    public void removeObserver(WolfConfigurationObserver observer) {
        observers.remove(observer);
    }
}
