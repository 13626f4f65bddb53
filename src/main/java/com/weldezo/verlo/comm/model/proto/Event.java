/*
 * Holds one instrument event as an immutable protobuf message, paired with a mutable Builder: an
 * int64 event id, repeated EventImage and FeatureMeasurement sub-messages, an optional
 * SortDetermination, an int64 epoch_ns, an int32 speed and an ImageDepth enum. Data enters through
 * the Builder, either by its setters or by its stream mergeFrom, which the shared PARSER drives
 * for every static parseFrom overload. Builder.buildPartial then copies the fields that were set
 * into a fresh Event. Output runs the other way through writeTo and getSerializedSize, which must
 * skip and emit exactly the same fields in the same order. The Builder tracks field presence and
 * list ownership in its own bit mask, while the built message keeps a single presence bit and
 * caches its serialized size, hash code and initialization result after first use.
 */
package com.weldezo.verlo.comm.model.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Protobuf type {@code Event}
 */
public final class Event extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:Event)
        EventOrBuilder {
    private static final long serialVersionUID = 0L;
    /**
     * In the message only bit 0x1 is used: it records that sort_determination was set, mapped from
     * the Builder's bit 0x8 in buildPartial0. Scalars and lists need no presence bit here because
     * zero and empty are treated as absent by writeTo, equals and hashCode.
     */
    private int bitField0_;

    // Use Event.newBuilder() to construct.
    private Event(GeneratedMessageV3.Builder<?> builder) {
        // The base constructor takes the builder's unknown fields; the known fields are filled in
        // afterwards by buildPartialRepeatedFields and buildPartial0, so an Event made this way is
        // incomplete until buildPartial returns.
        super(builder);
    }

    private Event() {
        // Empty immutable lists instead of null let the getters, writeTo, getSerializedSize and
        // hashCode iterate without null checks; this constructor backs DEFAULT_INSTANCE and
        // newInstance, so every blank Event starts from these values.
        eventImages_ = java.util.Collections.emptyList();
        featureMeasurements_ = java.util.Collections.emptyList();
        imageDepth_ = 0;
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        return new Event();
    }

    public static final com.google.protobuf.Descriptors.Descriptor
    getDescriptor() {
        return EventOuterClass.internal_static_Event_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // The accessor table binds reflective field access to both Event and Event.Builder; it is
        // initialized lazily on first use and then reused for later calls.
        return EventOuterClass.internal_static_Event_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        Event.class, Event.Builder.class);
    }

    /**
     * Each field number doubles as the key on the wire: a tag is the number shifted left three
     * bits plus the wire type, so field 1 as a varint is 1<<3|0 = 8, the case the Builder's parser
     * matches.
     */
    public static final int INSTRUMENT_EVENT_ID_FIELD_NUMBER = 1;
    private long instrumentEventId_ = 0L;

    /**
     * <pre>
     * instrument local identifier for the event
     * </pre>
     *
     * <code>int64 instrument_event_id = 1;</code>
     *
     * @return The instrumentEventId.
     */
    @Override
    public long getInstrumentEventId() {
        return instrumentEventId_;
    }

    public static final int EVENT_IMAGES_FIELD_NUMBER = 2;
    @SuppressWarnings("serial")
    private List<EventImage> eventImages_;

    /**
     * <pre>
     * a list of images
     * </pre>
     *
     * <code>repeated .EventImage event_images = 2;</code>
     */
    @Override
    public List<EventImage> getEventImagesList() {
        // Returns the stored list itself; in list mode the Builder wraps its own list with
        // unmodifiableList before handing it over, so callers cannot change a built Event through
        // this reference.
        return eventImages_;
    }

    /**
     * <pre>
     * a list of images
     * </pre>
     *
     * <code>repeated .EventImage event_images = 2;</code>
     */
    @Override
    public List<? extends EventImageOrBuilder>
    getEventImagesOrBuilderList() {
        return eventImages_;
    }

    /**
     * <pre>
     * a list of images
     * </pre>
     *
     * <code>repeated .EventImage event_images = 2;</code>
     */
    @Override
    public int getEventImagesCount() {
        return eventImages_.size();
    }

    /**
     * <pre>
     * a list of images
     * </pre>
     *
     * <code>repeated .EventImage event_images = 2;</code>
     */
    @Override
    public EventImage getEventImages(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getEventImagesCount()-1, as
        // the List contract requires; there is no default element.
        return eventImages_.get(index);
    }

    /**
     * <pre>
     * a list of images
     * </pre>
     *
     * <code>repeated .EventImage event_images = 2;</code>
     */
    @Override
    public EventImageOrBuilder getEventImagesOrBuilder(
            int index) {
        return eventImages_.get(index);
    }

    public static final int FEATURE_MEASUREMENTS_FIELD_NUMBER = 3;
    @SuppressWarnings("serial")
    private List<FeatureMeasurement> featureMeasurements_;

    /**
     * <pre>
     * a list of instrument measures
     * </pre>
     *
     * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
     */
    @Override
    public List<FeatureMeasurement> getFeatureMeasurementsList() {
        return featureMeasurements_;
    }

    /**
     * <pre>
     * a list of instrument measures
     * </pre>
     *
     * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
     */
    @Override
    public List<? extends FeatureMeasurementOrBuilder>
    getFeatureMeasurementsOrBuilderList() {
        return featureMeasurements_;
    }

    /**
     * <pre>
     * a list of instrument measures
     * </pre>
     *
     * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
     */
    @Override
    public int getFeatureMeasurementsCount() {
        return featureMeasurements_.size();
    }

    /**
     * <pre>
     * a list of instrument measures
     * </pre>
     *
     * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
     */
    @Override
    public FeatureMeasurement getFeatureMeasurements(int index) {
        return featureMeasurements_.get(index);
    }

    /**
     * <pre>
     * a list of instrument measures
     * </pre>
     *
     * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
     */
    @Override
    public FeatureMeasurementOrBuilder getFeatureMeasurementsOrBuilder(
            int index) {
        return featureMeasurements_.get(index);
    }

    public static final int SORT_DETERMINATION_FIELD_NUMBER = 4;
    /**
     * Null when the field was never set; both getters substitute the default instance so callers
     * never see null, and hasSortDetermination is the only way to tell unset from set-to-default.
     */
    private SortDetermination sortDetermination_;

    /**
     * <pre>
     * contains the sort value.
     * </pre>
     *
     * <code>.SortDetermination sort_determination = 4;</code>
     *
     * @return Whether the sortDetermination field is set.
     */
    @Override
    public boolean hasSortDetermination() {
        // Bit 0x1 is set only by buildPartial0, and only when the Builder had its bit 0x8 on,
        // which every setter, merge and builder accessor for this field turns on.
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <pre>
     * contains the sort value.
     * </pre>
     *
     * <code>.SortDetermination sort_determination = 4;</code>
     *
     * @return The sortDetermination.
     */
    @Override
    public SortDetermination getSortDetermination() {
        return sortDetermination_ == null ? SortDetermination.getDefaultInstance() : sortDetermination_;
    }

    /**
     * <pre>
     * contains the sort value.
     * </pre>
     *
     * <code>.SortDetermination sort_determination = 4;</code>
     */
    @Override
    public SortDeterminationOrBuilder getSortDeterminationOrBuilder() {
        return sortDetermination_ == null ? SortDetermination.getDefaultInstance() : sortDetermination_;
    }

    public static final int EPOCH_NS_FIELD_NUMBER = 5;
    private long epochNs_ = 0L;

    /**
     * <code>int64 epoch_ns = 5;</code>
     *
     * @return The epochNs.
     */
    @Override
    public long getEpochNs() {
        return epochNs_;
    }

    public static final int SPEED_FIELD_NUMBER = 6;
    private int speed_ = 0;

    /**
     * <pre>
     * measured speed
     * </pre>
     *
     * <code>int32 speed = 6;</code>
     *
     * @return The speed.
     */
    @Override
    public int getSpeed() {
        return speed_;
    }

    public static final int IMAGE_DEPTH_FIELD_NUMBER = 7;
    /**
     * Holds the raw enum number, not an ImageDepth constant, so numbers that match no constant
     * survive parsing and re-serialization unchanged.
     */
    private int imageDepth_ = 0;

    /**
     * <pre>
     * image depth in bits
     * </pre>
     *
     * <code>.ImageDepth image_depth = 7;</code>
     *
     * @return The enum numeric value on the wire for imageDepth.
     */
    @Override public int getImageDepthValue() {
        return imageDepth_;
    }

    /**
     * <pre>
     * image depth in bits
     * </pre>
     *
     * <code>.ImageDepth image_depth = 7;</code>
     *
     * @return The imageDepth.
     */
    @Override public ImageDepth getImageDepth() {
        // forNumber yields null for a number with no constant, which is mapped to UNRECOGNIZED: a
        // stored 99 with no matching constant reads back as UNRECOGNIZED here, while
        // getImageDepthValue still returns 99.
        ImageDepth result = ImageDepth.forNumber(imageDepth_);
        return result == null ? ImageDepth.UNRECOGNIZED : result;
    }

    /**
     * Tri-state cache: -1 means not yet computed, 1 means initialized, 0 means not initialized.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // There are no required fields to check, so the answer is always true and is stored on the
        // first call.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Zero scalars are not written at all, so after a round trip a field set to 0 and a field
        // never set are indistinguishable.
        if (instrumentEventId_ != 0L) {
            output.writeInt64(1, instrumentEventId_);
        }
        // Each element is written with its own tag 2 and a length prefix, in list order, so a
        // reader rebuilds the list in the same order.
        for (int i = 0; i < eventImages_.size(); i++) {
            output.writeMessage(2, eventImages_.get(i));
        }
        for (int i = 0; i < featureMeasurements_.size(); i++) {
            output.writeMessage(3, featureMeasurements_.get(i));
        }
        // Written whenever the presence bit is on, even if every field of the sub-message is at
        // its default; such an empty sub-message costs two bytes, tag 34 and length 0.
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeMessage(4, getSortDetermination());
        }
        if (epochNs_ != 0L) {
            output.writeInt64(5, epochNs_);
        }
        if (speed_ != 0) {
            output.writeInt32(6, speed_);
        }
        // Skipped only when the raw number equals ImageDepth.BIT_8's number; any other number,
        // including one with no enum constant, is written as a varint under tag 56.
        if (imageDepth_ != ImageDepth.BIT_8.getNumber()) {
            output.writeEnum(7, imageDepth_);
        }
        // Fields read from the wire that this class has no case for are written last, so data from
        // unknown field numbers survives a parse-then-write round trip.
        getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until the first call; caching holds because a built Event's fields
        // never change.
        int size = memoizedSize;
        if (size != -1) return size;

        // Each branch must mirror the matching branch in writeTo, or the size will not match the
        // bytes written. Example: instrumentEventId 5 adds computeInt64Size(1, 5) = 1 tag byte + 1
        // varint byte = 2; speed -1 adds 1 + 10 = 11, because a negative int32 is sign-extended to
        // a ten-byte varint.
        size = 0;
        if (instrumentEventId_ != 0L) {
            size += CodedOutputStream
                    .computeInt64Size(1, instrumentEventId_);
        }
        for (int i = 0; i < eventImages_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(2, eventImages_.get(i));
        }
        for (int i = 0; i < featureMeasurements_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(3, featureMeasurements_.get(i));
        }
        if (((bitField0_ & 0x00000001) != 0)) {
            size += CodedOutputStream
                    .computeMessageSize(4, getSortDetermination());
        }
        if (epochNs_ != 0L) {
            size += CodedOutputStream
                    .computeInt64Size(5, epochNs_);
        }
        if (speed_ != 0) {
            size += CodedOutputStream
                    .computeInt32Size(6, speed_);
        }
        if (imageDepth_ != ImageDepth.BIT_8.getNumber()) {
            size += CodedOutputStream
                    .computeEnumSize(7, imageDepth_);
        }
        size += getUnknownFields().getSerializedSize();
        // Unknown fields are counted too, so the cached size equals what writeTo emits, byte for
        // byte.
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Event)) {
            // A non-Event argument falls back to the base class comparison rather than returning
            // false at once.
            return super.equals(obj);
        }
        Event other = (Event) obj;

        if (getInstrumentEventId()
                != other.getInstrumentEventId()) return false;
        if (!getEventImagesList()
                .equals(other.getEventImagesList())) return false;
        if (!getFeatureMeasurementsList()
                .equals(other.getFeatureMeasurementsList())) return false;
        // Presence is compared before content: one side set to the default SortDetermination and
        // the other unset are unequal, even though getSortDetermination returns equal values for
        // both.
        if (hasSortDetermination() != other.hasSortDetermination()) return false;
        if (hasSortDetermination()) {
            if (!getSortDetermination()
                    .equals(other.getSortDetermination())) return false;
        }
        if (getEpochNs()
                != other.getEpochNs()) return false;
        if (getSpeed()
                != other.getSpeed()) return false;
        // Raw numbers are compared, so two Events holding different unrecognized numbers are
        // unequal even though getImageDepth returns UNRECOGNIZED for both.
        if (imageDepth_ != other.imageDepth_) return false;
        // Unknown fields take part in equality, so two Events parsed from inputs that differ only
        // in unknown fields are unequal.
        if (!getUnknownFields().equals(other.getUnknownFields())) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // 0 marks the hash as not computed, so a hash that happens to be 0 is recomputed on each
        // call; the result is the same every time.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Each field adds its number times 37 and then its value times 53, starting from 41 and
        // the descriptor's hash. Lists count only when non-empty and sort_determination only when
        // present, matching equals so equal Events hash equally. Example for field 1 with id 0: h
        // becomes 37h + 1, then 53 times that plus hashLong(0) = 0.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + INSTRUMENT_EVENT_ID_FIELD_NUMBER;
        // Internal.hashLong folds the long into an int by XOR-ing its high and low halves, the
        // same result as Long.hashCode.
        hash = (53 * hash) + Internal.hashLong(
                getInstrumentEventId());
        if (getEventImagesCount() > 0) {
            hash = (37 * hash) + EVENT_IMAGES_FIELD_NUMBER;
            hash = (53 * hash) + getEventImagesList().hashCode();
        }
        if (getFeatureMeasurementsCount() > 0) {
            hash = (37 * hash) + FEATURE_MEASUREMENTS_FIELD_NUMBER;
            hash = (53 * hash) + getFeatureMeasurementsList().hashCode();
        }
        if (hasSortDetermination()) {
            hash = (37 * hash) + SORT_DETERMINATION_FIELD_NUMBER;
            hash = (53 * hash) + getSortDetermination().hashCode();
        }
        hash = (37 * hash) + EPOCH_NS_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                getEpochNs());
        hash = (37 * hash) + SPEED_FIELD_NUMBER;
        hash = (53 * hash) + getSpeed();
        hash = (37 * hash) + IMAGE_DEPTH_FIELD_NUMBER;
        hash = (53 * hash) + imageDepth_;
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static Event parseFrom(
            java.nio.ByteBuffer data)
            throws InvalidProtocolBufferException {
        // The in-memory overloads report malformed or truncated bytes as
        // InvalidProtocolBufferException; PARSER.parseFrom also rejects uninitialized results,
        // which cannot occur here since isInitialized is always true.
        return PARSER.parseFrom(data);
    }
    public static Event parseFrom(
            java.nio.ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Event parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static Event parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Event parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static Event parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Event parseFrom(InputStream input)
            throws IOException {
        // Stream overloads go through parseWithIOException so a failure of the underlying stream
        // surfaces as its own IOException instead of being wrapped.
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static Event parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static Event parseDelimitedFrom(InputStream input)
            throws IOException {
        // Reads a varint length prefix and then exactly that many bytes, so several Events can be
        // written back to back on one stream and read one at a time.
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static Event parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static Event parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static Event parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
        // DEFAULT_INSTANCE.toBuilder takes the identity branch below, so this returns a fresh
        // empty Builder without any merge.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(Event prototype) {
        // Merging into an empty Builder copies every non-zero scalar, non-empty list, present
        // sub-message and the unknown fields of the prototype; its zero scalars match the
        // Builder's zeros anyway.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
        // A non-default Event is copied through mergeFrom, so the new Builder initially shares the
        // Event's immutable lists and copies them only on its first edit.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // A Builder with a parent is nested inside another message's builder; its onChanged calls
        // then notify that parent.
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * Protobuf type {@code Event}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:Event)
            EventOrBuilder {
        public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            return EventOuterClass.internal_static_Event_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return EventOuterClass.internal_static_Event_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            Event.class, Builder.class);
        }

        // Construct using Event.newBuilder()
        private Builder() {
            // Builders from newBuilder start in plain list and field mode unless the flag checked
            // below is set.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            // When the library flag alwaysUseFieldBuilders is on, the three field builders are
            // created at once, so eventImages_ and featureMeasurements_ are null from the start
            // and all access goes through the field builders.
            if (Event.alwaysUseFieldBuilders) {
                getEventImagesFieldBuilder();
                getFeatureMeasurementsFieldBuilder();
                getSortDeterminationFieldBuilder();
            }
        }
        @Override
        public Builder clear() {
            // The base clear drops unknown fields; the rest of this method resets each known field
            // to the same state a new Builder has.
            super.clear();
            bitField0_ = 0;
            instrumentEventId_ = 0L;
            // In list mode the list is swapped for the shared empty list; in builder mode the list
            // stays null and the field builder is emptied, so the Builder stays in builder mode
            // for this field.
            if (eventImagesBuilder_ == null) {
                eventImages_ = java.util.Collections.emptyList();
            } else {
                eventImages_ = null;
                eventImagesBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00000002);
            if (featureMeasurementsBuilder_ == null) {
                featureMeasurements_ = java.util.Collections.emptyList();
            } else {
                featureMeasurements_ = null;
                featureMeasurementsBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00000004);
            // Unlike the lists, the sort_determination field builder is disposed and dropped,
            // returning that field to plain-field mode.
            sortDetermination_ = null;
            if (sortDeterminationBuilder_ != null) {
                sortDeterminationBuilder_.dispose();
                sortDeterminationBuilder_ = null;
            }
            epochNs_ = 0L;
            speed_ = 0;
            imageDepth_ = 0;
            return this;
        }

        @Override
        public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
            return EventOuterClass.internal_static_Event_descriptor;
        }

        @Override
        public Event getDefaultInstanceForType() {
            return Event.getDefaultInstance();
        }

        @Override
        public Event build() {
            // Since isInitialized is always true, this never throws and yields the same Event as
            // buildPartial.
            Event result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public Event buildPartial() {
            // The order matters: the constructor takes the unknown fields, the lists are handed
            // over next, and scalars last. buildPartial0 runs only when some bit is still set;
            // with none set the Event keeps its zero defaults and empty lists from the field
            // initializers.
            Event result = new Event(this);
            buildPartialRepeatedFields(result);
            if (bitField0_ != 0) { buildPartial0(result); }
            // onBuilt marks the Builder clean, so a later edit notifies its parent again.
            onBuilt();
            return result;
        }

        private void buildPartialRepeatedFields(Event result) {
            if (eventImagesBuilder_ == null) {
                if (((bitField0_ & 0x00000002) != 0)) {
                    // After the handoff the Event and the Builder share one list. Wrapping it and
                    // clearing bit 0x2 makes the Builder's next edit copy the list first, so the
                    // built Event never changes. Example: build with two images, then
                    // addEventImages: bit 0x2 is off, so ensureEventImagesIsMutable copies to a
                    // new ArrayList, the add goes to the copy, and the built Event still has two
                    // images.
                    eventImages_ = java.util.Collections.unmodifiableList(eventImages_);
                    bitField0_ = (bitField0_ & ~0x00000002);
                }
                result.eventImages_ = eventImages_;
            } else {
                // In builder mode the field builder builds each element builder and returns an
                // immutable list for the Event.
                result.eventImages_ = eventImagesBuilder_.build();
            }
            if (featureMeasurementsBuilder_ == null) {
                if (((bitField0_ & 0x00000004) != 0)) {
                    featureMeasurements_ = java.util.Collections.unmodifiableList(featureMeasurements_);
                    bitField0_ = (bitField0_ & ~0x00000004);
                }
                result.featureMeasurements_ = featureMeasurements_;
            } else {
                result.featureMeasurements_ = featureMeasurementsBuilder_.build();
            }
        }

        private void buildPartial0(Event result) {
            // Builder bits map to message fields as follows: 0x1 event id, 0x8 sort_determination,
            // 0x10 epoch_ns, 0x20 speed, 0x40 image_depth; bits 0x2 and 0x4 concern only list
            // ownership and are not read here.
            int from_bitField0_ = bitField0_;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                result.instrumentEventId_ = instrumentEventId_;
            }
            int to_bitField0_ = 0;
            // Only sort_determination has a presence bit in the message, so the Builder's bit 0x8
            // becomes the message's bit 0x1.
            if (((from_bitField0_ & 0x00000008) != 0)) {
                result.sortDetermination_ = sortDeterminationBuilder_ == null
                        ? sortDetermination_
                        : sortDeterminationBuilder_.build();
                to_bitField0_ |= 0x00000001;
            }
            if (((from_bitField0_ & 0x00000010) != 0)) {
                result.epochNs_ = epochNs_;
            }
            if (((from_bitField0_ & 0x00000020) != 0)) {
                result.speed_ = speed_;
            }
            if (((from_bitField0_ & 0x00000040) != 0)) {
                result.imageDepth_ = imageDepth_;
            }
            // OR-ed rather than assigned so any bit already on in the new Event is kept.
            result.bitField0_ |= to_bitField0_;
        }

        @Override
        public Builder mergeFrom(com.google.protobuf.Message other) {
            // Another Event takes the typed merge below; any other message type goes through the
            // base class's descriptor-based merge.
            if (other instanceof Event) {
                return mergeFrom((Event)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(Event other) {
            // Identity check only: merging the shared default instance changes nothing, so the
            // work and the onChanged call are skipped.
            if (other == Event.getDefaultInstance()) return this;
            // Scalars are copied only when non-zero, so a merge can never reset a field to zero:
            // merging an Event whose id is 0 leaves this Builder's id as it was.
            if (other.getInstrumentEventId() != 0L) {
                setInstrumentEventId(other.getInstrumentEventId());
            }
            if (eventImagesBuilder_ == null) {
                if (!other.eventImages_.isEmpty()) {
                    // When this list is empty, the other Event's immutable list is adopted without
                    // copying, and bit 0x2 is cleared so any later edit copies it first.
                    if (eventImages_.isEmpty()) {
                        eventImages_ = other.eventImages_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                    } else {
                        // Otherwise elements are appended after the existing ones: merging [a]
                        // with [b, c] gives [a, b, c].
                        ensureEventImagesIsMutable();
                        eventImages_.addAll(other.eventImages_);
                    }
                    onChanged();
                }
            } else {
                if (!other.eventImages_.isEmpty()) {
                    // An empty field builder is discarded so the other Event's list can be adopted
                    // directly; a new field builder is made from that list only when
                    // alwaysUseFieldBuilders is on.
                    if (eventImagesBuilder_.isEmpty()) {
                        eventImagesBuilder_.dispose();
                        eventImagesBuilder_ = null;
                        eventImages_ = other.eventImages_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                        eventImagesBuilder_ = 
                                Event.alwaysUseFieldBuilders ? getEventImagesFieldBuilder() : null;
                    } else {
                        eventImagesBuilder_.addAllMessages(other.eventImages_);
                    }
                }
            }
            if (featureMeasurementsBuilder_ == null) {
                if (!other.featureMeasurements_.isEmpty()) {
                    if (featureMeasurements_.isEmpty()) {
                        featureMeasurements_ = other.featureMeasurements_;
                        bitField0_ = (bitField0_ & ~0x00000004);
                    } else {
                        ensureFeatureMeasurementsIsMutable();
                        featureMeasurements_.addAll(other.featureMeasurements_);
                    }
                    onChanged();
                }
            } else {
                if (!other.featureMeasurements_.isEmpty()) {
                    if (featureMeasurementsBuilder_.isEmpty()) {
                        featureMeasurementsBuilder_.dispose();
                        featureMeasurementsBuilder_ = null;
                        featureMeasurements_ = other.featureMeasurements_;
                        bitField0_ = (bitField0_ & ~0x00000004);
                        featureMeasurementsBuilder_ = 
                                Event.alwaysUseFieldBuilders ? getFeatureMeasurementsFieldBuilder() : null;
                    } else {
                        featureMeasurementsBuilder_.addAllMessages(other.featureMeasurements_);
                    }
                }
            }
            // A present sort_determination is merged field by field through mergeSortDetermination
            // rather than replacing the current value.
            if (other.hasSortDetermination()) {
                mergeSortDetermination(other.getSortDetermination());
            }
            if (other.getEpochNs() != 0L) {
                setEpochNs(other.getEpochNs());
            }
            if (other.getSpeed() != 0) {
                setSpeed(other.getSpeed());
            }
            // The raw number is copied whenever it is non-zero, including a number with no
            // ImageDepth constant.
            if (other.imageDepth_ != 0) {
                setImageDepthValue(other.getImageDepthValue());
            }
            // Unknown fields of both sides are combined rather than replaced.
            this.mergeUnknownFields(other.getUnknownFields());
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // A null registry is rejected before any input is read.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            try {
                boolean done = false;
                while (!done) {
                    // Each tag is the field number shifted left three bits plus the wire type: 8 =
                    // 1<<3|0 and 40, 48, 56 are fields 5 to 7 as varints; 18 = 2<<3|2, 26 and 34
                    // are fields 2 to 4 length-delimited. Tag 0 marks the end of input. A known
                    // number with another wire type, such as tag 10 for field 1, falls to the
                    // default case and is kept as an unknown field.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 8: {
                            // If the same scalar field appears more than once, each read
                            // overwrites the last, so the final occurrence wins.
                            instrumentEventId_ = input.readInt64();
                            bitField0_ |= 0x00000001;
                            break;
                        } // case 8
                        case 18: {
                            // Each occurrence appends one parsed element, to the list or to the
                            // field builder, whichever store is active.
                            EventImage m =
                                    input.readMessage(
                                            EventImage.parser(),
                                            extensionRegistry);
                            if (eventImagesBuilder_ == null) {
                                ensureEventImagesIsMutable();
                                eventImages_.add(m);
                            } else {
                                eventImagesBuilder_.addMessage(m);
                            }
                            break;
                        } // case 18
                        case 26: {
                            FeatureMeasurement m =
                                    input.readMessage(
                                            FeatureMeasurement.parser(),
                                            extensionRegistry);
                            if (featureMeasurementsBuilder_ == null) {
                                ensureFeatureMeasurementsIsMutable();
                                featureMeasurements_.add(m);
                            } else {
                                featureMeasurementsBuilder_.addMessage(m);
                            }
                            break;
                        } // case 26
                        case 34: {
                            // Reads directly into the field builder, switching this field to
                            // builder mode, so repeated occurrences of field 4 merge into one
                            // value instead of replacing it.
                            input.readMessage(
                                    getSortDeterminationFieldBuilder().getBuilder(),
                                    extensionRegistry);
                            bitField0_ |= 0x00000008;
                            break;
                        } // case 34
                        case 40: {
                            epochNs_ = input.readInt64();
                            bitField0_ |= 0x00000010;
                            break;
                        } // case 40
                        case 48: {
                            speed_ = input.readInt32();
                            bitField0_ |= 0x00000020;
                            break;
                        } // case 48
                        case 56: {
                            // Any int is stored, including numbers with no ImageDepth constant;
                            // getImageDepth later maps those to UNRECOGNIZED.
                            imageDepth_ = input.readEnum();
                            bitField0_ |= 0x00000040;
                            break;
                        } // case 56
                        default: {
                            // parseUnknownField keeps the field in this Builder's unknown set and
                            // returns false only for an end-group tag, which ends this message's
                            // loop.
                            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (InvalidProtocolBufferException e) {
                // If the exception wraps an IOException from the stream, that IOException is
                // rethrown instead.
                throw e.unwrapIOException();
            } finally {
                // Runs on success and on failure alike, so fields merged before an error stay in
                // the Builder and a parent still hears of the change.
                onChanged();
            } // finally
            return this;
        }
        /**
         * Builder bits: 0x1 event id set, 0x2 eventImages_ is this Builder's own mutable
         * ArrayList, 0x4 the same for featureMeasurements_, 0x8 sort_determination present, 0x10
         * epoch_ns set, 0x20 speed set, 0x40 image_depth set.
         */
        private int bitField0_;

        private long instrumentEventId_ ;
        /**
         * <pre>
         * instrument local identifier for the event
         * </pre>
         *
         * <code>int64 instrument_event_id = 1;</code>
         *
         * @return The instrumentEventId.
         */
        @Override
        public long getInstrumentEventId() {
            return instrumentEventId_;
        }
        /**
         * <pre>
         * instrument local identifier for the event
         * </pre>
         *
         * <code>int64 instrument_event_id = 1;</code>
         *
         * @param value The instrumentEventId to set.
         * @return This builder for chaining.
         */
        public Builder setInstrumentEventId(long value) {

            instrumentEventId_ = value;
            // The bit is set even for 0, so buildPartial0 copies the 0, which matches the Event's
            // default anyway.
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * instrument local identifier for the event
         * </pre>
         *
         * <code>int64 instrument_event_id = 1;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearInstrumentEventId() {
            // Clearing the bit stops buildPartial0 from copying, so the Event keeps its 0 default.
            bitField0_ = (bitField0_ & ~0x00000001);
            instrumentEventId_ = 0L;
            onChanged();
            return this;
        }

        /**
         * List mode starts from the shared empty list and is replaced by a private ArrayList on
         * the first edit; in builder mode this field is null.
         */
        private List<EventImage> eventImages_ =
                java.util.Collections.emptyList();
        private void ensureEventImagesIsMutable() {
            // Copy-on-write: while bit 0x2 is off the list may be shared with a built Event or be
            // the shared empty list, so it is copied into a new ArrayList before the first change.
            if (!((bitField0_ & 0x00000002) != 0)) {
                eventImages_ = new ArrayList<EventImage>(eventImages_);
                bitField0_ |= 0x00000002;
            }
        }

        /**
         * Null until getEventImagesFieldBuilder runs; afterwards it owns the elements and
         * eventImages_ is null.
         */
        private RepeatedFieldBuilderV3<
                EventImage, EventImage.Builder, EventImageOrBuilder> eventImagesBuilder_;

        /**
         * <pre>
         * a list of images
         * </pre>
         *
         * <code>repeated .EventImage event_images = 2;</code>
         */
        public List<EventImage> getEventImagesList() {
            if (eventImagesBuilder_ == null) {
                // An unmodifiable view, so callers cannot change the Builder's list through it;
                // edits must use the Builder's methods.
                return java.util.Collections.unmodifiableList(eventImages_);
            } else {
                return eventImagesBuilder_.getMessageList();
            }
        }

        /**
         * <pre>
         * a list of images
         * </pre>
         *
         * <code>repeated .EventImage event_images = 2;</code>
         */
        public int getEventImagesCount() {
            if (eventImagesBuilder_ == null) {
                return eventImages_.size();
            } else {
                return eventImagesBuilder_.getCount();
            }
        }

        /**
         * <pre>
         * a list of images
         * </pre>
         *
         * <code>repeated .EventImage event_images = 2;</code>
         */
        public EventImage getEventImages(int index) {
            if (eventImagesBuilder_ == null) {
                return eventImages_.get(index);
            } else {
                return eventImagesBuilder_.getMessage(index);
            }
        }

        /**
         * <pre>
         * a list of images
         * </pre>
         *
         * <code>repeated .EventImage event_images = 2;</code>
         */
        public Builder setEventImages(
                int index, EventImage value) {
            if (eventImagesBuilder_ == null) {
                // In list mode null is rejected here before the list is touched.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureEventImagesIsMutable();
                eventImages_.set(index, value);
                onChanged();
            } else {
                eventImagesBuilder_.setMessage(index, value);
            }
            return this;
        }
        /**
         * <pre>
         * a list of images
         * </pre>
         *
         * <code>repeated .EventImage event_images = 2;</code>
         */
        public Builder setEventImages(
                int index, EventImage.Builder builderForValue) {
            if (eventImagesBuilder_ == null) {
                ensureEventImagesIsMutable();
                // builderForValue is built at call time; later changes to that builder do not
                // reach this list.
                eventImages_.set(index, builderForValue.build());
                onChanged();
            } else {
                eventImagesBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <pre>
         * a list of images
         * </pre>
         *
         * <code>repeated .EventImage event_images = 2;</code>
         */
        public Builder addEventImages(EventImage value) {
            if (eventImagesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureEventImagesIsMutable();
                eventImages_.add(value);
                onChanged();
            } else {
                eventImagesBuilder_.addMessage(value);
            }
            return this;
        }
        /**
         * <pre>
         * a list of images
         * </pre>
         *
         * <code>repeated .EventImage event_images = 2;</code>
         */
        public Builder addEventImages(
                int index, EventImage value) {
            if (eventImagesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureEventImagesIsMutable();
                eventImages_.add(index, value);
                onChanged();
            } else {
                eventImagesBuilder_.addMessage(index, value);
            }
            return this;
        }
        /**
         * <pre>
         * a list of images
         * </pre>
         *
         * <code>repeated .EventImage event_images = 2;</code>
         */
        public Builder addEventImages(
                EventImage.Builder builderForValue) {
            if (eventImagesBuilder_ == null) {
                ensureEventImagesIsMutable();
                eventImages_.add(builderForValue.build());
                onChanged();
            } else {
                eventImagesBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }
        /**
         * <pre>
         * a list of images
         * </pre>
         *
         * <code>repeated .EventImage event_images = 2;</code>
         */
        public Builder addEventImages(
                int index, EventImage.Builder builderForValue) {
            if (eventImagesBuilder_ == null) {
                ensureEventImagesIsMutable();
                eventImages_.add(index, builderForValue.build());
                onChanged();
            } else {
                eventImagesBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <pre>
         * a list of images
         * </pre>
         *
         * <code>repeated .EventImage event_images = 2;</code>
         */
        public Builder addAllEventImages(
                Iterable<? extends EventImage> values) {
            if (eventImagesBuilder_ == null) {
                ensureEventImagesIsMutable();
                // Elements are appended in iteration order after any existing ones, to the private
                // copy made just above.
                AbstractMessageLite.Builder.addAll(
                        values, eventImages_);
                onChanged();
            } else {
                eventImagesBuilder_.addAllMessages(values);
            }
            return this;
        }
        /**
         * <pre>
         * a list of images
         * </pre>
         *
         * <code>repeated .EventImage event_images = 2;</code>
         */
        public Builder clearEventImages() {
            if (eventImagesBuilder_ == null) {
                // Returns to the shared empty list and clears the ownership bit, so the next edit
                // makes a fresh copy.
                eventImages_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
            } else {
                eventImagesBuilder_.clear();
            }
            return this;
        }
        /**
         * <pre>
         * a list of images
         * </pre>
         *
         * <code>repeated .EventImage event_images = 2;</code>
         */
        public Builder removeEventImages(int index) {
            if (eventImagesBuilder_ == null) {
                ensureEventImagesIsMutable();
                // Later elements shift down by one, as in ArrayList.remove.
                eventImages_.remove(index);
                onChanged();
            } else {
                eventImagesBuilder_.remove(index);
            }
            return this;
        }
        /**
         * <pre>
         * a list of images
         * </pre>
         *
         * <code>repeated .EventImage event_images = 2;</code>
         */
        public EventImage.Builder getEventImagesBuilder(
                int index) {
            // Switches this field to builder mode for good; edits made through the returned
            // builder appear in the next built Event.
            return getEventImagesFieldBuilder().getBuilder(index);
        }
        /**
         * <pre>
         * a list of images
         * </pre>
         *
         * <code>repeated .EventImage event_images = 2;</code>
         */
        @Override
        public EventImageOrBuilder getEventImagesOrBuilder(
                int index) {
            if (eventImagesBuilder_ == null) {
                return eventImages_.get(index); } else {
                return eventImagesBuilder_.getMessageOrBuilder(index);
            }
        }
        /**
         * <pre>
         * a list of images
         * </pre>
         *
         * <code>repeated .EventImage event_images = 2;</code>
         */
        @Override
        public List<? extends EventImageOrBuilder>
        getEventImagesOrBuilderList() {
            if (eventImagesBuilder_ != null) {
                return eventImagesBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(eventImages_);
            }
        }
        /**
         * <pre>
         * a list of images
         * </pre>
         *
         * <code>repeated .EventImage event_images = 2;</code>
         */
        public EventImage.Builder addEventImagesBuilder() {
            // Appends a default EventImage and returns its builder, so the element can be filled
            // in place afterwards.
            return getEventImagesFieldBuilder().addBuilder(
                    EventImage.getDefaultInstance());
        }
        /**
         * <pre>
         * a list of images
         * </pre>
         *
         * <code>repeated .EventImage event_images = 2;</code>
         */
        public EventImage.Builder addEventImagesBuilder(
                int index) {
            return getEventImagesFieldBuilder().addBuilder(
                    index, EventImage.getDefaultInstance());
        }
        /**
         * <pre>
         * a list of images
         * </pre>
         *
         * <code>repeated .EventImage event_images = 2;</code>
         */
        public List<EventImage.Builder>
        getEventImagesBuilderList() {
            return getEventImagesFieldBuilder().getBuilderList();
        }
        private RepeatedFieldBuilderV3<
                EventImage, EventImage.Builder, EventImageOrBuilder>
        getEventImagesFieldBuilder() {
            if (eventImagesBuilder_ == null) {
                // The ownership flag tells the field builder whether the list is this Builder's
                // private copy or a shared one; isClean and the parent let the field builder
                // report changes upward.
                eventImagesBuilder_ = new RepeatedFieldBuilderV3<
                        EventImage, EventImage.Builder, EventImageOrBuilder>(
                        eventImages_,
                        ((bitField0_ & 0x00000002) != 0),
                        getParentForChildren(),
                        isClean());
                // From here on every read and write of this field goes through
                // eventImagesBuilder_.
                eventImages_ = null;
            }
            return eventImagesBuilder_;
        }

        private List<FeatureMeasurement> featureMeasurements_ =
                java.util.Collections.emptyList();
        /**
         * Same copy-on-write scheme as eventImages_, with bit 0x4 as the ownership flag.
         */
        private void ensureFeatureMeasurementsIsMutable() {
            if (!((bitField0_ & 0x00000004) != 0)) {
                featureMeasurements_ = new ArrayList<FeatureMeasurement>(featureMeasurements_);
                bitField0_ |= 0x00000004;
            }
        }

        private RepeatedFieldBuilderV3<
                FeatureMeasurement, FeatureMeasurement.Builder, FeatureMeasurementOrBuilder> featureMeasurementsBuilder_;

        /**
         * <pre>
         * a list of instrument measures
         * </pre>
         *
         * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
         */
        public List<FeatureMeasurement> getFeatureMeasurementsList() {
            if (featureMeasurementsBuilder_ == null) {
                return java.util.Collections.unmodifiableList(featureMeasurements_);
            } else {
                return featureMeasurementsBuilder_.getMessageList();
            }
        }

        /**
         * <pre>
         * a list of instrument measures
         * </pre>
         *
         * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
         */
        public int getFeatureMeasurementsCount() {
            if (featureMeasurementsBuilder_ == null) {
                return featureMeasurements_.size();
            } else {
                return featureMeasurementsBuilder_.getCount();
            }
        }

        /**
         * <pre>
         * a list of instrument measures
         * </pre>
         *
         * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
         */
        public FeatureMeasurement getFeatureMeasurements(int index) {
            if (featureMeasurementsBuilder_ == null) {
                return featureMeasurements_.get(index);
            } else {
                return featureMeasurementsBuilder_.getMessage(index);
            }
        }

        /**
         * <pre>
         * a list of instrument measures
         * </pre>
         *
         * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
         */
        public Builder setFeatureMeasurements(
                int index, FeatureMeasurement value) {
            if (featureMeasurementsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureFeatureMeasurementsIsMutable();
                featureMeasurements_.set(index, value);
                onChanged();
            } else {
                featureMeasurementsBuilder_.setMessage(index, value);
            }
            return this;
        }
        /**
         * <pre>
         * a list of instrument measures
         * </pre>
         *
         * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
         */
        public Builder setFeatureMeasurements(
                int index, FeatureMeasurement.Builder builderForValue) {
            if (featureMeasurementsBuilder_ == null) {
                ensureFeatureMeasurementsIsMutable();
                // builderForValue is built at call time; later changes to it do not reach this
                // list.
                featureMeasurements_.set(index, builderForValue.build());
                onChanged();
            } else {
                featureMeasurementsBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <pre>
         * a list of instrument measures
         * </pre>
         *
         * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
         */
        public Builder addFeatureMeasurements(FeatureMeasurement value) {
            if (featureMeasurementsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureFeatureMeasurementsIsMutable();
                featureMeasurements_.add(value);
                onChanged();
            } else {
                featureMeasurementsBuilder_.addMessage(value);
            }
            return this;
        }
        /**
         * <pre>
         * a list of instrument measures
         * </pre>
         *
         * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
         */
        public Builder addFeatureMeasurements(
                int index, FeatureMeasurement value) {
            if (featureMeasurementsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureFeatureMeasurementsIsMutable();
                featureMeasurements_.add(index, value);
                onChanged();
            } else {
                featureMeasurementsBuilder_.addMessage(index, value);
            }
            return this;
        }
        /**
         * <pre>
         * a list of instrument measures
         * </pre>
         *
         * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
         */
        public Builder addFeatureMeasurements(
                FeatureMeasurement.Builder builderForValue) {
            if (featureMeasurementsBuilder_ == null) {
                ensureFeatureMeasurementsIsMutable();
                featureMeasurements_.add(builderForValue.build());
                onChanged();
            } else {
                featureMeasurementsBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }
        /**
         * <pre>
         * a list of instrument measures
         * </pre>
         *
         * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
         */
        public Builder addFeatureMeasurements(
                int index, FeatureMeasurement.Builder builderForValue) {
            if (featureMeasurementsBuilder_ == null) {
                ensureFeatureMeasurementsIsMutable();
                featureMeasurements_.add(index, builderForValue.build());
                onChanged();
            } else {
                featureMeasurementsBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <pre>
         * a list of instrument measures
         * </pre>
         *
         * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
         */
        public Builder addAllFeatureMeasurements(
                Iterable<? extends FeatureMeasurement> values) {
            if (featureMeasurementsBuilder_ == null) {
                ensureFeatureMeasurementsIsMutable();
                AbstractMessageLite.Builder.addAll(
                        values, featureMeasurements_);
                onChanged();
            } else {
                featureMeasurementsBuilder_.addAllMessages(values);
            }
            return this;
        }
        /**
         * <pre>
         * a list of instrument measures
         * </pre>
         *
         * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
         */
        public Builder clearFeatureMeasurements() {
            if (featureMeasurementsBuilder_ == null) {
                featureMeasurements_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000004);
                onChanged();
            } else {
                featureMeasurementsBuilder_.clear();
            }
            return this;
        }
        /**
         * <pre>
         * a list of instrument measures
         * </pre>
         *
         * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
         */
        public Builder removeFeatureMeasurements(int index) {
            if (featureMeasurementsBuilder_ == null) {
                ensureFeatureMeasurementsIsMutable();
                featureMeasurements_.remove(index);
                onChanged();
            } else {
                featureMeasurementsBuilder_.remove(index);
            }
            return this;
        }
        /**
         * <pre>
         * a list of instrument measures
         * </pre>
         *
         * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
         */
        public FeatureMeasurement.Builder getFeatureMeasurementsBuilder(
                int index) {
            return getFeatureMeasurementsFieldBuilder().getBuilder(index);
        }
        /**
         * <pre>
         * a list of instrument measures
         * </pre>
         *
         * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
         */
        public FeatureMeasurementOrBuilder getFeatureMeasurementsOrBuilder(
                int index) {
            if (featureMeasurementsBuilder_ == null) {
                return featureMeasurements_.get(index); } else {
                return featureMeasurementsBuilder_.getMessageOrBuilder(index);
            }
        }
        /**
         * <pre>
         * a list of instrument measures
         * </pre>
         *
         * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
         */
        public List<? extends FeatureMeasurementOrBuilder>
        getFeatureMeasurementsOrBuilderList() {
            if (featureMeasurementsBuilder_ != null) {
                return featureMeasurementsBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(featureMeasurements_);
            }
        }
        /**
         * <pre>
         * a list of instrument measures
         * </pre>
         *
         * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
         */
        public FeatureMeasurement.Builder addFeatureMeasurementsBuilder() {
            return getFeatureMeasurementsFieldBuilder().addBuilder(
                    FeatureMeasurement.getDefaultInstance());
        }
        /**
         * <pre>
         * a list of instrument measures
         * </pre>
         *
         * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
         */
        public FeatureMeasurement.Builder addFeatureMeasurementsBuilder(
                int index) {
            return getFeatureMeasurementsFieldBuilder().addBuilder(
                    index, FeatureMeasurement.getDefaultInstance());
        }
        /**
         * <pre>
         * a list of instrument measures
         * </pre>
         *
         * <code>repeated .FeatureMeasurement feature_measurements = 3;</code>
         */
        public List<FeatureMeasurement.Builder>
        getFeatureMeasurementsBuilderList() {
            return getFeatureMeasurementsFieldBuilder().getBuilderList();
        }
        private RepeatedFieldBuilderV3<
                FeatureMeasurement, FeatureMeasurement.Builder, FeatureMeasurementOrBuilder>
        getFeatureMeasurementsFieldBuilder() {
            if (featureMeasurementsBuilder_ == null) {
                // Built from the current list with bit 0x4 as its ownership flag, after which
                // featureMeasurements_ is nulled and all access goes through
                // featureMeasurementsBuilder_.
                featureMeasurementsBuilder_ = new RepeatedFieldBuilderV3<
                        FeatureMeasurement, FeatureMeasurement.Builder, FeatureMeasurementOrBuilder>(
                        featureMeasurements_,
                        ((bitField0_ & 0x00000004) != 0),
                        getParentForChildren(),
                        isClean());
                featureMeasurements_ = null;
            }
            return featureMeasurementsBuilder_;
        }

        /**
         * Plain-field mode keeps the value here; once sortDeterminationBuilder_ exists it holds
         * the value and this field is null. Presence is tracked by bit 0x8 in both modes.
         */
        private SortDetermination sortDetermination_;
        private SingleFieldBuilderV3<
                SortDetermination, SortDetermination.Builder, SortDeterminationOrBuilder> sortDeterminationBuilder_;

        /**
         * <pre>
         * contains the sort value.
         * </pre>
         *
         * <code>.SortDetermination sort_determination = 4;</code>
         *
         * @return Whether the sortDetermination field is set.
         */
        public boolean hasSortDetermination() {
            return ((bitField0_ & 0x00000008) != 0);
        }

        /**
         * <pre>
         * contains the sort value.
         * </pre>
         *
         * <code>.SortDetermination sort_determination = 4;</code>
         *
         * @return The sortDetermination.
         */
        public SortDetermination getSortDetermination() {
            if (sortDeterminationBuilder_ == null) {
                // Reads the field builder's message in builder mode, and otherwise the stored
                // value or the default instance when unset.
                return sortDetermination_ == null ? SortDetermination.getDefaultInstance() : sortDetermination_;
            } else {
                return sortDeterminationBuilder_.getMessage();
            }
        }

        /**
         * <pre>
         * contains the sort value.
         * </pre>
         *
         * <code>.SortDetermination sort_determination = 4;</code>
         */
        public Builder setSortDetermination(SortDetermination value) {
            if (sortDeterminationBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                sortDetermination_ = value;
            } else {
                sortDeterminationBuilder_.setMessage(value);
            }
            // The bit is set after the value is stored, in either mode.
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * contains the sort value.
         * </pre>
         *
         * <code>.SortDetermination sort_determination = 4;</code>
         */
        public Builder setSortDetermination(
                SortDetermination.Builder builderForValue) {
            if (sortDeterminationBuilder_ == null) {
                sortDetermination_ = builderForValue.build();
            } else {
                sortDeterminationBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * contains the sort value.
         * </pre>
         *
         * <code>.SortDetermination sort_determination = 4;</code>
         */
        public Builder mergeSortDetermination(SortDetermination value) {
            if (sortDeterminationBuilder_ == null) {
                // A field-by-field merge is needed only when a non-default value is already
                // present; any other case simply takes the incoming value.
                if (((bitField0_ & 0x00000008) != 0)
                        && sortDetermination_ != null
                        && sortDetermination_ != SortDetermination.getDefaultInstance()) {
                    // getSortDeterminationBuilder switches this field to builder mode seeded with
                    // the current value, and the incoming value is merged into it.
                    getSortDeterminationBuilder().mergeFrom(value);
                } else {
                    // Example: with the field unset, merging X stores X itself, the same result as
                    // setSortDetermination(X).
                    sortDetermination_ = value;
                }
            } else {
                sortDeterminationBuilder_.mergeFrom(value);
            }
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * contains the sort value.
         * </pre>
         *
         * <code>.SortDetermination sort_determination = 4;</code>
         */
        public Builder clearSortDetermination() {
            // Clears presence and returns the field to plain-field mode, discarding any builder
            // handed out earlier.
            bitField0_ = (bitField0_ & ~0x00000008);
            sortDetermination_ = null;
            if (sortDeterminationBuilder_ != null) {
                sortDeterminationBuilder_.dispose();
                sortDeterminationBuilder_ = null;
            }
            onChanged();
            return this;
        }

        /**
         * <pre>
         * contains the sort value.
         * </pre>
         *
         * <code>.SortDetermination sort_determination = 4;</code>
         */
        public SortDetermination.Builder getSortDeterminationBuilder() {
            // Marks the field present even if the caller never edits the returned builder; an
            // Event built afterwards reports hasSortDetermination as true and writes an empty
            // field 4.
            bitField0_ |= 0x00000008;
            onChanged();
            return getSortDeterminationFieldBuilder().getBuilder();
        }

        /**
         * <pre>
         * contains the sort value.
         * </pre>
         *
         * <code>.SortDetermination sort_determination = 4;</code>
         */
        public SortDeterminationOrBuilder getSortDeterminationOrBuilder() {
            if (sortDeterminationBuilder_ != null) {
                return sortDeterminationBuilder_.getMessageOrBuilder();
            } else {
                return sortDetermination_ == null ?
                        SortDetermination.getDefaultInstance() : sortDetermination_;
            }
        }

        /**
         * <pre>
         * contains the sort value.
         * </pre>
         *
         * <code>.SortDetermination sort_determination = 4;</code>
         */
        private SingleFieldBuilderV3<
                SortDetermination, SortDetermination.Builder, SortDeterminationOrBuilder>
        getSortDeterminationFieldBuilder() {
            if (sortDeterminationBuilder_ == null) {
                // The field builder is seeded with the current value, or the default instance when
                // unset.
                sortDeterminationBuilder_ = new SingleFieldBuilderV3<
                        SortDetermination, SortDetermination.Builder, SortDeterminationOrBuilder>(
                        getSortDetermination(),
                        getParentForChildren(),
                        isClean());
                // Builder mode from here on: sortDetermination_ stays null until clear or
                // clearSortDetermination discards the field builder.
                sortDetermination_ = null;
            }
            return sortDeterminationBuilder_;
        }

        private long epochNs_ ;
        /**
         * <code>int64 epoch_ns = 5;</code>
         *
         * @return The epochNs.
         */
        @Override
        public long getEpochNs() {
            return epochNs_;
        }
        /**
         * <code>int64 epoch_ns = 5;</code>
         *
         * @param value The epochNs to set.
         * @return This builder for chaining.
         */
        public Builder setEpochNs(long value) {

            epochNs_ = value;
            // The bit is set even for 0; the Event then holds 0, the same as if never set.
            bitField0_ |= 0x00000010;
            onChanged();
            return this;
        }
        /**
         * <code>int64 epoch_ns = 5;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearEpochNs() {
            bitField0_ = (bitField0_ & ~0x00000010);
            epochNs_ = 0L;
            onChanged();
            return this;
        }

        private int speed_ ;
        /**
         * <pre>
         * measured speed
         * </pre>
         *
         * <code>int32 speed = 6;</code>
         *
         * @return The speed.
         */
        @Override
        public int getSpeed() {
            return speed_;
        }
        /**
         * <pre>
         * measured speed
         * </pre>
         *
         * <code>int32 speed = 6;</code>
         *
         * @param value The speed to set.
         * @return This builder for chaining.
         */
        public Builder setSpeed(int value) {

            speed_ = value;
            // The bit is set even for 0; the Event then holds 0, the same as if never set.
            bitField0_ |= 0x00000020;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * measured speed
         * </pre>
         *
         * <code>int32 speed = 6;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearSpeed() {
            bitField0_ = (bitField0_ & ~0x00000020);
            speed_ = 0;
            onChanged();
            return this;
        }

        private int imageDepth_ = 0;
        /**
         * <pre>
         * image depth in bits
         * </pre>
         *
         * <code>.ImageDepth image_depth = 7;</code>
         *
         * @return The enum numeric value on the wire for imageDepth.
         */
        @Override public int getImageDepthValue() {
            return imageDepth_;
        }
        /**
         * <pre>
         * image depth in bits
         * </pre>
         *
         * <code>.ImageDepth image_depth = 7;</code>
         *
         * @param value The enum numeric value on the wire for imageDepth to set.
         * @return This builder for chaining.
         */
        public Builder setImageDepthValue(int value) {
            // Any int is accepted, including numbers with no ImageDepth constant; they are kept
            // and written out as they are.
            imageDepth_ = value;
            bitField0_ |= 0x00000040;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * image depth in bits
         * </pre>
         *
         * <code>.ImageDepth image_depth = 7;</code>
         *
         * @return The imageDepth.
         */
        @Override
        public ImageDepth getImageDepth() {
            ImageDepth result = ImageDepth.forNumber(imageDepth_);
            return result == null ? ImageDepth.UNRECOGNIZED : result;
        }
        /**
         * <pre>
         * image depth in bits
         * </pre>
         *
         * <code>.ImageDepth image_depth = 7;</code>
         *
         * @param value The imageDepth to set.
         * @return This builder for chaining.
         */
        public Builder setImageDepth(ImageDepth value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // The number of the constant is stored, not the constant, matching what
            // setImageDepthValue and the parser store.
            bitField0_ |= 0x00000040;
            imageDepth_ = value.getNumber();
            onChanged();
            return this;
        }
        /**
         * <pre>
         * image depth in bits
         * </pre>
         *
         * <code>.ImageDepth image_depth = 7;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearImageDepth() {
            bitField0_ = (bitField0_ & ~0x00000040);
            // Resets to raw number 0 and clears the bit, so buildPartial0 leaves the Event's own 0
            // in place.
            imageDepth_ = 0;
            onChanged();
            return this;
        }

        @Override
        public final Builder setUnknownFields(
                final com.google.protobuf.UnknownFieldSet unknownFields) {
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final com.google.protobuf.UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }


        // @@protoc_insertion_point(builder_scope:Event)
    }

    // @@protoc_insertion_point(class_scope:Event)
    private static final Event DEFAULT_INSTANCE;
    static {
        // One shared blank Event, created once in the static initializer; newBuilder,
        // getDefaultInstance and the identity check in mergeFrom all use this same object.
        DEFAULT_INSTANCE = new Event();
    }

    public static Event getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final Parser<Event>
            PARSER = new AbstractParser<Event>() {
        @Override
        public Event parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Each parse starts from a fresh empty Builder, so no state leaks between parses.
            Builder builder = newBuilder();
            try {
                builder.mergeFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // The fields read before the error are attached to the exception as an unfinished
                // message, so callers can inspect what was parsed.
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
                // Converted so that every failure leaves this method as an
                // InvalidProtocolBufferException carrying the partial message.
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (IOException e) {
                // Other stream errors are wrapped too, again with the partial message attached.
                throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
            }
            // No initialization check here; PARSER's parseFrom methods apply it afterwards, and it
            // always passes for Event.
            return builder.buildPartial();
        }
    };

    public static Parser<Event> parser() {
        return PARSER;
    }

    @Override
    public Parser<Event> getParserForType() {
        return PARSER;
    }

    @Override
    public Event getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
