package file;

import enums.FileLoadOutcome;
import model.data.IFCSFacade;

/**
 * The outcome of loading or validating an FCS file, with the facade it produced
 * (NullFCSFacade.NULL_INSTANCE when nothing could be read).
 */
public class FCSFileLoadResult {
	private final FileLoadOutcome outcome;
	private final IFCSFacade fcsFacade;

	public FCSFileLoadResult(FileLoadOutcome outcome, IFCSFacade fcsFacade) {
		this.outcome = outcome;
		this.fcsFacade = fcsFacade;
	}

	public FileLoadOutcome getOutcome() {
		return outcome;
	}

	public IFCSFacade getFCSFacade() {
		return fcsFacade;
	}
}
