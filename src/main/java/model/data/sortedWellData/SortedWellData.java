/*
 * Holds per-well slug data, built through Lombok's builder. toString joins the wells into one
 * line, and each well with events adds its label, cell IDs and slug duration.
 */
package model.data.sortedWellData;

import java.util.List;

import lombok.Builder;
import model.data.sortedWellData.slug.SlugSortedWellDataGenerator;

/**
 * Contains Sorted Well Data.
 */
@Builder
public class SortedWellData {

    List<SlugSortedWellDataGenerator.SlugWellData> slugWellData;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        slugWellData.forEach(slugWellData -> {
            if (slugWellData.getSortEvents().isEmpty()) {
                // Skip this guy if there were no events in it
                return;
            }
            sb.append(slugWellData.getWellLabel());
            slugWellData.getSortEvents().forEach(daqSortEvent -> {
                sb.append(" ").append(daqSortEvent.getCellId());
            });
            // Closes a well as, for example, "A1 7 9 120|", where the duration is in milliseconds.
            sb.append(" ").append(slugWellData.getSlugDuration().toMillis()).append("|");
        });
        // Drops the last "|". The check keeps an empty result, such as when no well has events,
        // from failing.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length()- 1);
        }
        return sb.toString();
    }

}
