package controller.wolf;

import java.util.HashSet;

import model.UnknownLaserComboTypeParameters;
import model.WolfConfiguration;
import model.WolfConfigurationObserver;
import model.WolfGeneration;
import model.data.AbstractLaserComboTypeParameters;

/**
 * Tracks laser combos from three sources (FCS file, template, connected Wolf) and tells observers
 * when the effective one may have changed. Changes are detected by reference identity (!=), not
 * equals, so a new but equal object still counts as a change.
 */
public class ApplicationLaserCombo implements WolfConfigurationObserver{
	// We hold onto same object until application changes parameters.
	// Simple equality between the last parameters and current parameters is how the notification about the
	// parameter change can be accomplished
	private AbstractLaserComboTypeParameters lastKnownFCSComboTypeParameters = UnknownLaserComboTypeParameters.getInstance();;
	/**
	 * Starts as the Unknown singleton, so isKnownCombo never sees null here before
	 * setFCSLaserCombo runs.
	 */
	private AbstractLaserComboTypeParameters fcsComboTypeParameters           = UnknownLaserComboTypeParameters.getInstance(); 	
	private AbstractLaserComboTypeParameters wolfComboTypeParameters;
	private AbstractLaserComboTypeParameters templateComboTypeParameters     = UnknownLaserComboTypeParameters.getInstance(); 
	private WolfConfiguration wolfConfig;
	private HashSet<ApplicationLaserComboObserver> observers;
	
	/**
	 * Initialize an ApplicationLaserCombo.  Registers itself as an observer of the WolfConfiguration.  Any changes on
	 * the WolfConfiguration will update the underlying LaserComboTypeParameters defined in this object.  
	 */
	public ApplicationLaserCombo(WolfConfiguration wolfConfig){
		this.observers               = new HashSet<>();
		wolfConfig.addObserver(this);
		this.wolfConfig              = wolfConfig;
		// Cached copy; it is refreshed only in notifyWolfParametersUpdated.
		this.wolfComboTypeParameters = wolfConfig.getWolfLaserCombo();
	}
	
	/**
	 * Will notify when the LaserComboTypeParameters for the NanoFCS have been set.
	 * @param comboTypeParameters
	 */
	public void setFCSLaserCombo(AbstractLaserComboTypeParameters comboTypeParameters) {
		
		this.fcsComboTypeParameters = comboTypeParameters;
		
		// Switching between two unknown combos while the Wolf is also unknown is silent. Setting
		// the same object twice never notifies.
		if( lastKnownFCSComboTypeParameters != comboTypeParameters && 
				(isKnownCombo(wolfComboTypeParameters) || isKnownCombo(comboTypeParameters))) {
			
			this.lastKnownFCSComboTypeParameters = comboTypeParameters;
			notifyObservers();
		}
		
		// The template is replaced only when it is already known, so an unknown template stays
		// unknown, and an unknown FCS combo never overwrites it.
		if( isKnownCombo(this.fcsComboTypeParameters) && isKnownCombo(this.templateComboTypeParameters) ) {
			this.templateComboTypeParameters = comboTypeParameters;
		}
	}
	
	public void setTemplateComboTypeParameters(AbstractLaserComboTypeParameters templateComboTypeParameters) {
		// Identity check, so passing the same instance again does not notify.
		if( this.templateComboTypeParameters != templateComboTypeParameters ) {
			this.templateComboTypeParameters = templateComboTypeParameters;
			notifyObservers();
		}
	}
	
	/**
	 * Get the laser combo parameters set by setFCSLaserCombo.  These will notify if change.  This method
	 * may return Unknown combos, if setFCSLaserCombo has not been called, so make sure to check things like 
	 * ParameterType#isUnknownType to know if this object has been set. 
	 */
	public AbstractLaserComboTypeParameters getFCSLaserCombo() {
		return this.fcsComboTypeParameters;
	}

	/**
	 * Will return the latest LaserCombo set by setTemplateComboTypeParameters.  May be unknown parameters.
	 * @return
	 */
	public AbstractLaserComboTypeParameters getTemplateComboTypeParameters() {
		return this.templateComboTypeParameters;
	}

	/**
	 * This is always the current laser combination the wolf has set in its configuration. 
	 * @return
	 */
	public AbstractLaserComboTypeParameters getWolfLaserCombo() {
		// Reads the configuration live rather than the cached field, so it can differ from what
		// getCurrentLaserComboParameters uses until notifyWolfParametersUpdated has run.
		return this.wolfConfig.getWolfLaserCombo();
	}
	
	/**
	 * Returns the current laser combo.  Order of precedence is 
	 * 		1. NanoFCS file selected
	 * 		2. Apply Template
	 * 		3. Wolf is connected
	 * 		4. Last known FCS parameters (may be unknown)
	 * @return
	 */
	public AbstractLaserComboTypeParameters getCurrentLaserComboParameters(){
		// The first known combo wins; if none is known, the result may itself be the Unknown
		// instance.
		if       ( isKnownCombo(fcsComboTypeParameters) ){
			return fcsComboTypeParameters;
		} else if( isKnownCombo(templateComboTypeParameters) ) {
			return templateComboTypeParameters;
		} else if( isKnownCombo(wolfComboTypeParameters) ) {
			return wolfComboTypeParameters;
		} else {
			return lastKnownFCSComboTypeParameters;
		}
	}
	
	/**
	 * @see WolfConfigurationObserver#notifyWolfParametersUpdated()
	 */
	@Override
	public void notifyWolfParametersUpdated() {
		AbstractLaserComboTypeParameters wolfParameters = this.wolfConfig.getWolfLaserCombo();
		
		if( this.wolfComboTypeParameters != wolfParameters ){
			this.wolfComboTypeParameters = wolfParameters;
			
			// A known FCS combo outranks the Wolf, so a Wolf change is not reported while one is
			// set.
			if( !this.isKnownCombo(this.fcsComboTypeParameters) ){
				notifyObservers();
			}
		}
	}
	
	public void addObserver(ApplicationLaserComboObserver observer){
		this.observers.add(observer);
	}
	
	public void removeObserver(ApplicationLaserComboObserver observer){
		this.observers.remove(observer);
	}

	private void notifyObservers() {
		// Observers must not add or remove observers from inside the callback: changing the
		// HashSet during this loop throws ConcurrentModificationException. The call order is
		// unspecified.
		for (ApplicationLaserComboObserver o : observers){
			o.notifyParametersUpdated();
		}
	}

	/**
	 * Checks the last notified FCS combo, not the current FCS field.
	 */
	public boolean isParametersSet() {
		return isKnownCombo(this.wolfComboTypeParameters)           ||
			   isKnownCombo(this.lastKnownFCSComboTypeParameters)   || 
			   isKnownCombo(this.templateComboTypeParameters);
	}
	
	private boolean isKnownCombo(AbstractLaserComboTypeParameters comboTypeParameters) {
		// A combo counts as known when its generation is anything but Unknown. A null argument
		// throws NullPointerException.
		return (comboTypeParameters.getGeneration() != WolfGeneration.Unknown);
	}
}
