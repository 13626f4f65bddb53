package gui;

/**
 * Implements a Singleton Pattern to hold a static NanoGUI instance
 * for access in parts of software where direct access to the NanoGUI
 * is required. Should be minimized, but could be helpful in a
 * pinch.
 * 
 */
public class NanoGUIGetter {
	
	private static NanoGUIGetter instance = null;
	
	private NanoGUIGetter() {};
	
	/**
	 * Gets the single instance of this class. If the instance
	 * doesn't exist yet, this method will instantiate the instance.
	 * 
	 * @return Instance of NanoGUIGetter.
	 */
	public static NanoGUIGetter getInstance() {
		// Created on first call. The getter holds no state of its own.
		if(instance == null) instance = new NanoGUIGetter();
		return instance;
	}
	
	/**
	 * Gets the current NanoGUI objects.
	 * 
	 * @return NanoGUI object.
	 */
	public NanoGUI getNanoGUI() { 
		// Nothing is cached here, so each call returns whatever NanoGUI.returnGUI() gives at that
		// moment.
		return NanoGUI.returnGUI();
	}

}
