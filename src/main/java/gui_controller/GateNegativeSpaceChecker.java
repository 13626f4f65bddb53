package gui_controller;

import data.structure.GateReferenceModel;

import java.util.List;

import model.data.NanoGate;

/**
 * Used to check if any of the Gate data in the list is in a negative data space (<= 2(x/y)).
 */
public class GateNegativeSpaceChecker {

    /**
     * Returns true at the first gate or parent with a coordinate of 2 or less. An empty list gives
     * false.
     */
    public boolean checkIfContainsNegativeData(final GateReferenceModel gateReferenceModel, final List<NanoGate> gates) {

        // Check every gate together with its parent gates.
        for (int i = 0; i < gates.size(); i++) {

            List<NanoGate> gateAndParentGates = gateReferenceModel.findGate(gates.get(i));

            for (int j = 0; j < gateAndParentGates.size(); j++) {
                // Horizontal gates are checked by their two 1D ends. Every other type is checked
                // by the polygon's minimum x and y.
                if (gateAndParentGates.get(j).getGateType() == NanoGate.GateType.HORIZONTAL) {
                    if (gateAndParentGates.get(j).leftEnd1d <= 2 ||
                            gateAndParentGates.get(j).rightEnd1d <=2) {
                        return true;
                    }
                } else {
                    if (gateAndParentGates.get(j).polygon.minx <=2  ||
                            gateAndParentGates.get(j).polygon.miny <= 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
