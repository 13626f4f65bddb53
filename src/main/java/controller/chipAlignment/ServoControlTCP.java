/*
 * Abstract base that bundles the chip alignment model, the WolfViewer communicator and three
 * per-axis string queues, so subclasses share them through protected final fields set once in the
 * constructor.
 */
package controller.chipAlignment;

import java.util.concurrent.ArrayBlockingQueue;

import model.chipAlignment.ChipAlignmentModel;

public abstract class ServoControlTCP {
    
    protected final ChipAlignmentModel mModel;
    protected final IWolfViewerCommunicator itcp;
    protected final ArrayBlockingQueue<String> xQueue;
    protected final ArrayBlockingQueue<String> yQueue;
    protected final ArrayBlockingQueue<String> zQueue;
    
    /**
     * Generic constructor for {@code ServoControlTCP}'s.
     * @param model The {@code ChipAlignmentModel}.
     * @param itcp The {@code IWolfViewerCommunicator}.
     */
    public ServoControlTCP(ChipAlignmentModel model, IWolfViewerCommunicator itcp) {
        mModel = model;
        this.itcp = itcp;
        // Each queue holds up to 1048576 strings; once full, put blocks and offer returns false.
        xQueue = new ArrayBlockingQueue<>(1048576);
        yQueue = new ArrayBlockingQueue<>(1048576);
        zQueue = new ArrayBlockingQueue<>(1048576);
    }
    
    public String getModelLoggingValues() {
        return mModel.toString();
    }
    
}
