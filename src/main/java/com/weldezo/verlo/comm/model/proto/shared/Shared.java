/*
 * Builds the protobuf file descriptor for shared.proto once, in the static initializer, from
 * serialized descriptor data that has no dependencies. It also exposes reflection accessor tables
 * for the EmptyMessage and DeviceSetting message types. The package-private descriptor and table
 * fields are assigned after the file descriptor because they are looked up from it.
 */
package com.weldezo.verlo.comm.model.proto.shared;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class Shared {

  static final Descriptors.Descriptor internal_static_EmptyMessage_descriptor;
  static final
  com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_EmptyMessage_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_DeviceSetting_descriptor;
  static final
  com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_DeviceSetting_fieldAccessorTable;

  private Shared() {
  }

  /**
   * No extensions are declared, so this registers nothing; the ExtensionRegistry overload only
   * delegates here.
   */
  public static void registerAllExtensions(ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(ExtensionRegistry registry) {
    registerAllExtensions((ExtensionRegistryLite) registry);
  }

  public static Descriptors.FileDescriptor getDescriptor() {
    return descriptor;
  }

  /**
   * Assigned exactly once, in the static block below, before the message-type lookups that read it
   * through getDescriptor().
   */
  private static Descriptors.FileDescriptor descriptor;
  static {
    String[] descriptorData = {
        "\n\014shared.proto\"\016\n\014EmptyMessage\",\n\rDevic"
            + "eSetting\022\014\n\004name\030\001 \001(\t\022\r\n\005value\030\002 \001(\t*\230"
            + "\001\n\013DeviceState\022\013\n\007OFFLINE\020\000\022\020\n\014INITIALI"
            + "ZING\020\001\022\016\n\nINIT_ERROR\020\002\022\017\n\013INITIALIZED\020\003"
            + "\022\016\n\nCONNECTING\020\004\022\021\n\rCONNECT_ERROR\020\005\022\t\n\005"
            + "READY\020\006\022\010\n\004BUSY\020\007\022\021\n\rRUNTIME_ERROR\020\010B-\n"
            + ")com.weldezo.verlo.comm.model.proto."
            + "sharedP\001b\006proto3"
    };
    // Parses the serialized descriptor; the empty dependency array means the file imports no other
    // .proto files.
    descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
        descriptorData, new Descriptors.FileDescriptor[] {
        });
    // Index 0 is the first message type declared in the file, so reordering the messages changes
    // which descriptor each index returns.
    internal_static_EmptyMessage_descriptor =
        getDescriptor().getMessageTypes().get(0);
    internal_static_EmptyMessage_fieldAccessorTable = new
        com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_EmptyMessage_descriptor,
        new String[] { });
    internal_static_DeviceSetting_descriptor =
        getDescriptor().getMessageTypes().get(1);
    // The reflection table uses these camel-cased field names to locate the generated accessors,
    // such as getName and getValue.
    internal_static_DeviceSetting_fieldAccessorTable = new
        com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_DeviceSetting_descriptor,
        new String[] { "Name", "Value", });
  }
}
