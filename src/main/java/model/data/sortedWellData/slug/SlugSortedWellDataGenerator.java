/*
 * Turns the run's plated slugs into a SortedWellData whose slug entries follow well index order.
 * generateSortedWellData skips slugs with no sort events and wraps each remaining slug's well
 * label, sort events and duration in a SlugWellData. It keys each one by the plate's well index in
 * a TreeMap, then hands the map's values, in ascending key order, to the builder.
 */
package model.data.sortedWellData.slug;

import com.weldezo.wolfi.singlecell.daq.DAQSortEvent;
import com.weldezo.wolfi.singlecell.singlecell.model.config.plates.Plate;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.RunData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import model.data.sortedWellData.SortedWellData;
import model.data.sortedWellData.SortedWellDataGenerator;

public class SlugSortedWellDataGenerator implements SortedWellDataGenerator {
    private final RunData runData;

    public SlugSortedWellDataGenerator(RunData runData) {
        this.runData = runData;
    }

    @Override
    public SortedWellData generateSortedWellData() {
        //TreeMap to keep the well data in order..
        TreeMap<Integer, SlugWellData> slugWellDataTreeMap = new TreeMap<>();

        runData.getPlatedSlugs().forEach(slug -> {
            // A slug that recorded no sort events produces no entry at all.
            if (slug.getSortEvents().isEmpty()) return;

            String wellLabel = Plate.getWellLabel(slug.getWell().getRow(), slug.getWell().getCol());
           SlugWellData data = new SlugWellData(wellLabel, slug.getSortEvents(), slug.getSlugDuration());

           // Two slugs that map to the same well index overwrite each other, so the later one in
           // getPlatedSlugs order wins.
           slugWellDataTreeMap.put(Plate.getWellIndex(slug.getWell().getRow(), slug.getWell().getCol(), runData.getPlate().getWellCount()),data );
        });

        return SortedWellData.builder().slugWellData(new ArrayList<>(slugWellDataTreeMap.values())).build();

    }

    /**
     * A non-static inner class, so each instance keeps a reference to its enclosing generator; the
     * constructor stores the event list it is given without copying it.
     */
    public class SlugWellData {
        private final String wellLabel;
        private final List<DAQSortEvent> sortEvents;
        private final Duration slugDuration;



        public SlugWellData(String wellLabel, List<DAQSortEvent> sortEvents, Duration slugDuration) {
            this.wellLabel = wellLabel;
            this.sortEvents = sortEvents;
            this.slugDuration = slugDuration;
        }

        public String getWellLabel() {
            return wellLabel;
        }

        public List<DAQSortEvent> getSortEvents() {
            return sortEvents;
        }

        public Duration getSlugDuration() {
            return slugDuration;
        }
    }

}
