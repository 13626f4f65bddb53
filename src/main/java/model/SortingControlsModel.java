package model;

import java.util.ArrayList;

import model.data.NanoGate;

/**
 * This model is used to store data used by the sort control tab.
 * 
 */
public class SortingControlsModel {
	/**
	 * Each list is created once in the constructor and never replaced, so the getters never return
	 * null and always return the same live list. The volatile keyword covers only the field
	 * references, not the list contents.
	 */
	private volatile ArrayList<NanoGate> G1Gates;
	private volatile ArrayList<NanoGate> G2Gates;
	private volatile ArrayList<NanoGate> G3Gates;
	private volatile ArrayList<NanoGate> G4Gates;
	private volatile ArrayList<NanoGate> G5Gates;
	
	/** Constructor - Initializes gate lists */
	public SortingControlsModel() {
		G1Gates = new ArrayList<NanoGate>();
		G2Gates = new ArrayList<NanoGate>();
		G3Gates = new ArrayList<NanoGate>();
		G4Gates = new ArrayList<NanoGate>();
		G5Gates = new ArrayList<NanoGate>();
	}
	
	/** Returns list of G1 Gates */
	public ArrayList<NanoGate> getG1Gates(){
		return G1Gates;
	}
	
	/** Returns list of G2 Gates */
	public ArrayList<NanoGate> getG2Gates(){
		return G2Gates;
	}
	
	/** Returns list of G3 Gates */
	public ArrayList<NanoGate> getG3Gates(){
		return G3Gates;
	}
	
	/** Returns list of G4 Gates */
	public ArrayList<NanoGate> getG4Gates(){
		return G4Gates;
	}
	
	/** Returns list of G5 Gates */
	public ArrayList<NanoGate> getG5Gates(){
		return G5Gates;
	}
}
