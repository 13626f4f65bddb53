package com.weldezo.verlo.server.device.framework;

/**
 * Maps setting keys between device names and model names. In this code, AbstractDevice only calls
 * toModelSetting, when it builds status properties.
 */
public interface DeviceSettingTranslator {

  /**
   * Translate a setting key from the device's custom version to the application / model standard
   *
   * @param deviceSetting the string used to set or read a device setting
   * @return the model / application standard setting string
   */
  String toModelSetting(String deviceSetting);

  /**
   * Translate a setting key from the application / model standard to the device's custom version
   *
   * @param modelSetting the model / application standard setting string
   * @return the string used to set or read a device setting
   */
  String toDeviceSetting(String modelSetting);

}
