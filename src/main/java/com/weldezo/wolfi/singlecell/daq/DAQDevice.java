package com.weldezo.wolfi.singlecell.daq;

import com.weldezo.cyto.server.common.SortChannel;
import com.weldezo.cyto.server.common.exception.AbstractException;
import com.weldezo.verlo.comm.model.proto.Event;
import com.weldezo.verlo.server.device.framework.TaskObserver;
import com.weldezo.verlo.server.device.framework.model.ConnectableDevice;

import java.util.Iterator;
import java.util.ServiceLoader;

public interface DAQDevice extends ConnectableDevice {
    /**
     * Shared identifier constant for every DAQDevice implementation.
     */
    String DEVICE_ID = "DAQ";

    /**
     * Each call creates a new ServiceLoader for DAQDevice; providers are instantiated lazily as
     * the returned iterator advances, and passing true clears that loader's provider cache first.
     */
    static Iterator providers(boolean refresh) {
        ServiceLoader sl = ServiceLoader.load(DAQDevice.class);
        if (refresh) {
            sl.reload();
        }
        return sl.iterator();
    }

    /**
     * Registered listeners receive DAQSortEvent objects through SortEventListener.onSort.
     */
    void addSortEventListener(SortEventListener sortEventListener);

    void removeSortEventListener(SortEventListener sortEventListener);

    /**
     * Registered listeners receive OSVEvent objects through OSVEventListener.onOSVEvent.
     */
    void addOSVEventListener(OSVEventListener osvEventListener);

    void removeOSVEventListener(OSVEventListener osvEventListener);

    /**
     * This method tells the DAQ to start acquiring Events from the underlying hardware.
     * @throws AbstractException
     */
    void startEventAcquisition(TaskObserver<Event> notificationEventTaskObserver, EventAcquisitionSettings eventAcquisitionSettings) throws AbstractException;

    /**
     * This method tells the DAQ to start acquiring Events from the underlying hardware while sorting.
     * @throws AbstractException
     */

    void startSortAcquisition(TaskObserver<Event> notificationEventTaskObserver, EventAcquisitionSettings eventAcquisitionSettings) throws AbstractException;

    /**
     * Ends acquisition started by either startEventAcquisition or startSortAcquisition.
     */
    void stopAcquisition() throws AbstractException;

    boolean isStreaming();

    long lastEventId();

    void resetCounts();

    long getEventCount(SortChannel sortChannel);

    /**
     * The DAQ device will receive commands for sorting and must be able to interface with polling a command status
     * It is up to the underlying implementation to deliver the correct command status
     *
     * @return the most recent cell acknowledge command status for the DAQ device
     */
    boolean pollCommandStatus();

    /**
     * The DAQ device will receive commands for sorting and must be able to send a single cell sort command
     *
     * @param cellsToSort      it is up to the underlying implementation to send the correct number of cells to sort
     * @param nextSortQuadrant the quadrant to sort desired cells to
     */
    void sendSingleCellCmd(int cellsToSort, SortChannel nextSortQuadrant);

    void enableSingleCellMode();

    void disableCellSorting();
}
