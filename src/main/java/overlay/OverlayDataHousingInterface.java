package overlay;

import java.awt.Color;

import javafx.scene.control.Button;
import javafx.scene.shape.Rectangle;

import model.data.IFCSFacade;

/**
 * One FCS file in an overlay: its color, its active state, and the JavaFX nodes that show them in
 * the dialog table.
 */
public interface OverlayDataHousingInterface {

	public OverlayDataHousingInterface clone();

	// Getter: returns color
	public Color getColor();
	// Setter: sets new color
	// @param	color	new color
	public void setColor(Color color);

	// Getter: returns name of FCS file
	public String getName();

	// Getter: returns active state of FCS file in overlay
	public boolean isActive();

	// Setter: sets new active state
	public void setActive(boolean newActive);

	/**
	 * The table reads this through the property name "colorRec".
	 */
	public Rectangle getColorRec();

	/**
	 * The table reads this through the property name "ActiveBtn".
	 */
	public Button getActiveBtn();

	public void setActiveText(String newText);

	public IFCSFacade getSourceFCS();

	public void addObserver(OverlayDataHousingObserver observer);

	public void removeObserver(OverlayDataHousingObserver observer);

}
