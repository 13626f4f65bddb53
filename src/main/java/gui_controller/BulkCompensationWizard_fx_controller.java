/*
 * Walks the user through compensating several FCS files with one matrix. run keeps only files
 * without a matrix, asks for a matrix, then asks which of those files to compensate and applies
 * the matrix to each one. The matrix dialog is preselected with the current file's matrix. The
 * wizard stops early if that dialog fails setup or no matrix is chosen.
 */
package gui_controller;

import compensation.alg.CompensationMatrixInfo;

import gui.CompensationMatrixDialogMetaDataFactory;
import gui.Compensator;
import gui.SelectCompensationMatrixDialogMetadata;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import model.data.IFCSFacade;
import model.data.NullFCSFacade;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BulkCompensationWizard_fx_controller {
	private static final Logger log = LogManager.getLogger(BulkCompensationWizard_fx_controller.class);
	private Iterable<IFCSFacade> files;
	private SelectCompensationMatrix_fx_controller selectCompensationMatrix;
	private CompensationMatrixInfo selectedMatrix;
	private SelectMultipleFileDialog_fx_controller selectMultipleFileFX;
	private SelectCompensationMatrixDialogMetadata bulkCompensationMetadata;

	
	public BulkCompensationWizard_fx_controller(IFCSFacade currentFCS, Iterable<IFCSFacade> fcsFiles, List<CompensationMatrixInfo> compensationMatrixCompatibility) {
		log.info("Launched Bulk Compensation Wizard");
		// The null-object file has no matrix to offer, so nothing is preselected.
		selectedMatrix = (currentFCS != NullFCSFacade.NULL_INSTANCE) ? currentFCS.getMatrixUsed() : null;
		bulkCompensationMetadata = CompensationMatrixDialogMetaDataFactory.getInstance().createBulkOrRealTimeCompensationMetadata(compensationMatrixCompatibility);
		files = fcsFiles;
	}
	
	public void run() {
		// Already compensated files are left out of the list offered to the user.
		List<IFCSFacade> uncompensatedFiles = StreamSupport.stream(files.spliterator(), false).
										filter(x -> x.getMatrixUsed() == null).collect(Collectors.toList());
		constructDialogs(uncompensatedFiles);
		if (selectCompensationMatrix.failedSetup())
			return;
		selectCompensationMatrix.showDialog();
		selectedMatrix = selectCompensationMatrix.getSelectedMatrix();
		// Choosing no matrix ends the wizard before the file dialog opens.
		if (selectedMatrix == null) return;
		selectMultipleFileFX.showDialog();
		compensateFiles(selectMultipleFileFX.getSelectedFCSFiles());
	}
	
	/**
	 * Constructs the two dialogs needed for this wizard.
	 * @param files which should be compatible with the selectedMatrix
	 */
	public void constructDialogs(List<IFCSFacade> files) {
		// Uses whatever selectedMatrix holds at this point as the preselection, so it must run
		// before the matrix dialog is shown.
		selectCompensationMatrix = new SelectCompensationMatrix_fx_controller(selectedMatrix, bulkCompensationMetadata);
		selectMultipleFileFX = new SelectMultipleFileDialog_fx_controller(files, "Apply Compensation", "Compensate", Optional.of("No uncompensated files available"));
	}
	
	/**
	 * Applies the selected matrix to the uncompensated files selected by the user.
	 * @param files the files selected by the user
	 */
	public void compensateFiles(List<IFCSFacade> files) {
		if (files == null || files.isEmpty()) return;
		for (IFCSFacade file : files) {
			// Rechecks each file so that one already carrying a matrix, or the null-object file,
			// is skipped.
			if (file.getMatrixUsed() == null && !file.equals(NullFCSFacade.NULL_INSTANCE)) {
				applyCompensation(file, selectedMatrix, false);
			}
		}
	}
	
	public void applyCompensation(IFCSFacade fcs, CompensationMatrixInfo currentMatrix, boolean isDecompensation) {
		Compensator.compensate(fcs, currentMatrix, isDecompensation);
	}

}
