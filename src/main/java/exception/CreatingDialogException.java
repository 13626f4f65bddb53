/*
 * Checked exception that carries only a message for dialog-creation failures.
 */
package exception;

public class CreatingDialogException extends Exception
{
	public CreatingDialogException(String message)
	{
		super(message);
	}
}
