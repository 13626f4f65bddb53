package gui;

import contour.Line;

import enums.PointScale;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;

import overlay.OverlayGraphData;

/**
  * Main graph drawing panel
  */
public class GraphPanel extends Canvas{	
	/** Back buffer of image  */
	protected WritableImage writeableImage = null;
	/** Front buffer for the graphics-writeableImage */
	private final GraphicsContext graphicsContext = getGraphicsContext2D();
	
	/** Selected single cell */
	private volatile Point selectedSingleCell;
	
	/** Parent of this GraphPanel */
	public NanoGraph parent;
	
	/** Array of contour values (enrichment), used for contour graphs */
	private int[][] red2;
	/** Array of booleans noting which points should be drawn large in the graph */
	private boolean[][] large2;
	/** Number of points in this zone */
	private int count;
	/** Fraction denoting percentage max value */
	private float frac;
	/** Red value denoting color of the current point */
	private float rc = 0;
	/** Green value denoting color of current point */
	private float gc = 0;
	/** Blue value denoting color of current point */
	private float bc = 0;
	
	// ------------------------------------------------------------------------------------
	
	/**
	 * Draw enlarged points
	 * 
	 * @param i Current x-value that should be drawn
	 * @param j Current y-value that should be drawn
	 * @param pwt Pixel writer to render the points onto
	 * @param gD The graphData for which we are drawing
	 * @param pointScale What point scale we should draw these points at
	 */
	private void dotEnlargedPoint(int i, int j, PixelWriter pwt, OverlayGraphData gD, PointScale pointScale) {
		// Build color
		Color c = new Color(rc, gc, bc, Math.min(1.0f, (float)frac*0.7f + 0.5f));
		// Get FX color
		javafx.scene.paint.Color fxColor = convertColor(c);
		// Use custom color instead?
		if (((OverlayGraphData)gD).getNode().isCustomColor) {
			// A custom node colour replaces the computed colour, including its frac-based alpha.
			fxColor = ((OverlayGraphData)gD).getNode().getColor();
		}
		
		// Each enlarged shape is the regular shape of the next larger scale. Any scale not listed
		// here draws nothing.
		if (pointScale == PointScale.NONE) {
			// The margin of 1 equals the arm length of this 3-pixel plus, so i-1, i+1 and the rows
			// above and below stay inside the red2 grid. Edge points are dropped, not clipped.
			if (i < 1 || i >= gD.getRed2().length-1 || j < 1 || j >= gD.getRed2()[i].length-1)
				return;
			
			// The image row is height - j - 1, so j = 0 lands on the bottom row. This row is the
			// centre of every point shape; the other rows are offsets from it.
			pwt.setColor(i, (int)(writeableImage.getHeight() - j - 1), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j - 2), fxColor);
			pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 1), fxColor);
			pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 1), fxColor);
		}
		else if (pointScale == PointScale.THREE_TIMES) {
			// The margin of 2 matches the arm length of this shape: a 3x3 block with 2-pixel arms.
			// The highest row, height - j + 1, stays below the height only while j >= 2.
			if (i < 2 || i >= gD.getRed2().length-2 || j < 2 || j >= gD.getRed2()[i].length-2)
				return;
			
			pwt.setColor(i, (int)(writeableImage.getHeight() - j+1), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j-1), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j-2), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j-3), fxColor);
			
			pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 1), fxColor);
			pwt.setColor(i-2, (int)(writeableImage.getHeight() - j - 1), fxColor);
			pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 1), fxColor);
			pwt.setColor(i+2, (int)(writeableImage.getHeight() - j - 1), fxColor);
			
			pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 2), fxColor);
			pwt.setColor(i-1, (int)(writeableImage.getHeight() - j), fxColor);
			pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 2), fxColor);
			pwt.setColor(i+1, (int)(writeableImage.getHeight() - j), fxColor);
		}
		else if (pointScale == PointScale.FIVE_TIMES) {
			// The margin of 3 matches this 5x5 block with 3-pixel arms. Row height - j + 2 needs j
			// >= 3.
			if (i < 3 || i >= gD.getRed2().length-3 || j < 3 || j >= gD.getRed2()[i].length-3)
				return;
			
			pwt.setColor(i, (int)(writeableImage.getHeight() - j+2), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j+1), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j-1), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j-2), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j-3), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j-4), fxColor);
			
			pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 1), fxColor);
			pwt.setColor(i-2, (int)(writeableImage.getHeight() - j - 1), fxColor);
			pwt.setColor(i-3, (int)(writeableImage.getHeight() - j - 1), fxColor);
			pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 1), fxColor);
			pwt.setColor(i+2, (int)(writeableImage.getHeight() - j - 1), fxColor);
			pwt.setColor(i+3, (int)(writeableImage.getHeight() - j - 1), fxColor);
			
			pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 3), fxColor);
			pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 2), fxColor);
			pwt.setColor(i-2, (int)(writeableImage.getHeight() - j - 2), fxColor);
			pwt.setColor(i-2, (int)(writeableImage.getHeight() - j - 3), fxColor);
			pwt.setColor(i+2, (int)(writeableImage.getHeight() - j - 3), fxColor);
			pwt.setColor(i+2, (int)(writeableImage.getHeight() - j - 2), fxColor);
			pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 2), fxColor);
			pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 3), fxColor);
			
			pwt.setColor(i-1, (int)(writeableImage.getHeight() - j), fxColor);
			pwt.setColor(i-1, (int)(writeableImage.getHeight() - j + 1), fxColor);
			pwt.setColor(i-2, (int)(writeableImage.getHeight() - j + 1), fxColor);
			pwt.setColor(i-2, (int)(writeableImage.getHeight() - j), fxColor);
			pwt.setColor(i+2, (int)(writeableImage.getHeight() - j), fxColor);
			pwt.setColor(i+2, (int)(writeableImage.getHeight() - j + 1), fxColor);
			pwt.setColor(i+1, (int)(writeableImage.getHeight() - j + 1), fxColor);
			pwt.setColor(i+1, (int)(writeableImage.getHeight() - j), fxColor);
		}
	}

	/**
	 * Draw 2D contour graph
	 * 
	 * @param smoothContoursGrp Contour lines to draw, grouped by plane
	 */
	private void draw2DContourGraph(ArrayList<ArrayList<ArrayList<Line>>> smoothContoursGrp) {
		// Returning early leaves the previous canvas contents in place.
		if (!parent.mPointsCalculated)
			return;
		// Create image
		writeableImage = new WritableImage((int)getWidth(), (int)getHeight());
		
		// Set background
		graphicsContext.setFill(javafx.scene.paint.Color.WHITE);
		// Contour lines are stroked directly onto this white canvas.
		graphicsContext.fillRect(0, 0, getWidth(), getHeight());
		
		// How many plots shall we draw?
		int plots = smoothContoursGrp.size();
		// Default drawing color
		javafx.scene.paint.Color c = new javafx.scene.paint.Color(0,0,0,.8); // Black
		graphicsContext.setFill(c);
		
		// Color counter; jumps to the light blue color if only two planes
		int colorCtr = 0;
		// Go through each plane
		for(int k=(smoothContoursGrp.size()-1); k>=0; k--) {
			// Get next plane
			ArrayList<ArrayList<Line>> contourPlane = smoothContoursGrp.get(k);
			javafx.scene.paint.Color d;
			if (colorCtr == 0) {
				d = convertToFXColor(255, 0, 0, 127);  // Red
				// With exactly two planes the counter jumps to 98 here and becomes 99 after the
				// increment, so the second plane drawn is light blue instead of orange.
				if(plots == 2) colorCtr = 98;
			} else if (colorCtr == 1) d = convertToFXColor(255, 140, 0, 153);  // Orange
			else if (colorCtr == 2)   d = convertToFXColor(240, 230, 140, 255);  // yellow
			else if (colorCtr == 3)   d = convertToFXColor(140, 240, 50, 255);  // light green
			else if (colorCtr == 99)  d = convertToFXColor(100, 246, 255, 255); // light blue
			else                      d = convertToFXColor(0, 180, 255, 255/(colorCtr*(k+1)));  // blue
			
			// Iterate through each element in this plane
			for(int j=(contourPlane.size()-1); j>=0; j--) {
				// Get next array
				ArrayList<Line> contourLinesArr = contourPlane.get(j);
				
				// Iterate through each element in this array
				for (Line drawLine: contourLinesArr) {
					graphicsContext.setFill(d);
					graphicsContext.setStroke(d);
				    // A line is skipped entirely, not clipped, if any endpoint is outside the
				    // image. The strict > 0 also drops lines that touch x = 0 or y = 0.
				    if (
				    		drawLine.x1 > 0 && drawLine.x1 < writeableImage.getWidth() &&
				    		drawLine.x2 > 0 && drawLine.x2 < writeableImage.getWidth() &&
				    		drawLine.y1 > 0 && drawLine.y1 < writeableImage.getHeight() &&
				    		drawLine.y2 > 0 && drawLine.y2 < writeableImage.getHeight()
				    	) {
				    	// Contour y grows upward, so y is flipped against the image height. Lines
				    	// go straight onto the canvas; the image only supplies the size.
				    	graphicsContext.strokeLine(
				    			drawLine.x1, 
				    			writeableImage.getHeight() - drawLine.y1, 
				    			drawLine.x2, 
				    			writeableImage.getHeight()-drawLine.y2);
				    }
				}
			}
			
			// Increment color counter
			colorCtr++;
		}
		
		// Draw grid lines if we should
		drawGridLines(false);
	}
	
	/**
	 * Draw 2D unknown graph
	 * 
	 * @param pointScale What scale to use to draw the points at 
	 */
	private void draw2DGraph(PointScale pointScale) {
		if (!parent.mPointsCalculated)
			return;
		// Create image
		writeableImage = new WritableImage((int)getWidth(), (int)getHeight());
		// create Pixel writer
		PixelWriter pwt = writeableImage.getPixelWriter();
		
		// Set background
		graphicsContext.setFill(javafx.scene.paint.Color.WHITE);
		// The background goes onto the canvas, not the image. The image stays transparent where no
		// point is drawn, so drawImage shows white there.
		graphicsContext.fillRect(0, 0, getWidth(), getHeight());
		
		// Selected single cell
		Point copiedSingleCell = null;
		boolean hasSingleCell = false;
		
		// The volatile selection is read once into a local, so the marker code below uses a single
		// reference even if the selection changes while drawing.
		synchronized (this) {
			if (selectedSingleCell != null) {
				copiedSingleCell = selectedSingleCell;
			}
		}
		
		if (copiedSingleCell != null) {
			hasSingleCell = true;
		}
		
		// Each loop margin (1, 2, 3) matches the arm length of that scale's regular shape, which
		// is the plus, then the 3x3 block, then the 5x5 block.
		if (PointScale.THREE_TIMES == pointScale) {
			// Go through all x-axis values
			for (int i=1; i < red2.length-1; i++)  {
				// Go through all y-axis values
				for (int j=1; j < red2[i].length-1; j++) {
					// See if we have any points at this RGB value
					prepareRGBValueFromPoint(i, j);
					// No points
					if (count == 0) {
						// count, rc, gc, bc and frac are fields set by the preceding
						// prepareRGBValueFromPoint call, so that call must stay before any of
						// these reads.
						continue;
					}
					
					// Draw big
					if (large2[i][j] && !parent.getParentPanel().getIncludeEnlargedGate()) {
						// Points flagged in large2 take the enlarged shape unless
						// getIncludeEnlargedGate() is true. dotEnlargedPoint applies its own,
						// wider edge margin.
						dotEnlargedPoint(i, j, pwt, pointScale);
					} else {
						// Draw
						Color c = new Color(rc, gc, bc, Math.min(1.0f, (float)frac*0.7f + 0.5f));
						javafx.scene.paint.Color fxColor = convertColor(c);
						// setColor replaces pixels instead of blending them, so where shapes
						// overlap, the later point in loop order wins.
						pwt.setColor(i, (int)(writeableImage.getHeight() - j - 1), fxColor);
						pwt.setColor(i, (int)(writeableImage.getHeight() - j), fxColor);
						pwt.setColor(i, (int)(writeableImage.getHeight() - j - 2), fxColor);
						pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 1), fxColor);
						pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 1), fxColor);
					}
				}
			}
			
			// Push to front
			graphicsContext.drawImage(writeableImage, 0, 0);
			
			// If there is a single cell selected, redraw its point in red
			if (hasSingleCell) {
				javafx.scene.paint.Color c = javafx.scene.paint.Color.RED;
				graphicsContext.setFill(c);
				int size = 8;
				// fillOval takes a top-left corner, so half the size is subtracted to centre the
				// marker. The extra -1 matches the height - j - 1 centre row.
				graphicsContext.fillOval(copiedSingleCell.getX()-size/2, writeableImage.getHeight() - copiedSingleCell.getY()-size/2-1, size, size);
			}
		}
		else if (PointScale.FIVE_TIMES == pointScale) {
			// Go through all x-axis values
			for (int i=2; i < red2.length-2; i++)  {
				// Go through all y-axis values
				for (int j=2; j < red2[i].length-2; j++) {
					// See if we have any points at this RGB value
					prepareRGBValueFromPoint(i, j);
					// No points
					if (count == 0) {
						continue;
					}
					
					// Draw big
					if (large2[i][j] && !parent.getParentPanel().getIncludeEnlargedGate()) {
						dotEnlargedPoint(i, j, pwt, pointScale);
					} else {
						// Draw
						Color c = new Color(rc, gc, bc, Math.min(1.0f, (float)frac*0.7f + 0.5f));
						javafx.scene.paint.Color fxColor = convertColor(c);
						pwt.setColor(i, (int)(writeableImage.getHeight() - j+1), fxColor);
						pwt.setColor(i, (int)(writeableImage.getHeight() - j), fxColor);
						pwt.setColor(i, (int)(writeableImage.getHeight() - j-1), fxColor);
						pwt.setColor(i, (int)(writeableImage.getHeight() - j-2), fxColor);
						pwt.setColor(i, (int)(writeableImage.getHeight() - j-3), fxColor);
						
						pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 1), fxColor);
						pwt.setColor(i-2, (int)(writeableImage.getHeight() - j - 1), fxColor);
						pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 1), fxColor);
						pwt.setColor(i+2, (int)(writeableImage.getHeight() - j - 1), fxColor);
						
						pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 2), fxColor);
						pwt.setColor(i-1, (int)(writeableImage.getHeight() - j), fxColor);
						pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 2), fxColor);
						pwt.setColor(i+1, (int)(writeableImage.getHeight() - j), fxColor);
					}
				}
			}
			
			// Push to front
			graphicsContext.drawImage(writeableImage, 0, 0);
			
			// If there is a single cell selected, redraw its point in red
			if (hasSingleCell) {
				javafx.scene.paint.Color c = javafx.scene.paint.Color.RED;
				graphicsContext.setFill(c);
				int size = 8;
				graphicsContext.fillOval(copiedSingleCell.getX()-size/2, writeableImage.getHeight() - copiedSingleCell.getY()-size/2-1, size, size);
			}
		}
		else if (PointScale.SEVEN_TIMES == pointScale) {
			// Go through all x-axis values
			for (int i=3; i < red2.length-3; i++)  {
				// Go through all y-axis values
				for (int j=3; j < red2[i].length-3; j++) {
					// See if we have any points at this RGB value
					prepareRGBValueFromPoint(i, j);
					// No points
					if (count == 0) {
						// This scale has no enlarged branch, so every point gets the largest
						// shape.
						continue;
					}
					
					// Draw
					Color c = new Color(rc, gc, bc, Math.min(1.0f, (float)frac*0.7f + 0.5f));
					javafx.scene.paint.Color fxColor = convertColor(c);
					pwt.setColor(i, (int)(writeableImage.getHeight() - j+2), fxColor);
					pwt.setColor(i, (int)(writeableImage.getHeight() - j+1), fxColor);
					pwt.setColor(i, (int)(writeableImage.getHeight() - j), fxColor);
					pwt.setColor(i, (int)(writeableImage.getHeight() - j-1), fxColor);
					pwt.setColor(i, (int)(writeableImage.getHeight() - j-2), fxColor);
					pwt.setColor(i, (int)(writeableImage.getHeight() - j-3), fxColor);
					pwt.setColor(i, (int)(writeableImage.getHeight() - j-4), fxColor);
					
					pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 1), fxColor);
					pwt.setColor(i-2, (int)(writeableImage.getHeight() - j - 1), fxColor);
					pwt.setColor(i-3, (int)(writeableImage.getHeight() - j - 1), fxColor);
					pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 1), fxColor);
					pwt.setColor(i+2, (int)(writeableImage.getHeight() - j - 1), fxColor);
					pwt.setColor(i+3, (int)(writeableImage.getHeight() - j - 1), fxColor);
					
					pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 3), fxColor);
					pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 2), fxColor);
					pwt.setColor(i-2, (int)(writeableImage.getHeight() - j - 2), fxColor);
					pwt.setColor(i-2, (int)(writeableImage.getHeight() - j - 3), fxColor);
					pwt.setColor(i+2, (int)(writeableImage.getHeight() - j - 3), fxColor);
					pwt.setColor(i+2, (int)(writeableImage.getHeight() - j - 2), fxColor);
					pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 2), fxColor);
					pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 3), fxColor);
					
					pwt.setColor(i-1, (int)(writeableImage.getHeight() - j), fxColor);
					pwt.setColor(i-1, (int)(writeableImage.getHeight() - j + 1), fxColor);
					pwt.setColor(i-2, (int)(writeableImage.getHeight() - j + 1), fxColor);
					pwt.setColor(i-2, (int)(writeableImage.getHeight() - j), fxColor);
					pwt.setColor(i+2, (int)(writeableImage.getHeight() - j), fxColor);
					pwt.setColor(i+2, (int)(writeableImage.getHeight() - j + 1), fxColor);
					pwt.setColor(i+1, (int)(writeableImage.getHeight() - j + 1), fxColor);
					pwt.setColor(i+1, (int)(writeableImage.getHeight() - j), fxColor);
				}
			}
			
			// Push to front
			graphicsContext.drawImage(writeableImage, 0, 0);
			
			// If there is a single cell selected, redraw its point in red
			if (hasSingleCell) {
				javafx.scene.paint.Color c = javafx.scene.paint.Color.RED;
				graphicsContext.setFill(c);
				int size = 8;
				graphicsContext.fillOval(copiedSingleCell.getX()-size/2, writeableImage.getHeight() - copiedSingleCell.getY()-size/2-1, size, size);
			}
		}
		else {
			// Go through all x-axis values
			for (int i=0; i < red2.length; i++)  {
				// Go through all y-axis values
				for (int j=0; j < red2[i].length; j++) {
					// See if we have any points at this RGB value
					prepareRGBValueFromPoint(i, j);
					// No points
					if (count == 0) {
						continue;
					}
					
					// Draw big
					if (large2[i][j] && !parent.getParentPanel().getIncludeEnlargedGate())
						dotEnlargedPoint(i, j, pwt, pointScale);
					else {
						// Draw
						Color c = new Color(rc, gc, bc, Math.min(1.0f, (float)frac*0.7f + 0.5f));
						javafx.scene.paint.Color fxColor = convertColor(c);
						pwt.setColor(i, (int)(writeableImage.getHeight() - j - 1), fxColor);
					}
				}
			}
			
			// Push to front
			graphicsContext.drawImage(writeableImage, 0, 0);
			
			// If there is a single cell selected, redraw its point in red
			if (hasSingleCell) {
				javafx.scene.paint.Color c = javafx.scene.paint.Color.RED;
				graphicsContext.setFill(c);
				int size = 7;
				// At the default scale the size is 7, so size/2 is 3 in integer division. No -1
				// offset is used here.
				graphicsContext.fillOval(copiedSingleCell.getX()-size/2, writeableImage.getHeight() - copiedSingleCell.getY()-size/2, size, size);
			}
		}
		
		// Draw grid lines if we should
		drawGridLines(false);
	}
}
