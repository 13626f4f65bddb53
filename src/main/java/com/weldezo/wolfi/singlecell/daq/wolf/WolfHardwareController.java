/*
 * Declares what a DAQ hardware backend must offer: resetting counts, sending a single-cell command
 * for a sort channel, entering and leaving single-cell mode, exposing run counters through
 * WolfRunDataHousing, and registering observers plus sort and OSV event listeners.
 */
package com.weldezo.wolfi.singlecell.daq.wolf;

import com.weldezo.cyto.server.common.SortChannel;
import com.weldezo.wolfi.singlecell.daq.OSVEventListener;
import com.weldezo.wolfi.singlecell.daq.SortEventListener;

import java.util.List;
import java.util.Observer;

public interface WolfHardwareController
{

    void resetCounts();

    void sendSingleCellCmd(short singleCellCmdByte, SortChannel sortChannel);

    WolfRunDataHousing getRunDataHousing();

    void addObserver(Observer observer);

    void addSortEventListener(SortEventListener sortEventListener);

    void removeSortEventListener(SortEventListener sortEventListener);

    void addOSVEventListener(OSVEventListener osvEventListener);

    void removeOSVEventListener(OSVEventListener osvEventListener);

    List<SortEventListener> getSortEventListeners();

    void initSingleCellMode();

    void disableSingleCellMode();
}
