/*
 * Holds the state of one sort run: slug pairs are started and queued, finished, dequeued for
 * plating, then kept in a plated list that the queries and the report read. startNextSlugPair
 * makes a pair current and enqueues it, slugPairFinished closes it, and getNextSlugToPlate and
 * slugPairPlated carry it through plating. The sort channel given to the constructor fixes which
 * slug of each pair counts as first.
 */
package com.weldezo.wolfi.singlecell.singlecell.model.execution;

import com.weldezo.cyto.server.common.SortChannel;
import com.weldezo.wolfi.singlecell.daq.DAQMeasurement;
import com.weldezo.wolfi.singlecell.daq.DAQSortEvent;
import com.weldezo.wolfi.singlecell.daq.OSVEvent;
import com.weldezo.wolfi.singlecell.singlecell.model.SingleCellException;
import com.weldezo.wolfi.singlecell.singlecell.model.config.plates.Plate;
import com.weldezo.wolfi.singlecell.singlecell.model.config.plates.Well;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

public class RunData {

    /**
     * A value of A makes slug A the first of each pair, and any other value makes slug C first.
     */
    private final SortChannel firstSortChannel;

    @Setter @Getter
    private Plate plate;

    /**
     * Atomic, so a cancelRun made on one thread is seen by isCanceled on another.
     */
    private AtomicBoolean isCanceled = new AtomicBoolean(false);

    private Instant startTime;

    private Instant endTime;

    /**
     * Only startNextSlugPair assigns this, and never to null, so once a pair has started there is
     * always a current pair.
     */
    private SlugPair currentSlugPair;

    /**
     * Pairs are added at the tail when they start, not when they finish, and are taken from the
     * head by getNextSlugToPlate.
     */
    private final LinkedBlockingDeque<SlugPair> slugPairsPendingPlating = new LinkedBlockingDeque<>();

    @Getter
    private final List<SlugPair> slugPairsPlated = new ArrayList<>();

    @Getter
    private final List<OSVEvent> osvEvents = new ArrayList<>();

    /**
     * Gets one entry per slugPairFinished call: the first slug's span from start to end, never the
     * second slug's.
     */
    private final List<Duration> slugDurations = new ArrayList<>();

    private Slug activeSlug;

    public RunData(SortChannel firstSortChannel) {
        this.firstSortChannel = firstSortChannel;
    }

    public Optional<SlugPair> getCurrentSlugPair() {
        return currentSlugPair != null ? Optional.of(currentSlugPair) : Optional.empty();
    }

    public boolean hasSlugPairsPendingPlating() {
        return !slugPairsPendingPlating.isEmpty();
    }

    public void stoppedByUser() {

    }

    public void runHasFinished() {
        endTime = Instant.now();
        setActiveSlug(null);
    }

    public void startDataCollection() {
        startTime = Instant.now();
    }

    /**
     * Returns the first slug of the new pair; with no current pair the start time is
     * Instant.now(), and secondSlugStartDelta is passed through to SlugPair.start.
     */
    public Slug startNextSlugPair(@NonNull SlugPair slugPair, @NonNull Duration secondSlugStartDelta) {
        // the next pair starts when the first slug of the current pair ends
        Instant nextPairStartTime = getCurrentSlugPair().isPresent() ? getFirstSlugInActivePair().getSlugEndTime() : Instant.now();

        // Assigned only after the start time is read, because getFirstSlugInActivePair reads
        // currentSlugPair and would otherwise see the new pair.
        currentSlugPair = slugPair;

        slugPair.start(nextPairStartTime, secondSlugStartDelta);

        // Queued at start, so getNextSlugToPlate may hand out a pair whose slugPairFinished has
        // not run yet.
        slugPairsPendingPlating.add(slugPair);

        return getFirstSlugInActivePair();
    }

    public void slugPairFinished(@NonNull Instant secondSlugEndTime) throws SingleCellException {
        SlugPair slugPair = getCurrentSlugPair()
                .orElseThrow(() -> new SingleCellException("No active slug pair"));

        slugPair.finish(secondSlugEndTime);

        // For example, a first slug that starts at t=0 ms and ends at t=3000 ms adds PT3S; abs()
        // keeps the entry positive even if the end comes before the start.
        slugDurations.add(Duration.between(getFirstSlugInActivePair().getSlugStartTime(), getFirstSlugInActivePair().getSlugEndTime()).abs());
    }

    /**
     * Removes and returns the oldest queued pair, or empty when none are waiting.
     */
    public Optional<SlugPair> getNextSlugToPlate() {
        if (slugPairsPendingPlating.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(slugPairsPendingPlating.pollFirst());
    }

    /**
     * The order of this list drives getPlatedSlugs, the maximum row and column, and the printed
     * report.
     */
    public void slugPairPlated(SlugPair slugPair) {
        slugPairsPlated.add(slugPair);
        slugPair.plated();
    }

    /**
     * Only looks at the last 10 slug pairs
     */
    public Duration calcAverageSlugPairDuration() {
        if (slugDurations.isEmpty()) {
            return Duration.ZERO;
        }

        // With 12 entries, the first 2 are skipped; entries of 2000 and 2501 ms average 2250.5,
        // which longValue truncates to 2250 ms.
        Double averageMs = slugDurations.stream()
                .skip(Math.max(0, slugDurations.size() - 10))
                .collect(Collectors.averagingDouble(Duration::toMillis));


        return Duration.ofMillis(averageMs.longValue());
    }

    /**
     * Looks at slug A wells only, and returns 0 when nothing has been plated.
     */
    public int calcMaxRowPlated() {
        return slugPairsPlated.stream()
                .mapToInt(slugPair -> slugPair.getSlugA().getWell().getRow())
                .max()
                .orElse(0);
    }

    /**
     * Looks at slug C wells only, and returns 0 when nothing has been plated.
     */
    public int calcMaxColPlated() {
        return slugPairsPlated.stream()
                .mapToInt(slugPair -> slugPair.getSlugC().getWell().getCol())
                .max()
                .orElse(0);
    }

    /**
     * Builds a new list with slug A and then slug C of each plated pair, in plating order.
     */
    public List<Slug> getPlatedSlugs() {
        return slugPairsPlated.stream()
                .flatMap(slugPair -> Arrays.asList(slugPair.getSlugA(), slugPair.getSlugC()).stream())
                .collect(Collectors.toList());
    }

    /**
     * Uses only the first sort event of the first slug with events, in the earliest plated pair
     * that has one; throws NoSuchElementException when no plated pair has such a slug.
     */
    public List<String> getMeasurementNames() {
        return slugPairsPlated.stream()
                .filter(slugPair -> slugPair.findFirstSlugWithEvents().isPresent())
                .findFirst()
                .orElseThrow(NoSuchElementException::new)
                .findFirstSlugWithEvents()
                .get()
                .getSortEvents()
                .stream()
                .findFirst()
                .get()
                .getMeasurements()
                .stream()
                .map(DAQMeasurement::getName)
                .collect(Collectors.toList());
    }

    /**
     * Uses the same lookup, and fails in the same cases, as getMeasurementNames, but maps each
     * measurement to its custom name.
     */
    public List<String> getCustomMeasurementNames() {
        return slugPairsPlated.stream()
                .filter(slugPair -> slugPair.findFirstSlugWithEvents().isPresent())
                .findFirst()
                .orElseThrow(NoSuchElementException::new)
                .findFirstSlugWithEvents()
                .get()
                .getSortEvents()
                .stream()
                .findFirst()
                .get()
                .getMeasurements()
                .stream()
                .map(DAQMeasurement::getCustomName)
                .collect(Collectors.toList());
    }

    /**
     * Searches plated slugs only, in getPlatedSlugs order, so if two slugs share a well the
     * earlier pair wins and slug A beats slug C; throws SingleCellException when nothing matches.
     */
    public Slug findSlugByWell(Well well) throws SingleCellException {
        return getPlatedSlugs().stream()
                .filter(slug -> slug.getWell().equals(well))
                .findFirst()
                .orElseThrow(() -> new SingleCellException("No slug found for well " + well));
    }

    public Slug findSlugByWell(int row, int col) throws SingleCellException {
        return getPlatedSlugs().stream()
                .filter(slug -> slug.getWell().getRow() == row && slug.getWell().getCol() == col)
                .findFirst()
                .orElseThrow(() -> new SingleCellException("No slug found for row " + row + ", col " + col));
    }

    public void printRunData() {
        System.out.println("--------------------------");
        System.out.println(generatePrintableRunData());
        System.out.println("--------------------------");
    }

    /**
     * Start, end and plated times are converted with toString, so a null one throws
     * NullPointerException, while a null sort start time or duration prints as null.
     */
    public String generatePrintableRunData() {
        StringBuilder sb = new StringBuilder();
        slugPairsPlated.stream().forEach(slugPair -> {
            Slug slugA = slugPair.getSlugA();
            Slug slugC = slugPair.getSlugC();
            sb.append("Slug A Well: " + slugA.getWell().toString() + "\n")
                    .append("   Slug A Start Time: " + slugPair.getSlugA().getSlugStartTime().toString() + "\n")
                    .append("   Slug A Sort Start Time: " + slugA.getSortStartTime() + "\n")
                    .append("   Slug A Duration: " + slugA.getSlugDuration() + "\n")
                    .append("   Slug A Cell Count: " + slugA.getActualCellCount() + "\n")
                    .append("   Slug A End Time: " + slugPair.getSlugA().getSlugEndTime().toString() + "\n")
                    .append("   Slug A Plated Time: " + slugPair.getSlugA().getPlatedTime().toString() + "\n")

                    .append("Slug C Well: " + slugC.getWell().toString() + "\n")
                    .append("   Slug C Start Time: " + slugPair.getSlugC().getSlugStartTime().toString() + "\n")
                    .append("   Slug C Sort Start Time: " + slugC.getSortStartTime() + "\n")
                    .append("   Slug C Duration: " + slugC.getSlugDuration() + "\n")
                    .append("   Slug C Cell Count: " + slugC.getActualCellCount() + "\n")
                    .append("   Slug C End Time: " + slugPair.getSlugC().getSlugEndTime().toString() + "\n")
                    .append("   Slug C Plated Time: " + slugPair.getSlugC().getPlatedTime().toString() + "\n");

            sb.append("\n-------------------------- \n");
        });
        return sb.toString();
    }

    public void setActiveSlug(Slug slug) {
        this.activeSlug = slug;
    }

    public Optional<Slug> getActiveSlug() {
        return activeSlug != null ? Optional.of(activeSlug) : Optional.empty();
    }

    /**
     * Throws RuntimeException, not SingleCellException, when no pair has started; channel A picks
     * slug A, and any other channel picks slug C.
     */
    public Slug getFirstSlugInActivePair() {
        SlugPair slugPair = getCurrentSlugPair().orElseThrow(() -> new RuntimeException("No active slug pair"));
        return firstSortChannel == SortChannel.A ? slugPair.getSlugA() : slugPair.getSlugC();
    }

    public Slug getSecondSlugInActivePair() {
        SlugPair slugPair = getCurrentSlugPair().orElseThrow(() -> new RuntimeException("No active slug pair"));
        return firstSortChannel == SortChannel.A ? slugPair.getSlugC() : slugPair.getSlugA();
    }

    public void cancelRun() {
        isCanceled.set(true);
    }

    public boolean isCanceled() {
        return isCanceled.get();
    }

    /**
     * Routes by the event's own channel and ignores firstSortChannel: A goes to slug A of the
     * current pair, and any other channel goes to slug C.
     */
    public Slug addSortEvent(DAQSortEvent sortEvent) throws SingleCellException {
        SlugPair activeSlugPair = getCurrentSlugPair()
                .orElseThrow(() -> new SingleCellException("No active slug pair to add sort event to"));

        Slug eventSlug = sortEvent.getSortChannel() == SortChannel.A ? activeSlugPair.getSlugA() : activeSlugPair.getSlugC();

        eventSlug.addSortEvent(sortEvent);

        return eventSlug;
    }

    public void addOSVEvent(OSVEvent event) {
        osvEvents.add(event);
    }

    public SortChannel getFirstSortChannel() {
        return firstSortChannel;
    }
}
