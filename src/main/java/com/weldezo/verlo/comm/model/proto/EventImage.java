/*
 * Holds one immutable image record with three scalar fields (a 64-bit event id, a 32-bit image
 * definition id and a byte payload) and converts it to and from protobuf wire format. New values
 * are assembled in the nested Builder, whose bit mask records which fields were set, so
 * buildPartial copies only those into a fresh message and every other field keeps its zero
 * default. Parsing runs through the shared PARSER, which fills a Builder from a CodedInputStream
 * and builds the result, and every static parseFrom overload delegates to it. Serialized size and
 * hash code are cached on the message after first use, which relies on a built message's fields
 * not changing after buildPartial returns it.
 */
package com.weldezo.verlo.comm.model.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code EventImage}
 */
public final class EventImage extends
        com.google.protobuf.GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:EventImage)
        EventImageOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use EventImage.newBuilder() to construct.
    private EventImage(GeneratedMessageV3.Builder<?> builder) {
        // Only the base state is taken from the builder; the three fields keep their initializer
        // defaults until buildPartial0 overwrites the ones the builder marked as set.
        super(builder);
    }

    /**
     * Used for DEFAULT_INSTANCE and newInstance, giving a message with every field at zero or
     * empty.
     */
    private EventImage() {
        imageData_ = ByteString.EMPTY;
    }

    @Override
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        return new EventImage();
    }

    public static final Descriptors.Descriptor
    getDescriptor() {
        // The descriptor lives in EventOuterClass and is built once in its static initializer, so
        // the first call here triggers that class's setup.
        return EventOuterClass.internal_static_EventImage_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Reflective field access by name goes through this table; the call wires it to this class
        // and Builder the first time and returns the same table afterwards.
        return EventOuterClass.internal_static_EventImage_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        EventImage.class, Builder.class);
    }

/**
 * Field numbers match the wire tags handled in Builder.mergeFrom: a tag is the number shifted left
 * by 3 plus the wire type, so field 1 as a varint is tag 8.
 */
public static final int INSTRUMENT_EVENT_ID_FIELD_NUMBER = 1;
    private long instrumentEventId_ = 0L;
    public static final int IMAGE_DEFINITION_ID_FIELD_NUMBER = 2;
    private int imageDefinitionId_ = 0;
    public static final int IMAGE_DATA_FIELD_NUMBER = 3;
    /**
     * Starts as the shared empty value rather than null, so getImageData never returns null for a
     * message built here.
     */
    private ByteString imageData_ = ByteString.EMPTY;
    /**
     * <code>int64 instrument_event_id = 1;</code>
     * @return The instrumentEventId.
     */
    @Override
    public long getInstrumentEventId() {
        return instrumentEventId_;
    }
    /**
     * <code>int32 image_definition_id = 2;</code>
     * @return The imageDefinitionId.
     */
    @Override
    public int getImageDefinitionId() {
        return imageDefinitionId_;
    }
    /**
     * <code>bytes image_data = 3;</code>
     * @return The imageData.
     */
    @Override
    public ByteString getImageData() {
        return imageData_;
    }
    /**
     * -1 means not yet checked and 1 means initialized; the type has no required fields, so the
     * first check stores 1 and later calls return at once.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Zero and empty values are left off the wire, matching proto3 defaults; a reader gets 0
        // or empty back for any missing field, so a zero id still round-trips.
        if (instrumentEventId_ != 0L) {
            output.writeInt64(1, instrumentEventId_);
        }
        if (imageDefinitionId_ != 0) {
            output.writeInt32(2, imageDefinitionId_);
        }
        if (!imageData_.isEmpty()) {
            output.writeBytes(3, imageData_);
        }
        // Unknown fields kept from parsing are written after the known ones, so fields this type
        // does not know survive a read-then-write pass.
        getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize comes from the base class and -1 marks it as not computed. Each field is
        // sized under the same zero checks writeTo uses, so the two match. Example: id 5 costs 1
        // tag byte plus 1 varint byte, 2 in all; a 300-byte image costs 1 tag byte, 2 length bytes
        // and 300 data bytes, 303 in all; a negative id costs 1 plus 10, because int64 varints
        // sign-extend.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (instrumentEventId_ != 0L) {
            size += CodedOutputStream.computeInt64Size(1, instrumentEventId_);
        }
        if (imageDefinitionId_ != 0) {
            size += CodedOutputStream.computeInt32Size(2, imageDefinitionId_);
        }
        if (!imageData_.isEmpty()) {
            size += CodedOutputStream.computeBytesSize(3, imageData_);
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // A different type is handed to the base comparison rather than answered false here.
        if (!(obj instanceof EventImage)) {
            return super.equals(obj);
        }
        EventImage other = (EventImage) obj;

        // Fields are compared in order and the first mismatch returns false; unknown fields count
        // too, so messages with equal known fields but different unparsed data are not equal.
        if (getInstrumentEventId()
                != other.getInstrumentEventId()) return false;
        if (getImageDefinitionId()
                != other.getImageDefinitionId()) return false;
        if (!getImageData()
                .equals(other.getImageData())) return false;
        if (!getUnknownFields().equals(other.getUnknownFields())) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Zero marks the hash as not computed yet, so a hash that comes out as exactly 0 is
        // recomputed on every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Each field adds its number and value with fixed multipliers, and the descriptor hash is
        // mixed in so equal values in another message type hash differently; the same fields plus
        // unknown fields are used as in equals.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + INSTRUMENT_EVENT_ID_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                getInstrumentEventId());
        hash = (37 * hash) + IMAGE_DEFINITION_ID_FIELD_NUMBER;
        hash = (53 * hash) + getImageDefinitionId();
        hash = (37 * hash) + IMAGE_DATA_FIELD_NUMBER;
        hash = (53 * hash) + getImageData().hashCode();
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * The ByteBuffer, ByteString and byte-array overloads parse the whole input as one message
     * through PARSER and throw InvalidProtocolBufferException on malformed data; the registry
     * variants pass the registry along.
     */
    public static EventImage parseFrom(
            java.nio.ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static EventImage parseFrom(
            java.nio.ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static EventImage parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static EventImage parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static EventImage parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static EventImage parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * Stream overloads go through parseWithIOException, so stream read errors reach the caller as
     * IOException instead of as parse errors.
     */
    public static EventImage parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static EventImage parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix first and then that many bytes, so several messages can be read
     * back-to-back from one stream; the base class's writeDelimitedTo is the matching writer.
     */
    public static EventImage parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static EventImage parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static EventImage parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static EventImage parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // The default instance's toBuilder returns an empty Builder, so this starts with no field
        // marked as set.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(EventImage prototype) {
        // Starts empty, then copies the prototype's non-zero fields and its unknown fields.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // The default instance has nothing to copy, so mergeFrom is skipped; any other message is
        // copied into a new builder and the original stays untouched.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // Ties the new builder to the given parent so that its edits can be reported upward
        // through onChanged.
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * Protobuf type {@code EventImage}
     */
    public static final class Builder extends
            com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:EventImage)
            EventImageOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            return EventOuterClass.internal_static_EventImage_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return EventOuterClass.internal_static_EventImage_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            EventImage.class, Builder.class);
        }

        // Construct using com.weldezo.verlo.comm.model.proto.EventImage.newBuilder()
        private Builder() {

        }

        private Builder(
                BuilderParent parent) {
            super(parent);

        }

        @Override
        public Builder clear() {
            super.clear();
            // Clearing the mask matters because buildPartial skips copying when it is zero, so a
            // cleared builder yields a message with all defaults.
            bitField0_ = 0;
            instrumentEventId_ = 0L;
            imageDefinitionId_ = 0;
            imageData_ = ByteString.EMPTY;
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return EventOuterClass.internal_static_EventImage_descriptor;
        }

        @Override
        public EventImage getDefaultInstanceForType() {
            return EventImage.getDefaultInstance();
        }

        @Override
        public EventImage build() {
            // buildPartial does the copy; the initialization check cannot fail for this type
            // because isInitialized always returns true, so build and buildPartial give the same
            // result here.
            EventImage result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public EventImage buildPartial() {
            // A fresh message is made on every call, so a builder can be reused and later edits do
            // not reach messages already built.
            EventImage result = new EventImage(this);
            // With no bit set there is nothing to copy, and the message keeps its zero defaults.
            if (bitField0_ != 0) {
                buildPartial0(result);
            }
            onBuilt();
            return result;
        }

        /**
         * Copies a field only when its bit is set: 0x1 for the event id, 0x2 for the image
         * definition id, 0x4 for the image data. Example: after setImageDefinitionId(7) alone the
         * mask is 2, so only that field is copied and the other two stay 0 and empty.
         */
        private void buildPartial0(EventImage result) {
            int from_bitField0_ = bitField0_;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                result.instrumentEventId_ = instrumentEventId_;
            }
            if (((from_bitField0_ & 0x00000002) != 0)) {
                result.imageDefinitionId_ = imageDefinitionId_;
            }
            if (((from_bitField0_ & 0x00000004) != 0)) {
                result.imageData_ = imageData_;
            }
        }

        @Override
        public Builder mergeFrom(Message other) {
            // Same-type messages take the typed merge below; any other Message goes to the base
            // class's descriptor-driven merge.
            if (other instanceof EventImage) {
                return mergeFrom((EventImage) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(EventImage other) {
            // Merging the default instance changes nothing, so it returns before onChanged.
            if (other == EventImage.getDefaultInstance()) return this;
            // Only non-zero values overwrite, so a zero in other never clears a value already
            // here; for example, merging {id 0, definition 4} into {id 9, definition 2} gives {id
            // 9, definition 4}.
            if (other.getInstrumentEventId() != 0L) {
                setInstrumentEventId(other.getInstrumentEventId());
            }
            if (other.getImageDefinitionId() != 0) {
                setImageDefinitionId(other.getImageDefinitionId());
            }
            // Image data is copied unless other holds the ByteString.EMPTY instance itself.
            if (other.getImageData() != ByteString.EMPTY) {
                setImageData(other.getImageData());
            }
            // Unknown fields from other are merged in, not replaced.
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
            // The registry is checked before any input is read.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    // 8 is field 1 as a varint, 16 is field 2 as a varint, and 26 is field 3
                    // length-delimited (3 << 3 | 2); a tag of 0 means the input has ended. A field
                    // seen more than once keeps its last value.
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 8: {
                            instrumentEventId_ = input.readInt64();
                            bitField0_ |= 0x00000001;
                            break;
                        } // case 8
                        case 16: {
                            imageDefinitionId_ = input.readInt32();
                            bitField0_ |= 0x00000002;
                            break;
                        } // case 16
                        case 26: {
                            imageData_ = input.readBytes();
                            bitField0_ |= 0x00000004;
                            break;
                        } // case 26
                        default: {
                            // Any other tag is stored as an unknown field so writeTo emits it
                            // again; a false result means an end-group tag, which ends this
                            // message.
                            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                // Parse errors caused by an underlying IOException are rethrown as that
                // IOException.
                throw e.unwrapIOException();
            } finally {
                // Runs even on failure, so fields read before the error are still reported as
                // changed.
                onChanged();
            } // finally
            return this;
        }

        /**
         * One bit per field (0x1, 0x2, 0x4), marking which values were set since creation or the
         * last clear; buildPartial0 copies only the marked fields.
         */
        private int bitField0_;

        private long instrumentEventId_;
        /**
         * <code>int64 instrument_event_id = 1;</code>
         * @return The instrumentEventId.
         */
        @Override
        public long getInstrumentEventId() {
            return instrumentEventId_;
        }
        /**
         * <code>int64 instrument_event_id = 1;</code>
         * @param value The instrumentEventId to set.
         * @return This builder for chaining.
         */
        public Builder setInstrumentEventId(long value) {

            instrumentEventId_ = value;
            // The bit is set even when value is 0; buildPartial then copies the 0, which equals
            // the default anyway.
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }
        /**
         * <code>int64 instrument_event_id = 1;</code>
         * @return This builder for chaining.
         */
        public Builder clearInstrumentEventId() {
            // Dropping the bit and resetting the value means a later build leaves this field at
            // its default.
            bitField0_ = (bitField0_ & ~0x00000001);
            instrumentEventId_ = 0L;
            onChanged();
            return this;
        }

        private int imageDefinitionId_;
        /**
         * <code>int32 image_definition_id = 2;</code>
         * @return The imageDefinitionId.
         */
        @Override
        public int getImageDefinitionId() {
            return imageDefinitionId_;
        }
        /**
         * <code>int32 image_definition_id = 2;</code>
         * @param value The imageDefinitionId to set.
         * @return This builder for chaining.
         */
        public Builder setImageDefinitionId(int value) {

            imageDefinitionId_ = value;
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }
        /**
         * <code>int32 image_definition_id = 2;</code>
         * @return This builder for chaining.
         */
        public Builder clearImageDefinitionId() {
            bitField0_ = (bitField0_ & ~0x00000002);
            imageDefinitionId_ = 0;
            onChanged();
            return this;
        }

        private ByteString imageData_ = ByteString.EMPTY;
        /**
         * <code>bytes image_data = 3;</code>
         * @return The imageData.
         */
        @Override
        public ByteString getImageData() {
            return imageData_;
        }
        /**
         * <code>bytes image_data = 3;</code>
         * @param value The imageData to set.
         * @return This builder for chaining.
         */
        public Builder setImageData(ByteString value) {
            // Null is rejected so imageData_ always holds a ByteString; pass ByteString.EMPTY for
            // no image.
            if (value == null) {
                throw new NullPointerException();
            }
            imageData_ = value;
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }
        /**
         * <code>bytes image_data = 3;</code>
         * @return This builder for chaining.
         */
        public Builder clearImageData() {
            bitField0_ = (bitField0_ & ~0x00000004);
            // Takes the default instance's value, which is the empty ByteString set by its
            // constructor.
            imageData_ = getDefaultInstance().getImageData();
            onChanged();
            return this;
        }

        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Both overrides only narrow the return type to Builder so calls can chain, and
            // delegate unchanged.
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }

        // @@protoc_insertion_point(builder_scope:EventImage)
    }

    // @@protoc_insertion_point(class_scope:EventImage)
    private static final EventImage DEFAULT_INSTANCE;
    static {
        // Built once with all defaults; newBuilder, toBuilder and getDefaultInstance share this
        // one instance, and identity checks against it let toBuilder and mergeFrom skip work.
        DEFAULT_INSTANCE = new EventImage();
    }

    public static EventImage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final Parser<EventImage>
            PARSER = new AbstractParser<EventImage>() {
        @Override
        public EventImage parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Parsing always uses a fresh Builder; on any error, the fields read so far are built
            // and attached to the thrown InvalidProtocolBufferException so callers can inspect the
            // partial message.
            Builder builder = newBuilder();
            try {
                builder.mergeFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (IOException e) {
                // Other IO errors are wrapped as InvalidProtocolBufferException with the original
                // as its cause.
                throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
            }
            // buildPartial rather than build, so no initialization check runs here; the parser's
            // public parse methods perform that check.
            return builder.buildPartial();
        }
    };

    /**
     * Exposes the same parser instance that every parseFrom overload uses.
     */
    public static Parser<EventImage> parser() {
        return PARSER;
    }

    @Override
    public Parser<EventImage> getParserForType() {
        return PARSER;
    }

    @Override
    public EventImage getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }
}
