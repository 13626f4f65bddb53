/*
 * Holds one FCS data source for an overlay, with its colour, an active flag and two JavaFX
 * controls: a 45x20 colour rectangle and a toggle button. Clicking the button flips the flag
 * through setActiveText and then setActive. setActive notifies every registered observer only when
 * the flag actually changes.
 */
package overlay;

import java.awt.Color;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.shape.Rectangle;

import model.data.IFCSFacade;

public class Overlay2DDataHousing implements OverlayDataHousingInterface{

	protected Color color;
	
	protected IFCSFacade fcsFacade;
	
	protected boolean isActive;
	
	protected Rectangle colorRec;
	
	protected Button ActiveBtn;
	
	/**
	 * Inline CSS used by setActiveText, and reused by the subclass for its fill button.
	 */
	protected String setOnColor = "-fx-background-color : #00e251";
	
	protected String setOffColor = "-fx-background-color : #ffabab";


	/**
	 * Observers are called in the order they were added, and one added twice is notified twice.
	 */
	protected ArrayList<OverlayDataHousingObserver> observerList;
	
	public Overlay2DDataHousing(IFCSFacade fcsFacade, boolean isActive, Color color) {
		this.fcsFacade = fcsFacade;
		this.color = color;
		this.isActive = isActive;
		this.colorRec= new Rectangle(45,20);
		this.ActiveBtn = new Button();
		// The label update is queued with runLater, so observers notified by setActive run before
		// the button shows the new text.
		this.ActiveBtn.setOnAction(e -> {
			if(this.isActive) {
				this.setActiveText("Off");
				this.setActive(false);
			}
			else {
				this.setActiveText("On");
				this.setActive(true);
			}
		});
		this.ActiveBtn.setPrefWidth(70);
		//Initialize observers
		 this.observerList = new ArrayList<OverlayDataHousingObserver>();
	}
	
	@Override
	public Overlay2DDataHousing clone() {
		// Builds a new housing from the same facade, so the clone has its own controls and no
		// observers.
		return new Overlay2DDataHousing(this.fcsFacade, this.isActive, new Color(this.color.getRGB()));
	}

	@Override
	public Color getColor() {
		return color;
	}

	@Override
	public void setColor(Color color) {
		this.color = color;
	}

	@Override
	public String getName() {
		return fcsFacade.getFileName();
	}

	@Override
	public boolean isActive() {
		return isActive;
	}

	@Override
	public void setActive(boolean isActive) {
		// Saving the old value means calling setActive(true) twice sends only one notification.
		boolean wasActive = this.isActive;
		this.isActive = isActive;
		
		//If the state has changed notify all observers
		if(wasActive != this.isActive) {
			for(OverlayDataHousingObserver observer : observerList) {
				observer.notifyOnActiveStateChange();
			}	
		}
	}
	
	@Override
	public Rectangle getColorRec() {
		return colorRec;
	}
	
	@Override
	public Button getActiveBtn() {
		return this.ActiveBtn;
	}
	
	@Override
	public void setActiveText(String text) {
		// Deferring to the FX thread lets callers on other threads change the label; "On" and
		// "Off" match without regard to case.
		Platform.runLater(() ->{
			this.ActiveBtn.setText(text);
			if (text.equalsIgnoreCase("On")){
				this.ActiveBtn.setStyle(setOnColor);
			}else if(text.equalsIgnoreCase("Off")) {
				this.ActiveBtn.setStyle(setOffColor);
			}
		});
	}
	
	@Override
	public IFCSFacade getSourceFCS() {
		return this.fcsFacade;
	}
	
	@Override
	public void addObserver(OverlayDataHousingObserver observerToAdd) {
		this.observerList.add(observerToAdd);
	}
	
	@Override
	public void removeObserver(OverlayDataHousingObserver observerToRemove) {
		// List.remove removes only the first matching entry and does nothing if the observer is
		// absent.
		this.observerList.remove(observerToRemove);
	}
}
