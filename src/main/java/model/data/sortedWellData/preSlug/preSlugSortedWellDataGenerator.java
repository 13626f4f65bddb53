/*
 * Declares an empty class with no fields or methods and no behavior.
 */
package model.data.sortedWellData.preSlug;

public class preSlugSortedWellDataGenerator {
}
