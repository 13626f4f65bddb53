/*
 * Checks loaded FCS data against already open facades and accepts it only if its parameter types
 * match every one of them. validateFCS records accepted files, mismatched files and accepted files
 * lacking axis names in lists exposed by the getters. Corrupt files go into none of these lists.
 */
package file;

import enums.FileLoadOutcome;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import model.data.FCSDataCompatibilityUtilities;
import model.data.IFCSFacade;
import model.data.NullFCSFacade;

public class FCSFileManager {

	private FCSFileLoader fcsFileLoader;

	private List<File> ommittedFiles;
	private List<File> loadedFiles;
	private List<File> missingAxisNamesFiles;

	public FCSFileManager(FCSFileLoader fcsFileLoader) {
		this.fcsFileLoader = fcsFileLoader;
		this.ommittedFiles = new ArrayList<File>();
		this.loadedFiles = new ArrayList<File>();
		this.missingAxisNamesFiles = new ArrayList<File>();
	}

	public FCSFileLoadResult validateFCS(File newFile, Iterable<IFCSFacade> existingFCSList) {
		// A Corrupt load returns a fresh Corrupt result. The first mismatching facade stops the
		// check and lists the file as omitted, never as loaded; a null list skips the check.
		FCSFileLoadResult result = fcsFileLoader.loadFCS(newFile);
		IFCSFacade nanoFCS = result.getFCSFacade();
		if (result.getOutcome() != FileLoadOutcome.Corrupt && !nanoFCS.equals(NullFCSFacade.NULL_INSTANCE)) {
			if (existingFCSList != null) {
				for (IFCSFacade existingFCS : existingFCSList) {
					if (!FCSDataCompatibilityUtilities.getInstance().hasSameParameterTypes(existingFCS, nanoFCS)) {
						ommittedFiles.add(newFile);
						return new FCSFileLoadResult(FileLoadOutcome.ParametersDoNotMatch, nanoFCS);
					}
				}
			}
			if (result.getOutcome() == FileLoadOutcome.MissingAxisNames) {
				missingAxisNamesFiles.add(newFile);
			}
			loadedFiles.add(newFile);
			return result;
		} else {
			return new FCSFileLoadResult(FileLoadOutcome.Corrupt, NullFCSFacade.NULL_INSTANCE);
		}
	}

	public FCSFileLoadResult validateNanoFCS(IFCSFacade newFacade, Iterable<IFCSFacade> existingFCSList) {
		// Runs the same compatibility check on an in-memory facade but records nothing.
		if (existingFCSList != null) {
			for (IFCSFacade existingFCS : existingFCSList) {
				if (!FCSDataCompatibilityUtilities.getInstance().hasSameParameterTypes(existingFCS, newFacade)) {
					return new FCSFileLoadResult(FileLoadOutcome.ParametersDoNotMatch, newFacade);
				}
			}
		}
		return new FCSFileLoadResult(FileLoadOutcome.Success, newFacade);
	}

	public List<File> getOmittedFiles() {
		return this.ommittedFiles;
	}

	public List<File> getLoadedFiles() {
		return this.loadedFiles;
	}

	public List<File> getMissingAxisNamesFiles() {
		return this.missingAxisNamesFiles;
	}

}
