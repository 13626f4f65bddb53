/*
 * Describes one sort outcome: a command id, a cell id, the channel the cell went to, and its
 * measurements. The builder gathers measurements either one at a time or in bulk. build() gives
 * each event its own read-only list, so later changes to the builder never reach events already
 * built, and one builder can go on to build more events.
 */
package com.weldezo.wolfi.singlecell.daq;

import com.weldezo.cyto.server.common.SortChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A barebones sort Event
 */
public class DAQSortEvent {
    private String commandId;
    private long cellId;
    private SortChannel sortChannel;
    /**
     * When the event comes from the builder, this is one of the read-only lists made in build()
     * and never the builder's own list.
     */
    private List<DAQMeasurement> measurements;

    DAQSortEvent(String commandId, long cellId, SortChannel sortChannel, List<DAQMeasurement> measurements) {
        this.commandId = commandId;
        this.cellId = cellId;
        this.sortChannel = sortChannel;
        this.measurements = measurements;
    }

    public static DAQSortEventBuilder builder() {
        return new DAQSortEventBuilder();
    }

    public String getCommandId() {
        return commandId;
    }

    public long getCellId() {
        return cellId;
    }

    public SortChannel getSortChannel() {
        return sortChannel;
    }

    public List<DAQMeasurement> getMeasurements() {
        return measurements;
    }

    public static class DAQSortEventBuilder {
        private String commandId;
        private long cellId;
        private SortChannel sortChannel;
        private ArrayList<DAQMeasurement> measurements;

        DAQSortEventBuilder() {
        }

        public DAQSortEventBuilder commandId(String commandId) {
            this.commandId = commandId;
            return this;
        }

        public DAQSortEventBuilder cellId(long cellId) {
            this.cellId = cellId;
            return this;
        }

        public DAQSortEventBuilder sortChannel(SortChannel sortChannel) {
            this.sortChannel = sortChannel;
            return this;
        }

        public DAQSortEventBuilder measurement(DAQMeasurement measurement) {
            // The list is created lazily, so a builder with no measurements keeps it null until
            // build() turns that into an empty list.
            if (this.measurements == null) {
                this.measurements = new ArrayList();
            }

            this.measurements.add(measurement);// capacity grows if needed
            return this;
        }

        public DAQSortEventBuilder measurements(Collection<? extends DAQMeasurement> measurements) {
            if (measurements == null) {
                // A null collection is rejected outright, while measurement() accepts a null
                // element and adds it.
                throw new NullPointerException("measurements cannot be null");
            } else {
                if (this.measurements == null) {
                    this.measurements = new ArrayList();
                }

                this.measurements.addAll(measurements);
                return this;
            }
        }

        public DAQSortEventBuilder clearMeasurements() {
            if (this.measurements != null) {
                // A list that is still null stays null. Events already built are unaffected, since
                // none of them shares this list.
                this.measurements.clear();//this keeps capacity
            }

            return this;
        }

        public DAQSortEvent build() {
            List measurements;
            // A null list counts as size 0. For example, after two measurement() calls the size is
            // 2, so the default branch copies both into a new unmodifiable list; after one call, a
            // singleton list of that element is used instead.
            switch (this.measurements == null ? 0 : this.measurements.size()) {
                case 0:
                    measurements = Collections.emptyList();
                    break;
                case 1:
                    measurements = Collections.singletonList(this.measurements.get(0));
                    break;
                default:
                    measurements = Collections.unmodifiableList(new ArrayList(this.measurements));//copy if we have more than one

            }

            return new DAQSortEvent(commandId, cellId, sortChannel, measurements);
        }

        public String toString() {
            return "DAQSortEvent.DAQSortEventBuilder(commandId=" + this.commandId + ", cellId=" + this.cellId + ", sortChannel=" + this.sortChannel + ", measurements=" + this.measurements + ")";
        }
    }
}
