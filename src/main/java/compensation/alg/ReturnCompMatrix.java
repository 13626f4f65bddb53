/*
 * Stores a compensation matrix as a plain array and, once at construction, its spillover matrix as
 * the SVD inverse, so both can be serialized without the matrix object.
 */
package compensation.alg;

import java.io.Serializable;

import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

public class ReturnCompMatrix implements Serializable{

	private static final long serialVersionUID = 1L;
	private double[][] mFLHCompMatrix;
	private double[][] mFLHSpillOverMatrix;

	public ReturnCompMatrix(RealMatrix matrix) {		
		mFLHCompMatrix = matrix.getData();
		mFLHSpillOverMatrix = new SingularValueDecomposition(matrix).getSolver().getInverse().getData();
	}

	public double[][] getmFLHCompMatrix() {
		return mFLHCompMatrix;
	}

	public double[][] getmFLHSpillOverMatrix() {
		return mFLHSpillOverMatrix;
	}

}
