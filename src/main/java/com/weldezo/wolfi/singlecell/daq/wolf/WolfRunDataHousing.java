/*
 * Read-only view of run counters: the single-cell command status plus A and C trigger and
 * impedance counts.
 */
package com.weldezo.wolfi.singlecell.daq.wolf;

public interface WolfRunDataHousing
{

    boolean getSingleCellCmdStatus();

    long getATriggerCount();

    long getCTriggerCount();

    long getOSVAImpedanceCount();

    long getOSVCImpedanceCount();

}
