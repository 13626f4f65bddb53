/*
 * Extends the overlay data housing with a fill flag and a second 70-pixel button for showing it.
 * setFill tells the shared observer list only when the flag really changes, and setFillText
 * updates the button's label and colour on the JavaFX thread.
 */
package overlay;

import java.awt.Color;

import javafx.application.Platform;
import javafx.scene.control.Button;

import model.data.IFCSFacade;

public class Overlay1DDataHousing extends Overlay2DDataHousing {
	
	boolean isFill;
	
	private Button FillBtn;
	
	public Overlay1DDataHousing(IFCSFacade fcsFacade, boolean isActive, Color color, boolean isFill) {
		super(fcsFacade, isActive, color);
		this.isFill = isFill;
		this.FillBtn = new Button();
		this.FillBtn.setPrefWidth(70);
	}

	public boolean isFill() {
		return isFill;
	}

	public void setFill(boolean isFill) {
		// Keep the old value so that setting the same fill twice sends no notification.
		boolean wasFill = this.isFill;
		this.isFill = isFill;
		
		//If the state has changed notify all observers
		if(wasFill != this.isFill) {
			for(OverlayDataHousingObserver observer : observerList) {
				observer.notifyOnFillStateChange();
			}	
		}
	}

	public Button getFillBtn() {
		return this.FillBtn;
	}

	public void setFillText(String text) {
		Platform.runLater(() ->{
			this.FillBtn.setText(text);
			// Any text other than "On" or "Off", in any case, changes the label but keeps the
			// previous style.
			if (text.equalsIgnoreCase("On")){
				this.FillBtn.setStyle(setOnColor);
			}else if(text.equalsIgnoreCase("Off")) {
				this.FillBtn.setStyle(setOffColor);
			}
		});
	}
	
	@Override
	public Overlay1DDataHousing clone() {
		// The copy gets new buttons, a new rectangle and an empty observer list, so observers are
		// not carried over; new Color(int) also makes the colour opaque.
		return new Overlay1DDataHousing(this.fcsFacade, this.isActive, new Color(this.color.getRGB()), this.isFill);
	}
	
}
