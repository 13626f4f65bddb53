/*
 * Supplies a device's settings as a name-to-value map; NO_SETTINGS yields an empty map.
 */
package com.weldezo.verlo.server.device.framework.model;

import java.util.Collections;
import java.util.Map;

public interface DeviceSettings {
  
  static DeviceSettings NO_SETTINGS() {
    return () -> Collections.EMPTY_MAP;
  }
  
  Map<String, String> getSettingsMap();
}
