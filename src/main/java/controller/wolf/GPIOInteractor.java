package controller.wolf;

/**
 * * GPIO stands for General Purpose Input / Output.
 *  * The GPIO interface is meant to simplify working with those individual I/O
 *  * which are general purpose, like the analysis LED and the reagent solenoid
 */
public interface GPIOInteractor {

    /**
     * Calls may have no effect: GPIOController drops them unless the configuration is Gen2 and the
     * Wolf is connected.
     */
    void openSolenoid();
    void closeSolenoid();

    void epiLedOn();
    void epiLedOff();

    void pogoLedOn();
    void pogoLedOff();
}
