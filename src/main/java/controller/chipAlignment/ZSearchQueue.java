/*
 * Builds a grid of candidate stage positions for focusing on Z-markers and hands them out
 * best-first. Targets at the same Z level share one sharpness score, so a focus value fed to any
 * target reranks its whole level. Callers alternate remove, move and measure, then call
 * updateZSharpnessScore on that target, which updates the queue-wide visit count and sharpness sum
 * that every score reads.
 */
package controller.chipAlignment;

import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ZSearchQueue {
    private static final Logger log = LogManager.getLogger(ZSearchQueue.class);
    public static final boolean DISPLAY_DEBUG_VALUES = false;
    
    public static final int NUM_Z_FOCUS = 12;
    public static final int NUM_Y_JUMPS = 13;
    /**
     * Static, so ids keep counting across every queue created in the process.
     */
    private static int targetIDCounter = 0;
    private float sumSharpness = 0.0f;
    /**
     * Counts levels not yet measured; it reaches zero exactly when all NUM_Z_FOCUS scores have had
     * a first update, and sumSharpness then holds the sum of every level's current average.
     */
    private int numVisitLeft = NUM_Z_FOCUS;
    
    private List<ZSearchTarget> searchTargets = new LinkedList<ZSearchTarget>();
    
    private static final float JUMPS_Y = 0.16f;
    private static final float START_Y = 0.5f;
    private static final float END_Y = 4.0f;
    
    
    /**
     * Local Z-Search queue
     * 
     * @param leftSideOnly true if only left side targets are searched, false otherwise.
     * @param leftZAverageY The average Y position of the Left Z-Marker.
     * @param rightZAverageY The average Y position of the Right Z-Marker.
     * @param leftWallX The approximate x position of the left wall.
     * @param rightWallX The approximate x position of the right wall.
     * @param wallZ The Z-height of the walls.
     * @param ZMarkerAverageZ The estimated Z Marker height
     */
    public ZSearchQueue(boolean leftSideOnly, float leftZAverageY, float rightZAverageY, float leftWallX, float rightWallX, float wallZ,
        float ZMarkerAverageZ) {
        // Initialize the scores
        
        ZSharpnessScore[] zFocusScores = new ZSharpnessScore[NUM_Z_FOCUS];
        for(int i=0; i < zFocusScores.length; i++) {
            zFocusScores[i] = new ZSharpnessScore();
        }
        
        final float JUMPS_Z = 0.15f;
        // Levels are centred on the marker estimate: with an estimate of 1.0, START_Z is 1.0 -
        // 0.15*12/2 = 0.1, giving levels 0.1 through 0.1 + 11*0.15 = 1.75.
        final float START_Z = ZMarkerAverageZ-JUMPS_Z*(float)NUM_Z_FOCUS/2.0f;
        final float DIST_WALL_TO_ZMARKER = 0.13f;
        
        final float LEFT_START_X = leftWallX-DIST_WALL_TO_ZMARKER;
        final float RIGHT_START_X = rightWallX+DIST_WALL_TO_ZMARKER;
        
        
        for(int zFocusIndex=0; zFocusIndex < zFocusScores.length; zFocusIndex++) {
            float target_z = START_Z+JUMPS_Z*(float)zFocusIndex;
            float deltaZ = target_z-wallZ;
            
            // X is shifted in proportion to the Z difference from wallZ by the servo ratio, so
            // each level's column moves with its height.
            final float target_x_left = LEFT_START_X+(deltaZ*IServoCommunicator.ZSERVO_TO_XSERVO_RATIO);
            final float target_x_right = RIGHT_START_X+(deltaZ*IServoCommunicator.ZSERVO_TO_XSERVO_RATIO);
            
            // Float stepping from 0.5 by 0.16 yields 22 Y values (0.5 to 3.86; the next, 4.02,
            // exceeds END_Y), so 264 targets per side, or 528 with both sides.
            for(float target_y = START_Y; target_y <= END_Y; target_y+=JUMPS_Y) {
                
                ZSearchTarget target_left = new ZSearchTarget(new float[]{target_x_left, target_y, target_z}, leftZAverageY, rightZAverageY, zFocusScores[zFocusIndex]);
                searchTargets.add(target_left);
                
                if(!leftSideOnly) {
                    ZSearchTarget target_right = new ZSearchTarget(new float[]{target_x_right, target_y, target_z}, leftZAverageY, rightZAverageY, zFocusScores[zFocusIndex]);
                    searchTargets.add(target_right);
                }
            }
        }
    }

    public boolean isEmpty() {
        return searchTargets.isEmpty();
    }
    
    /**
     * Linear scan; the strict comparison keeps the earliest target on ties, and an empty list
     * makes get(0) throw, so check isEmpty first.
     */
    public ZSearchTarget remove() {
        ZSearchTarget highest = searchTargets.get(0);
        for(ZSearchTarget target : searchTargets) {
            
            if(target.getScore() > highest.getScore()) {
                highest = target;
            }
        }
        
        
        
        searchTargets.remove(highest);
        return highest;
    }
    
    private class ZSharpnessScore {
        private static final int UPDATE_RATIO = 5;
        private double runningAverageSharpness = 0.0;
        private boolean visited = false;
        
        public void updateSharpness(double sharpnessValue) {
            String debugString = "";
            // A first visit replaces the initial 0 and adds to the shared sum; later visits swap
            // the old average in the sum for the blended one.
            if(!visited) {
                if(numVisitLeft > 0) {
                    numVisitLeft--;
                }
                runningAverageSharpness = sharpnessValue;
                sumSharpness += runningAverageSharpness;
                
                visited = true;
            } else {
                sumSharpness -= runningAverageSharpness;
                // Weights the old average 5 to 1: an average of 10 and a new value of 16 give
                // (50+16)/6 = 11.
                runningAverageSharpness = (((double)UPDATE_RATIO * runningAverageSharpness)+sharpnessValue)/((double)UPDATE_RATIO+1.0);
                sumSharpness += runningAverageSharpness;
            }
        }

        public float getScore() {
            // Until every level is measured, unvisited levels score 1 and visited ones 0, forcing
            // one probe per level; afterwards each level scores 20 times its share of the sum,
            // e.g. 10 out of 100 gives 2.0.
            if(numVisitLeft == 0) {
                return (float)(20.0*runningAverageSharpness/sumSharpness);
            } else {
                if(!visited) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }
    
        
    public class ZSearchTarget {
        private float[] position;
        private float distancePenalty;
        private ZSharpnessScore zSharpnessScore;
        private final int id;
        
        public ZSearchTarget(float[] position, float averageYLeftZMarker, float averageYRightZMarker, ZSharpnessScore zSharpnessScore) {
            this.position = position;
            // Sum of distances to both marker Y averages: with markers at 1.2 and 2.0, y=1.0 costs
            // 0.2+1.0=1.2, and any y between them costs the constant gap 0.8.
            this.distancePenalty = Math.abs(position[1]-averageYLeftZMarker)+Math.abs(position[1]-averageYRightZMarker);
            this.zSharpnessScore = zSharpnessScore;
            id = ZSearchQueue.targetIDCounter++;
        }
        
        private float getScore() {
            return zSharpnessScore.getScore() - (distancePenalty);
        }
        
        public void updateZSharpnessScore(double focusValue) {
            zSharpnessScore.updateSharpness(focusValue);
        }
        
        public float x() {
            return position[0];
        }
        
        public float y() {
            return position[1];
        }
        
        public float z() {
            return position[2];
        }
        
        @Override
        public String toString() {
            return id+"="+String.format("%.2f,%.2f,%.2f, Dist:%.2f, ZScore:%.2f, value:%.2f", x(), y(), z(), distancePenalty, zSharpnessScore.getScore(), getScore());
        }
        
    }
    
    
}
