/*
 * Settings for one plating run: cartridge, plate, well selection, dip depths, cells per well, pump
 * speeds, transit times and slug timing. Instances come from the Lombok builder and expose
 * getters, with unset fields taking the defaults below.
 */
package com.weldezo.wolfi.singlecell.singlecell.model.config;

import com.weldezo.cyto.server.common.SortChannel;
import com.weldezo.wolfi.singlecell.singlecell.model.config.plates.Plate;
import com.weldezo.wolfi.singlecell.singlecell.model.config.plates.Well;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class PlatingParameters {

    /**
     * Returns the longer transit time; on a tie compareTo yields 0, so transitTimeC is returned.
     * With the defaults, A=10s and C=11s, it gives 11s.
     */
    public Duration getMaxTransitTime() { return transitTimeA.compareTo(transitTimeC) > 0 ? transitTimeA : transitTimeC; }

    private String cartridgeId;
    private Plate plate;
    private double mechanicalDipDepthMM;
    @Builder.Default
    private Duration slugBufferPreSort = Duration.ofMillis(1000);
    @Builder.Default
    private Duration slugBufferPostSort = Duration.ofMillis(1000);
    private WellSelection wellSelection;
    @Builder.Default
    private double prefillVolume = 0d;
    private double calculatedDipDepthMM;
    private int cellsPerWell;
    @Builder.Default
    private List<Well> focusingWells = new ArrayList<>();
    private int cellsPerFocusWell;
    private double samplePumpSpeedUlPerMin;
    private double sheathPumpSpeedUlPerMin;
    @Builder.Default
    private Duration transitTimeA = Duration.ofMillis(10 * 1000);
    @Builder.Default
    private Duration transitTimeC = Duration.ofMillis(11 * 1000);
    @Builder.Default
    private Duration maxSlugDuration = Duration.ofMillis(30 * 1000);
    @Builder.Default
    private SortChannel sortChannel = SortChannel.BOTH;
    @Builder.Default
    private boolean enableSingleWellPerRow = false;
}
