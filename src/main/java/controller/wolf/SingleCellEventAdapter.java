/*
 * Keeps one shared instance holding a list of sort listeners. For each batch of plotted points,
 * every point whose determination value matches channel A or C becomes a sort event, sent to all
 * listeners in registration order. The determination, cell number and parameters are read through
 * the laser combo of the current WOLF configuration, which is fetched once per batch. With no
 * listeners registered a batch is not examined, so listeners must be added before evaluateEvents
 * is called.
 */
package controller.wolf;

import com.weldezo.cyto.server.common.SortChannel;
import com.weldezo.wolfi.singlecell.daq.DAQMeasurement;
import com.weldezo.wolfi.singlecell.daq.DAQSortEvent;
import com.weldezo.wolfi.singlecell.daq.SortEventListener;

import graphing.ModifiedPoint;

import gui.NanoGUI;

import java.util.ArrayList;
import java.util.List;

import model.data.AbstractLaserComboTypeParameters;
import model.data.ParameterType;

import utilities.Constants;

/**
 * Turns measured events the WOLF sorted (determination 1 = channel A, 6 = channel C) into sort
 * events for the registered listeners.
 */
public class SingleCellEventAdapter {

    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static SingleCellEventAdapter instance = null;

    /**
     * A listener added twice is notified twice per event; each remove call drops one occurrence.
     */
    private final List<SortEventListener> sortEventListeners = new ArrayList<>();

    public static SingleCellEventAdapter getInstance() {
        if (SingleCellEventAdapter.instance == null) {
            SingleCellEventAdapter.instance = new SingleCellEventAdapter();
        }
        return SingleCellEventAdapter.instance;
    }

    public void addEventListener(SortEventListener sortEventListener) {
        sortEventListeners.add(sortEventListener);
    }

    public void removeEventListener(SortEventListener sortEventListener) {
        sortEventListeners.remove(sortEventListener);
    }

    /**
     * Returns the live list, so changes made through it change who is notified.
     */
    public List<SortEventListener> getEventListeners() {
        return sortEventListeners;
    }

    /**
     * Each sort event carries the cell number and every parameter of the event, named by the
     * parameter's original name (custom name as customName).
     */
    public void evaluateEvents(List<ModifiedPoint> points) {
        if (points == null || sortEventListeners.isEmpty()) {
            return;
        }
        // Read once per call, so every point of a batch uses the same determination, cell number
        // and parameter types.
        AbstractLaserComboTypeParameters laserCombo = NanoGUI.mWolfConfig.getWolfLaserCombo();
        for (ModifiedPoint point : points) {
            if (point == null) {
                continue;
            }
            int determination = point.getValue(laserCombo.getDeterminationParameter());
            SortChannel sortChannel;
            if (determination == Constants.DETERMINATION_A_TRIGGER_FLAG) {
                sortChannel = SortChannel.A;
            } else if (determination == Constants.DETERMINATION_C_TRIGGER_FLAG) {
                sortChannel = SortChannel.C;
            } else {
                // Points with any other determination value produce no event.
                continue;
            }
            DAQSortEvent.DAQSortEventBuilder builder = DAQSortEvent.builder()
                    .cellId(point.getValue(laserCombo.getCellNumberParameter()))
                    .sortChannel(sortChannel);
            for (ParameterType parameterType : laserCombo.getParameterTypes()) {
                builder.measurement(DAQMeasurement.builder()
                        .name(parameterType.getOriginalName())
                        .customName(parameterType.toString())
                        .value(point.getValue(parameterType))
                        .build());
            }
            DAQSortEvent sortEvent = builder.build();
            // Every listener receives the same event object. A listener that throws stops the
            // remaining listeners and points, and adding or removing listeners from inside onSort
            // makes ArrayList.forEach throw ConcurrentModificationException.
            sortEventListeners.forEach(listener -> listener.onSort(sortEvent));
        }
    }
}
