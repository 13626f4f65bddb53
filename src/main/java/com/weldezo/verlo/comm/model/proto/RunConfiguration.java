package com.weldezo.verlo.comm.model.proto;

import com.weldezo.verlo.comm.model.proto.cartridge.PumpParameters;
import com.weldezo.verlo.comm.model.proto.cartridge.PumpParametersOrBuilder;

/**
 * A run's configuration message. Strings, the enum and lists are left out of the encoding when
 * empty or default, while sub-messages are written whenever they are set. The field numbers are 1
 * to 10 and 99.
 */
public final class RunConfiguration extends
    com.google.protobuf.GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:RunConfiguration)
    RunConfigurationOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use RunConfiguration.newBuilder() to construct.
  private RunConfiguration(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Used for the shared default instance and for fresh instances. The lists start as the immutable
   * empty list, so the default instance cannot be changed through its getters.
   */
  private RunConfiguration() {
    runId_ = "";
    cartridgeId_ = "";
    cartridgeType_ = 0;
    imageDefinitions_ = java.util.Collections.emptyList();
    featureDefinitions_ = java.util.Collections.emptyList();
    confirmationKey_ = "";
  }

  @java.lang.Override
  protected java.lang.Object newInstance(
      UnusedPrivateParameter unused) {
    return new RunConfiguration();
  }

  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return Run.internal_static_RunConfiguration_descriptor;
  }

  @java.lang.Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Accessors for reflective field access are bound to this class and Builder on first use.
    return Run.internal_static_RunConfiguration_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            RunConfiguration.class, Builder.class);
  }

  /**
   * The field numbers here must match the tag values in the parsing switch and the numbers passed
   * in writeTo.
   */
  public static final int RUNID_FIELD_NUMBER = 1;
  @SuppressWarnings("serial")
  private volatile java.lang.Object runId_ = "";
  /**
   *          * Unique identifier for this Run.
   * 
   *
   * <code>string runId = 1;</code>
   * @return The runId.
   */
  @java.lang.Override
  public java.lang.String getRunId() {
    // The field holds either a String or a ByteString. Parsing stores whichever form
    // readStringRequireUtf8 returns, and each getter converts on demand and caches the converted
    // form back. The field is volatile so another thread never sees a half-set reference. Two
    // threads converting at the same time store equal values, so it does not matter which write
    // wins.
    java.lang.Object ref = runId_;
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      // The bytes reached this field only through readStringRequireUtf8 or a UTF-8 check in the
      // builder, so this decoding does not meet malformed input.
      java.lang.String s = bs.toStringUtf8();
      runId_ = s;
      return s;
    }
  }
  /**
   *          * Unique identifier for this Run.
   * 
   *
   * <code>string runId = 1;</code>
   * @return The bytes for runId.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getRunIdBytes() {
    // The cached ByteString is reused by writeTo and getSerializedSize, so the string is encoded
    // once rather than on every serialization.
    java.lang.Object ref = runId_;
    if (ref instanceof java.lang.String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (java.lang.String) ref);
      runId_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int CARTRIDGEID_FIELD_NUMBER = 2;
  @SuppressWarnings("serial")
  private volatile java.lang.Object cartridgeId_ = "";
  /**
   *          * The ID of the cartridge that is/has been loaded for this Run.
   * 
   *
   * <code>string cartridgeId = 2;</code>
   * @return The cartridgeId.
   */
  @java.lang.Override
  public java.lang.String getCartridgeId() {
    java.lang.Object ref = cartridgeId_;
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      java.lang.String s = bs.toStringUtf8();
      cartridgeId_ = s;
      return s;
    }
  }
  /**
   *          * The ID of the cartridge that is/has been loaded for this Run.
   * 
   *
   * <code>string cartridgeId = 2;</code>
   * @return The bytes for cartridgeId.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getCartridgeIdBytes() {
    java.lang.Object ref = cartridgeId_;
    if (ref instanceof java.lang.String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (java.lang.String) ref);
      cartridgeId_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int CARTRIDGETYPE_FIELD_NUMBER = 3;
  private int cartridgeType_ = 0;
  /**
   *          * The type of the loaded cartridge.
   * 
   *
   * <code>.CartridgeType cartridgeType = 3;</code>
   * @return The enum numeric value on the wire for cartridgeType.
   */
  @java.lang.Override public int getCartridgeTypeValue() {
    return cartridgeType_;
  }
  /**
   *          * The type of the loaded cartridge.
   * 
   *
   * <code>.CartridgeType cartridgeType = 3;</code>
   * @return The cartridgeType.
   */
  @java.lang.Override public com.weldezo.verlo.comm.model.proto.cartridge.CartridgeType getCartridgeType() {
    com.weldezo.verlo.comm.model.proto.cartridge.CartridgeType result = com.weldezo.verlo.comm.model.proto.cartridge.CartridgeType.forNumber(cartridgeType_);
    // Numbers with no matching constant are reported as UNRECOGNIZED. The number itself is still
    // available from getCartridgeTypeValue and is kept on write.
    return result == null ? com.weldezo.verlo.comm.model.proto.cartridge.CartridgeType.UNRECOGNIZED : result;
  }

  public static final int IMAGEDEFINITIONS_FIELD_NUMBER = 4;
  @SuppressWarnings("serial")
  private java.util.List<ImageDefinition> imageDefinitions_;
  /**
   *          * The definitions of the images that are captured in this Run.
   * 
   *
   * <code>repeated .ImageDefinition imageDefinitions = 4;</code>
   */
  @java.lang.Override
  public java.util.List<ImageDefinition> getImageDefinitionsList() {
    // Returns the list the builder wrapped read-only or shared. Callers cannot change the message
    // through it.
    return imageDefinitions_;
  }
  /**
   *          * The definitions of the images that are captured in this Run.
   * 
   *
   * <code>repeated .ImageDefinition imageDefinitions = 4;</code>
   */
  @java.lang.Override
  public java.util.List<? extends ImageDefinitionOrBuilder>
      getImageDefinitionsOrBuilderList() {
    return imageDefinitions_;
  }
  /**
   *          * The definitions of the images that are captured in this Run.
   * 
   *
   * <code>repeated .ImageDefinition imageDefinitions = 4;</code>
   */
  @java.lang.Override
  public int getImageDefinitionsCount() {
    return imageDefinitions_.size();
  }
  /**
   *          * The definitions of the images that are captured in this Run.
   * 
   *
   * <code>repeated .ImageDefinition imageDefinitions = 4;</code>
   */
  @java.lang.Override
  public ImageDefinition getImageDefinitions(int index) {
    // Throws IndexOutOfBoundsException for an index outside 0 to getImageDefinitionsCount() - 1,
    // as the List contract requires.
    return imageDefinitions_.get(index);
  }
  /**
   *          * The definitions of the images that are captured in this Run.
   * 
   *
   * <code>repeated .ImageDefinition imageDefinitions = 4;</code>
   */
  @java.lang.Override
  public ImageDefinitionOrBuilder getImageDefinitionsOrBuilder(
      int index) {
    return imageDefinitions_.get(index);
  }

  public static final int FEATUREDEFINITIONS_FIELD_NUMBER = 5;
  @SuppressWarnings("serial")
  private java.util.List<FeatureDefinition> featureDefinitions_;
  /**
   *          * The definitions of the features that are captured in this Run.
   * 
   *
   * <code>repeated .FeatureDefinition featureDefinitions = 5;</code>
   */
  @java.lang.Override
  public java.util.List<FeatureDefinition> getFeatureDefinitionsList() {
    return featureDefinitions_;
  }
  /**
   *          * The definitions of the features that are captured in this Run.
   * 
   *
   * <code>repeated .FeatureDefinition featureDefinitions = 5;</code>
   */
  @java.lang.Override
  public java.util.List<? extends FeatureDefinitionOrBuilder>
      getFeatureDefinitionsOrBuilderList() {
    return featureDefinitions_;
  }
  /**
   *          * The definitions of the features that are captured in this Run.
   * 
   *
   * <code>repeated .FeatureDefinition featureDefinitions = 5;</code>
   */
  @java.lang.Override
  public int getFeatureDefinitionsCount() {
    return featureDefinitions_.size();
  }
  /**
   *          * The definitions of the features that are captured in this Run.
   * 
   *
   * <code>repeated .FeatureDefinition featureDefinitions = 5;</code>
   */
  @java.lang.Override
  public FeatureDefinition getFeatureDefinitions(int index) {
    return featureDefinitions_.get(index);
  }
  /**
   *          * The definitions of the features that are captured in this Run.
   * 
   *
   * <code>repeated .FeatureDefinition featureDefinitions = 5;</code>
   */
  @java.lang.Override
  public FeatureDefinitionOrBuilder getFeatureDefinitionsOrBuilder(
      int index) {
    return featureDefinitions_.get(index);
  }

  public static final int DATAACQUISITIONSETTINGS_FIELD_NUMBER = 6;
  private DataAcquisitionSettings dataAcquisitionSettings_;
  /**
   *          * The data acquisition settings of this Run.
   * 
   *
   * <code>.DataAcquisitionSettings dataAcquisitionSettings = 6;</code>
   * @return Whether the dataAcquisitionSettings field is set.
   */
  @java.lang.Override
  public boolean hasDataAcquisitionSettings() {
    // On a built message, presence means a non-null reference. That comes from the builder's bit
    // 0x20 through buildPartial0.
    return dataAcquisitionSettings_ != null;
  }
  /**
   *          * The data acquisition settings of this Run.
   * 
   *
   * <code>.DataAcquisitionSettings dataAcquisitionSettings = 6;</code>
   * @return The dataAcquisitionSettings.
   */
  @java.lang.Override
  public DataAcquisitionSettings getDataAcquisitionSettings() {
    // Never returns null. An unset field reads as the default instance, so use
    // hasDataAcquisitionSettings to tell absence from an empty value.
    return dataAcquisitionSettings_ == null ? DataAcquisitionSettings.getDefaultInstance() : dataAcquisitionSettings_;
  }
  /**
   *          * The data acquisition settings of this Run.
   * 
   *
   * <code>.DataAcquisitionSettings dataAcquisitionSettings = 6;</code>
   */
  @java.lang.Override
  public DataAcquisitionSettingsOrBuilder getDataAcquisitionSettingsOrBuilder() {
    return dataAcquisitionSettings_ == null ? DataAcquisitionSettings.getDefaultInstance() : dataAcquisitionSettings_;
  }

  public static final int PZTSETTINGS_FIELD_NUMBER = 7;
  private PZTSettings pztSettings_;
  /**
   *          * The PZT settings of this Run.
   * 
   *
   * <code>.PZTSettings pztSettings = 7;</code>
   * @return Whether the pztSettings field is set.
   */
  @java.lang.Override
  public boolean hasPztSettings() {
    return pztSettings_ != null;
  }
  /**
   *          * The PZT settings of this Run.
   * 
   *
   * <code>.PZTSettings pztSettings = 7;</code>
   * @return The pztSettings.
   */
  @java.lang.Override
  public PZTSettings getPztSettings() {
    return pztSettings_ == null ? PZTSettings.getDefaultInstance() : pztSettings_;
  }
  /**
   *          * The PZT settings of this Run.
   * 
   *
   * <code>.PZTSettings pztSettings = 7;</code>
   */
  @java.lang.Override
  public PZTSettingsOrBuilder getPztSettingsOrBuilder() {
    return pztSettings_ == null ? PZTSettings.getDefaultInstance() : pztSettings_;
  }

  public static final int SAMPLEPUMPPARAMETERS_FIELD_NUMBER = 8;
  private PumpParameters samplePumpParameters_;
  /**
   *          * The sample pump parameters of this run.
   * 
   *
   * <code>.PumpParameters samplePumpParameters = 8;</code>
   * @return Whether the samplePumpParameters field is set.
   */
  @java.lang.Override
  public boolean hasSamplePumpParameters() {
    return samplePumpParameters_ != null;
  }
  /**
   *          * The sample pump parameters of this run.
   * 
   *
   * <code>.PumpParameters samplePumpParameters = 8;</code>
   * @return The samplePumpParameters.
   */
  @java.lang.Override
  public PumpParameters getSamplePumpParameters() {
    return samplePumpParameters_ == null ? PumpParameters.getDefaultInstance() : samplePumpParameters_;
  }
  /**
   *          * The sample pump parameters of this run.
   * 
   *
   * <code>.PumpParameters samplePumpParameters = 8;</code>
   */
  @java.lang.Override
  public PumpParametersOrBuilder getSamplePumpParametersOrBuilder() {
    return samplePumpParameters_ == null ? PumpParameters.getDefaultInstance() : samplePumpParameters_;
  }

  public static final int SHEATHPUMPPARAMETERS_FIELD_NUMBER = 9;
  private PumpParameters sheathPumpParameters_;
  /**
   *          * The sheath pump parameters of this run.
   * 
   *
   * <code>.PumpParameters sheathPumpParameters = 9;</code>
   * @return Whether the sheathPumpParameters field is set.
   */
  @java.lang.Override
  public boolean hasSheathPumpParameters() {
    return sheathPumpParameters_ != null;
  }
  /**
   *          * The sheath pump parameters of this run.
   * 
   *
   * <code>.PumpParameters sheathPumpParameters = 9;</code>
   * @return The sheathPumpParameters.
   */
  @java.lang.Override
  public PumpParameters getSheathPumpParameters() {
    return sheathPumpParameters_ == null ? PumpParameters.getDefaultInstance() : sheathPumpParameters_;
  }
  /**
   *          * The sheath pump parameters of this run.
   * 
   *
   * <code>.PumpParameters sheathPumpParameters = 9;</code>
   */
  @java.lang.Override
  public PumpParametersOrBuilder getSheathPumpParametersOrBuilder() {
    return sheathPumpParameters_ == null ? PumpParameters.getDefaultInstance() : sheathPumpParameters_;
  }

  public static final int OSVTHRESHOLDS_FIELD_NUMBER = 10;
  private OSVThresholds osvThresholds_;
  /**
   *          * The OSV thresholds of this run.
   * 
   *
   * <code>.OSVThresholds osvThresholds = 10;</code>
   * @return Whether the osvThresholds field is set.
   */
  @java.lang.Override
  public boolean hasOsvThresholds() {
    return osvThresholds_ != null;
  }
  /**
   *          * The OSV thresholds of this run.
   * 
   *
   * <code>.OSVThresholds osvThresholds = 10;</code>
   * @return The osvThresholds.
   */
  @java.lang.Override
  public OSVThresholds getOsvThresholds() {
    return osvThresholds_ == null ? OSVThresholds.getDefaultInstance() : osvThresholds_;
  }
  /**
   *          * The OSV thresholds of this run.
   * 
   *
   * <code>.OSVThresholds osvThresholds = 10;</code>
   */
  @java.lang.Override
  public OSVThresholdsOrBuilder getOsvThresholdsOrBuilder() {
    return osvThresholds_ == null ? OSVThresholds.getDefaultInstance() : osvThresholds_;
  }

  /**
   * Field 99 is far above the others. Its tag encodes to two bytes rather than one.
   */
  public static final int CONFIRMATIONKEY_FIELD_NUMBER = 99;
  @SuppressWarnings("serial")
  private volatile java.lang.Object confirmationKey_ = "";
  /**
   *          * The confirmation key for this configuration.
   * 
   *
   * <code>string confirmationKey = 99;</code>
   * @return The confirmationKey.
   */
  @java.lang.Override
  public java.lang.String getConfirmationKey() {
    java.lang.Object ref = confirmationKey_;
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      java.lang.String s = bs.toStringUtf8();
      confirmationKey_ = s;
      return s;
    }
  }
  /**
   *          * The confirmation key for this configuration.
   * 
   *
   * <code>string confirmationKey = 99;</code>
   * @return The bytes for confirmationKey.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getConfirmationKeyBytes() {
    java.lang.Object ref = confirmationKey_;
    if (ref instanceof java.lang.String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (java.lang.String) ref);
      confirmationKey_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  /**
   * -1 means not yet computed, 0 means false and 1 means true. There are no required fields, so
   * the first call stores 1 and every later call returns true.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(com.google.protobuf.CodedOutputStream output) throws java.io.IOException {
    // Empty strings are never written. After a round trip, an empty runId cannot be told apart
    // from one that was never set.
    if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(this.runId_)) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 1, this.runId_);
    }
    if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(this.cartridgeId_)) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 2, this.cartridgeId_);
    }
    // cartridgeType is left out when it equals ELASTIC_COC's number, not simply when it is zero.
    // This test must stay identical to the one in getSerializedSize. Otherwise the size computed
    // in advance disagrees with the bytes actually written, and length-prefixed output breaks.
    if (this.cartridgeType_ != com.weldezo.verlo.comm.model.proto.cartridge.CartridgeType.ELASTIC_COC.getNumber()) {
      output.writeEnum(3, this.cartridgeType_);
    }
    // Each list element is written as its own field-4 record, in list order. Parsing appends them
    // back in the same order.
    for (int i = 0; i < imageDefinitions_.size(); i++) {
      output.writeMessage(4, imageDefinitions_.get(i));
    }
    for (int i = 0; i < featureDefinitions_.size(); i++) {
      output.writeMessage(5, featureDefinitions_.get(i));
    }
    // Sub-messages are written whenever they are non-null, even if they equal their default
    // instance. Presence therefore survives a round trip even with no content.
    if (dataAcquisitionSettings_ != null) {
      output.writeMessage(6, getDataAcquisitionSettings());
    }
    if (pztSettings_ != null) {
      output.writeMessage(7, getPztSettings());
    }
    if (samplePumpParameters_ != null) {
      output.writeMessage(8, getSamplePumpParameters());
    }
    if (sheathPumpParameters_ != null) {
      output.writeMessage(9, getSheathPumpParameters());
    }
    if (osvThresholds_ != null) {
      output.writeMessage(10, getOsvThresholds());
    }
    if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(this.confirmationKey_)) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 99, this.confirmationKey_);
    }
    // Unknown fields go out last, after all known ones, so data from unrecognized field numbers is
    // passed on unchanged.
    getUnknownFields().writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call. The message cannot change after it is built, so the
    // cached value stays valid for its lifetime.
    int size = memoizedSize;
    if (size != -1) return size;

    // Worked example: runId "R1" adds 1 tag byte + 1 length byte + 2 data bytes = 4.
    // confirmationKey "K" adds 2 tag bytes + 1 length byte + 1 data byte = 4.
    size = 0;
    if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(this.runId_)) {
      size += com.google.protobuf.GeneratedMessageV3.computeStringSize(1, this.runId_);
    }
    if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(this.cartridgeId_)) {
      size += com.google.protobuf.GeneratedMessageV3.computeStringSize(2, this.cartridgeId_);
    }
    // Must mirror the cartridgeType test in writeTo exactly, so that the memoized size matches
    // what writeTo emits.
    if (this.cartridgeType_ != com.weldezo.verlo.comm.model.proto.cartridge.CartridgeType.ELASTIC_COC.getNumber()) {
      size += com.google.protobuf.CodedOutputStream
        .computeEnumSize(3, this.cartridgeType_);
    }
    for (int i = 0; i < imageDefinitions_.size(); i++) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(4, imageDefinitions_.get(i));
    }
    for (int i = 0; i < featureDefinitions_.size(); i++) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(5, featureDefinitions_.get(i));
    }
    if (dataAcquisitionSettings_ != null) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(6, getDataAcquisitionSettings());
    }
    if (pztSettings_ != null) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(7, getPztSettings());
    }
    if (samplePumpParameters_ != null) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(8, getSamplePumpParameters());
    }
    if (sheathPumpParameters_ != null) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(9, getSheathPumpParameters());
    }
    if (osvThresholds_ != null) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(10, getOsvThresholds());
    }
    if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(this.confirmationKey_)) {
      size += com.google.protobuf.GeneratedMessageV3.computeStringSize(99, this.confirmationKey_);
    }
    // Unknown fields count toward the size, because writeTo emits them after the known fields.
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final java.lang.Object obj) {
    if (obj == this) {
     return true;
    }
    // Objects of another type go to the superclass comparison and are not rejected at once. A
    // different message type with the same content can still be compared there.
    if (!(obj instanceof RunConfiguration)) {
      return super.equals(obj);
    }
    RunConfiguration other = (RunConfiguration) obj;

    if (!getRunId()
        .equals(other.getRunId())) return false;
    if (!getCartridgeId()
        .equals(other.getCartridgeId())) return false;
    // Compares the raw enum numbers. Two different numbers that both have no constant are unequal,
    // even though getCartridgeType reports UNRECOGNIZED for both.
    if (cartridgeType_ != other.cartridgeType_) return false;
    if (!getImageDefinitionsList()
        .equals(other.getImageDefinitionsList())) return false;
    if (!getFeatureDefinitionsList()
        .equals(other.getFeatureDefinitionsList())) return false;
    // Presence is compared first. One side holding an explicitly set default sub-message and the
    // other holding none are therefore unequal.
    if (hasDataAcquisitionSettings() != other.hasDataAcquisitionSettings()) return false;
    if (hasDataAcquisitionSettings()) {
      if (!getDataAcquisitionSettings()
          .equals(other.getDataAcquisitionSettings())) return false;
    }
    if (hasPztSettings() != other.hasPztSettings()) return false;
    if (hasPztSettings()) {
      if (!getPztSettings()
          .equals(other.getPztSettings())) return false;
    }
    if (hasSamplePumpParameters() != other.hasSamplePumpParameters()) return false;
    if (hasSamplePumpParameters()) {
      if (!getSamplePumpParameters()
          .equals(other.getSamplePumpParameters())) return false;
    }
    if (hasSheathPumpParameters() != other.hasSheathPumpParameters()) return false;
    if (hasSheathPumpParameters()) {
      if (!getSheathPumpParameters()
          .equals(other.getSheathPumpParameters())) return false;
    }
    if (hasOsvThresholds() != other.hasOsvThresholds()) return false;
    if (hasOsvThresholds()) {
      if (!getOsvThresholds()
          .equals(other.getOsvThresholds())) return false;
    }
    if (!getConfirmationKey()
        .equals(other.getConfirmationKey())) return false;
    // Unknown fields kept from parsing also take part in equality. Two messages with the same
    // known fields but different unknown data are not equal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // 0 doubles as the "not computed" marker. A message whose hash happens to come out as 0 is
    // recomputed on every call, but it still gets the same value each time.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Multiplying by primes mixes each field number with its value. int overflow wraps around, as
    // it always does in Java, and only the spread of the result matters here. Any field that
    // equals compares must feed into this hash, or equal messages could hash differently.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + RUNID_FIELD_NUMBER;
    hash = (53 * hash) + getRunId().hashCode();
    hash = (37 * hash) + CARTRIDGEID_FIELD_NUMBER;
    hash = (53 * hash) + getCartridgeId().hashCode();
    hash = (37 * hash) + CARTRIDGETYPE_FIELD_NUMBER;
    hash = (53 * hash) + cartridgeType_;
    // Empty lists are skipped, just as absent sub-messages are. Messages that equals treats as
    // equal therefore contribute identical terms.
    if (getImageDefinitionsCount() > 0) {
      hash = (37 * hash) + IMAGEDEFINITIONS_FIELD_NUMBER;
      hash = (53 * hash) + getImageDefinitionsList().hashCode();
    }
    if (getFeatureDefinitionsCount() > 0) {
      hash = (37 * hash) + FEATUREDEFINITIONS_FIELD_NUMBER;
      hash = (53 * hash) + getFeatureDefinitionsList().hashCode();
    }
    if (hasDataAcquisitionSettings()) {
      hash = (37 * hash) + DATAACQUISITIONSETTINGS_FIELD_NUMBER;
      hash = (53 * hash) + getDataAcquisitionSettings().hashCode();
    }
    if (hasPztSettings()) {
      hash = (37 * hash) + PZTSETTINGS_FIELD_NUMBER;
      hash = (53 * hash) + getPztSettings().hashCode();
    }
    if (hasSamplePumpParameters()) {
      hash = (37 * hash) + SAMPLEPUMPPARAMETERS_FIELD_NUMBER;
      hash = (53 * hash) + getSamplePumpParameters().hashCode();
    }
    if (hasSheathPumpParameters()) {
      hash = (37 * hash) + SHEATHPUMPPARAMETERS_FIELD_NUMBER;
      hash = (53 * hash) + getSheathPumpParameters().hashCode();
    }
    if (hasOsvThresholds()) {
      hash = (37 * hash) + OSVTHRESHOLDS_FIELD_NUMBER;
      hash = (53 * hash) + getOsvThresholds().hashCode();
    }
    hash = (37 * hash) + CONFIRMATIONKEY_FIELD_NUMBER;
    hash = (53 * hash) + getConfirmationKey().hashCode();
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static RunConfiguration parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static RunConfiguration parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static RunConfiguration parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static RunConfiguration parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static RunConfiguration parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static RunConfiguration parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static RunConfiguration parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // I/O errors from the stream propagate as IOException. Malformed data propagates as
    // InvalidProtocolBufferException.
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static RunConfiguration parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix first and then exactly that many bytes. This pairs with a
   * length-prefixed write of the same message.
   */
  public static RunConfiguration parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static RunConfiguration parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static RunConfiguration parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static RunConfiguration parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Every new builder starts from the shared default instance. toBuilder on that instance skips
    // the merge step.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(RunConfiguration prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public Builder toBuilder() {
    // The default instance needs no copying, so merging happens only for instances that hold data.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  public static final class Builder extends
      com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:RunConfiguration)
      RunConfigurationOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return Run.internal_static_RunConfiguration_descriptor;
    }

    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Run.internal_static_RunConfiguration_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              RunConfiguration.class, Builder.class);
    }

    // Construct using RunConfiguration.newBuilder()
    private Builder() {

    }

    private Builder(
        com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
      super(parent);

    }
    @java.lang.Override
    public Builder clear() {
      // Every field returns to its initial state. Sub-message field builders are disposed of and
      // dropped, while list field builders are emptied and kept.
      super.clear();
      bitField0_ = 0;
      runId_ = "";
      cartridgeId_ = "";
      cartridgeType_ = 0;
      if (imageDefinitionsBuilder_ == null) {
        imageDefinitions_ = java.util.Collections.emptyList();
      } else {
        imageDefinitions_ = null;
        imageDefinitionsBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000008);
      if (featureDefinitionsBuilder_ == null) {
        featureDefinitions_ = java.util.Collections.emptyList();
      } else {
        featureDefinitions_ = null;
        featureDefinitionsBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000010);
      dataAcquisitionSettings_ = null;
      if (dataAcquisitionSettingsBuilder_ != null) {
        dataAcquisitionSettingsBuilder_.dispose();
        dataAcquisitionSettingsBuilder_ = null;
      }
      pztSettings_ = null;
      if (pztSettingsBuilder_ != null) {
        pztSettingsBuilder_.dispose();
        pztSettingsBuilder_ = null;
      }
      samplePumpParameters_ = null;
      if (samplePumpParametersBuilder_ != null) {
        samplePumpParametersBuilder_.dispose();
        samplePumpParametersBuilder_ = null;
      }
      sheathPumpParameters_ = null;
      if (sheathPumpParametersBuilder_ != null) {
        sheathPumpParametersBuilder_.dispose();
        sheathPumpParametersBuilder_ = null;
      }
      osvThresholds_ = null;
      if (osvThresholdsBuilder_ != null) {
        osvThresholdsBuilder_.dispose();
        osvThresholdsBuilder_ = null;
      }
      confirmationKey_ = "";
      return this;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return Run.internal_static_RunConfiguration_descriptor;
    }

    @java.lang.Override
    public RunConfiguration getDefaultInstanceForType() {
      return RunConfiguration.getDefaultInstance();
    }

    @java.lang.Override
    public RunConfiguration build() {
      RunConfiguration result = buildPartial();
      // Given that isInitialized always returns true for this message, this throw cannot happen.
      // It only applies to message types with required fields.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public RunConfiguration buildPartial() {
      // The constructor leaves imageDefinitions_ and featureDefinitions_ null, because they have
      // no initializer. So buildPartialRepeatedFields must run on every build, and it runs before
      // the bit test below. When no bit is set, buildPartial0 is skipped and the strings and
      // cartridgeType keep their initial values of "" and 0.
      RunConfiguration result = new RunConfiguration(this);
      buildPartialRepeatedFields(result);
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    /**
     * Hands each list to the new message. A plain list the builder owns is first wrapped read-only
     * and its ownership bit is cleared. A later add on this builder then copies into a fresh
     * ArrayList instead of changing a message that has already been built.
     */
    private void buildPartialRepeatedFields(RunConfiguration result) {
      if (imageDefinitionsBuilder_ == null) {
        if (((bitField0_ & 0x00000008) != 0)) {
          // After wrapping, the builder and the message share one read-only list. Clearing bit
          // 0x08 makes ensureImageDefinitionsIsMutable copy before the next change.
          imageDefinitions_ = java.util.Collections.unmodifiableList(imageDefinitions_);
          bitField0_ = (bitField0_ & ~0x00000008);
        }
        result.imageDefinitions_ = imageDefinitions_;
      } else {
        result.imageDefinitions_ = imageDefinitionsBuilder_.build();
      }
      if (featureDefinitionsBuilder_ == null) {
        if (((bitField0_ & 0x00000010) != 0)) {
          // Same hand-over as for imageDefinitions, using ownership bit 0x10.
          featureDefinitions_ = java.util.Collections.unmodifiableList(featureDefinitions_);
          bitField0_ = (bitField0_ & ~0x00000010);
        }
        result.featureDefinitions_ = featureDefinitions_;
      } else {
        result.featureDefinitions_ = featureDefinitionsBuilder_.build();
      }
    }

    private void buildPartial0(RunConfiguration result) {
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.runId_ = runId_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.cartridgeId_ = cartridgeId_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.cartridgeType_ = cartridgeType_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.dataAcquisitionSettings_ = dataAcquisitionSettingsBuilder_ == null
            ? dataAcquisitionSettings_
            : dataAcquisitionSettingsBuilder_.build();
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.pztSettings_ = pztSettingsBuilder_ == null
            ? pztSettings_
            : pztSettingsBuilder_.build();
      }
      if (((from_bitField0_ & 0x00000080) != 0)) {
        result.samplePumpParameters_ = samplePumpParametersBuilder_ == null
            ? samplePumpParameters_
            : samplePumpParametersBuilder_.build();
      }
      if (((from_bitField0_ & 0x00000100) != 0)) {
        result.sheathPumpParameters_ = sheathPumpParametersBuilder_ == null
            ? sheathPumpParameters_
            : sheathPumpParametersBuilder_.build();
      }
      if (((from_bitField0_ & 0x00000200) != 0)) {
        result.osvThresholds_ = osvThresholdsBuilder_ == null
            ? osvThresholds_
            : osvThresholdsBuilder_.build();
      }
      if (((from_bitField0_ & 0x00000400) != 0)) {
        result.confirmationKey_ = confirmationKey_;
      }
    }

    @java.lang.Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      if (other instanceof RunConfiguration) {
        return mergeFrom((RunConfiguration)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(RunConfiguration other) {
      // Merging the shared default instance would change nothing, so the check is by identity, and
      // neither the merge nor onChanged runs.
      if (other == RunConfiguration.getDefaultInstance()) return this;
      // Strings and the enum overwrite only when the other side holds a non-empty or non-zero
      // value. Merging can therefore never reset a field to empty.
      if (!other.getRunId().isEmpty()) {
        runId_ = other.runId_;
        bitField0_ |= 0x00000001;
        onChanged();
      }
      if (!other.getCartridgeId().isEmpty()) {
        cartridgeId_ = other.cartridgeId_;
        bitField0_ |= 0x00000002;
        onChanged();
      }
      // This path goes through setCartridgeTypeValue, so it sets presence bit 0x04 and notifies
      // the parent, like the string branches above.
      if (other.cartridgeType_ != 0) {
        setCartridgeTypeValue(other.getCartridgeTypeValue());
      }
      // If this builder's list is still empty, it adopts the other message's read-only list
      // without copying. The ownership bit is cleared so that the next add copies first. Otherwise
      // the other message's elements are appended after the current ones.
      if (imageDefinitionsBuilder_ == null) {
        if (!other.imageDefinitions_.isEmpty()) {
          if (imageDefinitions_.isEmpty()) {
            imageDefinitions_ = other.imageDefinitions_;
            bitField0_ = (bitField0_ & ~0x00000008);
          } else {
            ensureImageDefinitionsIsMutable();
            imageDefinitions_.addAll(other.imageDefinitions_);
          }
          onChanged();
        }
      } else {
        if (!other.imageDefinitions_.isEmpty()) {
          // An empty field builder is dropped in favour of sharing the other message's list
          // directly. A field builder is recreated only when alwaysUseFieldBuilders is set.
          // Otherwise the plain list stays active until a nested builder is requested.
          if (imageDefinitionsBuilder_.isEmpty()) {
            imageDefinitionsBuilder_.dispose();
            imageDefinitionsBuilder_ = null;
            imageDefinitions_ = other.imageDefinitions_;
            bitField0_ = (bitField0_ & ~0x00000008);
            imageDefinitionsBuilder_ = 
              com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                 getImageDefinitionsFieldBuilder() : null;
          } else {
            // A non-empty field builder keeps its own elements and gets the other message's
            // elements appended after them.
            imageDefinitionsBuilder_.addAllMessages(other.imageDefinitions_);
          }
        }
      }
      // Same adopt-or-append rule as for imageDefinitions, using ownership bit 0x10.
      if (featureDefinitionsBuilder_ == null) {
        if (!other.featureDefinitions_.isEmpty()) {
          if (featureDefinitions_.isEmpty()) {
            featureDefinitions_ = other.featureDefinitions_;
            bitField0_ = (bitField0_ & ~0x00000010);
          } else {
            ensureFeatureDefinitionsIsMutable();
            featureDefinitions_.addAll(other.featureDefinitions_);
          }
          onChanged();
        }
      } else {
        if (!other.featureDefinitions_.isEmpty()) {
          if (featureDefinitionsBuilder_.isEmpty()) {
            featureDefinitionsBuilder_.dispose();
            featureDefinitionsBuilder_ = null;
            featureDefinitions_ = other.featureDefinitions_;
            bitField0_ = (bitField0_ & ~0x00000010);
            featureDefinitionsBuilder_ = 
              com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                 getFeatureDefinitionsFieldBuilder() : null;
          } else {
            featureDefinitionsBuilder_.addAllMessages(other.featureDefinitions_);
          }
        }
      }
      // Sub-messages are merged field by field, not replaced. A set field in this builder keeps
      // any values the other message leaves unset.
      if (other.hasDataAcquisitionSettings()) {
        mergeDataAcquisitionSettings(other.getDataAcquisitionSettings());
      }
      if (other.hasPztSettings()) {
        mergePztSettings(other.getPztSettings());
      }
      if (other.hasSamplePumpParameters()) {
        mergeSamplePumpParameters(other.getSamplePumpParameters());
      }
      if (other.hasSheathPumpParameters()) {
        mergeSheathPumpParameters(other.getSheathPumpParameters());
      }
      if (other.hasOsvThresholds()) {
        mergeOsvThresholds(other.getOsvThresholds());
      }
      if (!other.getConfirmationKey().isEmpty()) {
        confirmationKey_ = other.confirmationKey_;
        bitField0_ |= 0x00000400;
        onChanged();
      }
      // Unknown fields from the other message are added to this builder's unknown fields, not
      // substituted for them.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      // No field is required, so build never fails for a missing field and the check in build
      // never throws.
      return true;
    }

    @java.lang.Override
    public Builder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // A null registry is rejected before any bytes are read, so the stream is not advanced on
      // that error.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            // A tag of 0 means end of input, which ends the loop normally.
            case 0:
              done = true;
              break;
            // 10 = (1 << 3) | 2: field 1, length-delimited. Tags 18, 34, 42, 50, 58, 66, 74 and 82
            // follow the same rule for fields 2 and 4 to 10. If a field number changes, its case
            // label must change with it.
            case 10: {
              // If the same field appears more than once, the later occurrence replaces the
              // earlier one. The set bit carries the value into buildPartial0.
              runId_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              cartridgeId_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            // 24 = (3 << 3) | 0: field 3 as a varint. The raw number is stored without checking it
            // against the enum, so numbers with no constant are kept and written back out.
            case 24: {
              cartridgeType_ = input.readEnum();
              bitField0_ |= 0x00000004;
              break;
            } // case 24
            case 34: {
              ImageDefinition m =
                  input.readMessage(
                      ImageDefinition.parser(),
                      extensionRegistry);
              // Each field-4 record adds one element. The element goes into whichever of the plain
              // list and the field builder is currently active.
              if (imageDefinitionsBuilder_ == null) {
                ensureImageDefinitionsIsMutable();
                imageDefinitions_.add(m);
              } else {
                imageDefinitionsBuilder_.addMessage(m);
              }
              break;
            } // case 34
            case 42: {
              FeatureDefinition m =
                  input.readMessage(
                      FeatureDefinition.parser(),
                      extensionRegistry);
              if (featureDefinitionsBuilder_ == null) {
                ensureFeatureDefinitionsIsMutable();
                featureDefinitions_.add(m);
              } else {
                featureDefinitionsBuilder_.addMessage(m);
              }
              break;
            } // case 42
            // Each field-6 record is merged into the same sub-builder. Repeated occurrences
            // combine field by field, and the last value wins for any field they share. The
            // presence bit is set even if the record is empty.
            case 50: {
              input.readMessage(
                  getDataAcquisitionSettingsFieldBuilder().getBuilder(),
                  extensionRegistry);
                  bitField0_ |= 0x00000020;
                  break;
            } // case 50
            case 58: {
              input.readMessage(
                  getPztSettingsFieldBuilder().getBuilder(),
                  extensionRegistry);
                  bitField0_ |= 0x00000040;
                  break;
            } // case 58
            case 66: {
              input.readMessage(
                  getSamplePumpParametersFieldBuilder().getBuilder(),
                  extensionRegistry);
                  bitField0_ |= 0x00000080;
                  break;
            } // case 66
            case 74: {
              input.readMessage(
                  getSheathPumpParametersFieldBuilder().getBuilder(),
                  extensionRegistry);
                  bitField0_ |= 0x00000100;
                  break;
            } // case 74
            case 82: {
              input.readMessage(
                  getOsvThresholdsFieldBuilder().getBuilder(),
                  extensionRegistry);
                  bitField0_ |= 0x00000200;
                  break;
            } // case 82
            // Tag 794 is field 99 with wire type 2 (length-delimited), since (99 << 3) | 2 = 794.
            // Because it is above 127, the tag takes two varint bytes (0x9A 0x06). So
            // confirmationKey costs one more tag byte than any of fields 1 to 10.
            case 794: {
              confirmationKey_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000400;
              break;
            } // case 794
            // Unrecognized tags are stored as unknown fields instead of being dropped. A false
            // return means an end-group tag, which ends this message.
            default: {
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // Failures from the stream arrive wrapped. Unwrapping lets a plain I/O error surface as an
        // IOException again rather than as a parse error.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so any parent builder still learns that this builder
        // changed.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Bits 0x01 runId, 0x02 cartridgeId, 0x04 cartridgeType, 0x20 dataAcquisitionSettings, 0x40
     * pztSettings, 0x80 samplePumpParameters, 0x100 sheathPumpParameters, 0x200 osvThresholds and
     * 0x400 confirmationKey mark a field as set. Bits 0x08 and 0x10 mean something else:
     * imageDefinitions_ or featureDefinitions_ is an ArrayList owned by this builder and may be
     * changed in place.
     */
    private int bitField0_;

    private java.lang.Object runId_ = "";
    /**
     *          * Unique identifier for this Run.
     * 
     *
     * <code>string runId = 1;</code>
     * @return The runId.
     */
    public java.lang.String getRunId() {
      java.lang.Object ref = runId_;
      if (!(ref instanceof java.lang.String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        runId_ = s;
        return s;
      } else {
        return (java.lang.String) ref;
      }
    }
    /**
     *          * Unique identifier for this Run.
     * 
     *
     * <code>string runId = 1;</code>
     * @return The bytes for runId.
     */
    public com.google.protobuf.ByteString
        getRunIdBytes() {
      java.lang.Object ref = runId_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        runId_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     *          * Unique identifier for this Run.
     * 
     *
     * <code>string runId = 1;</code>
     * @param value The runId to set.
     * @return This builder for chaining.
     */
    public Builder setRunId(
        java.lang.String value) {
      // null is refused. Use clearRunId to return to the empty default.
      if (value == null) { throw new NullPointerException(); }
      runId_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     *          * Unique identifier for this Run.
     * 
     *
     * <code>string runId = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearRunId() {
      // Resets to the default instance's value and clears the presence bit, so a later merge into
      // another builder skips this field.
      runId_ = getDefaultInstance().getRunId();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }
    /**
     *          * Unique identifier for this Run.
     * 
     *
     * <code>string runId = 1;</code>
     * @param value The bytes for runId to set.
     * @return This builder for chaining.
     */
    public Builder setRunIdBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // The bytes must be valid UTF-8 here, because readers of this field decode them without
      // checking.
      checkByteStringIsUtf8(value);
      runId_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    private java.lang.Object cartridgeId_ = "";
    /**
     *          * The ID of the cartridge that is/has been loaded for this Run.
     * 
     *
     * <code>string cartridgeId = 2;</code>
     * @return The cartridgeId.
     */
    public java.lang.String getCartridgeId() {
      java.lang.Object ref = cartridgeId_;
      if (!(ref instanceof java.lang.String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        cartridgeId_ = s;
        return s;
      } else {
        return (java.lang.String) ref;
      }
    }
    /**
     *          * The ID of the cartridge that is/has been loaded for this Run.
     * 
     *
     * <code>string cartridgeId = 2;</code>
     * @return The bytes for cartridgeId.
     */
    public com.google.protobuf.ByteString
        getCartridgeIdBytes() {
      java.lang.Object ref = cartridgeId_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        cartridgeId_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     *          * The ID of the cartridge that is/has been loaded for this Run.
     * 
     *
     * <code>string cartridgeId = 2;</code>
     * @param value The cartridgeId to set.
     * @return This builder for chaining.
     */
    public Builder setCartridgeId(
        java.lang.String value) {
      if (value == null) { throw new NullPointerException(); }
      cartridgeId_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     *          * The ID of the cartridge that is/has been loaded for this Run.
     * 
     *
     * <code>string cartridgeId = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearCartridgeId() {
      cartridgeId_ = getDefaultInstance().getCartridgeId();
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
      return this;
    }
    /**
     *          * The ID of the cartridge that is/has been loaded for this Run.
     * 
     *
     * <code>string cartridgeId = 2;</code>
     * @param value The bytes for cartridgeId to set.
     * @return This builder for chaining.
     */
    public Builder setCartridgeIdBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      cartridgeId_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    private int cartridgeType_ = 0;
    /**
     *          * The type of the loaded cartridge.
     * 
     *
     * <code>.CartridgeType cartridgeType = 3;</code>
     * @return The enum numeric value on the wire for cartridgeType.
     */
    @java.lang.Override public int getCartridgeTypeValue() {
      return cartridgeType_;
    }
    /**
     *          * The type of the loaded cartridge.
     * 
     *
     * <code>.CartridgeType cartridgeType = 3;</code>
     * @param value The enum numeric value on the wire for cartridgeType to set.
     * @return This builder for chaining.
     */
    public Builder setCartridgeTypeValue(int value) {
      // Accepts any int, including numbers with no constant. getCartridgeType then returns
      // UNRECOGNIZED while the raw number is still written out.
      cartridgeType_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     *          * The type of the loaded cartridge.
     * 
     *
     * <code>.CartridgeType cartridgeType = 3;</code>
     * @return The cartridgeType.
     */
    @java.lang.Override
    public com.weldezo.verlo.comm.model.proto.cartridge.CartridgeType getCartridgeType() {
      com.weldezo.verlo.comm.model.proto.cartridge.CartridgeType result = com.weldezo.verlo.comm.model.proto.cartridge.CartridgeType.forNumber(cartridgeType_);
      return result == null ? com.weldezo.verlo.comm.model.proto.cartridge.CartridgeType.UNRECOGNIZED : result;
    }
    /**
     *          * The type of the loaded cartridge.
     * 
     *
     * <code>.CartridgeType cartridgeType = 3;</code>
     * @param value The cartridgeType to set.
     * @return This builder for chaining.
     */
    public Builder setCartridgeType(com.weldezo.verlo.comm.model.proto.cartridge.CartridgeType value) {
      // null is refused. Use clearCartridgeType to return to 0.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000004;
      cartridgeType_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     *          * The type of the loaded cartridge.
     * 
     *
     * <code>.CartridgeType cartridgeType = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearCartridgeType() {
      bitField0_ = (bitField0_ & ~0x00000004);
      cartridgeType_ = 0;
      onChanged();
      return this;
    }

    private java.util.List<ImageDefinition> imageDefinitions_ =
      java.util.Collections.emptyList();
    /**
     * The list may be emptyList(), another message's read-only list, or a wrapped list already
     * handed to a built message. So it is copied once before the first change, and bit 0x08
     * records that the copy belongs to this builder.
     */
    private void ensureImageDefinitionsIsMutable() {
      if (!((bitField0_ & 0x00000008) != 0)) {
        imageDefinitions_ = new java.util.ArrayList<ImageDefinition>(imageDefinitions_);
        bitField0_ |= 0x00000008;
       }
    }

    private com.google.protobuf.RepeatedFieldBuilderV3<
        ImageDefinition, ImageDefinition.Builder, ImageDefinitionOrBuilder> imageDefinitionsBuilder_;

    /**
     *          * The definitions of the images that are captured in this Run.
     * 
     *
     * <code>repeated .ImageDefinition imageDefinitions = 4;</code>
     */
    public java.util.List<ImageDefinition> getImageDefinitionsList() {
      if (imageDefinitionsBuilder_ == null) {
        // The list is returned read-only, so elements must be added through this builder's add
        // methods, which keep the ownership bit accurate.
        return java.util.Collections.unmodifiableList(imageDefinitions_);
      } else {
        return imageDefinitionsBuilder_.getMessageList();
      }
    }
    /**
     *          * The definitions of the images that are captured in this Run.
     * 
     *
     * <code>repeated .ImageDefinition imageDefinitions = 4;</code>
     */
    public int getImageDefinitionsCount() {
      if (imageDefinitionsBuilder_ == null) {
        return imageDefinitions_.size();
      } else {
        return imageDefinitionsBuilder_.getCount();
      }
    }
    /**
     *          * The definitions of the images that are captured in this Run.
     * 
     *
     * <code>repeated .ImageDefinition imageDefinitions = 4;</code>
     */
    public ImageDefinition getImageDefinitions(int index) {
      if (imageDefinitionsBuilder_ == null) {
        return imageDefinitions_.get(index);
      } else {
        return imageDefinitionsBuilder_.getMessage(index);
      }
    }
    /**
     *          * The definitions of the images that are captured in this Run.
     * 
     *
     * <code>repeated .ImageDefinition imageDefinitions = 4;</code>
     */
    public Builder setImageDefinitions(
        int index, ImageDefinition value) {
      if (imageDefinitionsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureImageDefinitionsIsMutable();
        imageDefinitions_.set(index, value);
        onChanged();
      } else {
        imageDefinitionsBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     *          * The definitions of the images that are captured in this Run.
     * 
     *
     * <code>repeated .ImageDefinition imageDefinitions = 4;</code>
     */
    public Builder setImageDefinitions(
        int index, ImageDefinition.Builder builderForValue) {
      if (imageDefinitionsBuilder_ == null) {
        ensureImageDefinitionsIsMutable();
        // build() takes a snapshot. Later changes to builderForValue do not reach this list.
        imageDefinitions_.set(index, builderForValue.build());
        onChanged();
      } else {
        imageDefinitionsBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     *          * The definitions of the images that are captured in this Run.
     * 
     *
     * <code>repeated .ImageDefinition imageDefinitions = 4;</code>
     */
    public Builder addImageDefinitions(ImageDefinition value) {
      if (imageDefinitionsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureImageDefinitionsIsMutable();
        imageDefinitions_.add(value);
        onChanged();
      } else {
        imageDefinitionsBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     *          * The definitions of the images that are captured in this Run.
     * 
     *
     * <code>repeated .ImageDefinition imageDefinitions = 4;</code>
     */
    public Builder addImageDefinitions(
        int index, ImageDefinition value) {
      if (imageDefinitionsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureImageDefinitionsIsMutable();
        imageDefinitions_.add(index, value);
        onChanged();
      } else {
        imageDefinitionsBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     *          * The definitions of the images that are captured in this Run.
     * 
     *
     * <code>repeated .ImageDefinition imageDefinitions = 4;</code>
     */
    public Builder addImageDefinitions(
        ImageDefinition.Builder builderForValue) {
      if (imageDefinitionsBuilder_ == null) {
        ensureImageDefinitionsIsMutable();
        imageDefinitions_.add(builderForValue.build());
        onChanged();
      } else {
        imageDefinitionsBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     *          * The definitions of the images that are captured in this Run.
     * 
     *
     * <code>repeated .ImageDefinition imageDefinitions = 4;</code>
     */
    public Builder addImageDefinitions(
        int index, ImageDefinition.Builder builderForValue) {
      if (imageDefinitionsBuilder_ == null) {
        ensureImageDefinitionsIsMutable();
        imageDefinitions_.add(index, builderForValue.build());
        onChanged();
      } else {
        imageDefinitionsBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     *          * The definitions of the images that are captured in this Run.
     * 
     *
     * <code>repeated .ImageDefinition imageDefinitions = 4;</code>
     */
    public Builder addAllImageDefinitions(
        java.lang.Iterable<? extends ImageDefinition> values) {
      if (imageDefinitionsBuilder_ == null) {
        ensureImageDefinitionsIsMutable();
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, imageDefinitions_);
        onChanged();
      } else {
        imageDefinitionsBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     *          * The definitions of the images that are captured in this Run.
     * 
     *
     * <code>repeated .ImageDefinition imageDefinitions = 4;</code>
     */
    public Builder clearImageDefinitions() {
      if (imageDefinitionsBuilder_ == null) {
        // Clearing returns to the shared empty list and gives up ownership. Nothing is copied
        // until the next add.
        imageDefinitions_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000008);
        onChanged();
      } else {
        imageDefinitionsBuilder_.clear();
      }
      return this;
    }
    /**
     *          * The definitions of the images that are captured in this Run.
     * 
     *
     * <code>repeated .ImageDefinition imageDefinitions = 4;</code>
     */
    public Builder removeImageDefinitions(int index) {
      if (imageDefinitionsBuilder_ == null) {
        ensureImageDefinitionsIsMutable();
        imageDefinitions_.remove(index);
        onChanged();
      } else {
        imageDefinitionsBuilder_.remove(index);
      }
      return this;
    }
    /**
     *          * The definitions of the images that are captured in this Run.
     * 
     *
     * <code>repeated .ImageDefinition imageDefinitions = 4;</code>
     */
    public ImageDefinition.Builder getImageDefinitionsBuilder(
        int index) {
      // Once a nested builder is requested, the field stays in field-builder mode for the life of
      // this builder. Changes made through the returned builder show up in the next build.
      return getImageDefinitionsFieldBuilder().getBuilder(index);
    }
    /**
     *          * The definitions of the images that are captured in this Run.
     * 
     *
     * <code>repeated .ImageDefinition imageDefinitions = 4;</code>
     */
    public ImageDefinitionOrBuilder getImageDefinitionsOrBuilder(
        int index) {
      if (imageDefinitionsBuilder_ == null) {
        return imageDefinitions_.get(index);
      } else {
        return imageDefinitionsBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     *          * The definitions of the images that are captured in this Run.
     * 
     *
     * <code>repeated .ImageDefinition imageDefinitions = 4;</code>
     */
    public java.util.List<? extends ImageDefinitionOrBuilder>
         getImageDefinitionsOrBuilderList() {
      if (imageDefinitionsBuilder_ != null) {
        return imageDefinitionsBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(imageDefinitions_);
      }
    }
    /**
     *          * The definitions of the images that are captured in this Run.
     * 
     *
     * <code>repeated .ImageDefinition imageDefinitions = 4;</code>
     */
    public ImageDefinition.Builder addImageDefinitionsBuilder() {
      // The new element starts as the default instance and is appended at the end. The index form
      // inserts at that position instead.
      return getImageDefinitionsFieldBuilder().addBuilder(
          ImageDefinition.getDefaultInstance());
    }
    /**
     *          * The definitions of the images that are captured in this Run.
     * 
     *
     * <code>repeated .ImageDefinition imageDefinitions = 4;</code>
     */
    public ImageDefinition.Builder addImageDefinitionsBuilder(
        int index) {
      return getImageDefinitionsFieldBuilder().addBuilder(
          index, ImageDefinition.getDefaultInstance());
    }
    /**
     *          * The definitions of the images that are captured in this Run.
     * 
     *
     * <code>repeated .ImageDefinition imageDefinitions = 4;</code>
     */
    public java.util.List<ImageDefinition.Builder>
         getImageDefinitionsBuilderList() {
      return getImageDefinitionsFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilderV3<
        ImageDefinition, ImageDefinition.Builder, ImageDefinitionOrBuilder>
        getImageDefinitionsFieldBuilder() {
      if (imageDefinitionsBuilder_ == null) {
        // The current list moves into a RepeatedFieldBuilderV3, and the plain field becomes null.
        // The flag tells the field builder whether it owns the list and may change it in place, or
        // must copy it first.
        imageDefinitionsBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
            ImageDefinition, ImageDefinition.Builder, ImageDefinitionOrBuilder>(
                imageDefinitions_,
                ((bitField0_ & 0x00000008) != 0),
                getParentForChildren(),
                isClean());
        imageDefinitions_ = null;
      }
      return imageDefinitionsBuilder_;
    }

    private java.util.List<FeatureDefinition> featureDefinitions_ =
      java.util.Collections.emptyList();
    /**
     * Same copy-on-first-write rule as for imageDefinitions, tracked by bit 0x10.
     */
    private void ensureFeatureDefinitionsIsMutable() {
      if (!((bitField0_ & 0x00000010) != 0)) {
        featureDefinitions_ = new java.util.ArrayList<FeatureDefinition>(featureDefinitions_);
        bitField0_ |= 0x00000010;
       }
    }

    private com.google.protobuf.RepeatedFieldBuilderV3<
        FeatureDefinition, FeatureDefinition.Builder, FeatureDefinitionOrBuilder> featureDefinitionsBuilder_;

    /**
     *          * The definitions of the features that are captured in this Run.
     * 
     *
     * <code>repeated .FeatureDefinition featureDefinitions = 5;</code>
     */
    public java.util.List<FeatureDefinition> getFeatureDefinitionsList() {
      if (featureDefinitionsBuilder_ == null) {
        return java.util.Collections.unmodifiableList(featureDefinitions_);
      } else {
        return featureDefinitionsBuilder_.getMessageList();
      }
    }
    /**
     *          * The definitions of the features that are captured in this Run.
     * 
     *
     * <code>repeated .FeatureDefinition featureDefinitions = 5;</code>
     */
    public int getFeatureDefinitionsCount() {
      if (featureDefinitionsBuilder_ == null) {
        return featureDefinitions_.size();
      } else {
        return featureDefinitionsBuilder_.getCount();
      }
    }
    /**
     *          * The definitions of the features that are captured in this Run.
     * 
     *
     * <code>repeated .FeatureDefinition featureDefinitions = 5;</code>
     */
    public FeatureDefinition getFeatureDefinitions(int index) {
      if (featureDefinitionsBuilder_ == null) {
        return featureDefinitions_.get(index);
      } else {
        return featureDefinitionsBuilder_.getMessage(index);
      }
    }
    /**
     *          * The definitions of the features that are captured in this Run.
     * 
     *
     * <code>repeated .FeatureDefinition featureDefinitions = 5;</code>
     */
    public Builder setFeatureDefinitions(
        int index, FeatureDefinition value) {
      if (featureDefinitionsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureFeatureDefinitionsIsMutable();
        featureDefinitions_.set(index, value);
        onChanged();
      } else {
        featureDefinitionsBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     *          * The definitions of the features that are captured in this Run.
     * 
     *
     * <code>repeated .FeatureDefinition featureDefinitions = 5;</code>
     */
    public Builder setFeatureDefinitions(
        int index, FeatureDefinition.Builder builderForValue) {
      if (featureDefinitionsBuilder_ == null) {
        ensureFeatureDefinitionsIsMutable();
        featureDefinitions_.set(index, builderForValue.build());
        onChanged();
      } else {
        featureDefinitionsBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     *          * The definitions of the features that are captured in this Run.
     * 
     *
     * <code>repeated .FeatureDefinition featureDefinitions = 5;</code>
     */
    public Builder addFeatureDefinitions(FeatureDefinition value) {
      if (featureDefinitionsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureFeatureDefinitionsIsMutable();
        featureDefinitions_.add(value);
        onChanged();
      } else {
        featureDefinitionsBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     *          * The definitions of the features that are captured in this Run.
     * 
     *
     * <code>repeated .FeatureDefinition featureDefinitions = 5;</code>
     */
    public Builder addFeatureDefinitions(
        int index, FeatureDefinition value) {
      if (featureDefinitionsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureFeatureDefinitionsIsMutable();
        featureDefinitions_.add(index, value);
        onChanged();
      } else {
        featureDefinitionsBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     *          * The definitions of the features that are captured in this Run.
     * 
     *
     * <code>repeated .FeatureDefinition featureDefinitions = 5;</code>
     */
    public Builder addFeatureDefinitions(
        FeatureDefinition.Builder builderForValue) {
      if (featureDefinitionsBuilder_ == null) {
        ensureFeatureDefinitionsIsMutable();
        featureDefinitions_.add(builderForValue.build());
        onChanged();
      } else {
        featureDefinitionsBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     *          * The definitions of the features that are captured in this Run.
     * 
     *
     * <code>repeated .FeatureDefinition featureDefinitions = 5;</code>
     */
    public Builder addFeatureDefinitions(
        int index, FeatureDefinition.Builder builderForValue) {
      if (featureDefinitionsBuilder_ == null) {
        ensureFeatureDefinitionsIsMutable();
        featureDefinitions_.add(index, builderForValue.build());
        onChanged();
      } else {
        featureDefinitionsBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     *          * The definitions of the features that are captured in this Run.
     * 
     *
     * <code>repeated .FeatureDefinition featureDefinitions = 5;</code>
     */
    public Builder addAllFeatureDefinitions(
        java.lang.Iterable<? extends FeatureDefinition> values) {
      if (featureDefinitionsBuilder_ == null) {
        ensureFeatureDefinitionsIsMutable();
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, featureDefinitions_);
        onChanged();
      } else {
        featureDefinitionsBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     *          * The definitions of the features that are captured in this Run.
     * 
     *
     * <code>repeated .FeatureDefinition featureDefinitions = 5;</code>
     */
    public Builder clearFeatureDefinitions() {
      if (featureDefinitionsBuilder_ == null) {
        featureDefinitions_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000010);
        onChanged();
      } else {
        featureDefinitionsBuilder_.clear();
      }
      return this;
    }
    /**
     *          * The definitions of the features that are captured in this Run.
     * 
     *
     * <code>repeated .FeatureDefinition featureDefinitions = 5;</code>
     */
    public Builder removeFeatureDefinitions(int index) {
      if (featureDefinitionsBuilder_ == null) {
        ensureFeatureDefinitionsIsMutable();
        featureDefinitions_.remove(index);
        onChanged();
      } else {
        featureDefinitionsBuilder_.remove(index);
      }
      return this;
    }
    /**
     *          * The definitions of the features that are captured in this Run.
     * 
     *
     * <code>repeated .FeatureDefinition featureDefinitions = 5;</code>
     */
    public FeatureDefinition.Builder getFeatureDefinitionsBuilder(
        int index) {
      return getFeatureDefinitionsFieldBuilder().getBuilder(index);
    }
    /**
     *          * The definitions of the features that are captured in this Run.
     * 
     *
     * <code>repeated .FeatureDefinition featureDefinitions = 5;</code>
     */
    public FeatureDefinitionOrBuilder getFeatureDefinitionsOrBuilder(
        int index) {
      if (featureDefinitionsBuilder_ == null) {
        return featureDefinitions_.get(index);
      } else {
        return featureDefinitionsBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     *          * The definitions of the features that are captured in this Run.
     * 
     *
     * <code>repeated .FeatureDefinition featureDefinitions = 5;</code>
     */
    public java.util.List<? extends FeatureDefinitionOrBuilder>
         getFeatureDefinitionsOrBuilderList() {
      if (featureDefinitionsBuilder_ != null) {
        return featureDefinitionsBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(featureDefinitions_);
      }
    }
    /**
     *          * The definitions of the features that are captured in this Run.
     * 
     *
     * <code>repeated .FeatureDefinition featureDefinitions = 5;</code>
     */
    public FeatureDefinition.Builder addFeatureDefinitionsBuilder() {
      return getFeatureDefinitionsFieldBuilder().addBuilder(
          FeatureDefinition.getDefaultInstance());
    }
    /**
     *          * The definitions of the features that are captured in this Run.
     * 
     *
     * <code>repeated .FeatureDefinition featureDefinitions = 5;</code>
     */
    public FeatureDefinition.Builder addFeatureDefinitionsBuilder(
        int index) {
      return getFeatureDefinitionsFieldBuilder().addBuilder(
          index, FeatureDefinition.getDefaultInstance());
    }
    /**
     *          * The definitions of the features that are captured in this Run.
     * 
     *
     * <code>repeated .FeatureDefinition featureDefinitions = 5;</code>
     */
    public java.util.List<FeatureDefinition.Builder>
         getFeatureDefinitionsBuilderList() {
      return getFeatureDefinitionsFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilderV3<
        FeatureDefinition, FeatureDefinition.Builder, FeatureDefinitionOrBuilder>
        getFeatureDefinitionsFieldBuilder() {
      if (featureDefinitionsBuilder_ == null) {
        featureDefinitionsBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
            FeatureDefinition, FeatureDefinition.Builder, FeatureDefinitionOrBuilder>(
                featureDefinitions_,
                ((bitField0_ & 0x00000010) != 0),
                getParentForChildren(),
                isClean());
        featureDefinitions_ = null;
      }
      return featureDefinitionsBuilder_;
    }

    private DataAcquisitionSettings dataAcquisitionSettings_;
    private com.google.protobuf.SingleFieldBuilderV3<
        DataAcquisitionSettings, DataAcquisitionSettings.Builder, DataAcquisitionSettingsOrBuilder> dataAcquisitionSettingsBuilder_;
    /**
     *          * The data acquisition settings of this Run.
     * 
     *
     * <code>.DataAcquisitionSettings dataAcquisitionSettings = 6;</code>
     * @return Whether the dataAcquisitionSettings field is set.
     */
    public boolean hasDataAcquisitionSettings() {
      return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     *          * The data acquisition settings of this Run.
     * 
     *
     * <code>.DataAcquisitionSettings dataAcquisitionSettings = 6;</code>
     * @return The dataAcquisitionSettings.
     */
    public DataAcquisitionSettings getDataAcquisitionSettings() {
      if (dataAcquisitionSettingsBuilder_ == null) {
        return dataAcquisitionSettings_ == null ? DataAcquisitionSettings.getDefaultInstance() : dataAcquisitionSettings_;
      } else {
        return dataAcquisitionSettingsBuilder_.getMessage();
      }
    }
    /**
     *          * The data acquisition settings of this Run.
     * 
     *
     * <code>.DataAcquisitionSettings dataAcquisitionSettings = 6;</code>
     */
    public Builder setDataAcquisitionSettings(DataAcquisitionSettings value) {
      // null is rejected in plain mode. In builder mode the check is left to the field builder.
      if (dataAcquisitionSettingsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        dataAcquisitionSettings_ = value;
      } else {
        dataAcquisitionSettingsBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     *          * The data acquisition settings of this Run.
     * 
     *
     * <code>.DataAcquisitionSettings dataAcquisitionSettings = 6;</code>
     */
    public Builder setDataAcquisitionSettings(
        DataAcquisitionSettings.Builder builderForValue) {
      if (dataAcquisitionSettingsBuilder_ == null) {
        // The passed builder is built at this moment. Later changes to it are not seen by this
        // field.
        dataAcquisitionSettings_ = builderForValue.build();
      } else {
        dataAcquisitionSettingsBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     *          * The data acquisition settings of this Run.
     * 
     *
     * <code>.DataAcquisitionSettings dataAcquisitionSettings = 6;</code>
     */
    public Builder mergeDataAcquisitionSettings(DataAcquisitionSettings value) {
      // Merging into an unset field or a default instance would give the incoming value unchanged,
      // so that value is stored directly. A real merge goes through the sub-builder, which
      // switches this field to builder mode.
      if (dataAcquisitionSettingsBuilder_ == null) {
        if (((bitField0_ & 0x00000020) != 0) &&
          dataAcquisitionSettings_ != null &&
          dataAcquisitionSettings_ != DataAcquisitionSettings.getDefaultInstance()) {
          getDataAcquisitionSettingsBuilder().mergeFrom(value);
        } else {
          dataAcquisitionSettings_ = value;
        }
      } else {
        dataAcquisitionSettingsBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     *          * The data acquisition settings of this Run.
     * 
     *
     * <code>.DataAcquisitionSettings dataAcquisitionSettings = 6;</code>
     */
    public Builder clearDataAcquisitionSettings() {
      // Clearing disposes of the field builder, so accessors return to plain mode and the default
      // instance is reported until the field is set again.
      bitField0_ = (bitField0_ & ~0x00000020);
      dataAcquisitionSettings_ = null;
      if (dataAcquisitionSettingsBuilder_ != null) {
        dataAcquisitionSettingsBuilder_.dispose();
        dataAcquisitionSettingsBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     *          * The data acquisition settings of this Run.
     * 
     *
     * <code>.DataAcquisitionSettings dataAcquisitionSettings = 6;</code>
     */
    public DataAcquisitionSettings.Builder getDataAcquisitionSettingsBuilder() {
      // Asking for the sub-builder marks the field as present even if nothing is then changed on
      // it. The message will then contain an empty field-6 record.
      bitField0_ |= 0x00000020;
      onChanged();
      return getDataAcquisitionSettingsFieldBuilder().getBuilder();
    }
    /**
     *          * The data acquisition settings of this Run.
     * 
     *
     * <code>.DataAcquisitionSettings dataAcquisitionSettings = 6;</code>
     */
    public DataAcquisitionSettingsOrBuilder getDataAcquisitionSettingsOrBuilder() {
      // Returns the live sub-builder when one exists, so the result can change along with it.
      // Otherwise it returns the stored message or the default instance, never null.
      if (dataAcquisitionSettingsBuilder_ != null) {
        return dataAcquisitionSettingsBuilder_.getMessageOrBuilder();
      } else {
        return dataAcquisitionSettings_ == null ?
            DataAcquisitionSettings.getDefaultInstance() : dataAcquisitionSettings_;
      }
    }
    /**
     *          * The data acquisition settings of this Run.
     * 
     *
     * <code>.DataAcquisitionSettings dataAcquisitionSettings = 6;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        DataAcquisitionSettings, DataAcquisitionSettings.Builder, DataAcquisitionSettingsOrBuilder> 
        getDataAcquisitionSettingsFieldBuilder() {
      // On first use, the current value (or the default instance) moves into a
      // SingleFieldBuilderV3 and the plain field is cleared. From then on the field builder is the
      // only holder, and every accessor goes through it.
      if (dataAcquisitionSettingsBuilder_ == null) {
        dataAcquisitionSettingsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            DataAcquisitionSettings, DataAcquisitionSettings.Builder, DataAcquisitionSettingsOrBuilder>(
                getDataAcquisitionSettings(),
                getParentForChildren(),
                isClean());
        dataAcquisitionSettings_ = null;
      }
      return dataAcquisitionSettingsBuilder_;
    }

    private PZTSettings pztSettings_;
    private com.google.protobuf.SingleFieldBuilderV3<
        PZTSettings, PZTSettings.Builder, PZTSettingsOrBuilder> pztSettingsBuilder_;
    /**
     *          * The PZT settings of this Run.
     * 
     *
     * <code>.PZTSettings pztSettings = 7;</code>
     * @return Whether the pztSettings field is set.
     */
    public boolean hasPztSettings() {
      return ((bitField0_ & 0x00000040) != 0);
    }
    /**
     *          * The PZT settings of this Run.
     * 
     *
     * <code>.PZTSettings pztSettings = 7;</code>
     * @return The pztSettings.
     */
    public PZTSettings getPztSettings() {
      if (pztSettingsBuilder_ == null) {
        return pztSettings_ == null ? PZTSettings.getDefaultInstance() : pztSettings_;
      } else {
        return pztSettingsBuilder_.getMessage();
      }
    }
    /**
     *          * The PZT settings of this Run.
     * 
     *
     * <code>.PZTSettings pztSettings = 7;</code>
     */
    public Builder setPztSettings(PZTSettings value) {
      if (pztSettingsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        pztSettings_ = value;
      } else {
        pztSettingsBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    /**
     *          * The PZT settings of this Run.
     * 
     *
     * <code>.PZTSettings pztSettings = 7;</code>
     */
    public Builder setPztSettings(
        PZTSettings.Builder builderForValue) {
      if (pztSettingsBuilder_ == null) {
        pztSettings_ = builderForValue.build();
      } else {
        pztSettingsBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    /**
     *          * The PZT settings of this Run.
     * 
     *
     * <code>.PZTSettings pztSettings = 7;</code>
     */
    public Builder mergePztSettings(PZTSettings value) {
      if (pztSettingsBuilder_ == null) {
        if (((bitField0_ & 0x00000040) != 0) &&
          pztSettings_ != null &&
          pztSettings_ != PZTSettings.getDefaultInstance()) {
          getPztSettingsBuilder().mergeFrom(value);
        } else {
          pztSettings_ = value;
        }
      } else {
        pztSettingsBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    /**
     *          * The PZT settings of this Run.
     * 
     *
     * <code>.PZTSettings pztSettings = 7;</code>
     */
    public Builder clearPztSettings() {
      bitField0_ = (bitField0_ & ~0x00000040);
      pztSettings_ = null;
      if (pztSettingsBuilder_ != null) {
        pztSettingsBuilder_.dispose();
        pztSettingsBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     *          * The PZT settings of this Run.
     * 
     *
     * <code>.PZTSettings pztSettings = 7;</code>
     */
    public PZTSettings.Builder getPztSettingsBuilder() {
      bitField0_ |= 0x00000040;
      onChanged();
      return getPztSettingsFieldBuilder().getBuilder();
    }
    /**
     *          * The PZT settings of this Run.
     * 
     *
     * <code>.PZTSettings pztSettings = 7;</code>
     */
    public PZTSettingsOrBuilder getPztSettingsOrBuilder() {
      if (pztSettingsBuilder_ != null) {
        return pztSettingsBuilder_.getMessageOrBuilder();
      } else {
        return pztSettings_ == null ?
            PZTSettings.getDefaultInstance() : pztSettings_;
      }
    }
    /**
     *          * The PZT settings of this Run.
     * 
     *
     * <code>.PZTSettings pztSettings = 7;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        PZTSettings, PZTSettings.Builder, PZTSettingsOrBuilder> 
        getPztSettingsFieldBuilder() {
      if (pztSettingsBuilder_ == null) {
        pztSettingsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            PZTSettings, PZTSettings.Builder, PZTSettingsOrBuilder>(
                getPztSettings(),
                getParentForChildren(),
                isClean());
        pztSettings_ = null;
      }
      return pztSettingsBuilder_;
    }

    private PumpParameters samplePumpParameters_;
    private com.google.protobuf.SingleFieldBuilderV3<
        PumpParameters, PumpParameters.Builder, PumpParametersOrBuilder> samplePumpParametersBuilder_;
    /**
     *          * The sample pump parameters of this run.
     * 
     *
     * <code>.PumpParameters samplePumpParameters = 8;</code>
     * @return Whether the samplePumpParameters field is set.
     */
    public boolean hasSamplePumpParameters() {
      return ((bitField0_ & 0x00000080) != 0);
    }
    /**
     *          * The sample pump parameters of this run.
     * 
     *
     * <code>.PumpParameters samplePumpParameters = 8;</code>
     * @return The samplePumpParameters.
     */
    public PumpParameters getSamplePumpParameters() {
      if (samplePumpParametersBuilder_ == null) {
        return samplePumpParameters_ == null ? PumpParameters.getDefaultInstance() : samplePumpParameters_;
      } else {
        return samplePumpParametersBuilder_.getMessage();
      }
    }
    /**
     *          * The sample pump parameters of this run.
     * 
     *
     * <code>.PumpParameters samplePumpParameters = 8;</code>
     */
    public Builder setSamplePumpParameters(PumpParameters value) {
      if (samplePumpParametersBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        samplePumpParameters_ = value;
      } else {
        samplePumpParametersBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }
    /**
     *          * The sample pump parameters of this run.
     * 
     *
     * <code>.PumpParameters samplePumpParameters = 8;</code>
     */
    public Builder setSamplePumpParameters(
        PumpParameters.Builder builderForValue) {
      if (samplePumpParametersBuilder_ == null) {
        samplePumpParameters_ = builderForValue.build();
      } else {
        samplePumpParametersBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }
    /**
     *          * The sample pump parameters of this run.
     * 
     *
     * <code>.PumpParameters samplePumpParameters = 8;</code>
     */
    public Builder mergeSamplePumpParameters(PumpParameters value) {
      if (samplePumpParametersBuilder_ == null) {
        if (((bitField0_ & 0x00000080) != 0) &&
          samplePumpParameters_ != null &&
          samplePumpParameters_ != PumpParameters.getDefaultInstance()) {
          getSamplePumpParametersBuilder().mergeFrom(value);
        } else {
          samplePumpParameters_ = value;
        }
      } else {
        samplePumpParametersBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }
    /**
     *          * The sample pump parameters of this run.
     * 
     *
     * <code>.PumpParameters samplePumpParameters = 8;</code>
     */
    public Builder clearSamplePumpParameters() {
      bitField0_ = (bitField0_ & ~0x00000080);
      samplePumpParameters_ = null;
      if (samplePumpParametersBuilder_ != null) {
        samplePumpParametersBuilder_.dispose();
        samplePumpParametersBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     *          * The sample pump parameters of this run.
     * 
     *
     * <code>.PumpParameters samplePumpParameters = 8;</code>
     */
    public PumpParameters.Builder getSamplePumpParametersBuilder() {
      bitField0_ |= 0x00000080;
      onChanged();
      return getSamplePumpParametersFieldBuilder().getBuilder();
    }
    /**
     *          * The sample pump parameters of this run.
     * 
     *
     * <code>.PumpParameters samplePumpParameters = 8;</code>
     */
    public PumpParametersOrBuilder getSamplePumpParametersOrBuilder() {
      if (samplePumpParametersBuilder_ != null) {
        return samplePumpParametersBuilder_.getMessageOrBuilder();
      } else {
        return samplePumpParameters_ == null ?
            PumpParameters.getDefaultInstance() : samplePumpParameters_;
      }
    }
    /**
     *          * The sample pump parameters of this run.
     * 
     *
     * <code>.PumpParameters samplePumpParameters = 8;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        PumpParameters, PumpParameters.Builder, PumpParametersOrBuilder> 
        getSamplePumpParametersFieldBuilder() {
      if (samplePumpParametersBuilder_ == null) {
        samplePumpParametersBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            PumpParameters, PumpParameters.Builder, PumpParametersOrBuilder>(
                getSamplePumpParameters(),
                getParentForChildren(),
                isClean());
        samplePumpParameters_ = null;
      }
      return samplePumpParametersBuilder_;
    }

    private PumpParameters sheathPumpParameters_;
    private com.google.protobuf.SingleFieldBuilderV3<
        PumpParameters, PumpParameters.Builder, PumpParametersOrBuilder> sheathPumpParametersBuilder_;
    /**
     *          * The sheath pump parameters of this run.
     * 
     *
     * <code>.PumpParameters sheathPumpParameters = 9;</code>
     * @return Whether the sheathPumpParameters field is set.
     */
    public boolean hasSheathPumpParameters() {
      return ((bitField0_ & 0x00000100) != 0);
    }
    /**
     *          * The sheath pump parameters of this run.
     * 
     *
     * <code>.PumpParameters sheathPumpParameters = 9;</code>
     * @return The sheathPumpParameters.
     */
    public PumpParameters getSheathPumpParameters() {
      if (sheathPumpParametersBuilder_ == null) {
        return sheathPumpParameters_ == null ? PumpParameters.getDefaultInstance() : sheathPumpParameters_;
      } else {
        return sheathPumpParametersBuilder_.getMessage();
      }
    }
    /**
     *          * The sheath pump parameters of this run.
     * 
     *
     * <code>.PumpParameters sheathPumpParameters = 9;</code>
     */
    public Builder setSheathPumpParameters(PumpParameters value) {
      if (sheathPumpParametersBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        sheathPumpParameters_ = value;
      } else {
        sheathPumpParametersBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000100;
      onChanged();
      return this;
    }
    /**
     *          * The sheath pump parameters of this run.
     * 
     *
     * <code>.PumpParameters sheathPumpParameters = 9;</code>
     */
    public Builder setSheathPumpParameters(
        PumpParameters.Builder builderForValue) {
      if (sheathPumpParametersBuilder_ == null) {
        sheathPumpParameters_ = builderForValue.build();
      } else {
        sheathPumpParametersBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000100;
      onChanged();
      return this;
    }
    /**
     *          * The sheath pump parameters of this run.
     * 
     *
     * <code>.PumpParameters sheathPumpParameters = 9;</code>
     */
    public Builder mergeSheathPumpParameters(PumpParameters value) {
      if (sheathPumpParametersBuilder_ == null) {
        if (((bitField0_ & 0x00000100) != 0) &&
          sheathPumpParameters_ != null &&
          sheathPumpParameters_ != PumpParameters.getDefaultInstance()) {
          getSheathPumpParametersBuilder().mergeFrom(value);
        } else {
          sheathPumpParameters_ = value;
        }
      } else {
        sheathPumpParametersBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000100;
      onChanged();
      return this;
    }
    /**
     *          * The sheath pump parameters of this run.
     * 
     *
     * <code>.PumpParameters sheathPumpParameters = 9;</code>
     */
    public Builder clearSheathPumpParameters() {
      bitField0_ = (bitField0_ & ~0x00000100);
      sheathPumpParameters_ = null;
      if (sheathPumpParametersBuilder_ != null) {
        sheathPumpParametersBuilder_.dispose();
        sheathPumpParametersBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     *          * The sheath pump parameters of this run.
     * 
     *
     * <code>.PumpParameters sheathPumpParameters = 9;</code>
     */
    public PumpParameters.Builder getSheathPumpParametersBuilder() {
      bitField0_ |= 0x00000100;
      onChanged();
      return getSheathPumpParametersFieldBuilder().getBuilder();
    }
    /**
     *          * The sheath pump parameters of this run.
     * 
     *
     * <code>.PumpParameters sheathPumpParameters = 9;</code>
     */
    public PumpParametersOrBuilder getSheathPumpParametersOrBuilder() {
      if (sheathPumpParametersBuilder_ != null) {
        return sheathPumpParametersBuilder_.getMessageOrBuilder();
      } else {
        return sheathPumpParameters_ == null ?
            PumpParameters.getDefaultInstance() : sheathPumpParameters_;
      }
    }
    /**
     *          * The sheath pump parameters of this run.
     * 
     *
     * <code>.PumpParameters sheathPumpParameters = 9;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        PumpParameters, PumpParameters.Builder, PumpParametersOrBuilder> 
        getSheathPumpParametersFieldBuilder() {
      if (sheathPumpParametersBuilder_ == null) {
        sheathPumpParametersBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            PumpParameters, PumpParameters.Builder, PumpParametersOrBuilder>(
                getSheathPumpParameters(),
                getParentForChildren(),
                isClean());
        sheathPumpParameters_ = null;
      }
      return sheathPumpParametersBuilder_;
    }

    private OSVThresholds osvThresholds_;
    private com.google.protobuf.SingleFieldBuilderV3<
        OSVThresholds, OSVThresholds.Builder, OSVThresholdsOrBuilder> osvThresholdsBuilder_;
    /**
     *          * The OSV thresholds of this run.
     * 
     *
     * <code>.OSVThresholds osvThresholds = 10;</code>
     * @return Whether the osvThresholds field is set.
     */
    public boolean hasOsvThresholds() {
      return ((bitField0_ & 0x00000200) != 0);
    }
    /**
     *          * The OSV thresholds of this run.
     * 
     *
     * <code>.OSVThresholds osvThresholds = 10;</code>
     * @return The osvThresholds.
     */
    public OSVThresholds getOsvThresholds() {
      if (osvThresholdsBuilder_ == null) {
        return osvThresholds_ == null ? OSVThresholds.getDefaultInstance() : osvThresholds_;
      } else {
        return osvThresholdsBuilder_.getMessage();
      }
    }
    /**
     *          * The OSV thresholds of this run.
     * 
     *
     * <code>.OSVThresholds osvThresholds = 10;</code>
     */
    public Builder setOsvThresholds(OSVThresholds value) {
      if (osvThresholdsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        osvThresholds_ = value;
      } else {
        osvThresholdsBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000200;
      onChanged();
      return this;
    }
    /**
     *          * The OSV thresholds of this run.
     * 
     *
     * <code>.OSVThresholds osvThresholds = 10;</code>
     */
    public Builder setOsvThresholds(
        OSVThresholds.Builder builderForValue) {
      if (osvThresholdsBuilder_ == null) {
        osvThresholds_ = builderForValue.build();
      } else {
        osvThresholdsBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000200;
      onChanged();
      return this;
    }
    /**
     *          * The OSV thresholds of this run.
     * 
     *
     * <code>.OSVThresholds osvThresholds = 10;</code>
     */
    public Builder mergeOsvThresholds(OSVThresholds value) {
      if (osvThresholdsBuilder_ == null) {
        if (((bitField0_ & 0x00000200) != 0) &&
          osvThresholds_ != null &&
          osvThresholds_ != OSVThresholds.getDefaultInstance()) {
          getOsvThresholdsBuilder().mergeFrom(value);
        } else {
          osvThresholds_ = value;
        }
      } else {
        osvThresholdsBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000200;
      onChanged();
      return this;
    }
    /**
     *          * The OSV thresholds of this run.
     * 
     *
     * <code>.OSVThresholds osvThresholds = 10;</code>
     */
    public Builder clearOsvThresholds() {
      bitField0_ = (bitField0_ & ~0x00000200);
      osvThresholds_ = null;
      if (osvThresholdsBuilder_ != null) {
        osvThresholdsBuilder_.dispose();
        osvThresholdsBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     *          * The OSV thresholds of this run.
     * 
     *
     * <code>.OSVThresholds osvThresholds = 10;</code>
     */
    public OSVThresholds.Builder getOsvThresholdsBuilder() {
      bitField0_ |= 0x00000200;
      onChanged();
      return getOsvThresholdsFieldBuilder().getBuilder();
    }
    /**
     *          * The OSV thresholds of this run.
     * 
     *
     * <code>.OSVThresholds osvThresholds = 10;</code>
     */
    public OSVThresholdsOrBuilder getOsvThresholdsOrBuilder() {
      if (osvThresholdsBuilder_ != null) {
        return osvThresholdsBuilder_.getMessageOrBuilder();
      } else {
        return osvThresholds_ == null ?
            OSVThresholds.getDefaultInstance() : osvThresholds_;
      }
    }
    /**
     *          * The OSV thresholds of this run.
     * 
     *
     * <code>.OSVThresholds osvThresholds = 10;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        OSVThresholds, OSVThresholds.Builder, OSVThresholdsOrBuilder> 
        getOsvThresholdsFieldBuilder() {
      if (osvThresholdsBuilder_ == null) {
        osvThresholdsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            OSVThresholds, OSVThresholds.Builder, OSVThresholdsOrBuilder>(
                getOsvThresholds(),
                getParentForChildren(),
                isClean());
        osvThresholds_ = null;
      }
      return osvThresholdsBuilder_;
    }

    private java.lang.Object confirmationKey_ = "";
    /**
     *          * The confirmation key for this configuration.
     * 
     *
     * <code>string confirmationKey = 99;</code>
     * @return The confirmationKey.
     */
    public java.lang.String getConfirmationKey() {
      java.lang.Object ref = confirmationKey_;
      if (!(ref instanceof java.lang.String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        confirmationKey_ = s;
        return s;
      } else {
        return (java.lang.String) ref;
      }
    }
    /**
     *          * The confirmation key for this configuration.
     * 
     *
     * <code>string confirmationKey = 99;</code>
     * @return The bytes for confirmationKey.
     */
    public com.google.protobuf.ByteString
        getConfirmationKeyBytes() {
      java.lang.Object ref = confirmationKey_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        confirmationKey_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     *          * The confirmation key for this configuration.
     * 
     *
     * <code>string confirmationKey = 99;</code>
     * @param value The confirmationKey to set.
     * @return This builder for chaining.
     */
    public Builder setConfirmationKey(
        java.lang.String value) {
      if (value == null) { throw new NullPointerException(); }
      confirmationKey_ = value;
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }
    /**
     *          * The confirmation key for this configuration.
     * 
     *
     * <code>string confirmationKey = 99;</code>
     * @return This builder for chaining.
     */
    public Builder clearConfirmationKey() {
      confirmationKey_ = getDefaultInstance().getConfirmationKey();
      bitField0_ = (bitField0_ & ~0x00000400);
      onChanged();
      return this;
    }
    /**
     *          * The confirmation key for this configuration.
     * 
     *
     * <code>string confirmationKey = 99;</code>
     * @param value The bytes for confirmationKey to set.
     * @return This builder for chaining.
     */
    public Builder setConfirmationKeyBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      confirmationKey_ = value;
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }
    @java.lang.Override
    public final Builder setUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      // Declared final so that subclasses cannot bypass the superclass handling of unknown fields.
      return super.setUnknownFields(unknownFields);
    }

    @java.lang.Override
    public final Builder mergeUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:RunConfiguration)
  }

  // @@protoc_insertion_point(class_scope:RunConfiguration)
  private static final RunConfiguration DEFAULT_INSTANCE;
  static {
    // Created when the class is loaded, before PARSER. Every newBuilder call and every default
    // lookup shares this one instance.
    DEFAULT_INSTANCE = new RunConfiguration();
  }

  public static RunConfiguration getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final com.google.protobuf.Parser<RunConfiguration>
      PARSER = new com.google.protobuf.AbstractParser<RunConfiguration>() {
    @java.lang.Override
    public RunConfiguration parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Parsing always starts from an empty builder. Fields absent from the input stay at their
      // defaults.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // Whatever was decoded before the failure is attached to the exception, so callers can
        // inspect the partial message.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.google.protobuf.UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        throw new com.google.protobuf.InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial is enough here because the message has no required fields, so build would add
      // no further check.
      return builder.buildPartial();
    }
  };

  /**
   * A single shared parser. It holds no state between calls, because each parse uses a fresh
   * builder.
   */
  public static com.google.protobuf.Parser<RunConfiguration> parser() {
    return PARSER;
  }

  @java.lang.Override
  public com.google.protobuf.Parser<RunConfiguration> getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public RunConfiguration getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
