/*
 * Snapshot of one device's state, its named properties and its errors, made through a Lombok
 * builder. Jackson also deserializes it through that builder, so JSON input and Java code build it
 * the same way.
 */
package com.weldezo.verlo.server.device.framework.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.weldezo.cyto.server.common.exception.DeviceError;
import com.weldezo.verlo.server.device.framework.state.DeviceState;

import java.io.Serializable;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

@Getter
@Builder(toBuilder = true)
@JsonDeserialize(builder = DeviceStatus.DeviceStatusBuilder.class)
public class DeviceStatus implements Serializable {

     private DeviceState deviceState;
     @Singular
     private List<DeviceProperty> deviceProperties;
     @Singular
     private List<DeviceError> errors;
     private boolean deviceConnected;

     @JsonIgnore
     public boolean isReady() {
        // Checks only the state value. A status with deviceConnected true but any state other than
        // CONNECTED still reports not ready.
        return deviceState == DeviceState.CONNECTED;
    }

    @JsonIgnore
    public DeviceProperty findDeviceSetting(String settingName) {
         // The name match ignores case, so "Gain" finds "gain". When names repeat, the first in
         // list order wins. When nothing matches, this throws instead of returning null.
         return deviceProperties.stream()
                 .filter(dto -> dto.getName().equalsIgnoreCase(settingName))
                 .findFirst()
                 .orElseThrow(() -> new IllegalArgumentException("No device setting found for " + settingName));
    }

    public DeviceError getDeviceError(){
         // Only the first error is returned. The rest can be read only through getErrors().
         return (errors.isEmpty() ? null : this.errors.get(0));
    }


    /**
     * An empty prefix lets Jackson map each JSON field to the builder method of the same name,
     * such as deviceState(...), instead of expecting withDeviceState(...).
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class DeviceStatusBuilder {
    }
}
