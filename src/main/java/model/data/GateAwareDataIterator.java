/*
 * Filters another event iterator down to the points a NanoGate accepts, keeping the same
 * hasNext/becomeNext protocol. It starts at the wrapped iterator's current point and advances that
 * iterator itself.
 */
package model.data;

import graphing.ModifiedPoint;

import java.util.NoSuchElementException;

public final class GateAwareDataIterator implements EventDataIteratorInterface {
    private NanoGate gate;
    private EventDataIteratorInterface dataIterator;
    private ModifiedPoint currentPoint;
    
    public GateAwareDataIterator(NanoGate gate, EventDataIteratorInterface iterator) {
        this.gate = gate;
        dataIterator = iterator;
        currentPoint = iterator.getModifiedPoint();
    }

    @Override
    public int[] getUnpaddedData() throws NoSuchElementException {
        if (currentPoint == null) throw new NoSuchElementException();
        return currentPoint.ps;
    }

    @Override
    public int getValue(ParameterType parameterType) throws NoSuchElementException {
        // Any failure reading the value, including having no current point, surfaces as
        // NoSuchElementException.
        try {
            return currentPoint.getValue(parameterType);
        } catch (Exception e) {
            throw new NoSuchElementException();
        }
    }

    @Override
    public boolean hasNext() {
        // If the wrapped iterator still sits on the current point, it is advanced to the next
        // gated point. Otherwise an earlier hasNext already moved it, and that point's gate result
        // is the answer, so repeated calls skip nothing.
        ModifiedPoint dataPoint = dataIterator.getModifiedPoint();

        // iterator has not moved... this would normally be an invalid state for our generic iterators,
        // but this class has to compensate for that, as it may have had to look ahead in the chain
        if (dataPoint == currentPoint) {
            while (dataIterator.hasNext()) {
                dataIterator.becomeNext();
                if (gate.isGatedPoint(dataIterator.getModifiedPoint())) return true;
            }
            return false;
        }
        
        return gate.isGatedPoint(dataPoint);
    }

    @Override
    public void becomeNext() throws NoSuchElementException {
        if (hasNext()) {
            currentPoint = dataIterator.getModifiedPoint();
        } else {
            throw new NoSuchElementException();
        }
    }

    @Override
    public ModifiedPoint getModifiedPoint() {
        return currentPoint;
    }

}
