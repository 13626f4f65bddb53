/*
 * Builds the protobuf schema for a set of 31 message types at class-load time and exposes the
 * pieces that message classes in this package need for reflection. The static initializer parses
 * the serialized file descriptor, then resolves it against three dependency descriptors: a shared
 * schema, Timestamp and Duration. It then fetches each message type's Descriptor by its position
 * in that file and wraps it in a FieldAccessorTable that names the message's properties. All of
 * this state is static and is written once during class initialization, so the first call to any
 * static member triggers the whole build.
 */
package com.weldezo.verlo.comm.model.proto.cartridge;

/**
 * Holds only static members, so it acts as a schema holder rather than a message type. The private
 * constructor and the final modifier keep it from being instantiated or subclassed.
 */
public final class Cartridge {
  /**
   * Private so the only way to reach the schema is through the static members.
   */
  private Cartridge() {}
  /**
   * Has an empty body, so nothing is added to the registry whatever state it is in. A caller can
   * pass any registry and it comes back unchanged.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * ExtensionRegistry is a subclass of ExtensionRegistryLite, so this cast cannot fail. The call
   * ends in the empty overload above, which makes this one a no-op too.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Each message type has a Descriptor and FieldAccessorTable pair like this one, 31 pairs in all.
   * Each is static final, so Java requires the static block to assign it exactly once. Dropping an
   * assignment fails compilation, and reading one before the block finishes yields null. They are
   * package-private so that message classes in this package can reach them without widening the
   * public surface.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_AlignmentRequest_descriptor;
  /**
   * Maps each property name to the getter, setter and has-methods found on the message and builder
   * classes. Protobuf reflection, such as getField and setField on a message, goes through this
   * table.
   */
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_AlignmentRequest_fieldAccessorTable;
  /**
   * AlignmentEvent's table names six properties, including CompletedPhases and RemainingPhases,
   * which are repeated values.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_AlignmentEvent_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_AlignmentEvent_fieldAccessorTable;
  /**
   * AlignmentProtocolsRequest and AlignmentRequest both carry a CartridgeType property. Each is
   * read through its own table, so changing one message's fields does not touch the other.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_AlignmentProtocolsRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_AlignmentProtocolsRequest_fieldAccessorTable;
  /**
   * AlignmentProtocols has a single AlignmentProtocols property, so a message of this type is a
   * plain container for a list.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_AlignmentProtocols_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_AlignmentProtocols_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_AlignmentProtocol_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_AlignmentProtocol_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_AlignmentPhase_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_AlignmentPhase_fieldAccessorTable;
  /**
   * PhaseParameter's table has just Name and Value, which makes it the smallest non-empty table
   * here alongside PumpParameters.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_PhaseParameter_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_PhaseParameter_fieldAccessorTable;
  /**
   * PrimingRequest and FlushingRequest, the pair further down, name the same three properties in
   * the same order. Each still gets its own descriptor and table because they are separate message
   * types.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_PrimingRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_PrimingRequest_fieldAccessorTable;
  /**
   * PrimingEvent's table names CartridgeId, but FlushingEvent's does not. Code that handles both
   * events alike must not expect a cartridge id on the flushing one.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_PrimingEvent_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_PrimingEvent_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_FlushingRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_FlushingRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_FlushingEvent_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_FlushingEvent_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ProtocolPhase_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_ProtocolPhase_fieldAccessorTable;
  /**
   * PumpParameters has two properties, PumpSpeed and Direction.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_PumpParameters_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_PumpParameters_fieldAccessorTable;
  /**
   * CartridgeMoveRequest names four properties, among them AbsoluteMove and EventPeriodMs.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_CartridgeMoveRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_CartridgeMoveRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_CartridgeStatus_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_CartridgeStatus_fieldAccessorTable;
  /**
   * AxisData's table names PositionMM, LastMovePositiveDir and Moving.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_AxisData_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_AxisData_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_HomeRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_HomeRequest_fieldAccessorTable;
  /**
   * CameraConnectionRequest and CameraStatus both expose a CameraSettings property.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_CameraConnectionRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_CameraConnectionRequest_fieldAccessorTable;
  /**
   * CameraStatusRequest, GrabImageRequest, ImageChunk and ImageStreamRequest are built with empty
   * name arrays. Their messages expose no properties through reflection, but they still need a
   * descriptor and table to be usable as message types.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_CameraStatusRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_CameraStatusRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_CameraStatus_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_CameraStatus_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_GrabImageRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_GrabImageRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ImageChunk_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_ImageChunk_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ImageStreamRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_ImageStreamRequest_fieldAccessorTable;
  /**
   * AutoFocusRequest's table has eleven names and AutoFocusEvent's has five. The two share
   * RequestId.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_AutoFocusRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_AutoFocusRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_AutoFocusEvent_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_AutoFocusEvent_fieldAccessorTable;
  /**
   * CameraSettings holds AdvancedSettings and CustomSettings properties beside five simple ones.
   * Reading the full camera configuration through reflection therefore means descending into
   * nested messages.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_CameraSettings_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_CameraSettings_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_AdvancedCameraSettings_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_AdvancedCameraSettings_fieldAccessorTable;
  /**
   * MotorStats is the one table whose name list repeats every entry, because each of its
   * properties also has a oneof of the same camel-cased name. See the assignment in the static
   * block.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_MotorStats_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_MotorStats_fieldAccessorTable;
  /**
   * FixturePosition exposes XMM, YMM and ZMM. These names resolve to accessors such as getXMM
   * exactly as written, so renaming them here without renaming the message class methods breaks
   * reflection.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_FixturePosition_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_FixturePosition_fieldAccessorTable;
  /**
   * FixtureStats has one property, MotorStats.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_FixtureStats_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_FixtureStats_fieldAccessorTable;
  /**
   * CartridgeRFID is the last of the 31 types and sits at index 30 of the file's message list.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_CartridgeRFID_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_CartridgeRFID_fieldAccessorTable;

  /**
   * Returns the file descriptor built in the static block. Because this is a static method, the
   * first call runs the class initializer, so callers never see a null. If the build fails, class
   * initialization fails and the call throws instead.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Not final, but written only once, in the static initializer below, and read only through
   * getDescriptor.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Holds the serialized file descriptor as string literals joined at compile time. protobuf
    // reads each char as one raw byte, which is why the text is full of octal escapes. Changing
    // any character by hand can make the parse fail or shift message positions, and the index
    // lookups below depend on those positions.
    String[] descriptorData = {
      "\n\017cartridge.proto\032\014shared.proto\032\037google/" +
      "protobuf/timestamp.proto\032\036google/protobu" +
      "f/duration.proto\"\212\001\n\020AlignmentRequest\022%\n" +
      "\rcartridgeType\030\001 \001(\0162\016.CartridgeType\022!\n\013" +
      "sortingType\030\002 \001(\0162\014.SortingType\022,\n\020align" +
      "mentOptions\030\003 \001(\0132\022.AlignmentProtocol\"\207\002" +
      "\n\016AlignmentEvent\022.\n\neventEpoch\030\001 \001(\0132\032.g" +
      "oogle.protobuf.Timestamp\022+\n\016alignmentPha" +
      "se\030\002 \001(\0162\023.AlignmentPhaseName\022,\n\017complete" +
      "dPhases\030\003 \003(\0162\023.AlignmentPhaseName\022,\n\017re" +
      "maining" +
      "Phases\030\004 \003(\0162\023.AlignmentPhaseName\022" +
      ")\n\017fixturePosition\030\005 \001(\0132\020.FixturePositi" +
      "on\022\021\n\tlastImage\030\006 \001(\f\"\212\001\n\031AlignmentProt" +
      "ocolsRequest\022%\n\rcartridgeType\030\001 \001(\0162\016.Ca" +
      "rtridgeType\022%\n\017cartridgeConfig\030\002 \001(\0162\014.S" +
      "ortingType\022\037\n\nclientType\030\003 \001(\0162\013.ClientT" +
      "ype\"D\n\022AlignmentProtocols\022.\n\022alignmentPro" +
      "tocols\030\001 \003(\0132\022.AlignmentProtocol\"e\n\021Alig" +
      "nmentProtocol\022\024\n\014protocolName\030\001 \001(\t\022\'\n\016r" +
      "equiredPhases\030\002 \003(\0132\017.AlignmentPhase\022\021\n\t" +
      "isDefault\030\003 \001(\b\"b\n\016AlignmentPhase\022&\n\tpha" +
      "seName\030\001 \001(\0162\023.AlignmentPhaseName\022(\n\017phas" +
      "eParameters\030\002 \003(\0132\017.PhaseParameter\"-\n\016Ph" +
      "aseParameter\022\014\n\004name\030\001 \001(\t\022\r\n\005value\030\002 \001(" +
      "\t\"`\n\016PrimingRequest\022\021\n\trequestId\030\001 \001(\t\022\023" +
      "\n\013cartridgeId\030\002 \001(\t\022&\n\016protocolPhases\030\003 " +
      "\003(\0132\016.ProtocolPhase\"\335\001\n\014PrimingEvent\022\021\n\t" +
      "requestId\030\001 \001(\t\022.\n\neventEpoch\030\002 \001(\0132\032.go" +
      "ogle.protobuf.Timestamp\022\023\n\013cartridgeId\030\003" +
      " \001(\t\022(\n\013activePhase\030\004 \001(\0132\016.ProtocolPhas" +
      "eH\000\210\001\001\022\'\n\017remainingPhases\030\005 \003(\0132\016.Protoc" +
      "olPhase\022\022\n\nisComplete\030\006 \001(\bB\016\n\014_activeP" +
      "hase\"a\n\017FlushingRequest\022\021\n\trequestId\030\001 \001" +
      "(\t\022\023\n\013cartridgeId\030\002 \001(\t\022&\n\016protocolPhase" +
      "s\030\003 \003(\0132\016.ProtocolPhase\"\311\001\n\rFlushingEven" +
      "t\022\021\n\trequestId\030\001 \001(\t\022.\n\neventEpoch\030\002 \001(\013" +
      "2\032.google.protobuf.Timestamp\022(\n\013activePha" +
      "se\030\003 \001(\0132\016.ProtocolPhaseH\000\210\001\001\022\'\n\017remainin" +
      "gPhases\030\004 \003(\0132\016.ProtocolPhase\022\022\n\nisCompl" +
      "ete\030\005 \001(\bB\016\n\014_activePhase\"\307\001\n\rProtocolPh" +
      "ase\022\021\n\tphaseName\030\001 \001(\t\022-\n\024samplePumpParam" +
      "eters\030\002 \001(\0132\017.PumpParameters\022-\n\024sheathPu" +
      "mpParameters\030\003 \001(\0132\017.PumpParameters\022+\n\010du" +
      "ration\030\004 \001(\0132\031.google.protobuf.Duration\022" +
      "\030\n\020pinchValveClosed\030\005 \001(\b\"F\n\016PumpParamet" +
      "ers\022\021\n\tpumpSpeed\030\002 \001(\002\022!\n\tdirection\030\003 \001(" +
      "\0162\016.PumpDirection\"\201\001\n\024CartridgeMoveReque" +
      "st\022\021\n\trequestId\030\001 \001(\t\022)\n\017fixturePosition" +
      "\030\002 \001(\0132\020.FixturePosition\022\024\n\014absoluteMove" +
      "\030\003 \001(\010\022\025\n\reventPeriodMs\030\004 \001(\005\"f\n\017Cartridg" +
      "eStatus\022\021\n\trequestId\030\001 \001(\t\022\024\n\001x\030\002 \001(\0132\t." +
      "AxisData\022\024\n\001y\030\003 \001(\0132\t.AxisData\022\024\n\001z\030\004 \001(" +
      "\0132\t.AxisData\"K\n\010AxisData\022\022\n\npositionMM\030\001" +
      " \001(\001\022\033\n\023lastMovePositiveDir\030\002 \001(\010\022\016\n\006mov" +
      "ing\030\003 \001(\010\"\"\n\013HomeRequest\022\023\n\004axis\030\001 \001(\0162\005" +
      ".Axis\"B\n\027CameraConnectionRequest\022\'\n\016came" +
      "raSettings\030\001 \001(\0132\017.CameraSettings\"\025\n\023Cam" +
      "eraStatusRequest\"\203\001\n\014CameraStatus\022%\n\017con" +
      "nectionState\030\001 \001(\0162\014.DeviceState\022\'\n\016came" +
      "raSettings\030\002 \001(\0132\017.CameraSettings\022\021\n\tled" +
      "PogoOn\030\003 \001(\b\022\020\n\010ledEpiOn\030\004 \001(\b\"\022\n\020GrabIm" +
      "ageRequest\"\014\n\nImageChunk\"\024\n\022ImageStreamR" +
      "equest\"\227\002\n\020AutoFocusRequest\022\021\n\trequestId" +
      "\030\001 \001(\t\022\020\n\010initialZ\030\002 \001(\001\022\025\n\rinitialZRang" +
      "e\030\003 \001(\001\022\025\n\rinitialZSlice\030\004 \001(\001\022\017\n\007zSlices" +
      "\030\005 \001(\005\022\016\n\006zScans\030\006 \001(\005\022#\n\033leaveEpiIllumi" +
      "nationEnabled\030\007 \001(\b\022$\n\034leavePogoIllumina" +
      "tionEnabled\030\t \001(\b\022\025\n\renableHunting\030\n \001(\b" +
      "\022\025\n\rhuntLimitPlus\030\013 \001(\001\022\026\n\016huntLimitMinu" +
      "s\030\014 \001(\001\"\211\001\n\016AutoFocusEvent\022\021\n\trequestId\030" +
      "\001 \001(\t\022.\n\neventEpoch\030\002 \001(\0132\032.google.protob" +
      "uf.Timestamp\022\017\n\007message\030\003 \001(\t\022\020\n\010current" +
      "Z\030\004 \001(\001\022\021\n\tisFocused\030\005 \001(\b\"\306\001\n\016CameraSet" +
      "tings\022\024\n\014exposureTime\030\001 \001(\005\022\024\n\014exposureA" +
      "uto\030\002 \001(\005\022\014\n\004gain\030\003 \001(\005\022\020\n\010gainAuto\030\004 \001(" +
      "\005\022\r\n\005gamma\030\005 \001(\005\0221\n\020advancedSettings\030b " +
      "\001(\0132\027.AdvancedCameraSettings\022&\n\016customSet" +
      "tings\030c \003(\0132\016.DeviceSetting\"\202\t\n\026Advanced" +
      "CameraSettings\022\r\n\005width\030\001 \001(\005\022\016\n\006height\030" +
      "\002 \001(\005\022\034\n\024acquisitionFrameRate\030\003 \001(\005\022\027\n\017a" +
      "cquisitionMode\030\004 \001(\005\022%\n\035autoExposureTime" +
      "LowerLimitRaw\030\005 \001(\005\022%\n\035autoExposureTimeU" +
      "pperLimitRaw\030\006 \001(\005\022\036\n\026autoFunctionROIOff" +
      "setY\030\007 \001(\005\022\036\n\026autoFunctionROIOffsetX\030\010 \001" +
      "(\005\022\035\n\025autoFunctionROIHeight\030\t \001(\005\022\034\n\024aut" +
      "oFunctionROIWidth\030\n \001(\005\022\037\n\027autoFunctionR" +
      "OISelector\030\013 \001(\005\022\033\n\023autoFunctionProfile\030" +
      "\014 \001(\005\022\035\n\025binningHorizontalMode\030\r \001(\005\022\022\n\n" +
      "blackLevel\030\017 \001(\005\022\032\n\022blackLevelSelector\030\020 " +
      "\001(\005\022\027\n\017bslContrastMode\030\021 \001(\005\022\037\n\027bslImmed" +
      "iateTriggerMode\030\022 \001(\005\022\036\n\026contrastEnhance" +
      "mentRaw\030\023 \001(\005\022\033\n\023deviceIndicatorMode\030\024 \001" +
      "(\005\022\032\n\022deviceLinkSelector\030\025 \001(\005\022!\n\031device" +
      "LinkThroughputLimit\030\026 \001(\005\022%\n\035deviceLinkT" +
      "hroughputLimitMode\030\027 \001(\005\022!\n\031defectPixelC" +
      "orrectionMode\030\030 \001(\005\022\024\n\014exposureMode\030\031 \001(" +
      "\005\022\024\n\014gainSelector\030\032 \001(\005\022\034\n\024lineDebouncer" +
      "TimeRaw\030\033 \001(\005\022\024\n\flineInverter\030\034 \001(\005\022\020\n\bl" +
      "ineMode\030\035 \001(\005\022\024\n\flineSelector\030\036 \001(\005\022\022\n\nl" +
      "ineSource\030\037 \001(\005\022\017\n\007offsetX\030  \001(\005\022\017\n\007offs" +
      "etY\030! \001(\005\022\023\n\013overlapMode\030\" \001(\005\022\020\n\breverse" +
      "X\030# \001(\005\022\020\n\breverseY\030$ \001(\005\022\031\n\021sensorShutt" +
      "erMode\030% \001(\005\022\023\n\013testPattern\030& \001(\005\022\031\n\021trig" +
      "gerActivation\030\' \001(\005\022\023\n\013triggerMode\030( \001(\005" +
      "\022\027\n\017triggerSelector\030) \001(\005\022\025\n\rtriggerSour" +
      "ce\030* \001(\005\022\032\n\022userOutputSelector\030+ \001(\005\022\027\n\017" +
      "userOutputValue\030, \001(\005\"\367\002\n\nMotorStats\022\030\n\004a" +
      "xis\030\001 \001(\0162\005.AxisH\000\210\001\001\022\030\n\013position_mm\030\002 \001" +
      "(\001H\001\210\001\001\022\023\n\006at_min\030\003 \001(\010H\002\210\001\001\022\023\n\006at_max\030\004" +
      " \001(\010H\003\210\001\001\022\027\n\nhome_count\030\006 \001(\rH\004\210\001\001\022\'\n\032mo" +
      "st_recent_move_direction\030\007 \001(\010H\005\210\001\001\022\035\n\020en" +
      "coder_position\030\010 \001(\005H\006\210\001\001\022 \n\023motor_statu" +
      "s_effort\030( \001(\rH\007\210\001\001B\007\n\005_axisB\016\n\014_positi" +
      "on_mmB\t\n\007_at_minB\t\n\007_at_maxB\r\n\013_home_cou" +
      "ntB\035\n\033_most_recent_move_directionB\023\n\021_en" +
      "coder_positionB\026\n\024_motor_status_effort\"8" +
      "\n\017FixturePosition\022\013\n\003xMM\030\001 \001(\002\022\013\n\003yMM\030\002" +
      " \001(\002\022\013\n\003zMM\030\003 \001(\002\"/\n\014FixtureStats\022\037\n\nmo" +
      "torStats\030\001 \003(\0132\013.MotorStats\"G\n\rCartridge" +
      "RFID\022\017\n\007tagData\030\001 \001(\t\022\017\n\007epcData\030\002 \001(\t\022\024" +
      "\n\014serialNumber\030\003 \001(\t*)\n\rPumpDirection\022\013\n" +
      "\007FORWARD\020\000\022\013\n\007REVERSE\020\001*I\n\014MotionStatus\022" +
      "\013\n\007SUCCESS\020\000\022\n\n\006FAILED\020\001\022\017\n\013IN_PROGRESS\020" +
      "\002\022\017\n\013INTERRUPTED\020\003*\033\n\004Axis\022\005\n\001X\020\000\022\005\n\001Y\020" +
      "\001\022\005\n\001Z\020\002*,\n\rCartridgeType\022\017\n\013ELASTIC_CO" +
      "C\020\000\022\n\n\006BUBBLE\020\001*6\n\013SortingType\022\010\n\004BULK\020" +
      "\000\022\017\n\013SINGLE_CELL\020\001\022\014\n\010ANALYSIS\020\002*<\n\022Cart" +
      "ridgeEventType\022\016\n\nRFID_EVENT\020\000\022\026\n\022MOTION" +
      "_ERROR_EVENT\020\001*U\n\022AlignmentPhaseName\022\021\n\r" +
      "FIND_FIDUCIAL\020\000\022\025\n\021ALIGNMENT_PHASE_2\020\001\022\025" +
      "\n\021ALIGNMENT_PHASE_3\020\002*%\n\nClientType\022\010\n\004U" +
      "SER\020\000\022\r\n\tTECH_USER\020\001*:\n\013SortChannel\022\r\n\tC" +
      "HANNEL_A\020\000\022\r\n\tCHANNEL_B\020\001\022\r\n\tCHANNEL_C\020\002" +
      "B0\n,com.weldezo.verlo.comm.model.pro" +
      "to.cartridgeP\001b\006proto3"
    };
    // Parses descriptorData and resolves its type references against the three descriptors passed
    // in. Each one must be available and already built, which calling their getDescriptor methods
    // ensures. This assignment has to come first, because every lookup below reads the result
    // through getDescriptor and would hit a null otherwise. A malformed descriptor or a missing
    // dependency throws here and fails class initialization.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.weldezo.verlo.comm.model.proto.shared.Shared.getDescriptor(),
          com.google.protobuf.TimestampProto.getDescriptor(),
          com.google.protobuf.DurationProto.getDescriptor(),
        });
    // Message types are fetched by position in the file's top-level message list, starting at 0
    // here and ending at 30. Reordering the messages in descriptorData without updating these
    // indices silently binds a name to the wrong type.
    internal_static_AlignmentRequest_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Names are the camel-cased property names with the first letter capitalized, listed in the
    // descriptor's field order. The table finds methods by prefixing them, so CartridgeType leads
    // to getCartridgeType and setCartridgeType on the message and its builder. A name with no
    // matching method makes reflection fail once the table is first initialized.
    internal_static_AlignmentRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_AlignmentRequest_descriptor,
        new String[] { "CartridgeType", "SortingType", "AlignmentOptions", });
    internal_static_AlignmentEvent_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // Six names here match the six properties of AlignmentEvent, in the same order the descriptor
    // lists its fields.
    internal_static_AlignmentEvent_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_AlignmentEvent_descriptor,
        new String[] { "EventEpoch", "AlignmentPhase", "CompletedPhases", "RemainingPhases", "FixturePosition", "LastImage", });
    internal_static_AlignmentProtocolsRequest_descriptor =
      getDescriptor().getMessageTypes().get(2);
    internal_static_AlignmentProtocolsRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_AlignmentProtocolsRequest_descriptor,
        new String[] { "CartridgeType", "CartridgeConfig", "ClientType", });
    internal_static_AlignmentProtocols_descriptor =
      getDescriptor().getMessageTypes().get(3);
    internal_static_AlignmentProtocols_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_AlignmentProtocols_descriptor,
        new String[] { "AlignmentProtocols", });
    internal_static_AlignmentProtocol_descriptor =
      getDescriptor().getMessageTypes().get(4);
    internal_static_AlignmentProtocol_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_AlignmentProtocol_descriptor,
        new String[] { "ProtocolName", "RequiredPhases", "IsDefault", });
    internal_static_AlignmentPhase_descriptor =
      getDescriptor().getMessageTypes().get(5);
    internal_static_AlignmentPhase_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_AlignmentPhase_descriptor,
        new String[] { "PhaseName", "PhaseParameters", });
    internal_static_PhaseParameter_descriptor =
      getDescriptor().getMessageTypes().get(6);
    internal_static_PhaseParameter_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_PhaseParameter_descriptor,
        new String[] { "Name", "Value", });
    internal_static_PrimingRequest_descriptor =
      getDescriptor().getMessageTypes().get(7);
    internal_static_PrimingRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_PrimingRequest_descriptor,
        new String[] { "RequestId", "CartridgeId", "ProtocolPhases", });
    internal_static_PrimingEvent_descriptor =
      getDescriptor().getMessageTypes().get(8);
    // FieldAccessorTable reads the array as all field names followed by all oneof names. For seven
    // entries, the first six are fields, and the trailing ActivePhase is taken as the name of a
    // oneof. The message therefore needs oneof-style accessors under that name too, and removing
    // the entry would shift how names are matched.
    internal_static_PrimingEvent_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_PrimingEvent_descriptor,
        new String[] { "RequestId", "EventEpoch", "CartridgeId", "ActivePhase", "RemainingPhases", "IsComplete", "ActivePhase", });
    internal_static_FlushingRequest_descriptor =
      getDescriptor().getMessageTypes().get(9);
    internal_static_FlushingRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_FlushingRequest_descriptor,
        new String[] { "RequestId", "CartridgeId", "ProtocolPhases", });
    internal_static_FlushingEvent_descriptor =
      getDescriptor().getMessageTypes().get(10);
    // Same layout as PrimingEvent: five field names, then ActivePhase again as the oneof name.
    internal_static_FlushingEvent_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_FlushingEvent_descriptor,
        new String[] { "RequestId", "EventEpoch", "ActivePhase", "RemainingPhases", "IsComplete", "ActivePhase", });
    internal_static_ProtocolPhase_descriptor =
      getDescriptor().getMessageTypes().get(11);
    // ProtocolPhase names five properties, two of which, SamplePumpParameters and
    // SheathPumpParameters, share the PumpParameters table built next.
    internal_static_ProtocolPhase_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_ProtocolPhase_descriptor,
        new String[] { "PhaseName", "SamplePumpParameters", "SheathPumpParameters", "Duration", "PinchValveClosed", });
    internal_static_PumpParameters_descriptor =
      getDescriptor().getMessageTypes().get(12);
    internal_static_PumpParameters_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_PumpParameters_descriptor,
        new String[] { "PumpSpeed", "Direction", });
    internal_static_CartridgeMoveRequest_descriptor =
      getDescriptor().getMessageTypes().get(13);
    // Four names for CartridgeMoveRequest, matched to accessors such as getAbsoluteMove and
    // getEventPeriodMs.
    internal_static_CartridgeMoveRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_CartridgeMoveRequest_descriptor,
        new String[] { "RequestId", "FixturePosition", "AbsoluteMove", "EventPeriodMs", });
    internal_static_CartridgeStatus_descriptor =
      getDescriptor().getMessageTypes().get(14);
    internal_static_CartridgeStatus_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_CartridgeStatus_descriptor,
        new String[] { "RequestId", "X", "Y", "Z", });
    internal_static_AxisData_descriptor =
      getDescriptor().getMessageTypes().get(15);
    internal_static_AxisData_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_AxisData_descriptor,
        new String[] { "PositionMM", "LastMovePositiveDir", "Moving", });
    internal_static_HomeRequest_descriptor =
      getDescriptor().getMessageTypes().get(16);
    internal_static_HomeRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_HomeRequest_descriptor,
        new String[] { "Axis", });
    internal_static_CameraConnectionRequest_descriptor =
      getDescriptor().getMessageTypes().get(17);
    internal_static_CameraConnectionRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_CameraConnectionRequest_descriptor,
        new String[] { "CameraSettings", });
    internal_static_CameraStatusRequest_descriptor =
      getDescriptor().getMessageTypes().get(18);
    // An empty array is valid and gives a table with no field or oneof accessors. It is still
    // needed so this message type can take part in reflection.
    internal_static_CameraStatusRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_CameraStatusRequest_descriptor,
        new String[] { });
    internal_static_CameraStatus_descriptor =
      getDescriptor().getMessageTypes().get(19);
    internal_static_CameraStatus_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_CameraStatus_descriptor,
        new String[] { "ConnectionState", "CameraSettings", "LedPogoOn", "LedEpiOn", });
    internal_static_GrabImageRequest_descriptor =
      getDescriptor().getMessageTypes().get(20);
    internal_static_GrabImageRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_GrabImageRequest_descriptor,
        new String[] { });
    internal_static_ImageChunk_descriptor =
      getDescriptor().getMessageTypes().get(21);
    internal_static_ImageChunk_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_ImageChunk_descriptor,
        new String[] { });
    internal_static_ImageStreamRequest_descriptor =
      getDescriptor().getMessageTypes().get(22);
    internal_static_ImageStreamRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_ImageStreamRequest_descriptor,
        new String[] { });
    internal_static_AutoFocusRequest_descriptor =
      getDescriptor().getMessageTypes().get(23);
    // Eleven names, listed in the descriptor's field order rather than sorted. Inserting a field
    // in the schema means inserting its name at the matching position here.
    internal_static_AutoFocusRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_AutoFocusRequest_descriptor,
        new String[] { "RequestId", "InitialZ", "InitialZRange", "InitialZSlice", "ZSlices", "ZScans", "LeaveEpiIlluminationEnabled", "LeavePogoIlluminationEnabled", "EnableHunting", "HuntLimitPlus", "HuntLimitMinus", });
    internal_static_AutoFocusEvent_descriptor =
      getDescriptor().getMessageTypes().get(24);
    internal_static_AutoFocusEvent_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_AutoFocusEvent_descriptor,
        new String[] { "RequestId", "EventEpoch", "Message", "CurrentZ", "IsFocused", });
    internal_static_CameraSettings_descriptor =
      getDescriptor().getMessageTypes().get(25);
    // Seven names for CameraSettings. AdvancedSettings links to the table built next, so
    // reflective code can walk into the nested settings.
    internal_static_CameraSettings_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_CameraSettings_descriptor,
        new String[] { "ExposureTime", "ExposureAuto", "Gain", "GainAuto", "Gamma", "AdvancedSettings", "CustomSettings", });
    internal_static_AdvancedCameraSettings_descriptor =
      getDescriptor().getMessageTypes().get(26);
    // Forty-three names, one per AdvancedCameraSettings property, in descriptor order. The length
    // and order must match the descriptor's fields exactly, so keep this list in step with any
    // schema change.
    internal_static_AdvancedCameraSettings_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_AdvancedCameraSettings_descriptor,
        new String[] { "Width", "Height", "AcquisitionFrameRate", "AcquisitionMode", "AutoExposureTimeLowerLimitRaw", "AutoExposureTimeUpperLimitRaw", "AutoFunctionROIOffsetY", "AutoFunctionROIOffsetX", "AutoFunctionROIHeight", "AutoFunctionROIWidth", "AutoFunctionROISelector", "AutoFunctionProfile", "BinningHorizontalMode", "BlackLevel", "BlackLevelSelector", "BslContrastMode", "BslImmediateTriggerMode", "ContrastEnhancementRaw", "DeviceIndicatorMode", "DeviceLinkSelector", "DeviceLinkThroughputLimit", "DeviceLinkThroughputLimitMode", "DefectPixelCorrectionMode", "ExposureMode", "GainSelector", "LineDebouncerTimeRaw", "LineInverter", "LineMode", "LineSelector", "LineSource", "OffsetX", "OffsetY", "OverlapMode", "ReverseX", "ReverseY", "SensorShutterMode", "TestPattern", "TriggerActivation", "TriggerMode", "TriggerSelector", "TriggerSource", "UserOutputSelector", "UserOutputValue", });
    internal_static_MotorStats_descriptor =
      getDescriptor().getMessageTypes().get(27);
    // Sixteen entries: eight field names followed by eight oneof names identical to them.
    // Snake-case fields appear camel-cased, so a field named position_mm is reached through
    // getPositionMm.
    internal_static_MotorStats_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_MotorStats_descriptor,
        new String[] { "Axis", "PositionMm", "AtMin", "AtMax", "HomeCount", "MostRecentMoveDirection", "EncoderPosition", "MotorStatusEffort", "Axis", "PositionMm", "AtMin", "AtMax", "HomeCount", "MostRecentMoveDirection", "EncoderPosition", "MotorStatusEffort", });
    internal_static_FixturePosition_descriptor =
      getDescriptor().getMessageTypes().get(28);
    // Three names whose accessors keep the upper-case suffix, giving getXMM, getYMM and getZMM.
    internal_static_FixturePosition_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_FixturePosition_descriptor,
        new String[] { "XMM", "YMM", "ZMM", });
    internal_static_FixtureStats_descriptor =
      getDescriptor().getMessageTypes().get(29);
    // One name, MotorStats. FixtureStats therefore exposes its motor data only through that single
    // property.
    internal_static_FixtureStats_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_FixtureStats_descriptor,
        new String[] { "MotorStats", });
    internal_static_CartridgeRFID_descriptor =
      getDescriptor().getMessageTypes().get(30);
    // Three names, all resolved against the message type at index 30. This is the last pair the
    // block assigns.
    internal_static_CartridgeRFID_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_CartridgeRFID_descriptor,
        new String[] { "TagData", "EpcData", "SerialNumber", });
    com.weldezo.verlo.comm.model.proto.shared.Shared.getDescriptor();
    com.google.protobuf.TimestampProto.getDescriptor();
    com.google.protobuf.DurationProto.getDescriptor();
  }
}
