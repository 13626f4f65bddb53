package gui_controller;

import data.structure.GateReferenceModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.data.NanoGate;

/**
 * Builds the Gate hierarchy string for display for various Gate selection menus.
 */
public class GateHierarchyStringBuilder {

    public static String buildDisplayName(final NanoGate gate, final GateReferenceModel gateReferenceModel) {

        String gateHierarchyString = gate.getName();

        // The first entry is the gate itself and any further entries are its parents. This list is
        // changed in place below, so it must be mutable.
        List<NanoGate> childAndParentGates = gateReferenceModel.findGate(gate);

        if (childAndParentGates.size() > 1) {
            //1. grab all but the first element
            List<NanoGate> parentGates = childAndParentGates.subList(1, childAndParentGates.size());

            //2. copy the parents and remove them from the list
            List<NanoGate> parentCopy = new ArrayList<>(parentGates);
            // subList is a view, so clearing it removes the parents from childAndParentGates
            // itself. For example, [G, P1, P2] becomes [G], and after addAll it becomes [G, P2,
            // P1].
            parentGates.clear();

            //3. reverse their order and add them back
            Collections.reverse(parentCopy);
            childAndParentGates.addAll(parentCopy);
        }

        if (childAndParentGates.size() > 1) {
            gateHierarchyString += " (";
        }

        //4. iterate over parents in the reversed order
        for (int i = 0; i < childAndParentGates.size(); i++) {

            if (!childAndParentGates.get(i).equals(gate)) {//skip the gate itself

                gateHierarchyString += childAndParentGates.get(i).getName();

                // Index 0 is the gate itself and is skipped, so for [G, P2, P1] the result is "G
                // (P2 + P1)".
                if (i >= 1 && i != childAndParentGates.size() - 1) {
                    gateHierarchyString += " + ";//build parent gate hierarchy
                }
            }
        }

        if (childAndParentGates.size() > 1) {
            gateHierarchyString += ")";
        }

        return gateHierarchyString;
    }
}
