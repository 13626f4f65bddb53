package com.weldezo.verlo.comm.model.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * Read-only view shared by EventImage and its Builder, so callers can accept either one.
 */
public interface EventImageOrBuilder extends
        // @@protoc_insertion_point(interface_extends:EventImage)
        MessageOrBuilder {
/**
 * <code>int64 instrument_event_id = 1;</code>
 * @return The instrumentEventId.
 */
    long getInstrumentEventId();

    /**
     * <code>int32 image_definition_id = 2;</code>
     * @return The imageDefinitionId.
     */
    int getImageDefinitionId();

    /**
     * <code>bytes image_data = 3;</code>
     * @return The imageData.
     */
    ByteString getImageData();
}
