/*
 * Location within a cartridge configuration: an id, its owning configuration id, a name and a
 * float x/y point. Fields are read through getters only, and instances come from the Lombok
 * builder, which Jackson also uses to deserialize JSON.
 */
package com.weldezo.wolfi.cartridge;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.awt.geom.Point2D;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder @Getter
@JsonDeserialize(builder = CartridgeLocationDto.CartridgeLocationDtoBuilder.class)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class CartridgeLocationDto {
    Long id;
    Long cartridgeConfigurationId;
    String name;
    Point2D.Float location;

    /**
     * An empty prefix makes Jackson call builder methods named exactly like the JSON properties,
     * e.g. "name" maps to name(...).
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class CartridgeLocationDtoBuilder {

    }
}
