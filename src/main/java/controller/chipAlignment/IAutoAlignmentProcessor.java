/*
 * Contract for running automatic or manual alignment, both interruptible, and stopping it.
 */
package controller.chipAlignment;

public interface IAutoAlignmentProcessor {
	void autoAlign() throws InterruptedException ;
	void manuallyAlign() throws InterruptedException ;
	void stopAlignment();
}
