/*
 * Holds ten settings values, nine floats and one boolean, as an immutable protobuf message and
 * converts them to and from the protobuf wire format. Values are collected in the nested Builder,
 * whose bitField0_ records which setters or parsed tags touched each field; buildPartial creates a
 * message and copies only the marked values into it, and the message itself exposes getters but no
 * setters. Serialization writes only non-default values, followed by any unknown fields kept from
 * parsing. Parsing goes through the static PARSER, which fills a fresh Builder from a
 * CodedInputStream tag by tag and returns its buildPartial result. The serialized size and hash
 * code are cached after their first computation, which relies on the fields never changing once
 * the message is built.
 */
package com.weldezo.verlo.comm.model.proto;

/**
 * Protobuf type {@code PZTSettings}
 */
public final class PZTSettings extends
        com.google.protobuf.GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:PZTSettings)
        PZTSettingsOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use PZTSettings.newBuilder() to construct.
    private PZTSettings(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
        // The base constructor takes over the builder's unknown fields; the field values are not
        // read here but copied afterwards by Builder.buildPartial0, so every field not marked in
        // the builder keeps its declared zero or false.
        super(builder);
    }

    /**
     * Used for DEFAULT_INSTANCE and newInstance, so such instances have every float at 0F and the
     * flag at false.
     */
    private PZTSettings() {
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        // The protobuf base class calls this when it needs a blank instance reflectively; the
        // result matches DEFAULT_INSTANCE in content but is a separate object.
        return new PZTSettings();
    }

    public static final com.google.protobuf.Descriptors.Descriptor
    getDescriptor() {
        // The descriptor lives in a static field of Run and is the same object that
        // Builder.getDescriptor and getDescriptorForType return, so message and builder always
        // describe the same schema.
        return Run.internal_static_PZTSettings_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // ensureFieldAccessorsInitialized binds the reflective accessors to this class and its
        // Builder on first use; reflective get, set and merge through the Message interface depend
        // on this table.
        return Run.internal_static_PZTSettings_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        PZTSettings.class, PZTSettings.Builder.class);
    }

    /**
     * These field numbers must agree with the descriptor, with the tag values matched in
     * Builder.mergeFrom and with the numbers passed to writeFloat, writeBool and the size calls;
     * changing one without the others breaks round trips.
     */
    public static final int MPZTFIRSTSLOPE_FIELD_NUMBER = 1;
    /**
     * Like the other value fields, this is assigned only by Builder.buildPartial0 right after
     * construction; with no setter on the message, the value is fixed from then on, which is what
     * makes the cached size and hash valid.
     */
    private float mPZTFirstSlope_ = 0F;

    /**
     * <code>float mPZTFirstSlope = 1;</code>
     *
     * @return The mPZTFirstSlope.
     */
    @Override

    public float getMPZTFirstSlope() {
        // Returns 0F both when the field was never set and when it was explicitly set to zero;
        // proto3 scalar fields keep no separate presence flag on the message.
        return mPZTFirstSlope_;
    }

    public static final int MPZTSECONDSLOPE_FIELD_NUMBER = 2;
    private float mPZTSecondSlope_ = 0F;

    /**
     * <code>float mPZTSecondSlope = 2;</code>
     *
     * @return The mPZTSecondSlope.
     */
    @Override

    public float getMPZTSecondSlope() {
        return mPZTSecondSlope_;
    }

    public static final int MPZTMAXSLOPE_FIELD_NUMBER = 3;
    private float mPZTMaxSlope_ = 0F;

    /**
     * <code>float mPZTMaxSlope = 3;</code>
     *
     * @return The mPZTMaxSlope.
     */
    @Override

    public float getMPZTMaxSlope() {
        return mPZTMaxSlope_;
    }

    public static final int MPZTHOLDTIMEA_FIELD_NUMBER = 4;
    private float mPZTHoldTimeA_ = 0F;

    /**
     * <code>float mPZTHoldTimeA = 4;</code>
     *
     * @return The mPZTHoldTimeA.
     */
    @Override

    public float getMPZTHoldTimeA() {
        return mPZTHoldTimeA_;
    }

    public static final int MPZTHOLDTIMEC_FIELD_NUMBER = 5;
    private float mPZTHoldTimeC_ = 0F;

    /**
     * <code>float mPZTHoldTimeC = 5;</code>
     *
     * @return The mPZTHoldTimeC.
     */
    @Override

    public float getMPZTHoldTimeC() {
        return mPZTHoldTimeC_;
    }

    public static final int MPZTTONERATE_FIELD_NUMBER = 6;
    private float mPZTToneRate_ = 0F;

    /**
     * <code>float mPZTToneRate = 6;</code>
     *
     * @return The mPZTToneRate.
     */
    @Override

    public float getMPZTToneRate() {
        return mPZTToneRate_;
    }

    public static final int SORTDELAYA_FIELD_NUMBER = 7;
    private float sortDelayA_ = 0F;

    /**
     * <code>float sortDelayA = 7;</code>
     *
     * @return The sortDelayA.
     */
    @Override

    public float getSortDelayA() {
        return sortDelayA_;
    }

    public static final int SORTDELAYC_FIELD_NUMBER = 8;
    private float sortDelayC_ = 0F;

    /**
     * <code>float sortDelayC = 8;</code>
     *
     * @return The sortDelayC.
     */
    @Override

    public float getSortDelayC() {
        return sortDelayC_;
    }

    public static final int MINSORTINTERVAL_FIELD_NUMBER = 9;
    private float minSortInterval_ = 0F;

    /**
     * <code>float minSortInterval = 9;</code>
     *
     * @return The minSortInterval.
     */
    @Override

    public float getMinSortInterval() {
        return minSortInterval_;
    }

    public static final int ISMANUALOVERRIDEPZTHOLDTIME_FIELD_NUMBER = 10;
    /**
     * The only boolean field; false is its default and, like the float zeros, is left out of the
     * serialized form.
     */
    private boolean isManualOverridePZTHoldTime_ = false;

    /**
     * <code>bool isManualOverridePZTHoldTime = 10;</code>
     *
     * @return The isManualOverridePZTHoldTime.
     */
    @Override

    public boolean getIsManualOverridePZTHoldTime() {
        return isManualOverridePZTHoldTime_;
    }

    /**
     * Tri-state cache: -1 means not yet checked, 1 means initialized, 0 means not; only
     * isInitialized writes it.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        // A cached 1 returns at once; in the shown code the value 0 is never stored, so this
        // method always ends up returning true.
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // The message has no required fields, so there is nothing to verify and the first call
        // caches success directly.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
            throws java.io.IOException {
        // Testing the raw bits instead of comparing with 0F skips only positive zero: -0.0f has
        // bits 0x80000000 and is written, and NaN is written too, so a parsed copy keeps the sign
        // of a negative zero.
        if (java.lang.Float.floatToRawIntBits(mPZTFirstSlope_) != 0) {
            // writeFloat emits the tag followed by four bytes in fixed32 form, so each present
            // float field costs five bytes since all field numbers here are below 16.
            output.writeFloat(1, mPZTFirstSlope_);
        }
        if (java.lang.Float.floatToRawIntBits(mPZTSecondSlope_) != 0) {
            output.writeFloat(2, mPZTSecondSlope_);
        }
        if (java.lang.Float.floatToRawIntBits(mPZTMaxSlope_) != 0) {
            output.writeFloat(3, mPZTMaxSlope_);
        }
        if (java.lang.Float.floatToRawIntBits(mPZTHoldTimeA_) != 0) {
            output.writeFloat(4, mPZTHoldTimeA_);
        }
        if (java.lang.Float.floatToRawIntBits(mPZTHoldTimeC_) != 0) {
            output.writeFloat(5, mPZTHoldTimeC_);
        }
        if (java.lang.Float.floatToRawIntBits(mPZTToneRate_) != 0) {
            output.writeFloat(6, mPZTToneRate_);
        }
        if (java.lang.Float.floatToRawIntBits(sortDelayA_) != 0) {
            output.writeFloat(7, sortDelayA_);
        }
        if (java.lang.Float.floatToRawIntBits(sortDelayC_) != 0) {
            output.writeFloat(8, sortDelayC_);
        }
        if (java.lang.Float.floatToRawIntBits(minSortInterval_) != 0) {
            output.writeFloat(9, minSortInterval_);
        }
        // The flag is written only when true; false produces no bytes and reads back as the
        // default false.
        if (isManualOverridePZTHoldTime_ != false) {
            output.writeBool(10, isManualOverridePZTHoldTime_);
        }
        // Unknown fields come last so that data for field numbers this class does not know, kept
        // during parsing, is written back out rather than lost.
        getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is inherited with -1 meaning not yet computed; caching is valid because the
        // fields never change after build.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (java.lang.Float.floatToRawIntBits(mPZTFirstSlope_) != 0) {
            // Each present float adds a one-byte tag plus four bytes; for example a message with
            // only mPZTFirstSlope 1.5f and mPZTToneRate 2f has size 5 + 5 = 10, plus any unknown
            // fields.
            size += com.google.protobuf.CodedOutputStream
                    .computeFloatSize(1, mPZTFirstSlope_);
        }
        if (java.lang.Float.floatToRawIntBits(mPZTSecondSlope_) != 0) {
            size += com.google.protobuf.CodedOutputStream
                    .computeFloatSize(2, mPZTSecondSlope_);
        }
        if (java.lang.Float.floatToRawIntBits(mPZTMaxSlope_) != 0) {
            size += com.google.protobuf.CodedOutputStream
                    .computeFloatSize(3, mPZTMaxSlope_);
        }
        if (java.lang.Float.floatToRawIntBits(mPZTHoldTimeA_) != 0) {
            size += com.google.protobuf.CodedOutputStream
                    .computeFloatSize(4, mPZTHoldTimeA_);
        }
        if (java.lang.Float.floatToRawIntBits(mPZTHoldTimeC_) != 0) {
            size += com.google.protobuf.CodedOutputStream
                    .computeFloatSize(5, mPZTHoldTimeC_);
        }
        if (java.lang.Float.floatToRawIntBits(mPZTToneRate_) != 0) {
            size += com.google.protobuf.CodedOutputStream
                    .computeFloatSize(6, mPZTToneRate_);
        }
        if (java.lang.Float.floatToRawIntBits(sortDelayA_) != 0) {
            size += com.google.protobuf.CodedOutputStream
                    .computeFloatSize(7, sortDelayA_);
        }
        if (java.lang.Float.floatToRawIntBits(sortDelayC_) != 0) {
            size += com.google.protobuf.CodedOutputStream
                    .computeFloatSize(8, sortDelayC_);
        }
        if (java.lang.Float.floatToRawIntBits(minSortInterval_) != 0) {
            size += com.google.protobuf.CodedOutputStream
                    .computeFloatSize(9, minSortInterval_);
        }
        if (isManualOverridePZTHoldTime_ != false) {
            // A true flag adds a one-byte tag and a one-byte value, two bytes in all.
            size += com.google.protobuf.CodedOutputStream
                    .computeBoolSize(10, isManualOverridePZTHoldTime_);
        }
        size += getUnknownFields().getSerializedSize();
        // Stores the sum so later calls, including those made while writing, return it without
        // walking the fields again.
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        // Identity shortcut; it also makes a message equal to itself when it holds NaN values.
        if (obj == this) {
            return true;
        }
        // Objects of any other type are handed to the base class comparison instead of being
        // rejected outright.
        if (!(obj instanceof PZTSettings)) {
            return super.equals(obj);
        }
        PZTSettings other = (PZTSettings) obj;

        // floatToIntBits folds every NaN into one bit pattern and keeps the sign of zero, so two
        // NaN values compare equal while 0.0f and -0.0f compare unequal, unlike the == operator.
        if (java.lang.Float.floatToIntBits(getMPZTFirstSlope())
                != java.lang.Float.floatToIntBits(
                other.getMPZTFirstSlope())) return false;
        if (java.lang.Float.floatToIntBits(getMPZTSecondSlope())
                != java.lang.Float.floatToIntBits(
                other.getMPZTSecondSlope())) return false;
        if (java.lang.Float.floatToIntBits(getMPZTMaxSlope())
                != java.lang.Float.floatToIntBits(
                other.getMPZTMaxSlope())) return false;
        if (java.lang.Float.floatToIntBits(getMPZTHoldTimeA())
                != java.lang.Float.floatToIntBits(
                other.getMPZTHoldTimeA())) return false;
        if (java.lang.Float.floatToIntBits(getMPZTHoldTimeC())
                != java.lang.Float.floatToIntBits(
                other.getMPZTHoldTimeC())) return false;
        if (java.lang.Float.floatToIntBits(getMPZTToneRate())
                != java.lang.Float.floatToIntBits(
                other.getMPZTToneRate())) return false;
        if (java.lang.Float.floatToIntBits(getSortDelayA())
                != java.lang.Float.floatToIntBits(
                other.getSortDelayA())) return false;
        if (java.lang.Float.floatToIntBits(getSortDelayC())
                != java.lang.Float.floatToIntBits(
                other.getSortDelayC())) return false;
        if (java.lang.Float.floatToIntBits(getMinSortInterval())
                != java.lang.Float.floatToIntBits(
                other.getMinSortInterval())) return false;
        // The same per-field test repeated for the boolean; the first differing field ends the
        // comparison with false.
        if (getIsManualOverridePZTHoldTime()
                != other.getIsManualOverridePZTHoldTime()) return false;
        // Unknown fields count as well, so two messages with the same known values but different
        // unrecognized data are not equal.
        if (!getUnknownFields().equals(other.getUnknownFields())) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // memoizedHashCode uses 0 for not yet computed, so a message whose hash happens to come
        // out as 0 recomputes it on every call, still with the same result.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Starts from 41, mixes in the descriptor, then for every field its number and its value,
        // whether set or not; using floatToIntBits as equals does keeps equal messages on equal
        // hashes.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + MPZTFIRSTSLOPE_FIELD_NUMBER;
        hash = (53 * hash) + java.lang.Float.floatToIntBits(
                getMPZTFirstSlope());
        hash = (37 * hash) + MPZTSECONDSLOPE_FIELD_NUMBER;
        hash = (53 * hash) + java.lang.Float.floatToIntBits(
                getMPZTSecondSlope());
        hash = (37 * hash) + MPZTMAXSLOPE_FIELD_NUMBER;
        hash = (53 * hash) + java.lang.Float.floatToIntBits(
                getMPZTMaxSlope());
        hash = (37 * hash) + MPZTHOLDTIMEA_FIELD_NUMBER;
        hash = (53 * hash) + java.lang.Float.floatToIntBits(
                getMPZTHoldTimeA());
        hash = (37 * hash) + MPZTHOLDTIMEC_FIELD_NUMBER;
        hash = (53 * hash) + java.lang.Float.floatToIntBits(
                getMPZTHoldTimeC());
        hash = (37 * hash) + MPZTTONERATE_FIELD_NUMBER;
        hash = (53 * hash) + java.lang.Float.floatToIntBits(
                getMPZTToneRate());
        hash = (37 * hash) + SORTDELAYA_FIELD_NUMBER;
        hash = (53 * hash) + java.lang.Float.floatToIntBits(
                getSortDelayA());
        hash = (37 * hash) + SORTDELAYC_FIELD_NUMBER;
        hash = (53 * hash) + java.lang.Float.floatToIntBits(
                getSortDelayC());
        hash = (37 * hash) + MINSORTINTERVAL_FIELD_NUMBER;
        hash = (53 * hash) + java.lang.Float.floatToIntBits(
                getMinSortInterval());
        hash = (37 * hash) + ISMANUALOVERRIDEPZTHOLDTIME_FIELD_NUMBER;
        // Internal.hashBoolean turns the flag into an int so it can be mixed like the float bit
        // patterns above.
        hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
                getIsManualOverridePZTHoldTime());
        // Mixing the unknown fields matches equals, which also compares them.
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Every parseFrom overload hands its input to PARSER; malformed bytes raise
     * InvalidProtocolBufferException, and the registry-free forms use an empty registry.
     */
    public static PZTSettings parseFrom(
            java.nio.ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static PZTSettings parseFrom(
            java.nio.ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static PZTSettings parseFrom(
            com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static PZTSettings parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static PZTSettings parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static PZTSettings parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static PZTSettings parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        // parseWithIOException lets an IOException from the stream itself surface as such instead
        // of as an InvalidProtocolBufferException.
        return com.google.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static PZTSettings parseFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static PZTSettings parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        // Reads a varint length prefix and then exactly that many bytes, so several messages can
        // follow one another on one stream; returns null when the stream is already at its end.
        return com.google.protobuf.GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static PZTSettings parseDelimitedFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static PZTSettings parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static PZTSettings parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        // Builders made for this type start from the empty default, not from the receiver's
        // values.
        return newBuilder();
    }

    public static Builder newBuilder() {
        // toBuilder on DEFAULT_INSTANCE takes the short path and returns a plain empty Builder.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(PZTSettings prototype) {
        // mergeFrom copies only the prototype's non-zero floats, a true flag and its unknown
        // fields; fields that are zero in the prototype stay zero in the builder anyway.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // The default instance has nothing to copy, so merging is skipped; any other instance is
        // merged into a fresh Builder.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // The parent builder passed here is notified through onChanged whenever this builder
        // changes.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code PZTSettings}
     */
    public static final class Builder extends
            com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:PZTSettings)
            PZTSettingsOrBuilder {
        public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            // Same descriptor as the outer class, so reflection on a Builder sees the same fields
            // as on the message.
            return Run.internal_static_PZTSettings_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return Run.internal_static_PZTSettings_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            PZTSettings.class, PZTSettings.Builder.class);
        }

        // Construct using PZTSettings.newBuilder()
        private Builder() {

        }

        private Builder(
                BuilderParent parent) {
            // Registers the parent with the base class; the field values start at Java defaults,
            // matching the message defaults.
            super(parent);

        }

        @Override
        public Builder clear() {
            // Resetting bitField0_ together with the values means a following buildPartial copies
            // nothing and yields all defaults.
            super.clear();
            bitField0_ = 0;
            mPZTFirstSlope_ = 0F;
            mPZTSecondSlope_ = 0F;
            mPZTMaxSlope_ = 0F;
            mPZTHoldTimeA_ = 0F;
            mPZTHoldTimeC_ = 0F;
            mPZTToneRate_ = 0F;
            sortDelayA_ = 0F;
            sortDelayC_ = 0F;
            minSortInterval_ = 0F;
            isManualOverridePZTHoldTime_ = false;
            return this;
        }

        @Override
        public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
            return Run.internal_static_PZTSettings_descriptor;
        }

        @Override
        public PZTSettings getDefaultInstanceForType() {
            return PZTSettings.getDefaultInstance();
        }

        @Override
        public PZTSettings build() {
            // Because both isInitialized methods here always return true, the exception branch is
            // never taken and build returns the same result as buildPartial.
            PZTSettings result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public PZTSettings buildPartial() {
            // The new message starts with all defaults; only marked fields are then overwritten.
            PZTSettings result = new PZTSettings(this);
            // When no field has been touched, the copy step is skipped entirely.
            if (bitField0_ != 0) {
                buildPartial0(result);
            }
            // onBuilt is a base-class hook that records that this builder has produced a message.
            onBuilt();
            return result;
        }

        private void buildPartial0(PZTSettings result) {
            // Bit n-1 stands for field number n, from 0x001 for mPZTFirstSlope up to 0x200 for the
            // flag; for example a mask of 0x041 copies only mPZTFirstSlope and sortDelayA.
            int from_bitField0_ = bitField0_;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                result.mPZTFirstSlope_ = mPZTFirstSlope_;
            }
            if (((from_bitField0_ & 0x00000002) != 0)) {
                result.mPZTSecondSlope_ = mPZTSecondSlope_;
            }
            if (((from_bitField0_ & 0x00000004) != 0)) {
                result.mPZTMaxSlope_ = mPZTMaxSlope_;
            }
            if (((from_bitField0_ & 0x00000008) != 0)) {
                result.mPZTHoldTimeA_ = mPZTHoldTimeA_;
            }
            if (((from_bitField0_ & 0x00000010) != 0)) {
                result.mPZTHoldTimeC_ = mPZTHoldTimeC_;
            }
            if (((from_bitField0_ & 0x00000020) != 0)) {
                result.mPZTToneRate_ = mPZTToneRate_;
            }
            if (((from_bitField0_ & 0x00000040) != 0)) {
                result.sortDelayA_ = sortDelayA_;
            }
            if (((from_bitField0_ & 0x00000080) != 0)) {
                result.sortDelayC_ = sortDelayC_;
            }
            if (((from_bitField0_ & 0x00000100) != 0)) {
                result.minSortInterval_ = minSortInterval_;
            }
            if (((from_bitField0_ & 0x00000200) != 0)) {
                result.isManualOverridePZTHoldTime_ = isManualOverridePZTHoldTime_;
            }
        }

        @Override
        public Builder mergeFrom(com.google.protobuf.Message other) {
            // A PZTSettings goes to the typed merge below; any other Message is merged field by
            // field through the reflective base implementation.
            if (other instanceof PZTSettings) {
                return mergeFrom((PZTSettings) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(PZTSettings other) {
            // Merging the shared empty instance cannot change anything, so the builder is returned
            // untouched.
            if (other == PZTSettings.getDefaultInstance()) return this;
            // A field is copied only when it compares unequal to 0F, so a zero in other never
            // overwrites a value already in this builder; with == semantics this also skips -0.0f
            // and copies NaN.
            if (other.getMPZTFirstSlope() != 0F) {
                setMPZTFirstSlope(other.getMPZTFirstSlope());
            }
            if (other.getMPZTSecondSlope() != 0F) {
                setMPZTSecondSlope(other.getMPZTSecondSlope());
            }
            if (other.getMPZTMaxSlope() != 0F) {
                setMPZTMaxSlope(other.getMPZTMaxSlope());
            }
            if (other.getMPZTHoldTimeA() != 0F) {
                setMPZTHoldTimeA(other.getMPZTHoldTimeA());
            }
            if (other.getMPZTHoldTimeC() != 0F) {
                setMPZTHoldTimeC(other.getMPZTHoldTimeC());
            }
            if (other.getMPZTToneRate() != 0F) {
                setMPZTToneRate(other.getMPZTToneRate());
            }
            if (other.getSortDelayA() != 0F) {
                setSortDelayA(other.getSortDelayA());
            }
            if (other.getSortDelayC() != 0F) {
                setSortDelayC(other.getSortDelayC());
            }
            if (other.getMinSortInterval() != 0F) {
                setMinSortInterval(other.getMinSortInterval());
            }
            // Only a true flag is copied; a false in other leaves this builder's flag as it was.
            if (other.getIsManualOverridePZTHoldTime() != false) {
                setIsManualOverridePZTHoldTime(other.getIsManualOverridePZTHoldTime());
            }
            // Unknown fields from other are added to those already held, and onChanged then
            // notifies any parent builder.
            this.mergeUnknownFields(other.getUnknownFields());
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // With no required fields the builder is always complete, which is why build never
            // fails.
            return true;
        }

        @Override
        public Builder mergeFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            // Unlike the registry-free parse calls, this path insists on a registry and fails at
            // once on null.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            try {
                boolean done = false;
                while (!done) {
                    // readTag returns 0 at the end of the input, which ends the loop through the
                    // case below.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // A tag is the field number shifted left by three combined with the wire
                        // type; 13 is field 1 with wire type 5, a four-byte float, and each later
                        // float case follows the same rule, 8n + 5 for field n.
                        case 13: {
                            // If a field number occurs more than once in the input, each
                            // occurrence overwrites the last, so the final value wins.
                            mPZTFirstSlope_ = input.readFloat();
                            bitField0_ |= 0x00000001;
                            break;
                        } // case 13
                        case 21: {
                            mPZTSecondSlope_ = input.readFloat();
                            bitField0_ |= 0x00000002;
                            break;
                        } // case 21
                        case 29: {
                            mPZTMaxSlope_ = input.readFloat();
                            bitField0_ |= 0x00000004;
                            break;
                        } // case 29
                        case 37: {
                            mPZTHoldTimeA_ = input.readFloat();
                            bitField0_ |= 0x00000008;
                            break;
                        } // case 37
                        case 45: {
                            mPZTHoldTimeC_ = input.readFloat();
                            bitField0_ |= 0x00000010;
                            break;
                        } // case 45
                        case 53: {
                            mPZTToneRate_ = input.readFloat();
                            bitField0_ |= 0x00000020;
                            break;
                        } // case 53
                        case 61: {
                            sortDelayA_ = input.readFloat();
                            bitField0_ |= 0x00000040;
                            break;
                        } // case 61
                        case 69: {
                            sortDelayC_ = input.readFloat();
                            bitField0_ |= 0x00000080;
                            break;
                        } // case 69
                        case 77: {
                            minSortInterval_ = input.readFloat();
                            bitField0_ |= 0x00000100;
                            break;
                        } // case 77
                        // 80 is field 10 with wire type 0, a varint, which is how bool values
                        // travel.
                        case 80: {
                            isManualOverridePZTHoldTime_ = input.readBool();
                            bitField0_ |= 0x00000200;
                            break;
                        } // case 80
                        // Any other tag, including a known field number sent with an unexpected
                        // wire type, is stored as an unknown field; parseUnknownField returns
                        // false only for an end-group tag, which also stops the loop.
                        default: {
                            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                // unwrapIOException hands back the underlying IOException when the parse error
                // merely wraps one, so callers see the original stream failure.
                throw e.unwrapIOException();
            } finally {
                // Runs even when parsing fails, so any parent builder is told about values read
                // before the error.
                onChanged();
            } // finally
            return this;
        }

        /**
         * One bit per field, bits 0 through 9; a set bit tells buildPartial0 to copy that field
         * into the message.
         */
        private int bitField0_;

        private float mPZTFirstSlope_;

        /**
         * <code>float mPZTFirstSlope = 1;</code>
         *
         * @return The mPZTFirstSlope.
         */
        @Override
        public float getMPZTFirstSlope() {
            return mPZTFirstSlope_;
        }

        /**
         * <code>float mPZTFirstSlope = 1;</code>
         *
         * @param value The mPZTFirstSlope to set.
         * @return This builder for chaining.
         */
        public Builder setMPZTFirstSlope(float value) {

            // The bit is set even for 0F, so buildPartial copies the zero; writeTo still leaves
            // such a value out because it tests the value itself, not this bit.
            mPZTFirstSlope_ = value;
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <code>float mPZTFirstSlope = 1;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearMPZTFirstSlope() {
            // Clearing the bit and restoring 0F together makes the field look untouched to
            // buildPartial0.
            bitField0_ = (bitField0_ & ~0x00000001);
            mPZTFirstSlope_ = 0F;
            onChanged();
            return this;
        }

        private float mPZTSecondSlope_;

        /**
         * <code>float mPZTSecondSlope = 2;</code>
         *
         * @return The mPZTSecondSlope.
         */
        @Override
        public float getMPZTSecondSlope() {
            return mPZTSecondSlope_;
        }

        /**
         * <code>float mPZTSecondSlope = 2;</code>
         *
         * @param value The mPZTSecondSlope to set.
         * @return This builder for chaining.
         */
        public Builder setMPZTSecondSlope(float value) {

            mPZTSecondSlope_ = value;
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        /**
         * <code>float mPZTSecondSlope = 2;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearMPZTSecondSlope() {
            bitField0_ = (bitField0_ & ~0x00000002);
            mPZTSecondSlope_ = 0F;
            onChanged();
            return this;
        }

        private float mPZTMaxSlope_;

        /**
         * <code>float mPZTMaxSlope = 3;</code>
         *
         * @return The mPZTMaxSlope.
         */
        @Override
        public float getMPZTMaxSlope() {
            return mPZTMaxSlope_;
        }

        /**
         * <code>float mPZTMaxSlope = 3;</code>
         *
         * @param value The mPZTMaxSlope to set.
         * @return This builder for chaining.
         */
        public Builder setMPZTMaxSlope(float value) {

            mPZTMaxSlope_ = value;
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }

        /**
         * <code>float mPZTMaxSlope = 3;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearMPZTMaxSlope() {
            bitField0_ = (bitField0_ & ~0x00000004);
            mPZTMaxSlope_ = 0F;
            onChanged();
            return this;
        }

        private float mPZTHoldTimeA_;

        /**
         * <code>float mPZTHoldTimeA = 4;</code>
         *
         * @return The mPZTHoldTimeA.
         */
        @Override
        public float getMPZTHoldTimeA() {
            return mPZTHoldTimeA_;
        }

        /**
         * <code>float mPZTHoldTimeA = 4;</code>
         *
         * @param value The mPZTHoldTimeA to set.
         * @return This builder for chaining.
         */
        public Builder setMPZTHoldTimeA(float value) {

            mPZTHoldTimeA_ = value;
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }

        /**
         * <code>float mPZTHoldTimeA = 4;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearMPZTHoldTimeA() {
            bitField0_ = (bitField0_ & ~0x00000008);
            mPZTHoldTimeA_ = 0F;
            onChanged();
            return this;
        }

        private float mPZTHoldTimeC_;

        /**
         * <code>float mPZTHoldTimeC = 5;</code>
         *
         * @return The mPZTHoldTimeC.
         */
        @Override
        public float getMPZTHoldTimeC() {
            return mPZTHoldTimeC_;
        }

        /**
         * <code>float mPZTHoldTimeC = 5;</code>
         *
         * @param value The mPZTHoldTimeC to set.
         * @return This builder for chaining.
         */
        public Builder setMPZTHoldTimeC(float value) {

            mPZTHoldTimeC_ = value;
            bitField0_ |= 0x00000010;
            onChanged();
            return this;
        }

        /**
         * <code>float mPZTHoldTimeC = 5;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearMPZTHoldTimeC() {
            bitField0_ = (bitField0_ & ~0x00000010);
            mPZTHoldTimeC_ = 0F;
            onChanged();
            return this;
        }

        private float mPZTToneRate_;

        /**
         * <code>float mPZTToneRate = 6;</code>
         *
         * @return The mPZTToneRate.
         */
        @Override
        public float getMPZTToneRate() {
            return mPZTToneRate_;
        }

        /**
         * <code>float mPZTToneRate = 6;</code>
         *
         * @param value The mPZTToneRate to set.
         * @return This builder for chaining.
         */
        public Builder setMPZTToneRate(float value) {

            mPZTToneRate_ = value;
            bitField0_ |= 0x00000020;
            onChanged();
            return this;
        }

        /**
         * <code>float mPZTToneRate = 6;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearMPZTToneRate() {
            bitField0_ = (bitField0_ & ~0x00000020);
            mPZTToneRate_ = 0F;
            onChanged();
            return this;
        }

        private float sortDelayA_;

        /**
         * <code>float sortDelayA = 7;</code>
         *
         * @return The sortDelayA.
         */
        @Override
        public float getSortDelayA() {
            return sortDelayA_;
        }

        /**
         * <code>float sortDelayA = 7;</code>
         *
         * @param value The sortDelayA to set.
         * @return This builder for chaining.
         */
        public Builder setSortDelayA(float value) {

            sortDelayA_ = value;
            bitField0_ |= 0x00000040;
            onChanged();
            return this;
        }

        /**
         * <code>float sortDelayA = 7;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearSortDelayA() {
            bitField0_ = (bitField0_ & ~0x00000040);
            sortDelayA_ = 0F;
            onChanged();
            return this;
        }

        private float sortDelayC_;

        /**
         * <code>float sortDelayC = 8;</code>
         *
         * @return The sortDelayC.
         */
        @Override
        public float getSortDelayC() {
            return sortDelayC_;
        }

        /**
         * <code>float sortDelayC = 8;</code>
         *
         * @param value The sortDelayC to set.
         * @return This builder for chaining.
         */
        public Builder setSortDelayC(float value) {

            sortDelayC_ = value;
            bitField0_ |= 0x00000080;
            onChanged();
            return this;
        }

        /**
         * <code>float sortDelayC = 8;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearSortDelayC() {
            bitField0_ = (bitField0_ & ~0x00000080);
            sortDelayC_ = 0F;
            onChanged();
            return this;
        }

        private float minSortInterval_;

        /**
         * <code>float minSortInterval = 9;</code>
         *
         * @return The minSortInterval.
         */
        @Override
        public float getMinSortInterval() {
            return minSortInterval_;
        }

        /**
         * <code>float minSortInterval = 9;</code>
         *
         * @param value The minSortInterval to set.
         * @return This builder for chaining.
         */
        public Builder setMinSortInterval(float value) {

            minSortInterval_ = value;
            bitField0_ |= 0x00000100;
            onChanged();
            return this;
        }

        /**
         * <code>float minSortInterval = 9;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearMinSortInterval() {
            bitField0_ = (bitField0_ & ~0x00000100);
            minSortInterval_ = 0F;
            onChanged();
            return this;
        }

        /**
         * Builder copy of the flag; its bit is 0x200 in bitField0_.
         */
        private boolean isManualOverridePZTHoldTime_;

        /**
         * <code>bool isManualOverridePZTHoldTime = 10;</code>
         *
         * @return The isManualOverridePZTHoldTime.
         */
        @Override
        public boolean getIsManualOverridePZTHoldTime() {
            return isManualOverridePZTHoldTime_;
        }

        /**
         * <code>bool isManualOverridePZTHoldTime = 10;</code>
         *
         * @param value The isManualOverridePZTHoldTime to set.
         * @return This builder for chaining.
         */
        public Builder setIsManualOverridePZTHoldTime(boolean value) {

            isManualOverridePZTHoldTime_ = value;
            // Setting false still marks the field, but the built message writes no bytes for it.
            bitField0_ |= 0x00000200;
            onChanged();
            return this;
        }

        /**
         * <code>bool isManualOverridePZTHoldTime = 10;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearIsManualOverridePZTHoldTime() {
            bitField0_ = (bitField0_ & ~0x00000200);
            isManualOverridePZTHoldTime_ = false;
            onChanged();
            return this;
        }

        @Override
        public final Builder setUnknownFields(
                final com.google.protobuf.UnknownFieldSet unknownFields) {
            // Delegates to the base class and only narrows the return type to Builder for
            // chaining.
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final com.google.protobuf.UnknownFieldSet unknownFields) {
            // Combines the given unknown fields with those already held, unlike setUnknownFields,
            // which replaces them.
            return super.mergeUnknownFields(unknownFields);
        }

        // @@protoc_insertion_point(builder_scope:PZTSettings)
    }

    // @@protoc_insertion_point(class_scope:PZTSettings)
    private static final PZTSettings DEFAULT_INSTANCE;

    static {
        // Created once when the class loads, with all floats at 0F and the flag false; it is
        // shared by every caller of getDefaultInstance.
        DEFAULT_INSTANCE = new PZTSettings();
    }

    public static PZTSettings getDefaultInstance() {
        // Callers get the same shared object every time, which is what lets mergeFrom and
        // toBuilder detect it by identity.
        return DEFAULT_INSTANCE;
    }

    private static final com.google.protobuf.Parser<PZTSettings>
            PARSER = new com.google.protobuf.AbstractParser<PZTSettings>() {
        @Override
        public PZTSettings parsePartialFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            // Parsing fills a fresh empty Builder and returns buildPartial, so no initialization
            // check happens at this step.
            Builder builder = newBuilder();
            try {
                builder.mergeFrom(input, extensionRegistry);
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                // The values read before the error are attached to the exception, so callers can
                // inspect the partial message.
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (com.google.protobuf.UninitializedMessageException e) {
                // Converted into the parse exception type so callers only have to handle
                // InvalidProtocolBufferException from this method.
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (java.io.IOException e) {
                // Any other read failure is wrapped the same way, again with the partially read
                // message attached.
                throw new com.google.protobuf.InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
            }
            return builder.buildPartial();
        }
    };

    public static com.google.protobuf.Parser<PZTSettings> parser() {
        // Exposes the single shared parser; the static parseFrom methods use the same instance.
        return PARSER;
    }

    @Override
    public com.google.protobuf.Parser<PZTSettings> getParserForType() {
        // Lets code holding only a message instance reach the same parser as the static parseFrom
        // methods.
        return PARSER;
    }

    @Override
    public PZTSettings getDefaultInstanceForType() {
        // Same shared empty instance as getDefaultInstance, reached through the instance method
        // that message interfaces call.
        return DEFAULT_INSTANCE;
    }

}
