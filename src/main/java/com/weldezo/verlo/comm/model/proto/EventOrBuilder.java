package com.weldezo.verlo.comm.model.proto;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read-only view shared by Event and its builder. Only sort_determination is optional, so
 * hasSortDetermination tells an unset value from one set to defaults. The other scalars cannot
 * make that distinction. getImageDepthValue returns the raw wire number even when it names no
 * known ImageDepth constant. The OrBuilder list and item getters let callers read nested entries
 * without building them.
 */
public interface EventOrBuilder extends
        // @@protoc_insertion_point(interface_extends:Event)
        MessageOrBuilder {
/**
 * <code>int64 instrument_event_id = 1;</code>
 * @return The instrumentEventId.
 */
    long getInstrumentEventId();

    /**
     * <code>repeated .EventImage event_images = 2;</code>
     */
    List<EventImage>
    getEventImagesList();
    /**
     * <code>repeated .EventImage event_images = 2;</code>
     */
    EventImage getEventImages(int index);
    /**
     * <code>repeated .EventImage event_images = 2;</code>
     */
    int getEventImagesCount();
    /**
     * <code>repeated .EventImage event_images = 2;</code>
     */
    List<? extends EventImageOrBuilder>
    getEventImagesOrBuilderList();
    /**
     * <code>repeated .EventImage event_images = 2;</code>
     */
    EventImageOrBuilder getEventImagesOrBuilder(
            int index);

    /**
     * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
     */
    List<FeatureMeasurement>
    getFeatureMeasurementsList();
    /**
     * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
     */
    FeatureMeasurement getFeatureMeasurements(int index);
    /**
     * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
     */
    int getFeatureMeasurementsCount();
    /**
     * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
     */
    List<? extends FeatureMeasurementOrBuilder>
    getFeatureMeasurementsOrBuilderList();
    /**
     * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
     */
    FeatureMeasurementOrBuilder getFeatureMeasurementsOrBuilder(
            int index);

    /**
     * <code>optional .SortDetermination sort_determination = 4;</code>
     * @return Whether the sortDetermination field is set.
     */
    boolean hasSortDetermination();
    /**
     * <code>optional .SortDetermination sort_determination = 4;</code>
     * @return The sortDetermination.
     */
    SortDetermination getSortDetermination();
    /**
     * <code>optional .SortDetermination sort_determination = 4;</code>
     */
    SortDeterminationOrBuilder getSortDeterminationOrBuilder();

    /**
     * <code>int64 epoch_ns = 5;</code>
     * @return The epochNs.
     */
    long getEpochNs();

    /**
     * <code>int32 speed = 6;</code>
     * @return The speed.
     */
    int getSpeed();

    /**
     * <code>.ImageDepth image_depth = 7;</code>
     * @return The enum numeric value on the wire for imageDepth.
     */
    int getImageDepthValue();
    /**
     * <code>.ImageDepth image_depth = 7;</code>
     * @return The imageDepth.
     */
    ImageDepth getImageDepth();
}
