/*
 * Named phase of a cartridge protocol, pairing separate sample and sheath PumpParametersDto
 * settings with a phase duration and a pinch valve state. Like the other DTOs here, it is created
 * through its Lombok builder, which Jackson uses for deserialization.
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
@JsonDeserialize(builder = ProtocolPhaseDto.ProtocolPhaseDtoBuilder.class)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ProtocolPhaseDto {
    Long id;
    Long cartridgeConfigurationId;
    String phaseName;
    PumpParametersDto samplePumpParameters;
    PumpParametersDto sheathPumpParameters;
    Duration duration;
    /**
     * A primitive, so a builder or JSON input that never sets it leaves the valve flag false.
     */
    boolean pinchValveClosed;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class ProtocolPhaseDtoBuilder {

    }
}
