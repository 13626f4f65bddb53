/*
 * Holds a gate outline as parallel x and y vertex arrays with a cached bounding box, and answers
 * whether a point falls inside it. addPoint, adjust, deletePoint and switchPoint keep npoints and
 * the min/max fields in step with the arrays. The fields are public, so writing them directly
 * skips that bookkeeping. The containment tests first reject points outside the box, then count
 * ray crossings with the even-odd rule, optionally on base-10 logarithms of the coordinates. A
 * polygon flagged as an ellipse is instead tested through its attached NanoEllipseGate in
 * insideAnyPolygon.
 */
package graphing;

import gui.NanoEllipseGate;
import gui.NanoPlotterPanel;

import java.io.Serializable;

public class DoublePolygon implements Serializable {

	private static final long serialVersionUID = 1L;
   /**
    * Index i of both arrays forms one vertex, and addPoint keeps the length of each array equal to
    * npoints.
    */
   public double xpoints[] = new double[0];
   public double ypoints[] = new double[0];
   /**
    * Bounds start at the opposite infinities so the first point compared always replaces them; an
    * empty polygon keeps these values.
    */
   public double maxx = Double.NEGATIVE_INFINITY;
   public double maxy = Double.NEGATIVE_INFINITY;
   public double minx = Double.POSITIVE_INFINITY;
   public double miny = Double.POSITIVE_INFINITY;
   public int npoints = 0;

   /**
    * When true, insideAnyPolygon tests the ellipse field instead of the vertex arrays.
    */
   private boolean isEllipse;

   private NanoEllipseGate ellipse;

   /**
    * Returns the number of points in this polygon. This is the number of
    * vertex pairs that make up the polygon. This is the same as the number
    * of vertices in the polygon's boundary.
    * @return the number of points in this polygon.
    */
   public int getNpoints() {
       return npoints;
   }

   /**
    * Writes only when index is below npoints. For index 0 it also overwrites the last array slot,
    * the same slot that deletePoint fills with a copy of the first vertex.
    */
   private void movePoint(int index, double x, double y) {
	      if (index < npoints) {
		      xpoints[index] = x;
		      ypoints[index] = y;
	}
	      if (index == 0) {
	    	  xpoints[xpoints.length-1] = x;
	    	  ypoints[xpoints.length-1] = y;
	      }
	}
   
   /**
    * The moved vertex may have been the only one at an extreme, and an incremental update could
    * not shrink the box. So every vertex is rescanned after the move.
    */
   public void adjust(int index, double x, double y) {
	      
	      movePoint(index, x, y);
	      recalculateBoundingBox();
	   
   }
   
   private void recalculateBoundingBox() {
	      
	      // Resetting to the infinities before the scan lets the box shrink as well as grow; with
	      // npoints of zero the box stays empty.
	      this.maxx = Double.NEGATIVE_INFINITY;
	      maxy = Double.NEGATIVE_INFINITY;
	      this.minx = Double.POSITIVE_INFINITY;
	      this.miny = Double.POSITIVE_INFINITY;
	      
	      for (int i = 0; i < this.npoints; i++) {
		      if (this.xpoints[i] > maxx) { maxx = xpoints[i]; }
		      if (this.xpoints[i] < minx) { minx = this.xpoints[i]; }
		      if (this.ypoints[i] > maxy) { maxy = this.ypoints[i];  }
		      if (this.ypoints[i] < miny) { miny = this.ypoints[i]; }
	      }
	   
   }
   
   /**
    * Grows both arrays by one and copies the old vertices across. The bounds are only widened,
    * never reset, which is enough because a vertex is only being added. Example: with x bounds
    * 0..10, adding (12, 5) makes maxx 12 and leaves the other bounds as they were.
    */
   public void addPoint(double x, double y) {
       // npoints is raised first so it serves as the new array length, and the last index,
       // npoints-1, receives the new vertex.
       npoints++;
       double newx[] = new double[npoints];
       double newy[] = new double[npoints];
       for (int i = 0; i < xpoints.length; i++) {
            newx[i] = xpoints[i];
            newy[i] = ypoints[i];
            if (newx[i] > maxx) {
		     maxx = newx[i];
	           }if (newx[i] < minx) {
		     minx = newx[i];
            }if(newy[i] > maxy) {
		     maxy = newy[i];
	           }if (newy[i] < miny) {
		     miny = newy[i];
            }
	}
       newx[npoints-1] = x;
       newy[npoints-1] = y;
       if (newx[npoints-1] > maxx) {
     	 maxx = newx[npoints-1];
       }if (newx[npoints-1] < minx) {
     	 minx = newx[npoints-1];
       }if(newy[npoints-1] > maxy) {
     	 maxy = newy[npoints-1];
       }if (newy[npoints-1] < miny) {
     	 miny = newy[npoints-1];
       }  
	xpoints = newx;
	ypoints = newy;
   }
   
   /**
    * The set of points is unchanged by a swap, so the cached bounds need no update.
    */
   public void switchPoint(int originIndex, int swapIndex) {
	      double xVal = xpoints[originIndex];
	      double yVal = ypoints[originIndex];
	      xpoints[originIndex] = xpoints[swapIndex];
	      ypoints[originIndex] = ypoints[swapIndex];
	      xpoints[swapIndex] = xVal;
	      ypoints[swapIndex] = yVal;
   }

   
   /**
    * Does nothing unless index is below npoints-1. Otherwise it builds arrays one slot shorter and
    * rescans the kept vertices for the bounds. The old last vertex is never copied, and the final
    * slot of the new arrays gets a copy of the first vertex.
    */
   public void deletePoint(int index) {
		     if (index < npoints - 1) {
			      double xs[] = new double[xpoints.length - 1];
			      double ys[] = new double[ypoints.length - 1];
			      this.maxx = Double.NEGATIVE_INFINITY;
			      maxy = Double.NEGATIVE_INFINITY;
			      this.minx = Double.POSITIVE_INFINITY;
			      this.miny = Double.POSITIVE_INFINITY;
			      for (int i = 0; i < xpoints.length-1; i++) {
				        if (i < index) {
						     xs[i] = xpoints[i];
						     ys[i] = ypoints[i];
						     if (xs[i] > maxx) { maxx = xs[i]; }
						     if (xs[i] < minx) { minx = xs[i]; }
						     if (ys[i] > maxy) { maxy = ys[i];  }
						     if (ys[i] < miny) { miny = ys[i]; }
						     }
				        else if (i > index) {
						     xs[i-1] = xpoints[i];
						     ys[i-1] = ypoints[i];
						     if (xs[i-1] > maxx) { maxx = xs[i-1]; }
						     if (xs[i-1] < minx) { minx = xs[i-1]; }
						     if (ys[i-1] > maxy) { maxy = ys[i-1];  }
						     if (ys[i-1] < miny) { miny = ys[i-1]; }
						}
				    
			      }
			      // Example: with vertices P0..P4 and index 1, the new arrays hold P0, P2, P3, P0
			      // and npoints becomes 4.
			      xs[xs.length-1] = xs[0];
			      ys[ys.length-1] = ys[0];
			      xpoints = xs;
			      ypoints = ys;
			      npoints--;
	       }
   }
   
   /**
    * Determines whether a specified point is inside this <code>DoublePolygon</code>,
    * using an even-odd crossing test after a bounding box check. */
   public boolean inside(double x, double y, boolean isLog, NanoPlotterPanel plot) {
       // Fewer than three vertices cannot enclose an area, so the answer is false.
       if (npoints < 3) return false;
       
       // In log mode, x and y are compared with log10 of the stored bounds and vertices, so they
       // must already be in log space.
       if (isLog) {
	    	  double logMaxX = Math.log10(maxx);
	    	  double logMinX = Math.log10(minx);
	    	  double logMaxY = Math.log10(maxy);
	    	  double logMinY = Math.log10(miny);
	    	  
	    	  // The left edge of the box (x equal to the minimum) is rejected, while the other
	    	  // three edges pass on to the crossing test.
	    	  if (x > logMaxX || x <= logMinX || y > logMaxY || y < logMinY){ 
    	  return false;
       }
   
       double[] logxVertex = new double[xpoints.length];
    	   for (int i=0; i<xpoints.length; i++) {
    		   logxVertex[i] = Math.log10(this.xpoints[i]);
    	   }
    	   
       double[] logyVertex = new double[ypoints.length];
    	   for (int i=0; i<ypoints.length; i++) {
    		   logyVertex[i] = Math.log10(this.ypoints[i]);
    	   }
    	   
       int c = 0;
       // Each edge (j, i) runs from the previous vertex to the current one, wrapping from the last
       // vertex to the first. An odd number of crossings means inside. Example: for the square
       // (0,0),(10,0),(10,10),(0,10) and the point (5,5), only the edge at x=10 crosses to the
       // right, so c ends at 1 and the result is true.
       for (int i = 0, j = npoints-1 ; i < npoints ; j = i++) {
		 if ((logyVertex[i] > y) != (logyVertex[j] > y)) {
				 // The straddle test above guarantees the two y values differ, so this never
				 // divides by zero. The right side is the x where the edge meets the horizontal
				 // line through y, and only crossings to the right of x are counted.
				 if (x < (logxVertex[j] - logxVertex[i]) * (y - logyVertex[i]) / (logyVertex[j] - logyVertex[i]) + logxVertex[i]) {
				     c = (c == 1) ? 0 : 1;
			         }
	       }
       }
       if (c==1) {
    	   return true;
       }else {
    	   return false;
       }
       
       
       } else {

    	  // Same box rejection and crossing count as the log branch, but on the stored
    	  // coordinates.
    	  if (x > maxx || x <= minx || y > maxy || y < miny) { return false; }
	    int c = 0;
	    for (int i = 0, j = npoints-1 ; i < npoints ; j = i++) {
		  if ((ypoints[i] > y) != (ypoints[j] > y)) {
			     if (x < (xpoints[j] - xpoints[i]) * (y - ypoints[i]) / (ypoints[j] - ypoints[i]) + xpoints[i]) {
			         c = (c == 1) ? 0 : 1;
		         }
	        }
	    }
	    if (c==1) {
	    	   return true;
	       }else {
	    	   return false;
	       }
	   }
   }
   
   public static boolean insideAnyPolygon(double x, double y, double xmax, double xmin, double ymax, 
		   									double ymin, boolean logx, boolean logy, DoublePolygon... polygons) {
	   // With no polygons given, every point counts as inside.
	   if (polygons.length < 1) { return true; }
	   	double minX = polygons[0].minx;
	  	double maxX = polygons[0].maxx;
	   	double minY = polygons[0].miny;
	   	double maxY = polygons[0].maxy;
	   	
	   for (int k = 0; k < polygons.length; k++) {
		   DoublePolygon polygon = polygons[k];
		   
		   // Any polygon with fewer than three vertices makes the whole answer false, even one
		   // flagged as an ellipse.
		   if (polygon.npoints < 3) { return false; }
		   if (polygon.minx < minX) { minX = polygon.minx; }
		   if (polygon.maxx > maxX) { maxX = polygon.maxx; }
		   if (polygon.miny < minY) { minY = polygon.miny; }
		   if (polygon.maxy > maxY) { maxY = polygon.maxy; }
	   }
	   // A zero minimum is replaced by 1 so that its logarithm is 0 instead of negative infinity.
	   // Only the combined bounds get this substitution, not the vertices.
	   if (logx) { if (minX == 0) { minX = 1; }; minX = Math.log10(minX); maxX = Math.log10(maxX); }
	   if (logy) { if (minY == 0) { minY = 1; }; minY = Math.log10(minY); maxY = Math.log10(maxY); }
	   // The box here is the union of all the polygons' boxes, so this rejects points outside
	   // every one of them at once.
	   if (x > maxX || x <= minX || y > maxY || y < minY) { return false; }
	   
	   for (DoublePolygon polygon : polygons) {
		   if (polygon.isEllipse) {
			   // An ellipse-flagged polygon defers wholly to its gate object and never reads its
			   // vertex arrays.
			   if (polygon.ellipse.isWithinEllipse(logx, logy, x, y)) { return true; }
		   }else {
			   double[] xVertex = new double[polygon.xpoints.length];
			   for (int i=0; i<polygon.xpoints.length; i++) {
				   if (logx) {
					   xVertex[i] = Math.log10(polygon.xpoints[i]);
				   }else {
					   xVertex[i] = polygon.xpoints[i];
				   }
			   }
			   double[] yVertex = new double[polygon.ypoints.length];
			   for (int i=0; i<polygon.ypoints.length; i++) {
				   if (logy) {
					   yVertex[i] = Math.log10(polygon.ypoints[i]);
				   }else {
					   yVertex[i] = polygon.ypoints[i];
				   }
			   }
			   int c = 0;
			   // Same even-odd crossing count as inside(). The method returns on the first polygon
			   // that contains the point.
			   for (int i = 0, j = polygon.npoints - 1 ; i < polygon.npoints ; j = i++) {
				 if ((yVertex[i] > y) != (yVertex[j] > y)) {
						 if (x < (xVertex[j] - xVertex[i]) * (y - yVertex[i]) 
								 	/ (yVertex[j] - yVertex[i]) + xVertex[i]) {
						     c = (c == 1) ? 0 : 1;
					     }
			       }
			   }
			   if (c==1) { return true; };
		   }
	   }
	       return false;
   }
   
   /**
    * Finds the shortest distance from the mouse point to the segment from (x1, y1) to (x2, y2). It
    * projects onto the line when the segment is neither vertical nor horizontal, and uses
    * axis-aligned checks otherwise.
    */
   public double getDistanceToSegment(double x1,	double y1, double x2, double y2, 
		   						double mouseX, double mouseY) {
	   
	   double m, m2, b, b2, xinttemp, yinttemp;
	   
	   if((x2 != x1) && (y2 != y1)) {

		   m = (y2-y1)/(x2-x1);
		   m2 = -1/m;
		   b = y1 - (x1*m);
		   b2 = mouseY - (mouseX*m2);
		   // xinttemp solves m*x + b = m2*x + b2, giving the foot of the perpendicular from the
		   // mouse. Example: segment (0,0)-(4,4) with mouse (0,4) gives m 1, m2 -1, b 0, b2 4, a
		   // foot at (2,2) and a distance of about 2.83.
		   xinttemp = (b2 - b)/(m-m2);
		   yinttemp = m*xinttemp + b;
		   
      	   // A foot outside the segment's x span means the nearest point is an endpoint, so the
      	   // smaller endpoint distance is returned.
      	   if (!(xinttemp >= Math.min(x2, x1) && xinttemp <= Math.max(x2, x1))) {
      		   
    		  double point1dist = Math.sqrt((mouseX - x1)*(mouseX - x1) + (mouseY - y1)*(mouseY - y1));
    		  double point2dist = Math.sqrt((mouseX - x2)*(mouseX - x2) + (mouseY - y2)*(mouseY - y2));
    		  
    		  //return the shortest distance calculation from the end points
    		  return Math.min(point1dist, point2dist);
    		  
    	  }else {
    		  
    		  return Math.sqrt((mouseX - xinttemp)*(mouseX - xinttemp) + (mouseY - yinttemp)*(mouseY - yinttemp));
    		  
    	  }
	   }else{
		   // Both ends coincide, so the segment is a single point.
		   if (x2 == x1 && y2 == y1) {
			   return Math.hypot(x1 - mouseX, y1 - mouseY);
		   }else{

			   // Exactly one coordinate is shared here. Within the segment's span the distance is
			   // the perpendicular gap; outside it, the nearer endpoint decides.
			   if (x2 == x1) {
				   //vertical case
				   if (mouseY <= Math.max(y1, y2) && mouseY >= Math.min(y1, y2)) {
					   return Math.abs(mouseX-x1);
				   }else {
					   double point1dist = Math.sqrt((mouseX - x1)*(mouseX - x1) + (mouseY - y1)*(mouseY - y1));
					   double point2dist = Math.sqrt((mouseX - x2)*(mouseX - x2) + (mouseY - y2)*(mouseY - y2));
					   return Math.min(point1dist, point2dist);
				   }
			   }else {
				   //horizontal case
				   if (mouseX <= Math.max(x1, x2) && mouseX >= Math.min(x1, x2)) {
					   return Math.abs(mouseY-y1);
				   }else {
					   double point1dist = Math.sqrt((mouseX - x1)*(mouseX - x1) + (mouseY - y1)*(mouseY - y1));
					   double point2dist = Math.sqrt((mouseX - x2)*(mouseX - x2) + (mouseY - y2)*(mouseY - y2));
					   
					   return Math.min(point1dist, point2dist);
				   }
			   }
		   }
	   }

   }
   
   
   /**
    * Treats the first array slots as the two ends of a one-dimensional gate. Index 0 sets
    * xpoints[0], index 1 sets ypoints[0], and any other index is ignored. The bounds are not
    * recalculated.
    */
   public void adjust1D(int index, double x) {
	      if (index == 0) {
	    	  xpoints[0] = x;
	      }
	      else if (index == 1) {
	    	  ypoints[0] = x;
	      }
	   
   }
   
   public void adjustEntire1D(double leftEnd, double rightEnd) {
    	// The left end goes in xpoints[0] and the right end in ypoints[0], the same slots adjust1D
    	// uses.
    	xpoints[0] = leftEnd;
    	ypoints[0] = rightEnd;
    }
   
   public void adjustEntire1D(double xPos) {
    	// Writes the same position to xpoints[0] and xpoints[1], so xpoints needs at least two
    	// slots; ypoints and the bounds are untouched.
    	xpoints[0] = xPos;
    	xpoints[1] = xPos;
    }

	/**
	 * @return the isEllipse
	 */
	public boolean isEllipse() {
		return isEllipse;
	}

	public NanoEllipseGate getEllipse() {
		return ellipse;
	}

	/**
	 * @param isEllipse the isEllipse to set
	 */
	public void setIsEllipse(boolean isEllipse) {
		this.isEllipse = isEllipse;
	}

	public void setEllipse(NanoEllipseGate ellipse) {
		this.ellipse = ellipse;
	}

}
