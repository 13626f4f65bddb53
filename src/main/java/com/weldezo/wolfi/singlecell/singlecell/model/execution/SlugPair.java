package com.weldezo.wolfi.singlecell.singlecell.model.execution;

import com.weldezo.cyto.server.common.SortChannel;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.Temporal;
import java.util.Optional;

import lombok.NonNull;

/**
 * Bundle of A and C wells representing one set of sorted cells allows for keeping track of the sort times on both
 * wells
 */
public class SlugPair {

    private final Slug slugC;
    private final Slug slugA;

    private final SortChannel firstSortChannel;

    /**
     * Offset of the second slug's start from the first; null until start() runs.
     */
    private Duration transitDelta;

    public SlugPair(@NonNull Slug slugA,
                    @NonNull Slug slugC,
                    SortChannel firstSortChannel) {
        this.slugA = slugA;
        this.slugC = slugC;
        this.firstSortChannel = firstSortChannel;
    }

    /**
     * The first channel's slug starts at startTime and the other at startTime plus the delta. E.g.
     * start 10:00:00 with delta 2s starts the second slug at 10:00:02.
     */
    public void start(Instant startTime, Duration slugStartDelta) {
        this.transitDelta = slugStartDelta;
        if (firstSortChannel == SortChannel.A) {
            slugA.startSlug(startTime);
            slugC.startSlug(startTime.plus(slugStartDelta));
        } else {
            slugC.startSlug(startTime);
            slugA.startSlug(startTime.plus(slugStartDelta));
        }
    }

    /**
     * Completes both slugs; the first slug gets the same duration as the second one.
     * @param secondSlugEndTime end time of the second slug in the sequence
     */
    public void finish(Instant secondSlugEndTime) {

        Slug firstSlug;
        Slug secondSlug;
        if (this.firstSortChannel == SortChannel.A) {
            firstSlug = this.slugA;
            secondSlug = this.slugC;
        } else {
            firstSlug = this.slugC;
            secondSlug = this.slugA;
        }

        // start() must have run, since the duration read next needs both start and end times.
        secondSlug.completeSlug(secondSlugEndTime);

        // E.g. second slug 10:00:02 to 10:00:32 is 30s, so a first slug started at 10:00:00 ends
        // at 10:00:30.
        Duration secondSlugDuration = secondSlug.getSlugDuration();

        // Give the first slug the same duration as the second slug in the sequence
        Instant firstSlugEndTime = firstSlug.getSlugStartTime().plus(secondSlugDuration);

        firstSlug.completeSlug(firstSlugEndTime);
    }

    /**
     * Both slugs get the same plated timestamp.
     */
    public void plated() {
        Instant now = Instant.now();
        this.slugA.setPlatedTime(now);
        this.slugC.setPlatedTime(now);
    }

    /**
     * True only after finish(), which completes both slugs.
     */
    public boolean hasFinished() {
        return slugC.hasFinished() && slugA.hasFinished();
    }

    /**
     * The pair's start and end times are those of the first slug; they are null before start() or
     * finish().
     */
    public Instant getEndTime() {
        if (firstSortChannel == SortChannel.A) {
            return slugA.getSlugEndTime();
        } else {
            return slugC.getSlugEndTime();
        }
    }

    public Temporal getStartTime() {
        if (firstSortChannel == SortChannel.A) {
            return slugA.getSlugStartTime();
        }

        return slugC.getSlugStartTime();
    }

    public Slug getSlugC() {
        return slugC;
    }

    public Slug getSlugA() {
        return slugA;
    }

    /**
     * A is checked before C whatever firstSortChannel is.
     */
    public Optional<Slug> findFirstSlugWithEvents() {

        if (!getSlugA().getSortEvents().isEmpty()) {
            return Optional.of(slugA);
        } else if (!getSlugC().getSortEvents().isEmpty()) {
            return Optional.of(slugC);
        }

        return Optional.empty();
    }

    public SortChannel getFirstSortChannel() {
        return firstSortChannel;
    }

    public Duration getTransitDelta() {
        return transitDelta;
    }
}
