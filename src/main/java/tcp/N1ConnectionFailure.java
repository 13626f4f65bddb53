package tcp;

/**
 * The N1 plate dispenser did not report the end of a command in time.
 */
public class N1ConnectionFailure extends Exception {

	private static final long serialVersionUID = 1L;

	public N1ConnectionFailure(String message) {
		super(message);
	}

}
