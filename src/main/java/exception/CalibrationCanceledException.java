/*
 * Checked exception that carries only a message for canceled calibration.
 */
package exception;

public class CalibrationCanceledException extends Exception
{
	public CalibrationCanceledException(String message)
	{
		super(message);
	}
}
