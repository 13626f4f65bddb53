/*
 * Declares the read accessors for a run configuration, shared so that code can read the same
 * fields from a built message or from a builder. String fields pair a decoded String getter with a
 * raw ByteString getter, and repeated fields offer a list, an indexed getter and a count.
 */
package com.weldezo.verlo.comm.model.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;
import com.weldezo.verlo.comm.model.proto.cartridge.CartridgeType;
import com.weldezo.verlo.comm.model.proto.cartridge.PumpParameters;
import com.weldezo.verlo.comm.model.proto.cartridge.PumpParametersOrBuilder;

import java.util.List;

public interface RunConfigurationOrBuilder extends MessageOrBuilder {
    String getRunId();

    ByteString getRunIdBytes();

    String getCartridgeId();

    ByteString getCartridgeIdBytes();

    /**
     * Returns the raw enum number, which stays readable even when getCartridgeType has no matching
     * constant for it.
     */
    int getCartridgeTypeValue();

    CartridgeType getCartridgeType();

    List<ImageDefinition> getImageDefinitionsList();

    ImageDefinition getImageDefinitions(int i);

    int getImageDefinitionsCount();

    /**
     * The wildcard element type lets elements be built messages or still-open builders.
     */
    List<? extends ImageDefinitionOrBuilder> getImageDefinitionsOrBuilderList();

    ImageDefinitionOrBuilder getImageDefinitionsOrBuilder(int i);

    List<FeatureDefinition> getFeatureDefinitionsList();

    FeatureDefinition getFeatureDefinitions(int i);

    int getFeatureDefinitionsCount();

    List<? extends FeatureDefinitionOrBuilder> getFeatureDefinitionsOrBuilderList();

    FeatureDefinitionOrBuilder getFeatureDefinitionsOrBuilder(int i);

    /**
     * Nested message fields report presence here; in protobuf an unset field's getter returns a
     * default instance rather than null.
     */
    boolean hasDataAcquisitionSettings();

    DataAcquisitionSettings getDataAcquisitionSettings();

    DataAcquisitionSettingsOrBuilder getDataAcquisitionSettingsOrBuilder();

    boolean hasPztSettings();

    PZTSettings getPztSettings();

    PZTSettingsOrBuilder getPztSettingsOrBuilder();

    boolean hasSamplePumpParameters();

    PumpParameters getSamplePumpParameters();

    PumpParametersOrBuilder getSamplePumpParametersOrBuilder();

    boolean hasSheathPumpParameters();

    PumpParameters getSheathPumpParameters();

    PumpParametersOrBuilder getSheathPumpParametersOrBuilder();

    boolean hasOsvThresholds();

    OSVThresholds getOsvThresholds();

    OSVThresholdsOrBuilder getOsvThresholdsOrBuilder();

    String getConfirmationKey();

    ByteString getConfirmationKeyBytes();
}
