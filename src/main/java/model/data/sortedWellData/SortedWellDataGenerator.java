package model.data.sortedWellData;

/**
 * Each implementation supplies the SortedWellData that toString serialises.
 */
public interface SortedWellDataGenerator {

    /**
     * Generates the sorted well data.
     * @return the generated SortedWellData
     */
    SortedWellData generateSortedWellData();

}
