/*
 * Hold time of a cartridge configuration for one InstrumentType. Built and deserialized through
 * the Lombok builder; reading the Duration field needs a Jackson java.time module registered on
 * the mapper doing the deserialization.
 */
package com.weldezo.wolfi.cartridge;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.time.Duration;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder @Getter
@JsonDeserialize(builder = HoldTimeDto.HoldTimeDtoBuilder.class)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class HoldTimeDto {
    Long id;
    Long cartridgeConfigurationId;
    Duration time;
    InstrumentType instrumentType;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class HoldTimeDtoBuilder {

    }
}
