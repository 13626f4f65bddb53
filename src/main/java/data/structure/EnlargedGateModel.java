package data.structure;

import graphing.ModifiedPoint;

import gui.NanoGUI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import model.data.EventDataIteratorInterface;
import model.data.IFCSFacade;
import model.data.NanoGate;

/**
 * Tracks the gates whose points are drawn enlarged. It has the same no-duplicate list rules as the
 * coloured gate model.
 */
public class EnlargedGateModel {
    private ArrayList<NanoGate> enlargedGates;
    private NanoGUI mGUI;

    public EnlargedGateModel(NanoGUI gui) {
        mGUI = Objects.requireNonNull(gui);
        enlargedGates = new ArrayList<NanoGate>();
    }

    /**
     * Adds a enlarged gate to this Enlarged Gate Model if the receiver does not contain it yet.
     * 
     * @param gate a new enlarged gate to be added.
     */
    public synchronized void addEnlargedGate(NanoGate gate) 
    {
        // Containment uses NanoGate.equals, so an equal gate is never added twice.
        if(!enlargedGates.contains(gate))
            enlargedGates.add(gate);
    }

    /**
     * Removes a enlarged gate from this Enlarged Gate Model if the receiver contains it.
     * 
     * @param gate a enlarged gate to be removed.
     */
    public synchronized void removeEnlargedGate(NanoGate gate) { enlargedGates.remove(gate); }
    
    /**Clears all the enlarged gates from the Enlarged Gate Model*/
    public synchronized void removeAllGates() { enlargedGates.clear(); }

    /**
     * Returns a boolean specifying whether the receiver contains any enlarged gate.
     * 
     * @return true if the receiver is not empty otherwise false.
     */
    public synchronized boolean isEnlargedGateExist() { return enlargedGates.size() != 0; }

    /**
     * Returns a boolean specifying whether the receiver contains all the given enlarged gates or not.
     * 
     * @param givenGates a enlarged gates to be checked for the containment.
     */
    public synchronized boolean isEnlargedGates(ArrayList<NanoGate> givenGates) 
    {
        // An empty argument list always returns true.
        return enlargedGates.containsAll(givenGates);
    }

    /**The points are enlarged based on applied enlarged gates.*/
    public synchronized void enlargeThePointsByEnlargedGates() 
    {
        IFCSFacade currentFCS = mGUI.getCurrentFCS();
    
        // Every displayed point is first set back to normal size, so points that belonged to
        // removed gates shrink again.
        EventDataIteratorInterface iteratorToReset = currentFCS.getDataIteratorForMostRecentEvents(NanoGUIModel.getPointsToDisplay());
        while (iteratorToReset.hasNext())
        {
            iteratorToReset.becomeNext();
            ModifiedPoint point = iteratorToReset.getModifiedPoint();
            point.setLarge(false);
        }
        
        GateReferenceModel model = mGUI.getGalleryUsed().getGateRefModel();
        // Gates are applied in list order. A gate whose isEnlarged is false sets its points small
        // again, so a point inside several gates ends with the value of the last one.
        for (NanoGate gate : enlargedGates)
        {
            // A new iterator is needed because the reset loop has already run iteratorToReset to
            // its end.
            EventDataIteratorInterface iteratorToEnlarge = currentFCS.getDataIteratorForMostRecentEvents(NanoGUIModel.getPointsToDisplay());
            EventDataIteratorInterface gatedPointsIterator = model.calculateIntersectionGateLogic(iteratorToEnlarge, Arrays.asList(gate));

            while (gatedPointsIterator.hasNext())
            {
                gatedPointsIterator.becomeNext();
                ModifiedPoint foundPoint = gatedPointsIterator.getModifiedPoint();
                foundPoint.setLarge(gate.isEnlarged());
            }
        }
    }
}
