/*
 * Speed and direction of one pump within a protocol phase, linked by protocolPhaseId. Numeric
 * fields are primitives defaulting to zero when unset, while direction stays null unless given.
 */
package com.weldezo.wolfi.cartridge;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder @Getter
@JsonDeserialize(builder = PumpParametersDto.PumpParametersDtoBuilder.class)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class PumpParametersDto {

    long id;
    long protocolPhaseId;
    float pumpSpeed;
    PumpDirectionDto direction;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class PumpParametersDtoBuilder {

    }
}
