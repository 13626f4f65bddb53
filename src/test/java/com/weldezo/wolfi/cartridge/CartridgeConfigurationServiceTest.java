/*
 * Looks up cartridge configurations in the CartridgeConfigurationService singleton by material
 * code, version and config version. It checks values of one known cartridge and that an unknown
 * config version or material code gives an empty Optional.
 */
package com.weldezo.wolfi.cartridge;

import org.junit.jupiter.api.Test;

import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CartridgeConfigurationServiceTest {

    @Test
    void findsTheConfigurationOfACartridgeAndNoneForAnUnknownOne() {
        CartridgeConfigurationService service = CartridgeConfigurationService.getInstance();

        // COC bulk (material code 04), version 00, config version 1: its own hold times, pumps from the default
        CartridgeConfigurationDto coc = service.getCartridgeConfiguration("04", "00", "1").orElseThrow();
        HoldTimeDto holdC = coc.getPztCHoldTimes().stream()
                .filter(h -> h.getInstrumentType() == InstrumentType.WOLF_G1).findFirst().orElseThrow();
        assertEquals(Duration.ofNanos(700_000), holdC.getTime());
        assertEquals(24f, coc.getSamplePump().getAnalysisFlowRate());

        // Same cartridge and version but config version 2: no entry is expected.
        assertTrue(service.getCartridgeConfiguration("04", "00", "2").isEmpty());
        assertTrue(service.getCartridgeConfiguration("09", "00", "1").isEmpty());
    }
}
