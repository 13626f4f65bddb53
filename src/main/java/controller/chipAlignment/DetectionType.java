/*
 * A single interruptible detect call returning a boolean result.
 */
package controller.chipAlignment;

public interface DetectionType {
	boolean detect() throws InterruptedException;
}
