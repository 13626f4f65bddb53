/*
 * Provides a lazily created single instance whose transit-time method takes a cartridge id plus
 * sample and sheath pump speeds in microlitres per minute. That method is typed to return
 * durations for the A and C channels, and a private method looks up cartridge specs by id.
 */
package com.weldezo.wolfi.singlecell.singlecell.config;

import com.weldezo.wolfi.singlecell.singlecell.model.config.CartridgeSpecs;

import java.time.Duration;

public class CartridgeConfigService {

    private static CartridgeConfigService instance;

    private CartridgeConfigService() {

    }

    public static CartridgeConfigService getInstance() {
        if (instance == null) {
            instance = new CartridgeConfigService();
        }
        return instance;
    }

    public TransitTimes calcTransitTimes(String cartridgeId, double samplePumpSpeedUlPerMin, double sheathPumpSpeedUlPerMin) {

        //  TODO: calc transit time

        return null;
    }

    private CartridgeSpecs getCartridgeType(String cartridgeId) {

        //  TODO get cartridge type

        return null;
    }

    private static class TransitTimes {
        Duration transitTimeA;
        Duration transitTimeC;
    }
}
