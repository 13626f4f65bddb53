/*
 * Callback that WolfConfiguration calls on each registered observer after setLaserConfig replaces
 * the laser combination.
 */
package model;

public interface WolfConfigurationObserver {
    void notifyWolfParametersUpdated();
}
