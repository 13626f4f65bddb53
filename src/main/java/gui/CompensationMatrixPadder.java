/*
 * A lazily created singleton that spreads a compact compensation matrix into a square of size
 * Constants.GEN2_MATRIX_LENGTH. Each channel's FCS index is mapped through
 * Constants.gen2FcsIndexToCompensationMatrix to find its padded row and column. Cells that no
 * channel maps to stay 0.
 */
package gui;

import model.CompensationParameterType;
import model.data.AbstractLaserComboTypeParameters;

import utilities.Constants;

public class CompensationMatrixPadder {
	private static CompensationMatrixPadder INSTANCE = null;

	private CompensationMatrixPadder() {

	}

	public static CompensationMatrixPadder getInstance() {
		if (INSTANCE == null)
			INSTANCE = new CompensationMatrixPadder();
		return INSTANCE;
	}

	/**
	 * compMatrix must be at least n by n, where n is the channel count. Every channel's FCS index
	 * needs a map entry, or unboxing null throws. Example: if row channel 0 maps to 4 and column
	 * channel 1 maps to 7, compMatrix[0][1] lands at [4][7].
	 */
	public double[][] padCompensationMatrix(double[][] compMatrix, AbstractLaserComboTypeParameters laserCombo) {
		CompensationParameterType[] compensationParameterTypes = laserCombo.getCompensationParameterTypes();
		double[][] paddedMatrix = new double[Constants.GEN2_MATRIX_LENGTH][Constants.GEN2_MATRIX_LENGTH];
		for (int row = 0; row < compensationParameterTypes.length; row++) {
			for (int col = 0; col < compensationParameterTypes.length; col++) {
				Integer paddedRowIndex = Constants.gen2FcsIndexToCompensationMatrix
						.get(compensationParameterTypes[row].getFCSIndex());
				Integer paddedColIndex = Constants.gen2FcsIndexToCompensationMatrix
						.get(compensationParameterTypes[col].getFCSIndex());
				paddedMatrix[paddedRowIndex][paddedColIndex] = compMatrix[row][col];
			}
		}
		return paddedMatrix;
	}
}
