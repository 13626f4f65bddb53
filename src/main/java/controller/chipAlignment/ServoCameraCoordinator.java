package controller.chipAlignment;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * Determines the appropriate amount of time to wait between servo movement
 * and Camera readings. Localized to this object since it is dependent on the current
 * {@code IServoCommunicator} and {@code CamImageObserver} used.
 * 
 *
 */
public class ServoCameraCoordinator implements IServoCommunicator {
    
    /**
     * Wall-clock milliseconds spent in settle waits since construction or the last
     * resetTotalDelay. Moves that never call the wait add nothing.
     */
    private long totalDelayTime;
    private IServoCommunicator sCon;
    private CamImageObserver camThread;

    private static final int MAXIMUM_DIFFERENCE = 10000; //brightness
    private static final int MAXIMUM_DELAY = 3000; //milliseconds
    private static final int SLEEP_TIME = 400; //milliseconds
    private static final float MINIMUM_DISTANCE = 0.2f;   //mm
    
    
    public ServoCameraCoordinator(IServoCommunicator sCon, CamImageObserver camThread) {
        this.sCon = sCon;
        this.camThread = camThread;
        totalDelayTime = 0;
    }

    
    public void resetTotalDelay() {
        totalDelayTime = 0;
    }
    
    public long getTotalDelay() {
        return totalDelayTime;
    }
    
    /**
     * Computes the brightness of this Image
     *
     * @param image The Image to compute the brightness of.
     * @return The brightness of the image
     */
    private int computeImageBrightness(BufferedImage image) {
        // 1. Get the pixel map
        byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

        // 2. Add each pixel's brightness
        int sum = 0;
        for (int pixel = 0; pixel < pixels.length; pixel += 3) {
            sum += (pixels[pixel] & 0xff);
        }

        return sum;
    }
    
    
    private void waitForImageToSettle(float distanceX, float distanceY, float distanceZ) throws InterruptedException {
        // Only X and a tenth of Y count toward the wait, and Z is ignored: x=0.5 and y=1.0 give
        // 0.6 mm.
        waitForImageToSettle(distanceX+distanceY/10.0f);
    }
    
    
    /**
     * Sleeps in proportion to the movement distance so the next camera image has settled.
     * @param distance Movement distance
     * @throws InterruptedException 
     */
    private void waitForImageToSettle(double distance) throws InterruptedException {
        long startTime = System.currentTimeMillis();
        // There is no wait up to 0.2 mm, 1 s per mm up to 0.4 mm (0.3 mm sleeps 300 ms), and 2 s
        // per mm beyond that (0.6 mm sleeps 1200 ms). The distance is not made absolute here, so
        // callers pass its magnitude.
        if(distance > MINIMUM_DISTANCE*2.0f) {
            Thread.sleep((long)(distance*2000.0f));
        } else if(distance > MINIMUM_DISTANCE) {
            Thread.sleep((long)(distance*1000.0f));
        }
        long endTime = System.currentTimeMillis();
        // Elapsed time is added even when no sleep happened, so the total also includes call
        // overhead.
        totalDelayTime += (endTime - startTime);
    }
    
        
    /**
     * Moves the given axis along an absolute path.
     * @param axis the axis on the Arcus z-stage to move
     * @param position position to move the stage to.
     * @throws InterruptedException 
     */
    @Override
    public void moveAbsolute(byte axis, float position) throws InterruptedException {
        
        // Distance is taken before the move, since afterwards the current position would already
        // equal the target. An axis matching none of the three leaves it at 0, so there is no
        // wait.
        float distance = 0;
        if(axis == sCon.getXAxis()) {
            distance = Math.abs(position-sCon.getXPos());
        } else if(axis == sCon.getYAxis()) {
            distance = Math.abs(position-sCon.getYPos());
        } else if(axis == sCon.getZAxis()) {
            distance = Math.abs(position-sCon.getZPos());
        }
        
        sCon.moveAbsolute(axis, position);
        waitForImageToSettle(distance);
    }
    
    
    /**
     * Moves the specified axis the specified distance, in millimeters.
     * @param axis the 1D axis
     * @param distance mm distance to move the Z-stage.
     * @throws InterruptedException 
     */
    @Override
    public void moveRelative(byte axis, float distance) 
                throws InterruptedException {
        
        sCon.moveRelative(axis, distance);
        waitForImageToSettle(Math.abs(distance));
    }
    
    @Override
    public void moveRelativeNonBlocking(byte axis, float distance) 
                throws InterruptedException {
        
        // Returns while the stage may still be moving, and nothing is added to the total delay.
        sCon.moveRelativeNonBlocking(axis, distance);
        /*
         * DO NOT WAIT FOR IMAGE TO SETTLE
         */
    }
    
    
    /**
     * Moves to the given (x, y, z) positions along an absolute path.
     * 
     * @param x X-stage position.
     * @param y Y-stage position.
     * @param z Z-stage position.
     * @throws InterruptedException 
     */
    @Override
    public void moveAllAbsolute(float x, float y, float z) throws InterruptedException {
        
        // Read before moving, for the same reason as in moveAbsolute.
        float distanceX = Math.abs(x-sCon.getXPos());
        float distanceY = Math.abs(y-sCon.getYPos());
        float distanceZ = Math.abs(z-sCon.getZPos());
        
        sCon.moveAllAbsolute(x, y, z);
        waitForImageToSettle(distanceX, distanceY, distanceZ);
    }
    
    
    @Override
    public void moveAllAbsolute(float x, float y, float z, float minimum) throws InterruptedException {
        
        float distanceX = Math.abs(x-sCon.getXPos());
        float distanceY = Math.abs(y-sCon.getYPos());
        float distanceZ = Math.abs(z-sCon.getZPos());
        
        sCon.moveAllAbsolute(x, y, z);
        waitForImageToSettle(distanceX, distanceY, distanceZ);
    }
    
    
    @Override
    public boolean ensureMovementGetsClose() {
        return false;
    }
    
    
    /**
     * Moves by the given (x, y, z) delta values along the current path.
     * @param x mm to move the X-stage.
     * @param y mm to move the Y-stage.
     * @param z mm to move the Z-stage.
     * @throws InterruptedException
     */
    @Override
    public void moveAllRelative(float x, float y, float z) 
                        throws InterruptedException {
        
        sCon.moveAllRelative(x, y, z);
        waitForImageToSettle(Math.abs(x), Math.abs(y), Math.abs(z));
    }
    
    
    @Override
    public boolean moveAllRelative(float x, float y, float z, long timeout) 
                        throws InterruptedException {
        
        // The settle wait runs even when the move reports failure, and the result is returned only
        // after the wait.
        boolean moveResult = sCon.moveAllRelative(x, y, z, timeout);
        waitForImageToSettle(Math.abs(x), Math.abs(y), Math.abs(z));
        
        return moveResult;
    }
    
    
    @Override
    public String moveXYRelativeCameraSpace(int x, int y) 
                        throws InterruptedException {
        
        // Camera-space moves pass straight through with no settle wait.
        return sCon.moveXYRelativeCameraSpace(x, y);
    }
    
    
    @Override
    public String moveXYRelativeCameraSpace(int x, int y, boolean userInput) 
                        throws InterruptedException {
        
            return sCon.moveXYRelativeCameraSpace(x, y, userInput);
    }
    
    @Override
    public byte getXAxis() {
        return sCon.getXAxis();
    }
    
    @Override
    public byte getYAxis() {
        return sCon.getYAxis();
    }
    
    @Override
    public byte getZAxis() {
        return sCon.getZAxis();
    }

    @Override
    public boolean connect() {
        return sCon.connect();
    }

    @Override
    public void disconnect() {
        sCon.disconnect();
    }

    @Override
    public float[] getPos() {
        return sCon.getPos();
    }

    @Override
    public float getXPos() {
        return sCon.getXPos();
    }

    @Override
    public float getYPos() {
        return sCon.getYPos();
    }

    @Override
    public float getZPos() {
        return sCon.getZPos();
    }

    @Override
    public void setXLimit(float limit) throws InterruptedException {
        sCon.setXLimit(limit);
    }

    @Override
    public void setYLimit(float limit) throws InterruptedException {
        sCon.setYLimit(limit);
    }

    @Override
    public void setZLimit(float limit) throws InterruptedException {
        sCon.setZLimit(limit);
    }

    @Override
    public void clear() {
        sCon.clear();
    }

    @Override
    public void removeBacklash() throws InterruptedException {
        // Goes straight to the wrapped controller, so neither step waits for the image or adds to
        // the total delay. Backing off 0.05 mm first makes the final approach positive on all
        // three axes and ends at the starting position.
        sCon.moveAllRelative(-0.05f, -0.05f, -0.05f);
        sCon.moveAllRelative(0.05f, 0.05f, 0.05f);
    }

    @Override
    public void updateNumberHomes(byte axis) throws InterruptedException {
        sCon.updateNumberHomes(axis);
    }

    @Override
    public void moveRelativeIgnoreBounds(byte axis, float distance) throws InterruptedException {
        sCon.moveRelativeIgnoreBounds(axis, distance);
    }

    @Override
    public boolean homeAll() {
        return sCon.homeAll();
    }
    
}
