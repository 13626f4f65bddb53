/*
 * Keeps the cartridge auto-detection setting in a volatile flag, read and written through a plain
 * getter and setter, next to a stored NanoGUI reference.
 */
package dialogs;

import gui.NanoGUI;

/**
 * Holds the cartridge auto-detection setting.
 */
public class RfIdCartridgeSetup {
    private NanoGUI nanoGui;
    /**
     * Volatile makes a value set by one thread visible to reads on any other thread; it starts
     * false, so auto-detection is off until enabled.
     */
    private volatile boolean isAutoDetectCartridge = false;

    private volatile boolean isCartridgePresent = false;


    public RfIdCartridgeSetup(NanoGUI nanoGui) {
        this.nanoGui = nanoGui;
    }


    public boolean isAutoDetectCartridge() {
        return this.isAutoDetectCartridge;
    }

    public void setAutoDetectCartridge(boolean autoDetectCartridge) {
        this.isAutoDetectCartridge = autoDetectCartridge;
    }

}
