/*
 * Tests how GateReferenceModel combines a gate with its parents. A hand-made iterator feeds rows
 * of events to calculateIntersectionGateLogic, and the events it lets through are counted. Each
 * gate is a range on one parameter. Once the child is registered with its parent, an event passes
 * only if it lies in both ranges; after the parent is removed, only the child's own range applies.
 */
package data.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import graphing.ModifiedPoint;
import graphing.ModifiedPointGen2;
import model.data.EventDataIteratorInterface;
import model.data.NanoGate;
import model.data.ParameterHeightAreaProperty;
import model.data.ParameterType;

class GateReferenceModelTest {

    /** Events of an FCS file as FCSFacade's iterator hands them out. */
    private static EventDataIteratorInterface events(int[]... rows) {
        // Each row becomes one event, in order. becomeNext wraps the next row in a
        // ModifiedPointGen2, so getValue and getUnpaddedData answer for the row last advanced to;
        // before the first becomeNext there is no current point.
        Iterator<int[]> it = Arrays.asList(rows).iterator();
        return new EventDataIteratorInterface() {
            private ModifiedPoint current;
            public int[] getUnpaddedData() { return current.ps; }
            public int getValue(ParameterType type) { return current.getValue(type); }
            public boolean hasNext() { return it.hasNext(); }
            public void becomeNext() { current = new ModifiedPointGen2(it.next()); }
            public ModifiedPoint getModifiedPoint() { return current; }
        };
    }

    /** A histogram gate from low to high on one parameter, as drawn on a 1D plot. */
    private static NanoGate range(String name, ParameterType parameter, double low, double high) {
        // The constructor takes only the low bound. The high bound is written afterwards into the
        // polygon's first y point, and the counts below rely on the gate spanning low to high.
        NanoGate gate = new NanoGate(parameter, low, 0, name, null);
        gate.polygon.ypoints[0] = high;
        return gate;
    }

    /**
     * Advances to the end and counts the steps, so the iterator is used up afterwards.
     */
    private static int count(EventDataIteratorInterface it) {
        int n = 0;
        while (it.hasNext()) {
            it.becomeNext();
            n++;
        }
        return n;
    }

    @Test
    void aChildGateHoldsOnlyTheEventsAlsoInItsParents() {
        // The two parameters differ only in their name and in the argument 1 or 2, matching the
        // columns FSC and SSC take in the rows below.
        ParameterType fsc = new ParameterType("FSC-H", 16, 0, null, 0, 16, 1, 0, ParameterHeightAreaProperty.values()[0], 1, null);
        ParameterType ssc = new ParameterType("SSC-H", 16, 0, null, 0, 16, 1, 0, ParameterHeightAreaProperty.values()[0], 2, null);
        NanoGate cells = range("Cells", fsc, 100, 200);
        NanoGate singlets = range("Singlets", ssc, 50, 60);
        GateReferenceModel model = new GateReferenceModel();
        model.updateParents(cells, new NanoGate[0]);
        // Singlets is drawn on a plot that includes Cells
        model.updateParents(singlets, new NanoGate[]{cells});

        // {_, FSC, SSC}: in both, FSC only, SSC only, in both, neither
        List<NanoGate> child = Arrays.asList(singlets);
        // FSC in 100..200 and SSC in 50..60 both hold only for {150, 55} and {101, 59}, so the
        // count is 2.
        assertEquals(2, count(model.calculateIntersectionGateLogic(
                events(new int[]{0, 150, 55}, new int[]{0, 150, 80}, new int[]{0, 300, 55}, new int[]{0, 101, 59}, new int[]{0, 5, 5}), child)));
        // findGate lists the gate itself first, then its parent.
        assertEquals(Arrays.asList(singlets, cells), model.findGate(singlets));

        model.removeGate(cells);
        // With Cells gone, only SSC 50..60 applies: {150, 55}, {300, 55} and {101, 59} pass, so
        // the count is 3.
        assertEquals(3, count(model.calculateIntersectionGateLogic(
                events(new int[]{0, 150, 55}, new int[]{0, 150, 80}, new int[]{0, 300, 55}, new int[]{0, 101, 59}, new int[]{0, 5, 5}), child)));
    }
}
