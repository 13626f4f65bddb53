/*
 * Builds the protobuf schema descriptor shared by Event, EventImage, FeatureMeasurement and
 * SortDetermination once, when the class loads, and hands out per-message descriptors and field
 * accessor tables to those classes. The static initializer parses an embedded serialized schema
 * and links it to the Cartridge schema it depends on. It then picks the message types by position
 * and wraps each one in an accessor table. Message classes such as EventImage read these
 * package-private fields in getDescriptor and internalGetFieldAccessorTable, so first use of any
 * of them triggers this setup.
 */
package com.weldezo.verlo.comm.model.proto;

import com.weldezo.verlo.comm.model.proto.cartridge.Cartridge;

public final class EventOuterClass {
  /**
   * Only static members; no instances are made.
   */
  private EventOuterClass() {}
  /**
   * No extensions are declared, so registering adds nothing to the registry.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // A full registry is also a lite registry, so the same empty registration applies.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Each of these fields is set once in the static block below and read by the message classes of
   * this package.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_Event_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_Event_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_EventImage_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_EventImage_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_FeatureMeasurement_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_FeatureMeasurement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_SortDetermination_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_SortDetermination_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Not final because it is assigned inside the static block; it holds the parsed schema that
   * getDescriptor returns.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // The serialized schema is kept as concatenated string pieces of one array element and is
    // parsed as-is, so any hand edit changes or breaks the schema that all four message classes
    // depend on.
    String[] descriptorData = {
      "\n\013event.proto\032\017cartridge.proto\"\211\002\n\005Event" +
      "\022\033\n\023instrument_event_id\030\001 \001(\003\022!\n\014event_i" +
      "mages\030\002 \003(\0132\013.EventImage\0221\n\024feature_meas" +
      "urements\030\003 \003(\0132\023.FeatureMeasurement\0223\n\022s" +
      "ort_determination\030\004 \001(\0132\022.SortDetermina" +
      "tionH\000\210\001\001\022\020\n\010epoch_ns\030\005 \001(\003\022\r\n\005speed\030\006 \001" +
      "(\005\022 \n\013image_depth\030\007 \001(\0162\013.ImageDepthB\025\n\023" +
      "_sort_determination\"Z\n\nEventImage\022\033\n\023ins" +
      "trument_event_id\030\001 \001(\003\022\033\n\023image_definiti" +
      "on_id\030\002 \001(\005\022\022\n\nimage_data\030\003 \001(\014\"\317\001\n\022Feat" +
      "ureMeasurement\022\033\n\023instrument_event_id\030\001 " +
      "\001(\003\022\035\n\025feature_definition_id\030\002 \001(\005\022\r\n\005va" +
      "lue\030\003 \001(\002\022\036\n\021compensated_value\030\004 \001(\002H\000\210\001" +
      "\001\022 \n\023image_definition_id\030\005 \001(\005H\001\210\001\001B\024\n\022_" +
      "compensated_valueB\026\n\024_image_definition_i" +
      "d\"\201\001\n\021SortDetermination\022\033\n\023instrument_ev" +
      "ent_id\030\001 \001(\003\022%\n\017collection_tube\030\002 \001(\0162\014." +
      "SortChannel\022(\n\006reason\030\003 \001(\0162\030.SortDetermi" +
      "nationReason*#\n\nImageDepth\022\t\n\005BIT_8\020\000\022\n\n" +
      "\006BIT_16\020\001*a\n\027SortDeterminationReason\022\013\n\007U" +
      "NKNOWN\020\000\022\005\n\001A\020\001\022\013\n\007B_GATED\020\002\022\013\n\007B_READY\020" +
      "\003\022\021\n\rB_HIGH_PURITY\020\004\022\005\n\001C\020\005B*\n&com.nano" +
      "cellect.verlo.comm.model.protoP\001b\006proto" +
      "3"
    };
    // Parses the bytes and resolves type references against Cartridge's descriptor, which must be
    // available first; a failure is thrown during class initialization and leaves every message
    // class that reads these fields unusable.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          Cartridge.getDescriptor(),
        });
    // Message types are taken by index in schema order, and position 1 becomes EventImage's
    // descriptor, so these indexes must stay in step with the order inside the serialized schema.
    internal_static_Event_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Each name maps to the accessors of one field, in field order; names after the last field
    // cover oneofs, which is why SortDetermination appears twice here and two names repeat for
    // FeatureMeasurement.
    internal_static_Event_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_Event_descriptor,
        new String[] { "InstrumentEventId", "EventImages", "FeatureMeasurements", "SortDetermination", "EpochNs", "Speed", "ImageDepth", "SortDetermination", });
    internal_static_EventImage_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // Three names for EventImage's three fields, matched to getInstrumentEventId,
    // getImageDefinitionId and getImageData and their setters.
    internal_static_EventImage_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_EventImage_descriptor,
        new String[] { "InstrumentEventId", "ImageDefinitionId", "ImageData", });
    internal_static_FeatureMeasurement_descriptor =
      getDescriptor().getMessageTypes().get(2);
    internal_static_FeatureMeasurement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_FeatureMeasurement_descriptor,
        new String[] { "InstrumentEventId", "FeatureDefinitionId", "Value", "CompensatedValue", "ImageDefinitionId", "CompensatedValue", "ImageDefinitionId", });
    internal_static_SortDetermination_descriptor =
      getDescriptor().getMessageTypes().get(3);
    internal_static_SortDetermination_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_SortDetermination_descriptor,
        new String[] { "InstrumentEventId", "CollectionTube", "Reason", });
    Cartridge.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
