package gui;

import java.awt.Color;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.WritableImage;
import model.data.NanoGate;
import model.data.NanoGate.GateType;

public class GraphPanel extends Canvas {
	
	protected WritableImage writeableImage = null;
	private final GraphicsContext graphicsContext = getGraphicsContext2D();
	public NanoGraph parent;
	
	
	private void drawGates(){
		/**
		 * Methods to draw outline of gates (after gates are created by the user), labeled the gates (with percentage),
		 * and appropriately change the color of the gate depending on selection
		 * 
		 */
		for(NanoGate gate:parent.nanoFilter.getGates()){
			if(gate.getGateType()==GateType.RECTANGLE&&!gate.isSubGate){
				
				// The gate is drawn only when its x and y parameters are the ones currently
				// plotted.
				if(gate.getXParameterType()==parent.nanoFilter.getXParameter()&&gate.getYParameterType().equals(parent.nanoFilter.getYParameter())){
					
					
					
					// Vertex arrays are sized by the polygon, so a gate with no points draws
					// nothing.
					double[] xs=new double[gate.polygon.getNpoints()];
					double[] ys=new double[gate.polygon.getNpoints()];
					
					
					for(int j=0;j<gate.polygon.getNpoints();j++){
						//Convert the gate vertex from data coordinates to image coordinates
						double x=gate.polygon.xpoints[j];
						double y=gate.polygon.ypoints[j];
						
						
						double xmin2=parent.nanoFilter.getXmin();
						double ymin2=parent.nanoFilter.getYmin();
						double xmax2=parent.nanoFilter.getXmax();
						double ymax2=parent.nanoFilter.getYmax();
						int hx;
						// On a log axis, min, max and every vertex must be above zero. log10(0) is
						// -Infinity and a negative value gives NaN; the int cast then turns these
						// into Integer.MIN_VALUE or 0.
						if(parent.nanoFilter.xlog){
							xmin2=Math.log10(parent.nanoFilter.getXmin());
							xmax2=Math.log10(parent.nanoFilter.getXmax());
							double x2=Math.log10(x);
							// Log axis: the value's position between log10(min) and log10(max) is
							// scaled to the image width. With min 1, max 1000 and x=10,
							// f=(1-0)/(3-0)=1/3, so a width of 300 gives hx=100.
							double f=(x2-xmin2)/(xmax2-xmin2);
							hx=(int) (f*writeableImage.getWidth());
						}else{
							// Linear axis: with min 0, max 200 and x=50, a width of 400 gives
							// hx=100. If max equals min, the division is by zero.
							hx=(int) ((x-xmin2)/(xmax2-xmin2)*writeableImage.getWidth());
						}
			
				
						int hy;
						if(parent.nanoFilter.ylog){	
							ymin2=Math.log10(parent.nanoFilter.getYmin());
							ymax2=Math.log10(parent.nanoFilter.getYmax());
							double y2=Math.log10(y);
							double f=(y2-ymin2)/(ymax2-ymin2);
							hy=(int) (f*writeableImage.getHeight());
						}else{
							hy=(int) ((y-ymin2)/(ymax2-ymin2)*writeableImage.getHeight());
						}
					
						xs[j]=hx;
						// Canvas y grows downward while data y grows upward, so the scaled height
						// is flipped: with a height of 300, hy=75 lands at y=225.
						ys[j]=writeableImage.getHeight()-hy;
					}
					
					// The label reads as the name plus the percentage with one decimal, e.g. "A
					// (12.5%)".
					String gateName=String.format("%s (%3.1f%%)", gate.getName(),gate.getGatePct());
					gate.gateLabel.setString(gateName);
					
					
					//Paints outline of the gate
					if(gate!=parent.getCurrentNanoGate()){
						graphicsContext.setFill(convertToFXColor(gate.color));
						graphicsContext.setStroke(convertToFXColor(gate.color));
					}else{
						graphicsContext.setFill(javafx.scene.paint.Color.GREEN);
						graphicsContext.setStroke(javafx.scene.paint.Color.GREEN);
					}
					
					graphicsContext.strokePolygon(xs, ys, xs.length);
					
					//Paint circles at the corners of the gate
					for(int i=1;i<xs.length;i++){
						graphicsContext.fillOval(xs[i]-3, ys[i]-3, 6, 6);
					}
					
					//Colours for the shaded region of the gate
					if(gate!=parent.getCurrentNanoGate()){
						// The label text below is painted in gate.color, so this light shade is
						// only what remains set when calcRectEllipLabel runs.
						graphicsContext.setFill(convertToFXColor(new Color(200,200,250,200)));
						graphicsContext.setStroke(convertToFXColor(new Color(200,200,250,200)));
					}else{
						graphicsContext.setFill(javafx.scene.paint.Color.GREEN);
						graphicsContext.setStroke(javafx.scene.paint.Color.GREEN);
					}
					
					// calcRectEllipLabel takes int arrays. The values are already whole pixels,
					// since hx and hy are ints.
					int[] intXs=new int[xs.length];
					int[] intYs=new int[ys.length];
					
					for(int i=0;i<intXs.length;i++){
						intXs[i]=(int)xs[i];
					}
					for(int i=0;i<intYs.length;i++){
						intYs[i]=(int)ys[i];
					}
					
					
					GateLabelStatus gLS=calcRectEllipLabel(gate,intXs,intYs);
				
					//Draw name of gate and percent of data within gate
					if(gLS.isVisible()){
						gate.gateLabel.setVisible(true);
						graphicsContext.setFill(convertToFXColor(gate.color));
						graphicsContext.fillText(gate.gateLabel.getString(), (int)gLS.getX(), (int)gLS.getY());
					}else{
						gate.gateLabel.setVisible(false);
					}
				}
			}else if(gate.getGateType()==GateType.POLYGON){
				// isVis starts false and is not changed before it is passed to calcPolyLabel.
				boolean isVis = false;
				if(gate.getXParameterType()==parent.nanoFilter.getXParameter()&&gate.getYParameterType().equals(parent.nanoFilter.getYParameter())){

					double[] xs=new double[gate.polygon.getNpoints()];
					double[] ys=new double[gate.polygon.getNpoints()];

					for(int j=0;j<gate.polygon.getNpoints();j++){
						//Convert the gate vertex from data coordinates to canvas coordinates
						double x=gate.polygon.xpoints[j];
						double y=gate.polygon.ypoints[j];
						
						double xmin2=parent.nanoFilter.getXmin();
						double ymin2=parent.nanoFilter.getYmin();
						double xmax2=parent.nanoFilter.getXmax();
						double ymax2=parent.nanoFilter.getYmax();
						int hx;
						if(parent.nanoFilter.xlog){
							xmin2=Math.log10(parent.nanoFilter.getXmin());
							xmax2=Math.log10(parent.nanoFilter.getXmax());
							double x2=Math.log10(x);
							double f=(x2-xmin2)/(xmax2-xmin2);
							// This branch scales to the canvas size, while the rectangle branch
							// scales to writeableImage. Both match only when the image is the
							// canvas's size.
							hx=(int) (f*getWidth());
						}else{
							hx=(int) ((x-xmin2)/(xmax2-xmin2)*getWidth());
						}
		

						int hy;
						if(parent.nanoFilter.ylog){	
							ymin2=Math.log10(parent.nanoFilter.getYmin());
							ymax2=Math.log10(parent.nanoFilter.getYmax());
							double y2=Math.log10(y);
							double f=(y2-ymin2)/(ymax2-ymin2);
							hy=(int) (f*getHeight());
						}else{
							hy=(int) ((y-ymin2)/(ymax2-ymin2)*getHeight());
						}

						xs[j]=hx;
						ys[j]=(int)(getHeight()-hy);
					}

					String gateName=String.format("%s (%3.1f%%)", gate.getName(),gate.getGatePct());
					gate.gateLabel.setString(gateName);
					
					//Paints outline of the gate
					if(gate!=parent.getCurrentNanoGate()){
						graphicsContext.setFill(convertToFXColor(gate.color));
						graphicsContext.setStroke(convertToFXColor(gate.color));
					}else{
						graphicsContext.setFill(javafx.scene.paint.Color.GREEN);
						graphicsContext.setStroke(javafx.scene.paint.Color.GREEN);
					}
					
					graphicsContext.strokePolygon(xs,ys,xs.length);
					
					//Paint circles at each corner of the gate
					for(int i=0;i<xs.length;i++){
						graphicsContext.fillOval(xs[i]-3, ys[i]-3, 6, 6);
					}
						
					//Colours for the shaded region of the gate
					if(gate!=parent.getCurrentNanoGate()){
						graphicsContext.setFill(convertToFXColor(200, 200, 250, 200));
						graphicsContext.setStroke(convertToFXColor(200, 200, 250, 200));
					}else{
						graphicsContext.setFill(javafx.scene.paint.Color.GREEN);
						graphicsContext.setStroke(javafx.scene.paint.Color.GREEN);
					}
					
					GateLabelStatus gLS=calcPolyLabel(gate, isVis, xs, ys);
					
					//Draw name of gate and percent of data within gate
					if(gLS.isVisible()){
						gate.gateLabel.setVisible(true);
						graphicsContext.setFill(convertToFXColor(gate.color));
						graphicsContext.fillText(gate.gateLabel.getString(), (int)gLS.getX(), (int)gLS.getY());
					}else{
						gate.gateLabel.setVisible(false);
					}
				}
			}else if(gate.getGateType()==GateType.HORIZONTAL&&!gate.isSubGate){
				// Horizontal and vertical gates are drawn only on a 1D display, that is, when no y
				// parameter is present.
				if(parent.nanoFilter.getYParameter().isPresent()){
					//horizontal gate not on current 1D display
				}else{
					
					if(parent.nanoFilter.getXParameter().equals(gate.getXParameterType())){
						//1D horizontal gate
						double low=gate.polygon.xpoints[0];
						// For a 1D gate, the polygon stores the range: low in xpoints[0] and high
						// in ypoints[0]. ypoints is not a y coordinate here.
						double high=gate.polygon.ypoints[0];
						// height1D is used directly as a canvas y, with no axis scaling.
						int gatey=(int)gate.height1D;
						
						int hx1=0, hx2=0;
						double xmin2=parent.nanoFilter.getXmin();
						double xmax2=parent.nanoFilter.getXmax();
						if(parent.nanoFilter.xlog){
							xmin2=Math.log10(parent.nanoFilter.getXmin());
							xmax2=Math.log10(parent.nanoFilter.getXmax());
							double x=Math.log10(low);
							double f=(x-xmin2)/(xmax2-xmin2);
							hx1=(int) (f*writeableImage.getWidth());
							double x2=Math.log10(high);
							double f2=(x2-xmin2)/(xmax2-xmin2);
							hx2=(int) (f2*writeableImage.getWidth());
						}else{
							hx1=(int) ((low-xmin2)/(xmax2-xmin2)*writeableImage.getWidth());
							hx2=(int) ((high-xmin2)/(xmax2-xmin2)*writeableImage.getWidth());
						}
					
					//Paints the 1D horizontal gate
					if(gate!=parent.getCurrentNanoGate()){
						graphicsContext.setFill(convertToFXColor(gate.color));
						graphicsContext.setStroke(convertToFXColor(gate.color));
					}else{
						graphicsContext.setFill(javafx.scene.paint.Color.GREEN);
						graphicsContext.setStroke(javafx.scene.paint.Color.GREEN);
					}
					// A bar with 10-pixel end ticks and a dot at its midpoint. With hx1=40 and
					// hx2=120, the dot is centred at 80, so its box starts at 77.
					graphicsContext.strokeLine(hx1, gatey, hx2, gatey);
					graphicsContext.strokeLine(hx1, gatey-5, hx1, gatey+5);
					graphicsContext.strokeLine(hx2, gatey-5, hx2, gatey+5);
					graphicsContext.fillOval((hx2-hx1)/2+hx1-3, gatey-3, 6, 6);
					
					calcHoriLabel(gate,hx1,hx2,gatey);
					}else{
						//horizontal gate not on current 1D display
					}
				}
			}else if(gate.getGateType()==GateType.VERTICAL){
				if(parent.nanoFilter.getYParameter().isPresent()){
					//vertical gate not on current 1D display
				}else{
					if(parent.nanoFilter.getXParameter().equals(gate.getXParameterType())){
						//1D vertical gate
						int gatex=(int)gate.xPos1D;
						
						double xmin2=parent.nanoFilter.getXmin();
						double xmax2=parent.nanoFilter.getXmax();
						if(parent.nanoFilter.xlog){
							xmin2=Math.log10(parent.nanoFilter.getXmin());
							xmax2=Math.log10(parent.nanoFilter.getXmax());
							double x=Math.log10(gatex);
							double f=(x-xmin2)/(xmax2-xmin2);
							gatex=(int) (f*writeableImage.getWidth());
						}else{
							gatex=(int) ((gatex-xmin2)/(xmax2-xmin2)*writeableImage.getWidth());
						}
					
					calcVertLabel(gate,gatex);
					}else{
						//vertical gate not on current 1D display
					}
				}
			}else if(gate.getGateType()==GateType.QUAD){
				
				
				// A quad gate is a single centre point, which splits the plot into four regions.
				double x=gate.centerX;
				double y=gate.centerY;
				
				double xmin2=parent.nanoFilter.getXmin();
				double xmax2=parent.nanoFilter.getXmax();
				double ymin2=parent.nanoFilter.getYmin();
				double ymax2=parent.nanoFilter.getYmax();
				int xWid;
				int yHei;
				double f;
				if(parent.nanoFilter.xlog){
					xmin2=Math.log10(parent.nanoFilter.getXmin());
					xmax2=Math.log10(parent.nanoFilter.getXmax());
					double x2=Math.log10(x);
					f=(x2-xmin2)/(xmax2-xmin2);
					xWid=(int) (f*getWidth());
				}else{
					xWid=(int) ((x-xmin2)/(xmax2-xmin2)*getWidth());
				}
	
		
				if(parent.nanoFilter.ylog){	
					ymin2=Math.log10(parent.nanoFilter.getYmin());
					ymax2=Math.log10(parent.nanoFilter.getYmax());
					double y2=Math.log10(y);
					f=(y2-ymin2)/(ymax2-ymin2);
					yHei=(int) (f*getHeight());
				}else{
					yHei=(int) ((y-ymin2)/(ymax2-ymin2)*getHeight());
				}
				
				
				if(gate!=parent.getCurrentNanoGate()){
					graphicsContext.setFill(convertToFXColor(gate.color));
					graphicsContext.setStroke(convertToFXColor(gate.color));
				}else{
					graphicsContext.setFill(javafx.scene.paint.Color.GREEN);
					graphicsContext.setStroke(javafx.scene.paint.Color.GREEN);
				}	
				// Both crosshair lines span the whole canvas through the centre, using the same y
				// flip as the other gates.
				graphicsContext.strokeLine(xWid, 0, xWid, getHeight());
				graphicsContext.strokeLine(0, getHeight()-yHei, getWidth(), getHeight()-yHei);
				graphicsContext.fillOval(xWid-3, getHeight()-yHei-3, 6,6);
				if(gate!=parent.getCurrentNanoGate()){
					graphicsContext.setFill(convertToFXColor(200, 200, 250, 200));
				}else{
					graphicsContext.setFill(javafx.scene.paint.Color.GREEN);
				}
				calcQuadLabel(gate);
			}
		}
	}
	
	private void drawActiveGate(){
		/**
		 * Draw the gate where the corners and lines of the gate are drawn in green, so
		 * it stands out more for the user
		 */
		graphicsContext.setFill(javafx.scene.paint.Color.GREEN);
		graphicsContext.setStroke(javafx.scene.paint.Color.GREEN);
		// With no current gate, only the colours are changed and nothing is drawn.
		if(parent.getCurrentNanoGate()!=null){
			NanoGate gate=parent.getCurrentNanoGate();
			if(gate.getGateType()==GateType.RECTANGLE||gate.getGateType()==GateType.POLYGON){
				double[] xs=new double[gate.polygon.getNpoints()];
				double[] ys=new double[gate.polygon.getNpoints()];

				for(int j=0;j<gate.polygon.getNpoints();j++){
					//Convert the gate vertex from data coordinates to canvas coordinates
					double x=gate.polygon.xpoints[j];
					double y=gate.polygon.ypoints[j];
					double xmin2=parent.nanoFilter.getXmin();
					double ymin2=parent.nanoFilter.getYmin();
					double xmax2=parent.nanoFilter.getXmax();
					double ymax2=parent.nanoFilter.getYmax();
					int hx;
					if(parent.nanoFilter.xlog){
						xmin2=Math.log10(parent.nanoFilter.getXmin());
						xmax2=Math.log10(parent.nanoFilter.getXmax());
						double x2=Math.log10(x);
						double f=(x2-xmin2)/(xmax2-xmin2);
						hx=(int) (f*getWidth());
					}else{
						hx=(int) ((x-xmin2)/(xmax2-xmin2)*getWidth());
					}
		

					int hy;
					if(parent.nanoFilter.ylog){	
						ymin2=Math.log10(parent.nanoFilter.getYmin());
						ymax2=Math.log10(parent.nanoFilter.getYmax());
						double y2=Math.log10(y);
						double f=(y2-ymin2)/(ymax2-ymin2);
						hy=(int) (f*getHeight());
					}else{
						hy=(int) ((y-ymin2)/(ymax2-ymin2)*getHeight());
					}

					xs[j]=hx;
					ys[j]=(int) getHeight()-hy;
				}

				// -1 means no vertex is being dragged.
				if(parent.currentVertex!=-1){
					//Draw a bigger circle at the corner that is currently being dragged
					for(int i=0;i<xs.length;i++){
						if(i==parent.currentVertex){
							graphicsContext.fillOval(xs[i]-3, ys[i]-3, 7, 7);
						}else{
							graphicsContext.fillOval(xs[i]-1, ys[i]-1, 3, 3);
						}
					}
				}
				// strokePolyline leaves the shape open, unlike strokePolygon, so the edge back to
				// the first vertex is not drawn while editing.
				graphicsContext.strokePolyline(xs, ys, xs.length);
				// These 6-pixel dots are painted after the drag markers and over them.
				for(int i=0;i<xs.length;i++){
					graphicsContext.fillOval(xs[i]-3, ys[i]-3, 6, 6);
				}
			}else if(gate.getGateType()==GateType.HORIZONTAL){
				// Horizontal, vertical and quad active gates are drawn from the parent's zoom
				// coordinates, which are used as canvas pixels with no axis scaling.
				graphicsContext.strokeLine(parent.zoomx1, parent.zoomy1, parent.zoomx2, parent.zoomy1);
				graphicsContext.strokeLine(parent.zoomx1, parent.zoomy1-5, parent.zoomx1, parent.zoomy1+5);
				graphicsContext.strokeLine(parent.zoomx2, parent.zoomy1-5, parent.zoomx2, parent.zoomy1+5);
			}else if(gate.getGateType()==GateType.VERTICAL){
				// The line length is fixed at 304 pixels rather than taken from getHeight().
				graphicsContext.strokeLine(parent.zoomx1, 0, parent.zoomx1, 304);
			}else if(gate.getGateType()==GateType.QUAD){
				graphicsContext.strokeLine(parent.zoomx1, 0, parent.zoomx1, 304);
				// The horizontal line's length is fixed at 309 pixels rather than taken from
				// getWidth().
				graphicsContext.strokeLine(0, parent.zoomy1, 309, parent.zoomy1);
			}
		}
	}

}
