/*
 * Gathers the acquisition inputs for a run, a sort or a calibration into one object: the laser
 * settings plus the image and feature definition lists. Each constructor reads the lists from a
 * run configuration, either the one given or the one nested in the sort or calibration
 * configuration. It builds the laser settings from the same source.
 */
package com.weldezo.wolfi.singlecell.daq;

import com.weldezo.verlo.comm.model.proto.CalibrationConfiguration;
import com.weldezo.verlo.comm.model.proto.FeatureDefinition;
import com.weldezo.verlo.comm.model.proto.ImageDefinition;
import com.weldezo.verlo.comm.model.proto.RunConfiguration;
import com.weldezo.verlo.comm.model.proto.SortConfiguration;

import java.util.List;

public class EventAcquisitionSettings {
    private final LaserSettings laserSettings;

    public LaserSettings getLaserSettings() {
        return laserSettings;
    }

    /**
     * These list fields are package-private and not final, so code in this package can replace
     * them after construction. The getters return whatever list is stored at the time.
     */
    List<ImageDefinition> imageDefinitionList;

    public List<ImageDefinition> getImageDefinitionList() {
        return imageDefinitionList;
    }

    public List<FeatureDefinition> getFeatureDefinitionList() {
        return featureDefinitionList;
    }

    List<FeatureDefinition> featureDefinitionList;

    public EventAcquisitionSettings(RunConfiguration runContext) {
        laserSettings = new LaserSettings(runContext);
        imageDefinitionList = runContext.getImageDefinitionsList();
        featureDefinitionList = runContext.getFeatureDefinitionsList();
    }

    public EventAcquisitionSettings(SortConfiguration sortConfiguration) {
        laserSettings = new LaserSettings(sortConfiguration);
        // Both lists come from the same nested run configuration.
        imageDefinitionList = sortConfiguration.getRunConfiguration().getImageDefinitionsList();
        featureDefinitionList = sortConfiguration.getRunConfiguration().getFeatureDefinitionsList();
    }

    public EventAcquisitionSettings(CalibrationConfiguration calibrationConfiguration) {
        laserSettings = new LaserSettings(calibrationConfiguration);
        imageDefinitionList = calibrationConfiguration.getRunConfiguration().getImageDefinitionsList();
        featureDefinitionList = calibrationConfiguration.getRunConfiguration().getFeatureDefinitionsList();
    }
}
