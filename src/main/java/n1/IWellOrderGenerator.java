/*
 * Returns a plate's wells in the order a run should visit them.
 */
package n1;

import java.util.ArrayList;

public interface IWellOrderGenerator {
    ArrayList<Well> getWellsWithSettingsInRunOrder(Plate plate);
}
