package gui;

import graphing.DoubleDouble;
import javafx.scene.canvas.Canvas;
import model.data.NanoGate;

/**
 * Canvas that works out where gate labels go. isResetLabel is one flag shared by every gate; the
 * first gate that reaches one of the resets below clears it for the rest.
 */
public class GraphPanel extends Canvas {

	public NanoGraph parent;
	public boolean isResetLabel;
	
	/**
	 * Method for determining where the label is on a rect or ellipse gate.
	 * @param gate
	 * @param xs
	 * @param ys
	 * @return x,y of the label (i.e. top,left of string)
	 */
	private GateLabelStatus calcRectEllipLabel(NanoGate gate, int[] xs, int[] ys){
		int stringX = 0;
		int stringY = 0;
		
		boolean isVis = true;
		
		// The label keeps its stored position when it has been dragged before (gateMoved), or
		// while it is being dragged outside the default zoom, max zoom and reset states. Otherwise
		// it goes back to its default place.
		if((!parent.getParentPanel().isInitialDefaultZoom && (gate.gateLabel.isMoving() || !parent.isMaxZoom) &&
				! isResetLabel) || gate.gateMoved){
			if(gate.gateLabel.isMoving()){
				stringX = gate.gateLabel.getLabelPixelX();
				stringY = gate.gateLabel.getLabelPixelY();
				
				isResetLabel = false;
				// Once set, gateMoved keeps later calls from putting the label back in its default
				// place.
				gate.gateMoved = true;
			}
		}else{
			// Default place is the middle of xs[0]..xs[3], 5 px above ys[0]. For example,
			// xs[0]=100 and xs[3]=140 give x=120.
			gate.gateLabel.setLabelPixelX(xs[0]+((xs[3] - xs[0]) / 2));
			stringX = xs[0]+((xs[3] - xs[0]) / 2);
			
			gate.gateLabel.setLabelPixelY(ys[0] - 5);
			stringY = ys[0] - 5;
			
			// Graph coordinates are stored as well as pixels, so the label stays with the data
			// when the zoom changes.
			DoubleDouble converted = parent.nanoFilter.getGraphPoint(gate.gateLabel.getLabelPixelX(), gate.gateLabel.getLabelPixelY());
			gate.gateLabel.setLabelGraphX(converted.x);
			gate.gateLabel.setLabelGraphY(converted.y);
		}
		//line check for label in view
		DoubleDouble clickPt;
		if (isWithinGraph(gate.gateLabel.getLabelGraphX(), gate.gateLabel.getLabelGraphY()) && !isResetLabel) {
			if(! gate.gateMoved && parent.isMaxZoom){
				// At max zoom an unmoved label is lifted by 15 in graph units before it is turned
				// back into pixels.
				clickPt = parent.getNanoFilter().getClickPoint(gate.gateLabel.getLabelGraphX(), gate.gateLabel.getLabelGraphY() -15);
			}else{
				clickPt = parent.getNanoFilter().getClickPoint(gate.gateLabel.getLabelGraphX(), gate.gateLabel.getLabelGraphY());
			}
			gate.updateLabelPixelXY((int) clickPt.x, (int) clickPt.y, gate.gateLabel);
			stringX = gate.gateLabel.getLabelPixelX();   
			stringY = gate.gateLabel.getLabelPixelY();
			
			// Only the returned Y is limited; the stored pixel Y is not. Values under 10 jump to
			// 20, and values over 304 become 300. Values from 10 to 19 stay as they are.
			if(stringY < 10){
				stringY = 20;
			}
			if(stringY > 304){
				stringY = 300;
			}
			gate.gateLabel.setLabelW(46);
			gate.gateLabel.setLabelH(13);	
		}else{
			// Fallback while zoomed and not dragging. The first corner in view, tried in order 0
			// to 3, takes the label.
			if(!parent.isMaxZoom && !gate.gateLabel.isMoving()){
				if(isWithinPixel(xs[0], ys[0])){
					
					DoubleDouble viewMax = parent.nanoFilter.getClickPoint(parent.getNanoFilter().getXmax(), parent.getNanoFilter().getYmax());
					
					gate.gateLabel.setLabelPixelX(xs[0] + 5);
					stringX = xs[0] + 5;
					gate.gateLabel.setLabelPixelY(Math.max(ys[0] - 15, ((int) viewMax.y) + 30));
					stringY = ys[0] - 15;
					
					DoubleDouble converted = parent.nanoFilter.getGraphPoint(gate.gateLabel.getLabelPixelX(), gate.gateLabel.getLabelPixelY());
					gate.gateLabel.setLabelGraphX(converted.x);
					gate.gateLabel.setLabelGraphY(converted.y);
				}else{
					if(isWithinPixel(xs[1], ys[1])){

						gate.gateLabel.setLabelPixelX(xs[1] + 15);
						stringX = xs[1] + 15;
						gate.gateLabel.setLabelPixelY(ys[1] +35);
						stringY = ys[1] +35;
						
						DoubleDouble converted = parent.nanoFilter.getGraphPoint(gate.gateLabel.getLabelPixelX(), gate.gateLabel.getLabelPixelY());
						gate.gateLabel.setLabelGraphX(converted.x);
						gate.gateLabel.setLabelGraphY(converted.y);
					}else{
						if(isWithinPixel(xs[2], ys[2])){

							gate.gateLabel.setLabelPixelX(xs[2]+5);
							stringX = xs[2]+5;
							gate.gateLabel.setLabelPixelY(ys[2] + 35);
							stringY = ys[2] +35;
							
							DoubleDouble converted = parent.nanoFilter.getGraphPoint(gate.gateLabel.getLabelPixelX(), gate.gateLabel.getLabelPixelY());
							gate.gateLabel.setLabelGraphX(converted.x);
							gate.gateLabel.setLabelGraphY(converted.y);						
						}else{
							if(isWithinPixel(xs[3], ys[3])){
								
								DoubleDouble viewMax = parent.nanoFilter.getClickPoint(parent.getNanoFilter().getXmax(), parent.getNanoFilter().getYmax());
								
								gate.gateLabel.setLabelPixelX(xs[3] +5);
								stringX = xs[3] + 5;
								
								gate.gateLabel.setLabelPixelY(Math.max(ys[3] - 15, ((int) viewMax.y) + 30));
								stringY = ys[3] - 15;
								
								DoubleDouble converted = parent.nanoFilter.getGraphPoint(gate.gateLabel.getLabelPixelX(), gate.gateLabel.getLabelPixelY());
								gate.gateLabel.setLabelGraphX(converted.x);
								gate.gateLabel.setLabelGraphY(converted.y);
							}else if(gate.polygon.xpoints[0] > parent.getNanoFilter().getXmin() && gate.polygon.xpoints[0] < parent.getNanoFilter().getXmax() && gate.polygon.ypoints[0] > parent.getNanoFilter().getYmax() &&
									gate.polygon.xpoints[1] > parent.getNanoFilter().getXmin() && gate.polygon.xpoints[1] < parent.getNanoFilter().getXmax() && gate.polygon.ypoints[1] < parent.getNanoFilter().getYmin()){
								gate.gateLabel.setLabelPixelX(xs[0] + 5 + 7);
								stringX = xs[0] + 5 + 7;
								// Past x=200 the label moves to the other side of the point: 12 px
								// left instead of 12 px right.
								if(xs[0] + 5 + 7 >200){
									gate.gateLabel.setLabelPixelX(xs[0] - 5 - 7);
									stringX = xs[0] - 5 - 7;
								}
								gate.gateLabel.setLabelPixelY(25);
								stringY = 25;
								
								DoubleDouble converted = parent.nanoFilter.getGraphPoint(gate.gateLabel.getLabelPixelX(), gate.gateLabel.getLabelPixelY());
								gate.gateLabel.setLabelGraphX(converted.x);
								gate.gateLabel.setLabelGraphY(converted.y);
							}else if(gate.polygon.xpoints[3] > parent.getNanoFilter().getXmin() && gate.polygon.xpoints[3] < parent.getNanoFilter().getXmax() && gate.polygon.ypoints[3] > parent.getNanoFilter().getYmax() &&
									gate.polygon.xpoints[2] > parent.getNanoFilter().getXmin() && gate.polygon.xpoints[2] < parent.getNanoFilter().getXmax() && gate.polygon.ypoints[2] < parent.getNanoFilter().getYmin()){

								DoubleDouble viewMax = parent.nanoFilter.getClickPoint(parent.getNanoFilter().getXmax(), parent.getNanoFilter().getYmax());
								
								gate.gateLabel.setLabelPixelX(xs[3] + 5 + 7);
								stringX = xs[3] + 5 + 7;
								if(xs[3] + 5 + 7 >200){
									gate.gateLabel.setLabelPixelX(xs[3] - 5 - 7);
									stringX = xs[3] - 5 - 7;
								}
								gate.gateLabel.setLabelPixelY(((int) viewMax.y) + 30);
								stringY = ((int) viewMax.y) + 30;
								
								DoubleDouble converted = parent.nanoFilter.getGraphPoint(gate.gateLabel.getLabelPixelX(), gate.gateLabel.getLabelPixelY());
								gate.gateLabel.setLabelGraphX(converted.x);
								gate.gateLabel.setLabelGraphY(converted.y);
							}else if(gate.polygon.ypoints[0] > parent.getNanoFilter().getYmin() && gate.polygon.ypoints[0] < parent.getNanoFilter().getYmax() && gate.polygon.xpoints[0] < parent.getNanoFilter().getXmin() &&
									gate.polygon.ypoints[3] > parent.getNanoFilter().getYmin() && gate.polygon.ypoints[3] < parent.getNanoFilter().getYmax() && gate.polygon.xpoints[3] > parent.getNanoFilter().getXmax()){
								gate.gateLabel.setLabelPixelX(150);
								stringX = 150;
								gate.gateLabel.setLabelPixelY(ys[0] - 5);
								stringY = ys[0] - 5;
								
								DoubleDouble converted = parent.nanoFilter.getGraphPoint(gate.gateLabel.getLabelPixelX(), gate.gateLabel.getLabelPixelY());
								gate.gateLabel.setLabelGraphX(converted.x);
								gate.gateLabel.setLabelGraphY(converted.y);
							}else if(gate.polygon.ypoints[1] > parent.getNanoFilter().getYmin() && gate.polygon.ypoints[1] < parent.getNanoFilter().getYmax() && gate.polygon.xpoints[1] < parent.getNanoFilter().getXmin() &&
									gate.polygon.ypoints[2] > parent.getNanoFilter().getYmin() && gate.polygon.ypoints[2] < parent.getNanoFilter().getYmax() && gate.polygon.xpoints[2] > parent.getNanoFilter().getXmax()){
								gate.gateLabel.setLabelPixelX(150);
								stringX = 150;
								gate.gateLabel.setLabelPixelY(ys[1] - 5);
								stringY = ys[1] - 5;
								
								DoubleDouble converted = parent.nanoFilter.getGraphPoint(gate.gateLabel.getLabelPixelX(), gate.gateLabel.getLabelPixelY());
								gate.gateLabel.setLabelGraphX(converted.x);
								gate.gateLabel.setLabelGraphY(converted.y);
							}else{
								// no exit point in view: the label is not drawn
								gate.gateLabel.setVisible(false);
								isVis = false;
							}
							
						}	
					}
				}	
				// Every branch above stores its result on the label; reading it back here makes
				// the stored value what is returned.
				stringX = gate.gateLabel.getLabelPixelX();
				stringY = gate.gateLabel.getLabelPixelY();

				if(stringY < 10){
					stringY = 20;
				}
				if(stringY > 304){
					stringY = 300;
				}
			}
			isResetLabel = false;
		}
		
		DoubleDouble pos = new DoubleDouble(stringX, stringY);
		GateLabelStatus gLS = new GateLabelStatus(pos, isVis);

		return gLS;
	}

	/**
	 * Method for determining where the label is on a polygon gate.
	 * @param gate
	 * @param isVis
	 * @param xs2
	 * @param ys2
	 * @return x,y position of label (i.e. top,left of string)
	 */
	private GateLabelStatus calcPolyLabel(NanoGate gate, boolean isVis, 
			double[] xs2, double[] ys2) {
		double stringX = 0;
		double stringY = 0;
		
		if ((parent.getParentPanel().isInitialDefaultZoom || (!gate.gateLabel.isMoving() && parent.isMaxZoom) ||
				isResetLabel) && ! gate.gateMoved) {
			// The label goes at the first vertex in view; the break keeps later vertices from
			// moving it. Pixel values are cut to int.
			for (int k = 0; k < xs2.length; k++) {
				if (isWithinPixel(xs2[k], ys2[k])) { 
					//put label at exit point
					DoubleDouble viewMax = parent.nanoFilter.getClickPoint(parent.getNanoFilter().getXmax(), parent.getNanoFilter().getYmax());

					gate.gateLabel.setLabelPixelX(((int) xs2[k]) + 5);
					stringX = xs2[k] + 5;
					gate.gateLabel.setLabelPixelY(Math.max((((int) ys2[k]) - 15), ((int) viewMax.y) + 30));
					stringY = ys2[k] - 15;
					
					isVis = true;
					
					DoubleDouble converted = parent.nanoFilter.getGraphPoint(gate.gateLabel.getLabelPixelX(), gate.gateLabel.getLabelPixelY());
					gate.gateLabel.setLabelGraphX(converted.x);
					gate.gateLabel.setLabelGraphY(converted.y);
					break;
				}
			}
		}else {
			if (gate.gateLabel.isMoving()) {
				stringX = gate.gateLabel.getLabelPixelX();
				stringY = gate.gateLabel.getLabelPixelY();

				isResetLabel = false;
				isVis = true;
				gate.gateMoved = true;
			}
		}

		//line check for label in view
		if (isWithinGraph(gate.gateLabel.getLabelGraphX(), gate.gateLabel.getLabelGraphY()) && !isResetLabel) {
			DoubleDouble clickPt;
			if(! gate.gateMoved && parent.isMaxZoom){
				clickPt = parent.getNanoFilter().getClickPoint(gate.gateLabel.getLabelGraphX(), gate.gateLabel.getLabelGraphY() -15);
			}else{
				clickPt = parent.getNanoFilter().getClickPoint(gate.gateLabel.getLabelGraphX(), gate.gateLabel.getLabelGraphY());
			}
			
			gate.updateLabelPixelXY((int) clickPt.x, (int) clickPt.y, gate.gateLabel);
			
			isVis = true;
			stringX = gate.gateLabel.getLabelPixelX();
			stringY = gate.gateLabel.getLabelPixelY();

			if(stringY < 10){
				stringY = 20;
			}
			if(stringY > 304){
				stringY = 300;
			}
		}else{
			if(!parent.isMaxZoom && !gate.gateLabel.isMoving()){
				for(int k = 0; k < xs2.length; k++){
					if(isWithinPixel(xs2[k], ys2[k])){ 

						DoubleDouble viewMax = parent.nanoFilter.getClickPoint(parent.getNanoFilter().getXmax(), parent.getNanoFilter().getYmax());
						
						gate.gateLabel.setLabelPixelX(((int) xs2[k]) +5);
						stringX = xs2[k] + 5;
						gate.gateLabel.setLabelPixelY(Math.max((((int) ys2[k]) - 15),((int) viewMax.y) + 30));
						stringY = ys2[k] - 15;
						
						DoubleDouble converted = parent.nanoFilter.getGraphPoint(gate.gateLabel.getLabelPixelX(), gate.gateLabel.getLabelPixelY());
						gate.gateLabel.setLabelGraphX(converted.x);
						gate.gateLabel.setLabelGraphY(converted.y);
						
						isVis = true;
						break;
					}
				}
			}
			isResetLabel = false;
		}
		
		// Whatever branch ran, the returned position is read back from the stored label pixels.
		stringX = gate.gateLabel.getLabelPixelX();
		stringY = gate.gateLabel.getLabelPixelY();
		if(stringY < 10){
			stringY = 20;
		}
		if(stringY > 304){
			stringY = 300;
		}

		gate.gateLabel.setLabelW(46);
		gate.gateLabel.setLabelH(13);
		
		DoubleDouble pos = new DoubleDouble(stringX, stringY);
		GateLabelStatus gLS = new GateLabelStatus(pos, isVis);

		return gLS;
	}
}
