/*
 * Pump settings: flow rates for the initial analysis, analysis, reprime, flush and one-minute
 * flush stages, an initial analysis duration, and stepsPerUL. Every field is primitive, so any
 * value missing from the builder or JSON becomes zero rather than null.
 */
package com.weldezo.wolfi.cartridge;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder @Getter
@JsonDeserialize(builder = PumpDto.PumpDtoBuilder.class)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class PumpDto {
    long id;
    float initialAnalysisFlowRate;
    int initialAnalysisDuration;
    float analysisFlowRate;
    float reprimeFlowRate;
    float flushFlowRate;
    float oneMinuteFlushFlowRate;
    float stepsPerUL;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class PumpDtoBuilder {

    }
}
