package data.structure;

import java.util.ArrayList;
import java.util.List;

import model.data.NanoGate;

/**
 * One gate of the gate hierarchy with the nodes of its parent gates: the include gates of the plot
 * the gate is drawn on. An event is in the gate only if it is also in every parent.
 */
public class GateReferenceTreeNode {
    private final NanoGate gate;
    private final List<GateReferenceTreeNode> parentNodes = new ArrayList<>();

    public GateReferenceTreeNode(NanoGate gate) {
        this.gate = gate;
    }

    public NanoGate getGate() {
        return gate;
    }

    public List<GateReferenceTreeNode> getParentNodes() {
        return parentNodes;
    }
}
