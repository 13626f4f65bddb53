/*
 * Movement step for a cartridge configuration: a target location name, wait time, retry count and
 * a list of CartridgeAction commands. Built by Lombok and deserialized by Jackson through the
 * builder; no getters are generated, so fields are reachable only within this package.
 */
package com.weldezo.wolfi.cartridge;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@JsonDeserialize(builder = CartridgeMovementDto.CartridgeMovementDtoBuilder.class)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class CartridgeMovementDto {
    Long id;
    Long cartridgeConfigurationId;
    String targetLocation;
    int waitTime;
    int retry;
    List<CartridgeAction> command;


    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class CartridgeMovementDtoBuilder {

    }
}
