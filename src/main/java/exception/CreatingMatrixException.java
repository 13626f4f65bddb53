/*
 * Checked exception that carries only a message for matrix-creation failures.
 */
package exception;

public class CreatingMatrixException extends Exception
{
	public CreatingMatrixException(String message)
	{
		super(message);
	}
}
