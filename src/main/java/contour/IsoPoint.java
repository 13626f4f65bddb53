package contour;

/**
 * The IsoPoint class represents two isolevel point values pertaining to the bound depth or
 * topography of a microWELL stack at the same point in space.  Each point corresponds to a
 * microWELL stack corner in image space, with the orientation associated with the uXX, lXX
 * reflecting the uppermost and lowermost microWELL stack, respectively.
 */
public class IsoPoint {
	/**
	 * The z-height value given to the value constructor; 0.0 when the no-argument constructor is
	 * used.
	 */
	public double pVal=0.0;
	
	/**
	 * caseValue for marching cubes algorithm
	 */
	public int caseValue=0;

	/**
	 * reverse the direction of the vertices on the edges (InnerWELL assignment within cube)
	 */
	public boolean reverse=false;
	
	/**
	 * The upper left x-location. 
	 */
	public int uLX;
	/**
	 * The upper left y-location. 
	 */
	public int uLY;
	
	/**
	 * The upper right x-location. 
	 */
	public int uRX;
	/**
	 * The upper right y-location. 
	 */
	public int uRY;
	
	/**
	 * The lower left x-location. 
	 */
	public int lLX;
	/**
	 * The lower left y-location. 
	 */
	public int lLY;
	
	
	/**
	 * The lower right x-location. 
	 */
	public int lRX;
	/**
	 * The lower right y-location. 
	 */
	public int lRY;
	
	/**
	 * Constructs a IsoPoint instance with the given point value.
	 * 
	 * @param val The z-height value of the bound depth or topography of the microWELL stack 
	 * at the given point.
	 */
	public IsoPoint(double val){
		pVal=val;
	}
	
	/**
	 * Leaves pVal at 0.0, caseValue at 0, reverse false and every corner coordinate at 0, so
	 * callers must set them.
	 */
	public IsoPoint(){
	}
}
