/*
 * Records the progress of sorting cells into one well on one sort channel. The caller marks the
 * slug's start and end with instants it supplies, while the sort's start and end are taken from
 * the current clock. Each sort event is appended as it arrives. Each duration is derived from its
 * pair of timestamps, so both must be set before that duration is read.
 */
package com.weldezo.wolfi.singlecell.singlecell.model.execution;

import com.weldezo.cyto.server.common.SortChannel;
import com.weldezo.wolfi.singlecell.daq.DAQSortEvent;
import com.weldezo.wolfi.singlecell.singlecell.model.config.plates.Well;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Getter
public class Slug {

    private static final Logger log = LogManager.getLogger(Slug.class);

    private final SortChannel sortChannel;

    private final Well well;

    /**
     * Holds one entry per added sort event; getActualCellCount reports its size.
     */
    private final List<DAQSortEvent> sortEvents;

    private final int targetCellCount;

    /**
     * Slug times come from the caller, so a pair can place a slug's start offset from another's.
     */
    @Setter(AccessLevel.NONE) private Instant slugStartTime;
    @Setter(AccessLevel.NONE) private Instant slugEndTime;
    @Setter(AccessLevel.NONE) private Instant sortStartTime;
    @Setter(AccessLevel.NONE) private Instant sortEndTime;

    @Setter
    private Instant platedTime;

    public Slug(@NonNull SortChannel sortChannel,
                @NonNull Well well,
                int cellsPerWell) {
        this.sortChannel = sortChannel;
        this.well = well;
        this.sortEvents = new ArrayList<>();
        this.targetCellCount = cellsPerWell;
    }

    public void startSlug(Instant startTime) {
        this.slugStartTime = startTime;
    }

    public void completeSlug(Instant endTime) {
        this.slugEndTime = endTime;
    }

    public void startSort() {
        this.sortStartTime = Instant.now();
    }

    public void completeSort() {
        this.sortEndTime = Instant.now();
    }

    /**
     * Duration.between throws NullPointerException unless startSort and completeSort have both
     * run.
     */
    public Duration getSortDuration() {
        return Duration.between(sortStartTime, sortEndTime);
    }

    public Duration getSlugDuration() {
        return Duration.between(slugStartTime, slugEndTime);
    }

    public void addSortEvent(DAQSortEvent sortEvent) {
        sortEvents.add(sortEvent);
    }

    /**
     * This is true only once completeSlug has been given a non-null end time.
     */
    public boolean hasFinished() {
        return slugEndTime != null;
    }

    /**
     * Counts every added event, duplicates included, with no check against targetCellCount.
     */
    public long getActualCellCount() {
        return sortEvents.size();
    }
}
