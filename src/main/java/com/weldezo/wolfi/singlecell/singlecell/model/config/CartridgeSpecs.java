/*
 * Lombok @Data bean holding a cartridge identifier plus junction distances, tubing lengths and
 * tubing diameters whose names mark millimetres.
 */
package com.weldezo.wolfi.singlecell.singlecell.model.config;

import lombok.Data;

@Data
public class CartridgeSpecs {
    private String cartridgeId;
    private double junctionToAPortMM;
    private double junctionToCPortMM;
    private double tubingLengthAPortToTipMM;
    private double tubingLengthCPortToTipMM;
    private double tubingDiameterAMM;
    private double tubingDiameterMM;
}
