package gui;

import data.structure.MeasurementsDistributeThread;

import enums.PointScale;

import graphing.DoubleDouble;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import model.data.NanoGate;

import utilities.UtilityMethods;

public class GraphPanel extends Canvas {

	public boolean is1DGraph;
	public NanoGraph parent;
	public ContextMenu gmenu;
	private ContextMenu gateMenu;

	private PointScale pointScaleSettings = PointScale.NONE;


	private DoubleDouble clickPos;
	/**
	 * Handles a mouse release on the graph and finishes whatever mouseMode began on press: zoom, a
	 * new gate of one of several kinds, a vertex or label drag. Any RuntimeException resets the
	 * current plot's graph to NORMAL and asks the user to redraw the gate.
	 */
	private void pmouseReleased(MouseEvent evt) {
		try {
			// Becomes 1 for primary, 3 for secondary or for any other button with Ctrl held, and
			// -1 otherwise. Primary with Ctrl held still counts as 1.
			int mouse_button = -1;
			if(evt.getButton() == MouseButton.PRIMARY) {
				mouse_button = 1;
			}else if(evt.getButton() == MouseButton.SECONDARY) {
				mouse_button = 3;
			}else if(evt.isControlDown()) {
				mouse_button = 3;
			}
			// zooming
			if (parent.mouseMode == NanoGraph.MouseMode.ZOOM && mouse_button == 1) {
				parent.mouseMode = NanoGraph.MouseMode.NORMAL;
				parent.getParentPanel().enableButton("zoom");
				// Orders the drag corners so zoomx1 is the left edge and zoomy1 the larger screen
				// y. Screen y grows downward, so zoomy1 is the bottom and maps to the lower data
				// value at 163.
				if (parent.zoomx1 > parent.zoomx2) {
					int temp = parent.zoomx2;
					parent.zoomx2 = parent.zoomx1;
					parent.zoomx1 = temp;
				}
				if (parent.zoomy1 < parent.zoomy2) {
					int temp = parent.zoomy2;
					parent.zoomy2 = parent.zoomy1;
					parent.zoomy1 = temp;
				}
				DoubleDouble releasePos = new DoubleDouble(evt.getX(),evt.getY());
				// One click zooms in by 10% of the current range on each side. For example, x
				// 0..1000 gives 100 and the new range is 100..900.
				double linearPctZoomX = .1 * (parent.nanoFilter.getXmax() - parent.nanoFilter.getXmin());
				double linearPctZoomY = .1 * (parent.nanoFilter.getYmax() - parent.nanoFilter.getYmin());
				// The bounds are pushed before anything changes, so popping the zoom list restores
				// the view as it was before this zoom.
				GraphCornerPts zoomSetting = new GraphCornerPts(parent.nanoFilter.getXmin(), parent.nanoFilter.getXmax(), parent.nanoFilter.getYmin(), parent.nanoFilter.getYmax(), parent.histoHeight, pointScaleSettings);
				parent.getZoomList().push(zoomSetting);

				// A release within 10 px of the press on both axes counts as a click and zooms by
				// a fixed step around the point. A larger drag makes the dragged rectangle the new
				// range.
				if (Math.abs(clickPos.x - releasePos.x) < 10 && Math.abs(clickPos.y - releasePos.y) < 10) {

					DoubleDouble centerScrn = parent.nanoFilter.getGraphPoint(evt.getX(), evt.getY());
					if (parent.nanoFilter.xlog) {
						double maxLog = Math.log10(parent.nanoFilter.getXmax());
						double minLog = Math.log10(parent.nanoFilter.getXmin());
						double halfLog = (maxLog - minLog) / 2;
						double half = halfLog + minLog;
						double logPctZoomX = (maxLog - minLog) * 0.1;
						centerScrn.x = Math.log10(centerScrn.x) + minLog;
						if (centerScrn.x >= half) {
							double diff = centerScrn.x - half - minLog;
							double min = minLog + logPctZoomX + diff;
							double max = maxLog - logPctZoomX + diff;
							min = Math.pow(10, min);
							max = Math.pow(10, max);
							// Log-axis limits are clamped to 1..10000000 before they are cut to
							// int. Keeping the minimum at 1 or above keeps the next log10 finite,
							// since log10(0) is negative infinity.
							if (min < 1)
								min = 1;
							if (max > 10000000)
								max = 10000000;
							parent.zoomRefreshA.x = min;
							parent.zoomRefreshB.x = max;
							parent.nanoFilter.setXMin((int) min);
							parent.nanoFilter.setXMax((int) max);
						} else {
							double diff = half - centerScrn.x - minLog;
							double min = minLog + logPctZoomX - diff;
							double max = maxLog - logPctZoomX - diff;
							min = Math.pow(10, min);
							max = Math.pow(10, max);
							if (min < 1)
								min = 1;
							if (max > 10000000)
								max = 10000000;
							parent.zoomRefreshA.x = min;
							parent.zoomRefreshB.x = max;
							parent.nanoFilter.setXMin((int) min);
							parent.nanoFilter.setXMax((int) max);
						}
					} else {
						// The linear step is applied only if the shrunk range stays non-empty. A
						// zero-width range such as 5..5 fails the test and is left unchanged.
						if (linearPctZoomX
								+ parent.nanoFilter.getXmin() < parent.nanoFilter.getXmax() - linearPctZoomX) {
							parent.zoomRefreshA.x = linearPctZoomX
									+ parent.nanoFilter.getXmin();
							parent.zoomRefreshB.x = parent.nanoFilter.getXmax()
									- linearPctZoomX;
							parent.nanoFilter.setXMin((int) (linearPctZoomX + parent.nanoFilter
									.getXmin()));
							parent.nanoFilter.setXMax((int) (parent.nanoFilter.getXmax() - linearPctZoomX));
						}
					}
					if (parent.nanoFilter.ylog) {
						double maxLog = Math.log10(parent.nanoFilter.getYmax());
						double minLog = Math.log10(parent.nanoFilter.getYmin());
						double halfLog = (maxLog - minLog) / 2;
						double half = halfLog + minLog;
						double logPctZoomY = (maxLog - minLog) * 0.1;
						centerScrn.y = Math.log10(centerScrn.y) + minLog;
						if (centerScrn.y > half) {
							double diff = centerScrn.y - half - minLog;
							double min = minLog + logPctZoomY + diff;
							double max = maxLog - logPctZoomY + diff;
							min = Math.pow(10, min);
							max = Math.pow(10, max);
							if (min < 1)
								min = 1;
							if (max > 10000000)
								max = 10000000;
							parent.zoomRefreshA.y = min;
							parent.zoomRefreshB.y = max;
							parent.nanoFilter.setYMin((int) min);
							parent.nanoFilter.setYMax((int) max);
						} else {
							double diff = half - centerScrn.y - minLog;
							double min = minLog + logPctZoomY - diff;
							double max = maxLog - logPctZoomY - diff;
							min = Math.pow(10, min);
							max = Math.pow(10, max);
							if (min < 1)
								min = 1;
							if (max > 10000000)
								max = 10000000;
							parent.zoomRefreshA.y = min;
							parent.zoomRefreshB.y = max;
							parent.nanoFilter.setYMin((int)min);
							parent.nanoFilter.setYMax((int)max);
						}
					} else {
						if (linearPctZoomY
								+ parent.nanoFilter.getYmin() < parent.nanoFilter.getYmax() - linearPctZoomY) {
							parent.zoomRefreshA.y = linearPctZoomY
									+ parent.nanoFilter.getYmin();
							parent.zoomRefreshB.y = parent.nanoFilter.getYmax()
									- linearPctZoomY;
							parent.nanoFilter.setYMax((int) (linearPctZoomY + parent.nanoFilter
									.getYmin()));
							parent.nanoFilter.setYMin((int) (parent.nanoFilter.getYmax() - linearPctZoomY));
						}
					}
				} else {
					parent.zoomRefreshA = parent.nanoFilter.getGraphPoint(parent.zoomx1, parent.zoomy1);
					parent.zoomRefreshB = parent.nanoFilter.getGraphPoint(parent.zoomx2, parent.zoomy2);
					parent.nanoFilter.setXMin((int)parent.zoomRefreshA.x);
					parent.nanoFilter.setYMax((int)parent.zoomRefreshB.y);
					parent.nanoFilter.setXMax((int)parent.zoomRefreshB.x);
					parent.nanoFilter.setYMin((int)parent.zoomRefreshA.y);
				}
				// -1 in all four drag coordinates means no drag is in progress. Every branch that
				// ends a drag resets them this way.
				parent.zoomx1 = parent.zoomx2 = parent.zoomy1 = parent.zoomy2 = -1;
				parent.isMaxZoom = false;
				parent.isZoomed = true;
				parent.zoomUse = false;
				parent.updateZoom();
				// Zooming clears each gate's gateMoved flag.
				for (NanoGate gate : parent.nanoFilter.getGates()) {
					gate.gateMoved = false;
				}
				this.parent.getParentPanel().parentUpdateAll();
			}
			// adding new rectangular gate
			else if (parent.mouseMode == NanoGraph.MouseMode.RECTANGLE
					&& mouse_button == 1) {
				// Returning here skips both the state reset and the refresh at the end of the
				// method.
				if (!parent.canMoveGates) return;
				String gate_name = null;
				// The gate takes the gallery's current gateID before naming, and the default name
				// is "R" plus that ID. The ID is advanced only when a name is accepted.
				parent.getCurrentNanoGate().gateID = parent
						.getParentPanel().parentGallery.gateID;
				this.parent.getParentPanel().parentGallery.closeBlockingWindows();
				gate_name = HelperMethods.JFXInputDialog("Name gate", null, "Gate name: ", "R"
						+ this.parent.getParentPanel().parentGallery.gateID);
				// Re-prompts while the name is taken. A null name from cancelling is handled just
				// below.
				while (isDuplicateGateName(parent.getCurrentNanoGate(),
						gate_name)) {
					gate_name = HelperMethods.JFXInputDialog(
							"Gate Name Already In Use, Please Choose Another", null, "Gate name: ",
							"R" + this.parent.getParentPanel().parentGallery.gateID);
				}
				// On cancel, the pending gate is dropped, the drag is cleared, the four gate
				// buttons are re-enabled and the graph repaints.
				if (gate_name == null) {
					parent.setCurrentNanoGate(null);
					parent.zoomx1 = parent.zoomx2 = parent.zoomy1 = parent.zoomy2 = -1;
					parent.mouseMode = NanoGraph.MouseMode.NORMAL;
					parent.getParentPanel().enableButton("rgate");
					parent.getParentPanel().enableButton("gate");
					parent.getParentPanel().enableButton("1Dgate");
					parent.getParentPanel().enableButton("vertGate");
					parent.recGateUse = false;
					repaint();
					return;
				} else {
					parent.getParentPanel().parentGallery.gateID++;
					parent.getCurrentNanoGate().setName(gate_name);
				}

				DoubleDouble a = parent.nanoFilter.getGraphPoint(parent.zoomx1,	parent.zoomy1);
				DoubleDouble b = parent.nanoFilter.getGraphPoint(parent.zoomx2,	parent.zoomy2);

				double x = a.x;
				double y = a.y;
				double x2 = b.x;
				double y2 = b.y;

				// Sorts the corners in data space so that (x, y) is the minimum corner and (x2,
				// y2) the maximum.
				if (x > x2) {
					double temp = x;
					x = x2;
					x2 = temp;
				}
				if (y > y2) {
					double temp = y;
					y = y2;
					y2 = temp;
				}

				// Five points, with the first repeated at the end so the outline is closed.
				parent.getCurrentNanoGate().addPoint(x, y2);
				parent.getCurrentNanoGate().addPoint(x, y);
				parent.getCurrentNanoGate().addPoint(x2, y);
				parent.getCurrentNanoGate().addPoint(x2, y2);
				parent.getCurrentNanoGate().addPoint(x, y2);

				parent.zoomx1 = parent.zoomx2 = parent.zoomy1 = parent.zoomy2 = -1;

				// The gate is registered both in the owner's gate list and, further down, in the
				// filter.
				this.parent.getParentPanel().getOwner().getGates().add(parent.getCurrentNanoGate());

				parent.getCurrentNanoGate().setGateType(NanoGate.GateType.RECTANGLE);

				parent.mouseMode = NanoGraph.MouseMode.NORMAL;
				parent.getParentPanel().enableButton("rgate");
				parent.getParentPanel().enableButton("gate");
				parent.getParentPanel().enableButton("1Dgate");
				parent.getParentPanel().enableButton("vertGate");

				parent.nanoFilter.addGate(parent.getCurrentNanoGate());
				parent.recGateUse = false;
				parent.setCurrentNanoGate(null);
			} 
			// adding horizontal (1D) gate
			else if (parent.mouseMode == NanoGraph.MouseMode.HORIZONTAL
					&& mouse_button == 1) {
				if (!parent.canMoveGates) return;
				String gate_name;
				parent.getCurrentNanoGate().gateID = parent
						.getParentPanel().parentGallery.gateID;

				this.parent.getParentPanel().parentGallery.closeBlockingWindows();
				gate_name = HelperMethods.JFXInputDialog("Name gate", null, "Gate name: ", "H"
						+ this.parent.getParentPanel().parentGallery.gateID);
				while (isDuplicateGateName(parent.getCurrentNanoGate(),
						gate_name)) {
					gate_name = HelperMethods.JFXInputDialog(
							"Gate Name Already In Use, Please Choose Another", null, "Gate name: ",
							"H" + this.parent.getParentPanel().parentGallery.gateID);
				}
				if (gate_name != null) {
					parent.getParentPanel().parentGallery.gateID++;
					parent.getCurrentNanoGate().setName(gate_name);
				} 
				else {
					parent.setCurrentNanoGate(null);
					parent.zoomx1 = parent.zoomx2 = parent.zoomy1 = parent.zoomy2 = -1;
					parent.mouseMode = NanoGraph.MouseMode.NORMAL;
					parent.getParentPanel().enableButton("rgate");
					parent.getParentPanel().enableButton("gate");
					parent.getParentPanel().enableButton("1Dgate");
					parent.getParentPanel().enableButton("vertGate");
					parent.oneDGateUse = false;
					repaint();
					return;
				}
				
				// The release x becomes the 1D gate's max end. If the drag went leftward, the ends
				// are swapped at 306 so that leftEnd1d <= rightEnd1d.
				DoubleDouble end = parent.nanoFilter.getGraphPoint(evt.getX(), evt.getY());
				parent.getCurrentNanoGate().update1DMax(end.x);

				parent.zoomx1 = parent.zoomx2 = parent.zoomy1 = parent.zoomy2 = -1;

				parent.mouseMode = NanoGraph.MouseMode.NORMAL;

				parent.getParentPanel().enableButton("rgate");
				parent.getParentPanel().enableButton("gate");
				parent.getParentPanel().enableButton("1Dgate");
				parent.getParentPanel().enableButton("vertGate");

				this.parent.getParentPanel().getOwner().getGates().add(parent.getCurrentNanoGate());
				// A horizontal gate is added to the overlay gates only when the filter list is
				// non-empty.
				if (!parent.getFilterList().isEmpty()) {
					this.parent.getParentPanel().getOwner().getOverlayGates().add(parent.getCurrentNanoGate());
				}
				parent.nanoFilter.addGate(parent.getCurrentNanoGate());

				//Swap left and right if they are opposite
				if (parent.getCurrentNanoGate().leftEnd1d > parent.getCurrentNanoGate().rightEnd1d) {
					double temp = parent.getCurrentNanoGate().leftEnd1d;
					parent.getCurrentNanoGate().leftEnd1d = parent.getCurrentNanoGate().rightEnd1d;
					parent.getCurrentNanoGate().rightEnd1d = temp;
				}

				parent.oneDGateUse = false;

				parent.setCurrentNanoGate(null);

			} 
			// ending vertex moving mode
			else if (parent.mouseMode == NanoGraph.MouseMode.EDITVERTEX
					&& mouse_button == 1) {
				parent.mouseMode = NanoGraph.MouseMode.NORMAL;
				parent.setCurrentNanoGate(null);
				parent.currentVertex = -1;
			} 
			// adding quad gate
			else if (parent.mouseMode == NanoGraph.MouseMode.QUAD
					&& mouse_button == 1) {
				if (!parent.canMoveGates) return;
					parent.getParentPanel().parentGallery.closeBlockingWindows();
					GridPane grid = new GridPane();
					TextField uL = new TextField(parent.getCurrentNanoGate().upperLeft.getName());
					TextField uR = new TextField(parent.getCurrentNanoGate().upperRight.getName());
					TextField lL = new TextField(parent.getCurrentNanoGate().lowerLeft.getName());
					TextField lR = new TextField(parent.getCurrentNanoGate().lowerRight.getName());
					grid.setHgap(10);
					grid.setVgap(10);
					grid.add(new Label("Upper Left Name : "), 0, 0);
					grid.add(uL, 1, 0);
					grid.add(new Label("Upper Right Name : "), 3, 0);
					grid.add(uR, 4, 0);
					grid.add(new Label("Lower Left Name : "), 0, 1);
					grid.add(lL, 1, 1);
					grid.add(new Label("Lower Right Name : "), 3, 1);
					grid.add(lR, 4, 1);

					// n == 0 means OK. The loop re-shows the same grid while names clash and stops
					// on cancel or once the names pass.
					int n = HelperMethods.JFXTwoOptionSelectWithGrid("Name Gates", null, null, grid, "OK", "Cancel");
					// Re-prompt until the names are unique or the dialog is cancelled
					boolean passedDupCheck = false;
					while(!passedDupCheck) {
						if(isDuplicateQuadGateName(parent.getCurrentNanoGate(), uL.getText(), uR.getText(), lL.getText(), lR.getText())) {
							n = HelperMethods.JFXTwoOptionSelectWithGrid("Name Gates", null, null, grid, "OK", "Cancel");
							if(n == 0) continue;
							else break;
						}else {
							passedDupCheck = true;
							continue;
						}
					}
					// On cancel, gateID is lowered by 4 and nothing is renamed, because names are
					// written only after every check has passed.
					if (n !=  0) {
						parent.setCurrentNanoGate(null);
						parent.zoomx1 = parent.zoomx2 = parent.zoomy1 = parent.zoomy2 = -1;
						parent.mouseMode = NanoGraph.MouseMode.NORMAL;
						parent.getParentPanel().enableButton("rgate");
						parent.getParentPanel().enableButton("gate");
						parent.getParentPanel().enableButton("1Dgate");
						parent.getParentPanel().enableButton("vertGate");
						parent.quadGateUse = false;
						parent.getParentPanel().parentGallery.gateID -= 4;
						repaint();
						return;
					} else {
						//Pass all checks before assigning last value:
						parent.getCurrentNanoGate().upperLeft.setName(uL.getText());
						parent.getCurrentNanoGate().upperRight.setName(uR.getText());
						parent.getCurrentNanoGate().lowerLeft.setName(lL.getText());
						parent.getCurrentNanoGate().lowerRight.setName(lR.getText());
						parent.quadGateCount++;
					}

				// The quad gate stores a single point, taken from the press position in
				// zoomx1/zoomy1.
				DoubleDouble a = parent.nanoFilter.getGraphPoint(parent.zoomx1,	parent.zoomy1);

				double x = a.x;
				double y = a.y;

				parent.getCurrentNanoGate().addPoint(x, y);

				parent.zoomx1 = parent.zoomx2 = parent.zoomy1 = parent.zoomy2 = -1;
				parent.getCurrentNanoGate().quadAddGates(parent.getParentPanel());
				parent.nanoFilter.addGate(parent.getCurrentNanoGate());

				this.parent.getParentPanel().getOwner().getGates().add(parent.getCurrentNanoGate());

				parent.mouseMode = NanoGraph.MouseMode.NORMAL;
				parent.getParentPanel().enableButton("rgate");
				parent.getParentPanel().enableButton("gate");
				parent.getParentPanel().enableButton("1Dgate");
				parent.getParentPanel().enableButton("vertGate");
				parent.quadGateUse = false;
				parent.setCurrentNanoGate(null);
				parent.currentVertex = -1;
			}
			// adding vertical (biax) gates
			else if (parent.mouseMode == NanoGraph.MouseMode.VERTICAL
					&& mouse_button == 1) {
				if (!parent.canMoveGates) return;
					parent.getParentPanel().parentGallery.closeBlockingWindows();
					GridPane grid = new GridPane();
					TextField leftGate = new TextField(parent.getCurrentNanoGate().leftGate.getName());
					TextField rightGate = new TextField(parent.getCurrentNanoGate().rightGate.getName());
					grid.setHgap(10);
					grid.setVgap(10);
					grid.add(new Label("Left Gate Name : "), 0, 0);
					grid.add(leftGate, 1, 0);
					grid.add(new Label("Right Gate Name : "), 0, 1);
					grid.add(rightGate, 1, 1);
					
					int n = HelperMethods.JFXTwoOptionSelectWithGrid("Name Gates", null, null, grid, "OK", "Cancel");
					boolean passedDupCheck = false;
					while(!passedDupCheck) {
						// Both names must be unused, and they must differ from each other ignoring
						// case.
						if(isDuplicateGateName(parent.getCurrentNanoGate(), leftGate.getText()) || isDuplicateGateName(parent.getCurrentNanoGate(), rightGate.getText()) || leftGate.getText().equalsIgnoreCase(rightGate.getText())){
							n = HelperMethods.JFXTwoOptionSelectWithGrid("Name Gates", null, null, grid, "OK", "Cancel");
							if(n == 0) continue;
							else break;
						}else {
							passedDupCheck = true;
							continue;
						}
					}
					if (n !=  0) {
						parent.setCurrentNanoGate(null);
						parent.zoomx1 = parent.zoomx2 = parent.zoomy1 = parent.zoomy2 = -1;
						parent.mouseMode = NanoGraph.MouseMode.NORMAL;
						parent.getParentPanel().enableButton("rgate");
						parent.getParentPanel().enableButton("gate");
						parent.getParentPanel().enableButton("1Dgate");
						parent.getParentPanel().enableButton("vertGate");
						parent.vertGateUse = false;
						// On cancel, gateID is lowered by 2 and both sub-gates keep their old
						// names.
						parent.getParentPanel().parentGallery.gateID -= 2;
						repaint();
						return;
					} else {
						//Pass all checks before assigning last value:
						parent.getCurrentNanoGate().leftGate.setName(leftGate.getText());
						parent.getCurrentNanoGate().rightGate.setName(rightGate.getText());
						parent.vertGateCount++;
					}


				parent.zoomx1 = parent.zoomx2 = parent.zoomy1 = parent.zoomy2 = -1;
				parent.getCurrentNanoGate().vertAddGates(parent.getParentPanel());
				parent.nanoFilter.addGate(parent.getCurrentNanoGate());

				this.parent.getParentPanel().getOwner().getGates().add(parent.getCurrentNanoGate());
				// Vertical gates always go to the overlay list as well, unlike horizontal gates,
				// which are added only when the filter list is non-empty.
				this.parent.getParentPanel().getOwner().getOverlayGates().add(parent.getCurrentNanoGate());

				parent.mouseMode = NanoGraph.MouseMode.NORMAL;
				parent.getParentPanel().enableButton("rgate");
				parent.getParentPanel().enableButton("gate");
				parent.getParentPanel().enableButton("1Dgate");
				parent.getParentPanel().enableButton("vertGate");
				parent.setCurrentNanoGate(null);
			} 
			// releasing in normal mode clears gate-drawing state
			else if (parent.mouseMode == NanoGraph.MouseMode.NORMAL
					&& mouse_button == 1) {

				// Only the use flags that belong to this graph's dimension are cleared.
				if (is1DGraph) {
					parent.oneDGateUse = false;
					parent.vertGateUse = false;
				} else {
					parent.recGateUse = false;
					parent.polyGateUse = false;
					parent.quadGateUse = false;
				}

				parent.setCurrentNanoGate(null);
				parent.currentVertex = -1;
				parent.clickx = parent.clicky = 0.0;

			} 
			else if (parent.mouseMode == NanoGraph.MouseMode.LABEL && parent.getCurrentNanoGate() != null) {
				for(NanoGate gate: parent.getParentPanel().getOwner().getGates()) {
					gate.holdLabel();
					gate.isLabelMove = false;
				}
				parent.mouseMode = NanoGraph.MouseMode.NORMAL;
				parent.setCurrentNanoGate(null);
				parent.currentVertex = -1;
			}
			// Runs after the mode dispatch, so a release that just finished a gate can also open a
			// menu. The gate menu is shown when a gate is still current, and the graph menu
			// otherwise.
			if ((evt.isPopupTrigger() || evt.isControlDown())
					&& parent.mouseMode == NanoGraph.MouseMode.NORMAL
					&& parent.nanoFilter != null 
					&& !parent.getParentPanel().isManualCompPlot()) {
				if(parent.getCurrentNanoGate() == null) {
					gmenu.show((Node)evt.getTarget(), evt.getSceneX(), evt.getSceneY());
				}else {
					gateMenu.show((Node)evt.getTarget(), evt.getSceneX(), evt.getSceneY());
				}
			}
			parent.updateZoom();
			// This refresh sequence runs after every release that is not returned from early
			// above.
			MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
			parent.getParentPanel().getOwner().getGUIScene().setCursor(Cursor.DEFAULT);
			parent.getParentPanel().parentUpdateAll();
			parent.repaint();
		}catch (RuntimeException ex) {
			UtilityMethods.printStackTrace(ex);
			NanoGallery gallery = NanoGUI.returnGUI().getGalleryUsed();
			if (gallery.getCurrent_plot() != null && gallery.getCurrent_plot().getNanoFilter() != null) {
				if(!gallery.getCurrent_plot().isActivePlot() || gallery.getCurrent_plot().getNanoGraph() == null) {
					return;
				}
				gallery.getCurrent_plot().getNanoGraph().mouseMode = NanoGraph.MouseMode.NORMAL;
				gallery.getCurrent_plot().getNanoGraph().zoomx1 = -1;
				gallery.getCurrent_plot().getNanoGraph().zoomx2 = -1;
				gallery.getCurrent_plot().getNanoGraph().zoomy1 = -1;
				gallery.getCurrent_plot().getNanoGraph().zoomy2 = -1;
				gallery.getCurrent_plot().getNanoGraph().zoomUse = false;
				gallery.getCurrent_plot().getNanoGraph().undoZoomUse = false;
				gallery.getCurrent_plot().getNanoGraph().recGateUse = false;
				gallery.getCurrent_plot().getNanoGraph().oneDGateUse = false;
				gallery.getCurrent_plot().getNanoGraph().polyGateUse = false;
				gallery.getCurrent_plot().getNanoGraph().vertGateUse = false;
				gallery.getCurrent_plot().getNanoGraph().quadGateUse = false;
				gallery.getCurrent_plot().getNanoGraph().setCurrentNanoGate(null);
				NanoGUI.returnGUI().getGUIScene().setCursor(Cursor.DEFAULT);
			}
			gallery.getCurrent_plot().getNanoGraph().setCurrentNanoGate(null);
			gallery.repaint();
			if (gallery.getCurrent_plot().getNanoFilter() != null) {
				gallery.getCurrent_plot().enabledAllButtons();
			}
			HelperMethods.getInstance().JFXInformationDialogModal("Failed to calculate gate bounds, please re-draw gate");
		}
	}

}
