/*
 * Pairs a compensation and spillover matrix result with per-parameter offsets so both can be
 * returned together; it keeps the given references as they are.
 */
package compensation.alg;

import java.util.Map;

import model.CompensationParameterType;

public class ReturnCompMatrixAndOffset {
	
	private ReturnCompMatrix compMatrix;
	
	private Map<CompensationParameterType, Integer> offsets;
	
	public ReturnCompMatrixAndOffset(ReturnCompMatrix compMatrix, Map<CompensationParameterType, Integer> offsets) {
		this.compMatrix = compMatrix;
		this.offsets = offsets;
	}

	public ReturnCompMatrix getCompAndSpilloverMatrix() {
		return compMatrix;
	}

	public Map<CompensationParameterType, Integer> getOffsets() {
		return offsets;
	}

}
