/*
 * Serializable name/value pair describing one device property, built through a Lombok builder that
 * Jackson also uses for deserialization. Both fields are written as XML attributes. The builder
 * setters carry no prefix, so Jackson matches them to the plain property names.
 */
package com.weldezo.verlo.server.device.framework.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;

@JsonDeserialize(
    builder = DeviceProperty.DeviceSettingBuilder.class
)
@Builder(
    builderClassName = "DeviceSettingBuilder",
    toBuilder = true
)
@Getter
public class DeviceProperty implements Serializable {

  @JacksonXmlProperty(isAttribute = true)
  private String name;
  
  @JacksonXmlProperty(isAttribute = true)
  private String value;
  
  @JsonPOJOBuilder(
      withPrefix = ""
  )
  public static class DeviceSettingBuilder {
    @JacksonXmlProperty(isAttribute = true)
    public DeviceSettingBuilder name(String name) {
      this.name = name;
      return this;
    }
    
    @JacksonXmlProperty(isAttribute = true)
    public DeviceSettingBuilder value(String value) {
      this.value = value;
      return this;
    }

  }
  @JacksonXmlProperty(isAttribute = true)
  public void setValue(String value){
    this.value = value;
  }

}
