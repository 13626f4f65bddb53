package controller.wolf;

/**
 * Indicates that a reader has encountered a situation where it should not parse the CSV 
 */
public class CSVReaderException extends Exception {

	/**
	 * Checked exception carrying only a message, with no cause.
	 */
	public CSVReaderException(String message) {
		super(message);
	}

}
