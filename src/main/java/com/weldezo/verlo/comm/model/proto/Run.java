package com.weldezo.verlo.comm.model.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.weldezo.verlo.comm.model.proto.cartridge.Cartridge;

public final class Run {
    private Run() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    static final Descriptors.Descriptor internal_static_RunConfiguration_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_RunConfiguration_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_SortConfiguration_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_SortConfiguration_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_CalibrationConfiguration_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_CalibrationConfiguration_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_ImageDefinition_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_ImageDefinition_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_FeatureDefinition_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_FeatureDefinition_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_PMTSettings_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_PMTSettings_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_DataAcquisitionSettings_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_DataAcquisitionSettings_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_CompensationSettings_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_CompensationSettings_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_PZTSettings_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_PZTSettings_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_Gate_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_Gate_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_Point_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_Point_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_OSVThresholds_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_OSVThresholds_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_ChannelDetails_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_ChannelDetails_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    static {
        String[] descriptorData = {"\n\trun.proto\u001a\u000fcartridge.proto\"µ\u0003\n\u0010RunConfiguration\u0012\r\n\u0005runId\u0018\u0001 \u0001(\t\u0012\u0013\n\u000bcartridgeId\u0018\u0002 \u0001(\t\u0012%\n\rcartridgeType\u0018\u0003 \u0001(\u000e2\u000e.CartridgeType\u0012*\n\u0010imageDefinitions\u0018\u0004 \u0003(\u000b2\u0010.ImageDefinition\u0012.\n\u0012featureDefinitions\u0018\u0005 \u0003(\u000b2\u0012.FeatureDefinition\u00129\n\u0017dataAcquisitionSettings\u0018\u0006 \u0001(\u000b2\u0018.DataAcquisitionSettings\u0012!\n\u000bpztSettings\u0018\u0007 \u0001(\u000b2\f.PZTSettings\u0012-\n\u0014samplePumpParameters\u0018\b \u0001(\u000b2\u000f.PumpParameters\u0012-\n\u0014sheathPumpParameters\u0018\t \u0001(\u000b2\u000f.PumpParameters\u0012%\n\rosvThresholds\u0018\n \u0001(\u000b2\u000e.OSVThresholds\u0012\u0017\n\u000fconfirmationKey\u0018c \u0001(\t\"\u00ad\u0001\n\u0011SortConfiguration\u0012+\n\u0010runConfiguration\u0018\u0001 \u0001(\u000b2\u0011.RunConfiguration\u0012\u001b\n\bsortType\u0018\u0002 \u0001(\u000e2\t.SortType\u0012&\n\u0010sortDestinationA\u0018\u0003 \u0001(\u000e2\f.SortChannel\u0012&\n\u0010sortDestinationC\u0018\u0004 \u0001(\u000e2\f.SortChannel\"G\n\u0018CalibrationConfiguration\u0012+\n\u0010runConfiguration\u0018\u0001 \u0001(\u000b2\u0011.RunConfiguration\"@\n\u000fImageDefinition\u0012\n\n\u0002id\u0018\u0001 \u0001(\u0005\u0012\u0013\n\u000bchannelName\u0018\u0002 \u0001(\t\u0012\f\n\u0004gain\u0018\u0003 \u0001(\u0002\"O\n\u0011FeatureDefinition\u0012\n\n\u0002id\u0018\u0001 \u0001(\u0005\u0012\u0019\n\u0007feature\u0018\u0002 \u0001(\u000e2\b.Feature\u0012\u0013\n\u000bchannelName\u0018\u0003 \u0001(\t\"2\n\u000bPMTSettings\u0012\u0015\n\rchannelNumber\u0018\u0001 \u0001(\u0005\u0012\f\n\u0004gain\u0018\u0002 \u0001(\u0002\"<\n\u0017DataAcquisitionSettings\u0012!\n\u000bpmtSettings\u0018\u0001 \u0003(\u000b2\f.PMTSettings\"\u008a\u0001\n\u0014CompensationSettings\u0012\u0016\n\u000ematrixDataRows\u0018\u0001 \u0001(\u0005\u0012\u0019\n\u0011matrixDataColumns\u0018\u0002 \u0001(\u0005\u0012\u0012\n\nmatrixData\u0018\u0003 \u0003(\u0001\u0012\u0017\n\u000foffsetDataCount\u0018\u0004 \u0001(\u0005\u0012\u0012\n\noffsetData\u0018\u0005 \u0003(\u0005\"þ\u0001\n\u000bPZTSettings\u0012\u0016\n\u000emPZTFirstSlope\u0018\u0001 \u0001(\u0002\u0012\u0017\n\u000fmPZTSecondSlope\u0018\u0002 \u0001(\u0002\u0012\u0014\n\fmPZTMaxSlope\u0018\u0003 \u0001(\u0002\u0012\u0015\n\rmPZTHoldTimeA\u0018\u0004 \u0001(\u0002\u0012\u0015\n\rmPZTHoldTimeC\u0018\u0005 \u0001(\u0002\u0012\u0014\n\fmPZTToneRate\u0018\u0006 \u0001(\u0002\u0012\u0012\n\nsortDelayA\u0018\u0007 \u0001(\u0002\u0012\u0012\n\nsortDelayC\u0018\b \u0001(\u0002\u0012\u0017\n\u000fminSortInterval\u0018\t \u0001(\u0002\u0012#\n\u001bisManualOverridePZTHoldTime\u0018\n \u0001(\b\"ò\u0001\n\u0004Gate\u0012\u0010\n\bgateName\u0018\u0001 \u0001(\t\u0012\u0016\n\u0006points\u0018\u0002 \u0003(\u000b2\u0006.Point\u0012.\n\u0012featureDefinitionX\u0018\u0003 \u0001(\u000b2\u0012.FeatureDefinition\u0012\u000e\n\u0006xIsLog\u0018\u0004 \u0001(\b\u0012.\n\u0012featureDefinitionY\u0018\u0005 \u0001(\u000b2\u0012.FeatureDefinition\u0012\u000e\n\u0006yIsLog\u0018\u0006 \u0001(\b\u0012%\n\u000fsortDestination\u0018\u0007 \u0001(\u000e2\f.SortChannel\u0012\u0019\n\nparentGate\u0018\b \u0001(\u000b2\u0005.Gate\"\u001d\n\u0005Point\u0012\t\n\u0001x\u0018\u0001 \u0001(\u0001\u0012\t\n\u0001y\u0018\u0002 \u0001(\u0001\"o\n\rOSVThresholds\u0012\r\n\u0005peakA\u0018\u0001 \u0001(\u0002\u0012\u000f\n\u0007valleyA\u0018\u0002 \u0001(\u0002\u0012\r\n\u0005peakB\u0018\u0003 \u0001(\u0002\u0012\u000f\n\u0007valleyB\u0018\u0004 \u0001(\u0002\u0012\r\n\u0005peakC\u0018\u0005 \u0001(\u0002\u0012\u000f\n\u0007valleyC\u0018\u0006 \u0001(\u0002\"\u007f\n\u000eChannelDetails\u0012\u0013\n\u000bchannelName\u0018\u0001 \u0001(\t\u0012\u0010\n\bslotName\u0018\u0002 \u0001(\t\u0012\u0016\n\u000estartFrequency\u0018\u0003 \u0001(\u0005\u0012\u0015\n\rstopFrequency\u0018\u0004 \u0001(\u0005\u0012\u0017\n\u000fcenterFrequency\u0018\u0005 \u0001(\u0005*¨\u0001\n\u0007Feature\u0012\b\n\u0004AREA\u0010\u0000\u0012\n\n\u0006LENGTH\u0010\u0001\u0012\t\n\u0005SPEED\u0010\u0002\u0012\u0010\n\fFEATURE_FOUR\u0010\u0003\u0012\u0010\n\fFEATURE_FIVE\u0010\u0004\u0012\u000f\n\u000bFEATURE_SIX\u0010\u0005\u0012\u0011\n\rFEATURE_SEVEN\u0010\u0006\u0012\u0011\n\rFEATURE_EIGHT\u0010\u0007\u0012\u0010\n\fFEATURE_NINE\u0010\b\u0012\u000f\n\u000bFEATURE_TEN\u0010\t*/\n\bSortType\u0012\r\n\tSORT_BULK\u0010\u0000\u0012\u0014\n\u0010SORT_SINGLE_CELL\u0010\u0001B*\n&com.nanocellect.verlo.comm.model.protoP\u0001b\u0006proto3"};
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[]{Cartridge.getDescriptor()});
        internal_static_RunConfiguration_descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(0);
        internal_static_RunConfiguration_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_RunConfiguration_descriptor, new String[]{"RunId", "CartridgeId", "CartridgeType", "ImageDefinitions", "FeatureDefinitions", "DataAcquisitionSettings", "PztSettings", "SamplePumpParameters", "SheathPumpParameters", "OsvThresholds", "ConfirmationKey"});
        internal_static_SortConfiguration_descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(1);
        internal_static_SortConfiguration_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_SortConfiguration_descriptor, new String[]{"RunConfiguration", "SortType", "SortDestinationA", "SortDestinationC"});
        internal_static_CalibrationConfiguration_descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(2);
        internal_static_CalibrationConfiguration_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_CalibrationConfiguration_descriptor, new String[]{"RunConfiguration"});
        internal_static_ImageDefinition_descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(3);
        internal_static_ImageDefinition_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_ImageDefinition_descriptor, new String[]{"Id", "ChannelName", "Gain"});
        internal_static_FeatureDefinition_descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(4);
        internal_static_FeatureDefinition_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_FeatureDefinition_descriptor, new String[]{"Id", "Feature", "ChannelName"});
        internal_static_PMTSettings_descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(5);
        internal_static_PMTSettings_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_PMTSettings_descriptor, new String[]{"ChannelNumber", "Gain"});
        internal_static_DataAcquisitionSettings_descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(6);
        internal_static_DataAcquisitionSettings_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_DataAcquisitionSettings_descriptor, new String[]{"PmtSettings"});
        internal_static_CompensationSettings_descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(7);
        internal_static_CompensationSettings_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_CompensationSettings_descriptor, new String[]{"MatrixDataRows", "MatrixDataColumns", "MatrixData", "OffsetDataCount4", "OffsetData5"});
        internal_static_PZTSettings_descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(8);
        internal_static_PZTSettings_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_PZTSettings_descriptor, new String[]{"MPZTFirstSlope", "MPZTSecondSlope", "MPZTMaxSlope", "MPZTHoldTimeA", "MPZTHoldTimeC", "MPZTToneRate", "SortDelayA", "SortDelayC", "MinSortInterval", "IsManualOverridePZTHoldTime"});
        internal_static_Gate_descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(9);
        internal_static_Gate_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_Gate_descriptor, new String[]{"GateName", "Points", "FeatureDefinitionX", "XIsLog", "FeatureDefinitionY", "YIsLog", "SortDestination", "ParentGate"});
        internal_static_Point_descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(10);
        internal_static_Point_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_Point_descriptor, new String[]{"X", "Y"});
        internal_static_OSVThresholds_descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(11);
        internal_static_OSVThresholds_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_OSVThresholds_descriptor, new String[]{"PeakA", "ValleyA", "PeakB", "ValleyB", "PeakC", "ValleyC"});
        internal_static_ChannelDetails_descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(12);
        internal_static_ChannelDetails_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_ChannelDetails_descriptor, new String[]{"ChannelName", "SlotName", "StartFrequency", "StopFrequency", "CenterFrequency"});
        Cartridge.getDescriptor();
    }
}
