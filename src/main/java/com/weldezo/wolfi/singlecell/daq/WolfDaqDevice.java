/*
 * Implements the DAQ device contract by forwarding listener management, count resets, single-cell
 * sort commands and single-cell mode switching to one WolfHardwareController. The controller is
 * fixed at construction and kept for the object's lifetime. Event counts and command status are
 * read from the controller's run data on each call.
 */
package com.weldezo.wolfi.singlecell.daq;

import com.weldezo.cyto.server.common.SortChannel;
import com.weldezo.cyto.server.common.exception.AbstractException;
import com.weldezo.cyto.server.common.exception.ErrorContext;
import com.weldezo.verlo.comm.model.proto.Event;
import com.weldezo.verlo.server.device.framework.TaskObserver;
import com.weldezo.wolfi.singlecell.daq.wolf.WolfHardwareController;

import java.util.List;

import lombok.NonNull;

public abstract class WolfDaqDevice implements DAQDevice {
    private final WolfHardwareController wolfHardwareController;

    public WolfDaqDevice(@NonNull WolfHardwareController wolfHardwareController) {
        // Rejecting null here lets every forwarding method below use the controller without its
        // own null check.
        if (wolfHardwareController == null) {
            throw new NullPointerException("wolfHardwareController is marked non-null but is null");
        }
        this.wolfHardwareController = wolfHardwareController;
    }

    @Override
    public String getDeviceId() {
        return null;
    }

    @Override
    public void addSortEventListener(SortEventListener sortEventListener) {
        // A null listener is handed to the controller unchecked; only removal rejects null at this
        // level.
        wolfHardwareController.addSortEventListener(sortEventListener);
    }

    @Override
    public void removeSortEventListener(@NonNull SortEventListener sortEventListener) {
        if (sortEventListener == null) {
            throw new NullPointerException("listener is marked non-null but is null");
        }
        wolfHardwareController.removeSortEventListener(sortEventListener);
    }

    /**
     * This method is not part of DAQDevice and returns the controller's result directly.
     */
    public List<SortEventListener> getSortEventListeners() {
        return wolfHardwareController.getSortEventListeners();
    }

    @Override
    public void addOSVEventListener(OSVEventListener osvEventListener) {
        wolfHardwareController.addOSVEventListener(osvEventListener);
    }

    @Override
    public void removeOSVEventListener(OSVEventListener osvEventListener) {
        wolfHardwareController.removeOSVEventListener(osvEventListener);
    }

    @Override
    public void startInit() throws AbstractException {

    }

    @Override
    public ErrorContext createTaskContext() {
        return null;
    }

    @Override
    public void startEventAcquisition(TaskObserver<Event> notificationEventTaskObserver, EventAcquisitionSettings eventAcquisitionSettings) throws AbstractException {

    }

    @Override
    public void startSortAcquisition(TaskObserver<Event> notificationEventTaskObserver, EventAcquisitionSettings eventAcquisitionSettings) throws AbstractException {

    }

    @Override
    public void stopAcquisition() throws AbstractException {
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public long lastEventId() {
        return 0;
    }

    @Override
    public void resetCounts() {
        wolfHardwareController.resetCounts();
    }

    @Override
    public long getEventCount(SortChannel sortChannel) {
        // Only channels A and C read a trigger count from the controller's run data, and any other
        // channel returns 0. For example, an A trigger count of 12 returns 12 for SortChannel.A. A
        // null channel makes the switch throw NullPointerException.
        switch (sortChannel) {
            case A:
                return wolfHardwareController.getRunDataHousing().getATriggerCount();
            case C:
                return wolfHardwareController.getRunDataHousing().getCTriggerCount();
            default:
                return 0;
        }
    }

    @Override
    public boolean pollCommandStatus() {
        // The run data is queried on every call with nothing cached here, so callers poll by
        // calling repeatedly.
        return wolfHardwareController.getRunDataHousing().getSingleCellCmdStatus();
    }

    @Override
    public void sendSingleCellCmd(int cellsToSort, SortChannel nextSortQuadrant) {
        // The count is narrowed to short, so values above 32767 wrap. For example, 40000 becomes
        // -25536, since only the low 16 bits reach the controller.
        wolfHardwareController.sendSingleCellCmd((short) cellsToSort, nextSortQuadrant);
    }

    @Override
    public void enableSingleCellMode() {
        wolfHardwareController.initSingleCellMode();
    }

    @Override
    public void disableCellSorting() {
        // Disabling cell sorting here means calling the controller's single-cell disable.
        wolfHardwareController.disableSingleCellMode();
    }

}
