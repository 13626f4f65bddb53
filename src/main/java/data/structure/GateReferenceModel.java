package data.structure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.scene.control.TreeItem;
import model.GateGraphicNode;
import model.data.EventDataIteratorInterface;
import model.data.GateAwareDataIterator;
import model.data.NanoGate;

/**
 * The gate hierarchy of a gallery: every gate with its parent gates, the include gates of the plot
 * it is drawn on. A gate's events are those inside the gate and inside all of its ancestors.
 */
public class GateReferenceModel {
    private final List<GateReferenceTreeNode> treeElements = new ArrayList<>();

    public List<GateReferenceTreeNode> getTreeElements() {
        return treeElements;
    }

    /**
     * @return the node of the gate, or null when the gate is not in the hierarchy
     */
    public GateReferenceTreeNode getTreeElement(NanoGate gate) {
        for (GateReferenceTreeNode node : treeElements) {
            if (node.getGate().equals(gate)) {
                return node;
            }
        }
        return null;
    }

    private GateReferenceTreeNode getOrAddTreeElement(NanoGate gate) {
        GateReferenceTreeNode node = getTreeElement(gate);
        if (node == null) {
            node = new GateReferenceTreeNode(gate);
            treeElements.add(node);
        }
        return node;
    }

    /**
     * Adds the gate if it is new and makes the given gates its only parents.
     */
    public void updateParents(NanoGate gate, NanoGate[] parents) {
        GateReferenceTreeNode node = getOrAddTreeElement(gate);
        node.getParentNodes().clear();
        for (NanoGate parent : parents) {
            if (!parent.equals(gate)) {
                node.getParentNodes().add(getOrAddTreeElement(parent));
            }
        }
    }

    /**
     * Removes the gate from the hierarchy and from the parents of the gates that depended on it.
     */
    public void removeGate(NanoGate gate) {
        GateReferenceTreeNode node = getTreeElement(gate);
        if (node != null) {
            treeElements.remove(node);
            for (GateReferenceTreeNode other : treeElements) {
                other.getParentNodes().remove(node);
            }
        }
    }

    /**
     * @return true when some other gate has this gate as a parent
     */
    public boolean reverseLookupChildren(NanoGate gate) {
        GateReferenceTreeNode node = getTreeElement(gate);
        for (GateReferenceTreeNode other : treeElements) {
            if (node != null && other.getParentNodes().contains(node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the gate first, then all of its ancestors, each once
     */
    public List<NanoGate> findGate(NanoGate gate) {
        List<NanoGate> chain = new ArrayList<>();
        chain.add(gate);
        // chain doubles as the queue of a breadth-first walk up the parents
        for (int i = 0; i < chain.size(); i++) {
            GateReferenceTreeNode node = getTreeElement(chain.get(i));
            if (node != null) {
                for (GateReferenceTreeNode parent : node.getParentNodes()) {
                    if (!chain.contains(parent.getGate())) {
                        chain.add(parent.getGate());
                    }
                }
            }
        }
        return chain;
    }

    /**
     * @return an iterator over the events of dataIterator that lie inside every given gate and
     *         every ancestor of those gates; with no gates, all events
     */
    public EventDataIteratorInterface calculateIntersectionGateLogic(EventDataIteratorInterface dataIterator, List<NanoGate> gates) {
        List<NanoGate> allGates = new ArrayList<>();
        if (gates != null) {
            for (NanoGate gate : gates) {
                for (NanoGate chainGate : findGate(gate)) {
                    if (!allGates.contains(chainGate)) {
                        allGates.add(chainGate);
                    }
                }
            }
        }
        EventDataIteratorInterface gatedIterator = dataIterator;
        for (NanoGate gate : allGates) {
            gatedIterator = new GateAwareDataIterator(gate, gatedIterator);
        }
        return gatedIterator;
    }

    /**
     * The sorter merges the gates of one channel that share both axes into one bitmap, which loses
     * a nesting between them.
     *
     * @return true when a gate of the set has an ancestor in the set drawn on the same axes
     */
    public boolean hasSameAxisGateIssue(Collection<NanoGate> gates) {
        for (NanoGate gate : gates) {
            List<NanoGate> chain = findGate(gate);
            for (NanoGate ancestor : chain.subList(1, chain.size())) {
                if (gates.contains(ancestor)
                        && ancestor.getXParameterType().equals(gate.getXParameterType())
                        && ancestor.getYParameterType().equals(gate.getYParameterType())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return a hidden root whose children are the gates without parents, each gate listed under
     *         every parent it has
     */
    public TreeItem<GateGraphicNode> getGraphicTree() {
        TreeItem<GateGraphicNode> root = new TreeItem<>(new GateGraphicNode("Gates"));
        addGraphicChildren(root, null, new ArrayList<>());
        return root;
    }

    private void addGraphicChildren(TreeItem<GateGraphicNode> item, GateReferenceTreeNode parent, List<GateReferenceTreeNode> path) {
        for (GateReferenceTreeNode node : treeElements) {
            boolean isChild = parent == null ? node.getParentNodes().isEmpty() : node.getParentNodes().contains(parent);
            // a gate already on the path would close a loop of include gates
            if (isChild && !path.contains(node)) {
                TreeItem<GateGraphicNode> child = new TreeItem<>(new GateGraphicNode(node.getGate().getName()));
                item.getChildren().add(child);
                path.add(node);
                addGraphicChildren(child, node, path);
                path.remove(path.size() - 1);
            }
        }
    }
}
