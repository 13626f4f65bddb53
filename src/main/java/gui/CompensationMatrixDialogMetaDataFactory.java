/*
 * A lazily created singleton that builds SelectCompensationMatrixDialogMetadata for each
 * compensation dialog. It pairs the matrices to list with the label the dialog shows, and every
 * method passes true as the first argument. Manual compensation differs from the others: instead
 * of taking a list, it builds one new identity matrix sized to the file's compensation channels.
 */
package gui;

import compensation.alg.CompensationMatrixInfo;

import java.util.ArrayList;
import java.util.List;

import model.CompensationParameterType;
import model.data.AbstractLaserComboTypeParameters;
import model.data.IFCSFacade;

public class CompensationMatrixDialogMetaDataFactory {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static CompensationMatrixDialogMetaDataFactory SINGELTON;

	private CompensationMatrixDialogMetaDataFactory() {

	}


	public static CompensationMatrixDialogMetaDataFactory getInstance() {
		if (SINGELTON == null)
			SINGELTON = new CompensationMatrixDialogMetaDataFactory();
		return SINGELTON;
	}

	public SelectCompensationMatrixDialogMetadata createViewMetadata(List<CompensationMatrixInfo> allCompensationMatrix) {
		
		return new SelectCompensationMatrixDialogMetadata(true, "Remove Matrix From Workspace", allCompensationMatrix);
	}
	public SelectCompensationMatrixDialogMetadata createEditMetadata(List<CompensationMatrixInfo> compatibleMatrices) {
		
		return new SelectCompensationMatrixDialogMetadata(true, "Edit", compatibleMatrices);
	}
	
	/**
	 * Wraps a single fresh matrix so the edit dialog opens on it alone.
	 */
	public SelectCompensationMatrixDialogMetadata createManualCompensationMetadata(IFCSFacade fcsFacade) {
		CompensationMatrixInfo newMatrix = this.createNewCompensationMatrixInfo(fcsFacade.getLaserCombo());
		List<CompensationMatrixInfo> matrixList = new ArrayList<>();
		matrixList.add(newMatrix);
		return new SelectCompensationMatrixDialogMetadata(true, "Edit", matrixList);
	}
	/**
	 * The same identity array is passed for both matrix arguments, so they share one array object.
	 * The last argument is null.
	 */
	private CompensationMatrixInfo createNewCompensationMatrixInfo(AbstractLaserComboTypeParameters laserCombo) {
		double[][] spillOver = this.createIdentityMatrix(laserCombo);
		return new CompensationMatrixInfo("new Matrix", spillOver, spillOver, laserCombo, null);
	}
	/**
	 * One row and column per compensation channel. Java zero-fills the array, so only the diagonal
	 * needs setting. Example: 3 channels give {{1,0,0},{0,1,0},{0,0,1}}, and 0 channels give an
	 * empty array.
	 */
	private double[][] createIdentityMatrix(AbstractLaserComboTypeParameters laserCombo) {
		CompensationParameterType[] channelMatrixParameterTypes = laserCombo.getCompensationParameterTypes();
		double[][] identityMatrix = new double[channelMatrixParameterTypes.length][channelMatrixParameterTypes.length];
		for(int i = 0; i < channelMatrixParameterTypes.length; i++) {
			identityMatrix[i][i] = 1;
		}
		return identityMatrix;
	}
	public SelectCompensationMatrixDialogMetadata createApplyCompensationMetadata(List<CompensationMatrixInfo> compatibleMatrices) {
		return new SelectCompensationMatrixDialogMetadata(true, "Apply Compensation to File", compatibleMatrices);

	}
	public SelectCompensationMatrixDialogMetadata createBulkOrRealTimeCompensationMetadata(List<CompensationMatrixInfo> compatibleMatrices) {
		return new SelectCompensationMatrixDialogMetadata(true, "Select", compatibleMatrices);
	}
	public SelectCompensationMatrixDialogMetadata createFCSReportMetadata(List<CompensationMatrixInfo> compatibleMatrices) {
		return new SelectCompensationMatrixDialogMetadata(true, "PDF Printout", compatibleMatrices);

	}
}
