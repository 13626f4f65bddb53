package gui;

import graphing.DoubleDouble;
import javafx.scene.canvas.Canvas;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import model.data.NanoGate;

/**
 * Canvas that turns mouse movement into zoom-box corners and gate edits on the owning NanoGraph;
 * parent must be set before any event arrives.
 */
public class GraphPanel extends Canvas 
{
	
	public NanoGraph parent;
	private DoubleDouble prevMous;
	
	/**
	 * Handles plain moves. A polygon being drawn follows the cursor with its last point, and the
	 * other modes act only while control and the primary button are held.
	 */
	private void pmouseMoved (MouseEvent evt)
	{
		DoubleDouble dd = parent.nanoFilter.getGraphPoint(evt.getX(), evt.getY());
		double pointx = dd.x;
		double pointy = dd.y;
		
		if(parent.mouseMode == NanoGraph.MouseMode.POLYGON && parent.getCurrentNanoGate() != null) 
		{
			// Returning here also skips the control branch below for this event.
			if (!parent.canMoveGates) {return;}
			
			parent.getCurrentNanoGate().updateLastPoint(pointx, pointy);
			parent.getParentPanel().parentUpdateAll();
		}
		if( evt.isControlDown() && evt.getButton() == MouseButton.PRIMARY)
		{
			if((parent.mouseMode == NanoGraph.MouseMode.ZOOM || parent.mouseMode == NanoGraph.MouseMode.RECTANGLE || parent.mouseMode == NanoGraph.MouseMode.HORIZONTAL) && evt.getButton() == MouseButton.PRIMARY)
            {
				// Zoom-box corners are kept in canvas pixels, truncated to int, not in graph
				// units.
				parent.zoomx2 = (int)(evt.getX());
	        	parent.zoomy2 = (int)(evt.getY());
            } else if(parent.mouseMode == NanoGraph.MouseMode.EDITVERTEX && parent.getCurrentNanoGate() != null) 
			{
				if (!parent.canMoveGates) {return;}
			
				parent.getCurrentNanoGate().polygon.adjust(parent.currentVertex, pointx, pointy);
				parent.getParentPanel().parentUpdateAll();
			} else if(parent.mouseMode == NanoGraph.MouseMode.NORMAL && parent.getCurrentNanoGate() != null) 
			{
				if (!parent.canMoveGates) {return;}
				// Zero on either axis means no earlier click, so a real click exactly on a zero
				// coordinate does not translate.
				if(parent.clickx != 0 && parent.clicky != 0)//if we have already clicked, translate polygon from last click position
				{ 
					double dx = pointx-parent.clickx;
					double dy = pointy-parent.clicky;
					// On a log axis the shift is in decades: a click at 10 moving to 100 gives dx
					// = 1, not 90.
					if (parent.nanoFilter.isXlog())
						dx = Math.log10(pointx)-Math.log10(parent.clickx);
					if (parent.nanoFilter.isYlog())
						dy = Math.log10(pointy)-Math.log10(parent.clicky);
					parent.getCurrentNanoGate().translate(dx, dy, parent.nanoFilter.isXlog(), parent.nanoFilter.isYlog());
					parent.getParentPanel().parentUpdateAll();
				} 
				// Stored even on the first event so the next move translates by an increment only.
				parent.clickx = pointx;
				parent.clicky = pointy;
			}
		}
	}
	
	/**
	 * Handles drags: zoom-box corners, vertex edits with rectangle corner handoff, whole-gate
	 * moves and label moves.
	 */
	private void pmouseDragged(MouseEvent evt)
	{
		// Direction codes run clockwise from up-left (0) to left (7) and are compared with the
		// result of calcMousDir.
		int LUP=0; // up and to the left of the origin
		int UP=1;
		int RUP=2; // up and to the right of the origin
		int RIGHT=3;
		int RDOWN=4; // etc.
		int DOWN=5;
		int LDOWN=6;
		int LEFT=7;
		int DIRECTION;
		
		DoubleDouble dragMousPos = parent.nanoFilter.getGraphPoint(evt.getX(), evt.getY());
		
		// drags outside the plot area are ignored unless zooming
		if(!(evt.getX() > 309 || evt.getX() < 0 ||
				evt.getY() > 304 || evt.getY() < 0) || parent.mouseMode == NanoGraph.MouseMode.ZOOM)
		{
			double pointx = dragMousPos.x;
			double pointy = dragMousPos.y;
			
			if((parent.mouseMode == NanoGraph.MouseMode.ZOOM || parent.mouseMode == NanoGraph.MouseMode.RECTANGLE || parent.mouseMode == NanoGraph.MouseMode.HORIZONTAL) && evt.getButton() == MouseButton.PRIMARY)
	        {
				parent.zoomx2 = (int)(evt.getX());
	        	parent.zoomy2 = (int)(evt.getY());
	        } else if(parent.mouseMode == NanoGraph.MouseMode.EDITVERTEX && parent.getCurrentNanoGate() != null) 
			{
				if (!parent.canMoveGates) {return;}

				if(parent.getCurrentNanoGate().getGateType() != NanoGate.GateType.RECTANGLE)
				{
					 parent.getCurrentNanoGate().adjust(parent.currentVertex, pointx, pointy);
					 
					 if(parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.HORIZONTAL) {
						 parent.getCurrentNanoGate().leftEnd1d = parent.getCurrentNanoGate().polygon.xpoints[0];
						 parent.getCurrentNanoGate().rightEnd1d = parent.getCurrentNanoGate().polygon.ypoints[0];
					 }
				} else 
				{
					parent.updateCornerVertices();
					// prevMous advances only on this rectangle path, so direction is measured from
					// the last rectangle edit.
					DIRECTION=calcMousDir(prevMous, dragMousPos);
					prevMous=dragMousPos;
					
					// The two neighbouring corners are moved first so the rectangle stays
					// axis-aligned. Index 4 is then re-synced because index 0 may have just
					// changed.
					if(parent.currentVertex==parent.tLeft)
					{
						parent.getCurrentNanoGate().adjust(parent.bLeft, pointx, parent.getCurrentNanoGate().getGateYMin());
						parent.getCurrentNanoGate().adjust(parent.tRight, parent.getCurrentNanoGate().getGateXMax(), pointy);
						parent.getCurrentNanoGate().adjust(parent.tLeft, pointx, pointy);
						parent.getCurrentNanoGate().polygon.ypoints[4]=parent.getCurrentNanoGate().polygon.ypoints[0];  // repeating start/end point
						parent.getCurrentNanoGate().polygon.xpoints[4]=parent.getCurrentNanoGate().polygon.xpoints[0];
						// When the dragged corner lands exactly on the opposite edge while moving
						// toward it, the drag passes to that corner so the rectangle does not
						// invert.
						if(pointx==parent.getCurrentNanoGate().getGateXMax() && (DIRECTION==RIGHT || DIRECTION==RUP || DIRECTION==RDOWN))
						{
						  parent.currentVertex=parent.tRight;
						}
						if(pointy==parent.getCurrentNanoGate().getGateYMin() && (DIRECTION==DOWN || DIRECTION==LDOWN || DIRECTION==RDOWN))
						{
						  parent.currentVertex=parent.bLeft;
						}
						
					}
					else if(parent.currentVertex==parent.bLeft)
					{
						parent.getCurrentNanoGate().adjust(parent.tLeft, pointx, parent.getCurrentNanoGate().getGateYMax());
						parent.getCurrentNanoGate().adjust(parent.bRight, parent.getCurrentNanoGate().getGateXMax(), pointy);
						parent.getCurrentNanoGate().adjust(parent.bLeft, pointx, pointy);
						parent.getCurrentNanoGate().polygon.ypoints[4]=parent.getCurrentNanoGate().polygon.ypoints[0];  // repeating start/end point
						parent.getCurrentNanoGate().polygon.xpoints[4]=parent.getCurrentNanoGate().polygon.xpoints[0];
						if(pointx==parent.getCurrentNanoGate().getGateXMax() && (DIRECTION==RIGHT || DIRECTION==RUP || DIRECTION==RDOWN))
						{
							parent.currentVertex=parent.bRight;
						}
						if(pointy==parent.getCurrentNanoGate().getGateYMax() && (DIRECTION==UP || DIRECTION==LUP || DIRECTION==RUP))
						{
							parent.currentVertex=parent.tLeft;
						}
					}
					else if(parent.currentVertex==parent.bRight)
					{
						parent.getCurrentNanoGate().adjust(parent.tRight, pointx, parent.getCurrentNanoGate().getGateYMax());
						parent.getCurrentNanoGate().adjust(parent.bLeft, parent.getCurrentNanoGate().getGateXMin(), pointy);
						parent.getCurrentNanoGate().adjust(parent.bRight, pointx, pointy);
						parent.getCurrentNanoGate().polygon.ypoints[4]=parent.getCurrentNanoGate().polygon.ypoints[0];  // repeating start/end point
						parent.getCurrentNanoGate().polygon.xpoints[4]=parent.getCurrentNanoGate().polygon.xpoints[0];
						if(pointx==parent.getCurrentNanoGate().getGateXMin() && (DIRECTION==LEFT || DIRECTION==LUP || DIRECTION==LDOWN))
						{
							parent.currentVertex=parent.bLeft;
						}
						if(pointy==parent.getCurrentNanoGate().getGateYMax() && (DIRECTION==UP || DIRECTION==LUP || DIRECTION==RUP))
						{
							parent.currentVertex=parent.tRight;
						}
					}
					else if(parent.currentVertex==parent.tRight)
					{
						parent.getCurrentNanoGate().adjust(parent.bRight, pointx, parent.getCurrentNanoGate().getGateYMin());
						parent.getCurrentNanoGate().adjust(parent.tLeft, parent.getCurrentNanoGate().getGateXMin(), pointy);
						parent.getCurrentNanoGate().adjust(parent.tRight, pointx, pointy);
						parent.getCurrentNanoGate().polygon.ypoints[4]=parent.getCurrentNanoGate().polygon.ypoints[0];  // repeating start/end point
						parent.getCurrentNanoGate().polygon.xpoints[4]=parent.getCurrentNanoGate().polygon.xpoints[0];
						if(pointx==parent.getCurrentNanoGate().getGateXMin() && (DIRECTION==LEFT || DIRECTION==LUP || DIRECTION==LDOWN))
						{
							parent.currentVertex=parent.tLeft;
						}
						if(pointy==parent.getCurrentNanoGate().getGateYMin() && (DIRECTION==DOWN || DIRECTION==LDOWN || DIRECTION==RDOWN))
						{
							parent.currentVertex=parent.bRight;
						}
					}
				}
				parent.getParentPanel().parentUpdateAll();
			} else if(parent.mouseMode == NanoGraph.MouseMode.NORMAL && parent.getCurrentNanoGate() != null) 
			{
				// moves gate where cursor is from last click position
				if (!parent.canMoveGates) {return;}
				double px = pointx;
				double py = pointy;
				double dx=pointx-parent.clickx;
				double dy=pointy-parent.clicky;
				// Horizontal, vertical and quad gates are placed from the current point rather
				// than shifted by dx and dy. Only other gate types use the deltas and the
				// zero-click check.
				if (parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.HORIZONTAL)
				{
					parent.getCurrentNanoGate().adjustEntire1D(pointx, pointy, parent.leftDistance, parent.rightDistance, parent.nanoFilter.isXlog(), parent.getCurrentNanoGate().getGateType());
				} else if (parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.VERTICAL )
				{
					parent.getCurrentNanoGate().vertGateMove(px, parent);
				} else if (parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.QUAD)
				{
					parent.getCurrentNanoGate().quadGateMove(px, py, parent);
				} else if (parent.clickx!=0 && parent.clicky!=0) // if there are other gate types and if the user previously clicked on the graph, move gate
				{
					if (parent.nanoFilter.isXlog())
						dx = Math.log10(pointx)-Math.log10(parent.clickx);
					if (parent.nanoFilter.isYlog())
						dy = Math.log10(pointy)-Math.log10(parent.clicky);
					parent.getCurrentNanoGate().translate(dx, dy, parent.nanoFilter.isXlog(), parent.nanoFilter.isYlog());
				}
				// Updated for every gate type so the next drag event's delta starts from here.
				parent.clickx=pointx; parent.clicky=pointy; // updating the last clicked position
				parent.getParentPanel().parentUpdateAll();
			} else if(parent.mouseMode == NanoGraph.MouseMode.LABEL && parent.getCurrentNanoGate() != null) 
			{
				// Labels take raw canvas pixels, not graph coordinates, and no parentUpdateAll
				// follows.
				parent.getCurrentNanoGate().moveLabel(evt.getX(), evt.getY(), parent.nanoFilter, this);
			}
		
		}
	}
	
}
