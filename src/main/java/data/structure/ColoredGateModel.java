package data.structure;

import graphing.ModifiedPoint;

import gui.NanoGUI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import model.WolfGeneration;
import model.data.EventDataIteratorInterface;
import model.data.IFCSFacade;
import model.data.NanoGate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the gates whose colours are painted onto the displayed points. The list keeps insertion
 * order and holds each gate at most once. All public methods synchronize on this instance.
 */
public class ColoredGateModel {
    private static final Logger log = LogManager.getLogger(ColoredGateModel.class);
    
    private ArrayList<NanoGate> mAppliedGates;
    /**NanoGUI to be passed in in constructor*/
    private NanoGUI mGUI;

    public ColoredGateModel(NanoGUI gui) {
        mGUI = Objects.requireNonNull(gui);
        mAppliedGates = new ArrayList<NanoGate>();
    }
    
    /**
     * Returns a specific colored gate based on a given index.
     * 
     * @param index the index of the colored gate.
     * @return the colored gate at the given index.
     */
    public synchronized NanoGate getColoredGate(int index) 
    { 
        return mAppliedGates.get(index);
    }
    
    /**
     * Adds a colored gate to this Colored Gate Model if the receiver does not contain it yet.
     * 
     * @param gate a new colored gate to be added.
     */
    public synchronized void addColoredGate(NanoGate gate) 
    { 
        // Duplicates are detected with NanoGate.equals, so adding an equal gate twice leaves one
        // entry.
        if(!mAppliedGates.contains(gate))
        {
            mAppliedGates.add(gate);
        }
    }
    
    /**
     * Removes a colored gate from this Colored Gate Model if the receiver contains it.
     * 
     * @param gate a colored gate to be removed.
     */
    public synchronized void removeColoredGate(NanoGate gate) 
    { 
        // A gate that is not in the list is ignored.
        mAppliedGates.remove(gate); 
    }
    
    /**Clears all the colored gates from the Colored Gate Model*/
    public synchronized void removeAllGates() 
    {
        mAppliedGates.clear();
    }
    
    /**
     * Returns a boolean specifying whether the receiver contains any colored gate.
     * 
     * @return true if the receiver is not empty otherwise false.
     */
    public synchronized boolean isColoredGateExist() 
    { 
        return mAppliedGates.size() != 0;
    }
    
    /**
     * Returns a boolean specifying whether the receiver contains all the given colored gates or not.
     * 
     * @param givenGates a colored gates to be checked for the containment.
     */
    public synchronized boolean isColoredGates(ArrayList<NanoGate> givenGates) 
    {
        // An empty argument list always returns true.
        return mAppliedGates.containsAll(givenGates);
    }
    
    /**The points are colored based on applied colored gates.*/
    public synchronized void colorThePointsByColoredGates()
    {
        
        IFCSFacade fcs = mGUI.getCurrentFCS();
        EventDataIteratorInterface dataIterator = fcs.getDataIteratorForMostRecentEvents(
                NanoGUIModel.getPointsToDisplay()
        );
        
        // While determination colouring is on, the applied gates are ignored. Each point's colour
        // comes only from its own ps value.
        if(mGUI.getModel().isColoringDeterminationOn())
        {
            WolfGeneration generation = fcs.getGeneration();
            // Gen2 reads slot 30 of ps; every other generation reads slot 11.
            int index;
            if (generation == WolfGeneration.Gen2)
                index = 30;
            else
                index = 11;
            
            while(dataIterator.hasNext())
            {
                dataIterator.becomeNext();
                ModifiedPoint point = dataIterator.getModifiedPoint();
                
                switch(point.ps[index])
                {
                    case 0:
                        point.color = Color.BLACK;
                        break;
                    case 1:
                        point.color = Color.GREEN;
                        break;
                    case 2:
                        point.color = Color.ORANGE;
                        break;
                    case 3:
                        point.color = Color.RED;
                        break;
                    case 4:
                        point.color = Color.PINK;
                        break;
                    case 5:
                        point.color = Color.magenta;
                        break;
                    case 6:
                        point.color = Color.BLUE;
                        break;
                    // A value outside 0..6 is only logged. The point keeps whatever colour it had
                    // before this call, because this branch resets nothing.
                    default: log.error("Error, unknown determination number " + point.ps[index] + " in ModifiedPoint object");
                }
            }
        }
        else
        {
            // Every point is reset to black first, so colours from gates removed since the last
            // call do not linger.
            while (dataIterator.hasNext())
            {
                dataIterator.becomeNext();
                ModifiedPoint point = dataIterator.getModifiedPoint();
                point.color = Color.BLACK;
            }
            
            GateReferenceModel model = mGUI.getGalleryUsed().getGateRefModel();
            // Gates are applied in list order. A point inside several gates ends with the colour
            // of the one added last.
            for(NanoGate gate:mAppliedGates)
            {
                // A new iterator is requested for each gate because the reset loop above has
                // already run dataIterator to its end.
                EventDataIteratorInterface dataIteratorForGating = fcs.getDataIteratorForMostRecentEvents(
                    NanoGUIModel.getPointsToDisplay()
                );
                EventDataIteratorInterface gatedPointsIterator = model.calculateIntersectionGateLogic(
                        dataIteratorForGating, Arrays.asList(gate));
                
                while (gatedPointsIterator.hasNext())
                {
                    gatedPointsIterator.becomeNext();
                    ModifiedPoint foundPoint = gatedPointsIterator.getModifiedPoint();
                    foundPoint.setColor(gate.color);
                }
            }
        }
    }
}
