package gui;

import gui_controller.NanoColorEditorFX;

import java.awt.Color;

import javafx.event.ActionEvent;
import javafx.scene.canvas.Canvas;

import model.SortingControlsModel;
import model.data.NanoGate;

public class GraphPanel extends Canvas
{
	private NanoGUI gui_2;

	/**
	 * Deletes the graph's selected gate: from its sorting stage list, its sub-gates, the owner's
	 * gate list, the sort gates and the parent panel, then refreshes all views. Does nothing when
	 * no gate is selected.
	 */
	private void handleDeleteGate(NanoGraph parent, ActionEvent e)
	{
		if(parent.getCurrentNanoGate() != null)
		{
			boolean cancelDelete = false;
			// The user is asked to confirm only when other gates depend on this one. Answer 0
			// ("Yes") goes ahead; any other answer stops before anything is changed.
			if (this.gui_2.getGalleryUsed().getGateRefModel().reverseLookupChildren(parent.getCurrentNanoGate())) {
				int rtn = HelperMethods.JFXTwoOptionSelect("Potential Side Effects Continue?", null, "Deleting this gate will also change other gates which are dependent on this gate.  Continue?", "Yes", "No");
				if (rtn == 0) {
					cancelDelete = false;
				} else {
					cancelDelete = true;
				}
			}
			if (cancelDelete) {
				return;
			}
			SortingControlsModel sortingControlsModel = gui_2.getSortingControlsController().getModel();
			// check sort stage
			if (sortingControlsModel.getG1Gates().contains(parent.getCurrentNanoGate())) {
				// A stage list is never emptied by a delete: when the gate is the only entry in
				// its list, it stays there.
				if (sortingControlsModel.getG1Gates().size() > 1) {
					sortingControlsModel.getG1Gates().remove(parent.getCurrentNanoGate());
				}
			} else if (sortingControlsModel.getG2Gates().contains(parent.getCurrentNanoGate())) {
				if (sortingControlsModel.getG2Gates().size() > 1) {
					sortingControlsModel.getG2Gates().remove(parent.getCurrentNanoGate());
				}
			} else if (sortingControlsModel.getG3Gates().contains(parent.getCurrentNanoGate())) {
				if (sortingControlsModel.getG3Gates().size() > 1) {
					sortingControlsModel.getG3Gates().remove(parent.getCurrentNanoGate());
				}
			} else if (sortingControlsModel.getG4Gates().contains(parent.getCurrentNanoGate())) {
				if (sortingControlsModel.getG4Gates().size() > 1) {
					sortingControlsModel.getG4Gates().remove(parent.getCurrentNanoGate());
				}
			} else {
				if (sortingControlsModel.getG5Gates().contains(parent.getCurrentNanoGate())) {
					if (sortingControlsModel.getG5Gates().size() > 1) {
						sortingControlsModel.getG5Gates().remove(parent.getCurrentNanoGate());
					}
				}
			}									
					
			// Split gates have their sub-gates removed first, and the graph's counter and in-use
			// flag for that gate type are reset so another gate of that type can be drawn.
			if(parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.VERTICAL)
			{
				parent.getCurrentNanoGate().vertDeleteGates(gui_2, parent.getParentPanel().parentGallery);
				parent.vertGateCount = 0;
				parent.vertGateUse = false;
				
			}
			else if(parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.QUAD)
			{
				parent.getCurrentNanoGate().quadDeleteGates(gui_2, parent.getParentPanel().parentGallery);
				parent.quadGateCount = 0;
				parent.quadGateUse = false; 
			}
			
			parent.getParentPanel().setIncludeEnlargedGate(false);
			parent.getParentPanel().getOwner().getGates().remove(parent.getCurrentNanoGate());
			parent.getParentPanel().getOwner().getSortingControlsController().deleteSortGate(parent.getCurrentNanoGate());
			parent.getParentPanel().parentDeleteGate(parent.getCurrentNanoGate());
			parent.getParentPanel().getOwner().getSortingControlsController().clearNGS(null);
			// The selection is cleared only after every call above that reads it, so each of them
			// still sees the gate being deleted.
			parent.setCurrentNanoGate(null);
			parent.getParentPanel().parentUpdateAll();
			
			// Every plot is told that the set of gates has changed, not only the plot holding this
			// graph.
			for(final NanoPlotterPanel plot : NanoGallery.plots)
			{
				plot.topGraphPanel.notifyIncludeGatesChanged();
			}
			repaint();
		}
	}

	
	private void handleColorGate(NanoGraph parent, ActionEvent e)
	{
		if(parent.getCurrentNanoGate() == null)
			return;
		
		//If it is a quad gate, we need to select which gate to apply the color to
		if(parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.QUAD)
		{
			
			// Results 0 to 3 pick a quadrant; any other result, including Cancel, returns with
			// nothing changed.
			int n = HelperMethods.JFXFourOptionSelect("Color your gates!", null, "Which gate to apply color to?", "Upper Left", "Upper Right", "Lower Left", "Lower Right", "Cancel");
			
			if (n==0)
			{
				// From here on, the selection is the chosen sub-gate, not the quad gate. It stays
				// that way even if the color dialog is then closed without a color.
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().upperLeft);
			}
			else if (n==1)
			{
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().upperRight);
			}
			else if (n==2)
			{
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().lowerLeft);
			}
			else if (n==3)
			{
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().lowerRight);
			}
			else
			{
				return;
			}
		}
		else if(parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.VERTICAL)
		{
			
			int n = HelperMethods.JFXThreeOptionSelect("Color your gates!", null, "Which gate to apply color to?", "Left", "Right", "Cancel");
			
			if (n==0)
			{
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().leftGate);
			}
			else if (n==1)
			{
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().rightGate);
			}
			else
			{
				return;
			}
		}

		NanoColorEditorFX colorChooser = new NanoColorEditorFX();
		colorChooser.showDialog();
		Color chosenColor = colorChooser.getSelectedColor();
			
		// No color chosen: the gate's color and the colored-gate model stay as they were.
		if(chosenColor == null)
			return;
		
		parent.getCurrentNanoGate().setC(chosenColor);
		
		parent.getParentPanel().getOwner().getGalleryUsed().getColoredGateModel().addColoredGate(parent.getCurrentNanoGate());
		
		parent.getParentPanel().parentUpdateAll();
		
		repaint();
	}
	
	
	/**
	 * Resets the selected gate and any quad or vertical sub-gates to black and removes each of
	 * them from the colored-gate model.
	 */
	private static void handleClearColor(NanoGraph parent, ActionEvent e)
	{
		if(parent.getCurrentNanoGate() == null)
			return;
		
		parent.getCurrentNanoGate().setC(Color.BLACK);
		if(parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.QUAD)
		{
			
			parent.getParentPanel().getOwner().getGalleryUsed().getColoredGateModel().removeColoredGate(parent.getCurrentNanoGate().lowerLeft);
			parent.getCurrentNanoGate().lowerLeft.setC(Color.BLACK);
			parent.getParentPanel().getOwner().getGalleryUsed().getColoredGateModel().removeColoredGate(parent.getCurrentNanoGate().lowerRight);
			parent.getCurrentNanoGate().lowerRight.setC(Color.BLACK);
			parent.getParentPanel().getOwner().getGalleryUsed().getColoredGateModel().removeColoredGate(parent.getCurrentNanoGate().upperLeft);
			parent.getCurrentNanoGate().upperLeft.setC(Color.BLACK);
			parent.getParentPanel().getOwner().getGalleryUsed().getColoredGateModel().removeColoredGate(parent.getCurrentNanoGate().upperRight);
			parent.getCurrentNanoGate().upperRight.setC(Color.BLACK);
		}
		else if(parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.VERTICAL)
		{
			parent.getParentPanel().getOwner().getGalleryUsed().getColoredGateModel().removeColoredGate(parent.getCurrentNanoGate().leftGate);
			parent.getCurrentNanoGate().leftGate.setC(Color.BLACK);
			parent.getParentPanel().getOwner().getGalleryUsed().getColoredGateModel().removeColoredGate(parent.getCurrentNanoGate().rightGate);
			parent.getCurrentNanoGate().rightGate.setC(Color.BLACK);
		}
		parent.getCurrentNanoGate().setC(Color.BLACK);
		parent.getParentPanel().getOwner().getGalleryUsed().getColoredGateModel().removeColoredGate(parent.getCurrentNanoGate());
	}


	
	/**
	 * Marks the selected gate, or the sub-gate the user picks, to draw its points larger, and
	 * records it in the enlarged-gate model.
	 */
	private void handleEnlargeGate(NanoGraph parent, ActionEvent e)
	{
		if(parent.getCurrentNanoGate() == null)
			return;
		
		
		
		//If it is a quad gate, we need to select which gate to make larger
		if(parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.QUAD)
		{
			
			int n = HelperMethods.JFXFourOptionSelect("Make larger your gates!", null, "Which gate to make points larger?", "Upper Left", "Upper Right", "Lower Left", "Lower Right", "Cancel");
			
			if (n==0)
			{
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().upperLeft);
			}
			else if (n==1)
			{
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().upperRight);
			}
			else if (n==2)
			{
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().lowerLeft);
			}
			else if (n==3)
			{
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().lowerRight);
			}
			else
			{
				return;
			}
		}
		else if(parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.VERTICAL)
		{
		
			int n = HelperMethods.JFXThreeOptionSelect("Make larger your gates!", null, "Which gate to make points larger?", "Left", "Right", "Cancel");
			
			if (n==0)
			{
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().leftGate);
			}
			else if (n==1)
			{
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().rightGate);
			}
			else
			{
				return;
			}
		}
		
		parent.getCurrentNanoGate().setLarger(true);
		parent.getCurrentNanoGate().plotter.setIncludeEnlargedGate(true);
		
		parent.getParentPanel().getOwner().getGalleryUsed().getEnlargedGateModel().addEnlargedGate(parent.getCurrentNanoGate());
			
		parent.getParentPanel().parentUpdateAll();
			
		repaint();
	}
	
	/**
	 * Undoes enlarging for the selected gate and all its sub-gates, and clears the parent panel's
	 * enlarged-gate flag.
	 */
	private static void handleClearEnlarge(NanoGraph parent, ActionEvent e)
	{
		if(parent.getCurrentNanoGate() == null)
			return;
		
		parent.getCurrentNanoGate().setLarger(false);
		
		if(parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.QUAD)
		{
			
			parent.getParentPanel().getOwner().getGalleryUsed().getEnlargedGateModel().removeEnlargedGate(parent.getCurrentNanoGate().lowerLeft);
			parent.getCurrentNanoGate().lowerLeft.setLarger(false);
			parent.getParentPanel().getOwner().getGalleryUsed().getEnlargedGateModel().removeEnlargedGate(parent.getCurrentNanoGate().lowerRight);
			parent.getCurrentNanoGate().lowerRight.setLarger(false);
			parent.getParentPanel().getOwner().getGalleryUsed().getEnlargedGateModel().removeEnlargedGate(parent.getCurrentNanoGate().upperLeft);
			parent.getCurrentNanoGate().upperLeft.setLarger(false);
			parent.getParentPanel().getOwner().getGalleryUsed().getEnlargedGateModel().removeEnlargedGate(parent.getCurrentNanoGate().upperRight);
			parent.getCurrentNanoGate().upperRight.setLarger(false);
		}
		else if(parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.VERTICAL)
		{
			parent.getParentPanel().getOwner().getGalleryUsed().getEnlargedGateModel().removeEnlargedGate(parent.getCurrentNanoGate().leftGate);
			parent.getCurrentNanoGate().leftGate.setLarger(false);
			parent.getParentPanel().getOwner().getGalleryUsed().getEnlargedGateModel().removeEnlargedGate(parent.getCurrentNanoGate().rightGate);
			parent.getCurrentNanoGate().rightGate.setLarger(false);
		}
		
		parent.getCurrentNanoGate().setLarger(false);
		parent.getParentPanel().setIncludeEnlargedGate(false);
		
		parent.getParentPanel().getOwner().getGalleryUsed().getEnlargedGateModel().removeEnlargedGate(parent.getCurrentNanoGate());		
		parent.getParentPanel().parentUpdateAll();
	}
	/**
	 * A class for keeping calculations for exponential moving averages.
	 * Calling `average` with a number registers the number and returns
	 * the current exponential moving average of the numbers registered
	 * so far.
	 */
	private class ExponentialMovingAverage
	{
		// Weight between 0 and 1 to assign to the current
		// value of measurement.
		private double alpha;
		/**
		 * Null until the first value is registered.
		 */
		private Double oldValue;
		
		public ExponentialMovingAverage(double alpha)
		{
			this.alpha = alpha;
		}
		
		public double average(double value)
		{
			// The first value seeds the average and is returned as it is.
			if (oldValue == null)
			{
				oldValue = value;
				return value;
			}
			
			// With alpha 0.5, an old average of 10 and a new value of 20, the result is 10 + 0.5 *
			// (20 - 10) = 15. Alpha 0 never moves past the first value; alpha 1 always returns the
			// latest one.
			double newValue = oldValue + alpha * (value - oldValue);
			oldValue = newValue;
			return newValue;
		}
	}
}
