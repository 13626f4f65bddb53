/*
 * Holds run timings built through a Lombok builder and read only through getters; any field left
 * unset takes its default: a 250 ms slug phase wait, a 2500 ms minimum slug duration and a 50 ms
 * polling delay.
 */
package com.weldezo.wolfi.singlecell.singlecell.model.execution;

import java.time.Duration;

import lombok.Builder;
import lombok.Getter;

@Builder(builderClassName = "ExecutionParametersBuilder")
public class ExecutionParameters {
    @Getter
    @Builder.Default private Duration slugPhaseWait = Duration.ofMillis(250);
    @Getter
    @Builder.Default private Duration minSlugDuration = Duration.ofMillis(2500);
    @Getter
    @Builder.Default private Duration daqCmdPollingDelay = Duration.ofMillis(50);
}
