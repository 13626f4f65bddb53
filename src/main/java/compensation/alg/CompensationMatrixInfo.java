/*
 * Holds a named spillover and compensation matrix pair, the laser settings they were made for and
 * per-parameter offsets, and keeps one static list of such matrices for the whole program. Either
 * matrix may be null when built; the getter for the missing one computes it as the SVD inverse of
 * the other and stores it. The laser combo is transient, so readObject rebuilds it from the stored
 * laser values and generation and pads the offsets with zeros. Equality uses the name, the offsets
 * and the compensation matrices compared within a tolerance.
 */
package compensation.alg;

import enums.Compatibility;
import enums.Laser;

import gui.NanoGUI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import model.CompensationParameterType;
import model.WolfGeneration;
import model.data.AbstractLaserComboTypeParameters;
import model.data.FCSDataCompatibilityUtilities;
import model.data.IFCSFacade;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.SingularValueDecomposition;

public class CompensationMatrixInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by every caller; setCompensationMatrices swaps in the caller's own list, so later
	 * adds go into that list.
	 */
	private static ArrayList<CompensationMatrixInfo> compensationMatrices = new ArrayList<CompensationMatrixInfo>();
	
	private transient AbstractLaserComboTypeParameters laserCombo;

	private String mMatrixName;

	private double mSpillOverMatrixReadable[][];
	private double mCompensationMatrixReadable[][];
	private ArrayList<int[]> allFLBlankDC;

	private int mLaser1;

	private int mLaser2;
	
	/** Offsets for parameters being compensated */
	private Map<CompensationParameterType, Integer> mOffsets;
	
	private WolfGeneration mWolfGeneration;
	
	public ArrayList<int[]> getAllFLBlankDC() {
		return allFLBlankDC;
	}

	public static ArrayList<CompensationMatrixInfo> getCompensationMatrices() {
		return compensationMatrices;
	}

	public static void setCompensationMatrices(ArrayList<CompensationMatrixInfo> compensationMatrices) {
		CompensationMatrixInfo.compensationMatrices = compensationMatrices;
	}

	public static void addCompensationMatrix(CompensationMatrixInfo c) {
		// Uniqueness goes through equals, so a matrix with an existing name but different values
		// or offsets is still added; use isNewCompensationMatrixNameUnique to check names alone.
		if(isNewCompensationMatrixUnique(c))
			compensationMatrices.add(c);
	}

	public static void addCompensationMatrix(Collection<CompensationMatrixInfo> c) {
		for(CompensationMatrixInfo toAdd : c) {
			addCompensationMatrix(toAdd);
		}
	}

	public static boolean isNewCompensationMatrixUnique(CompensationMatrixInfo newMatrix) {
		return !compensationMatrices.contains(newMatrix);
	}

	public static boolean isNewCompensationMatrixNameUnique(String newMatrixName) {
		// Gives true on an empty list.
		return compensationMatrices.stream().allMatch(c -> !c.getMatrixName().contentEquals(newMatrixName));
	}

	public static List<CompensationMatrixInfo> getCompensationMatricesCompatibleWithFCS(IFCSFacade fcs) {
		List<CompensationMatrixInfo> compensationMatricesList = new ArrayList<>();
		for (CompensationMatrixInfo c : compensationMatrices) {
			// Only a COMPATIBLE result keeps a matrix; every other Compatibility value drops it.
			if (FCSDataCompatibilityUtilities.getInstance().isCompatible(fcs, c) == Compatibility.COMPATIBLE) {
				compensationMatricesList.add(c);
			}
		}

		return compensationMatricesList;
	}

	public static List<CompensationMatrixInfo> getCompensationMatricesCompatibleWithCurrentWOLF() {
		List<CompensationMatrixInfo> compatibleMatrices = new ArrayList<CompensationMatrixInfo>();

		for(CompensationMatrixInfo c: compensationMatrices) {
			// Reads the static GUI configuration, so that configuration must be set before this is
			// called.
			if(FCSDataCompatibilityUtilities.getInstance().isCompatible(NanoGUI.mWolfConfig.getWolfLaserCombo(), c) == Compatibility.COMPATIBLE)
				compatibleMatrices.add(c);
		}

		return compatibleMatrices;
		
	}
	
	/**
	 * Save the original compensation matrix name along with the two new matrices
	 * generated from applying compensation parameters to it.
	 * 
	 * @param name
	 * @param readableSpillOverMatrix
	 * @param readableMatrix
	 * @param offsets 
	 */
	public CompensationMatrixInfo(String name, double readableSpillOverMatrix[][], double readableMatrix[][], AbstractLaserComboTypeParameters laserCombo, Map<CompensationParameterType, Integer> offsets) {

		this.mMatrixName = name;
		this.mSpillOverMatrixReadable = readableSpillOverMatrix;
		this.mCompensationMatrixReadable = readableMatrix;
		this.laserCombo = laserCombo;
		// laserCombo must not be null here; its laser values and generation are copied into fields
		// that survive serialization, since laserCombo itself does not.
		this.mLaser1 = laserCombo.getLaser1();
		this.mLaser2 = laserCombo.getLaser2();
		this.mWolfGeneration = laserCombo.getGeneration();
		this.mOffsets = offsets;
	}

	public String getMatrixName() {
		return this.mMatrixName;
	}

	/**
	 * Overwrites the array in place and takes each row's width from row 0.
	 */
	private void replaceMatrixWithNaN(double doubleArr[][]) {
		for (int i = 0; i < doubleArr.length; i++) {
			for (int j = 0; j < doubleArr[0].length; j++) {
				doubleArr[i][j] = Double.NaN;
			}
		}
	}

	public double[][] getSpillOverMatrixReadable() {
		if (mSpillOverMatrixReadable == null && mCompensationMatrixReadable != null) {
			// Computed only on the first call and cached, so later calls return this same array.
			this.mSpillOverMatrixReadable = new SingularValueDecomposition(MatrixUtils.createRealMatrix(mCompensationMatrixReadable)).getSolver().getInverse()
					.getData();

			// A singular input gives a pseudo-inverse; for example an all-zero 3x3 input gives all
			// zeros, distinct().count() is 1 and [0][0] is 0, so all nine entries become NaN.
			if (Arrays.stream(mSpillOverMatrixReadable).flatMapToDouble(Arrays::stream).distinct().count() == 1 && mSpillOverMatrixReadable[0][0] == 0) {
				replaceMatrixWithNaN(this.mSpillOverMatrixReadable);
			}
		}
		return this.mSpillOverMatrixReadable;
	}

	public double[][] getCompensationMatrixReadable() {
		if (mCompensationMatrixReadable == null && mSpillOverMatrixReadable != null) {
			// Mirrors getSpillOverMatrixReadable, inverting the spillover matrix when only it is
			// present.
			this.mCompensationMatrixReadable = new SingularValueDecomposition(MatrixUtils.createRealMatrix(mSpillOverMatrixReadable)).getSolver().getInverse()
					.getData();

			if (Arrays.stream(this.mCompensationMatrixReadable).flatMapToDouble(Arrays::stream).distinct().count() == 1 && mCompensationMatrixReadable[0][0] == 0) {
				replaceMatrixWithNaN(this.mCompensationMatrixReadable);
			}
		}
		return this.mCompensationMatrixReadable;
	}

	public int getLaser1() {
		return getLaserCombo().getLaser1();
	}

	public int getLaser2() {
		return getLaserCombo().getLaser2();
	}

	/** 
	 * Returns the offsets defined for this compensation matrix.
	 * If this compensation matrix was not defined with offsets
	 * then a map with 0 for every parameter type of the laser combo will be returned.
	 *
	 * @return
	 */
	public Map<CompensationParameterType, Integer> getOffsets() {
		// A fresh zero-filled map is built on every call and not stored, so changes to it are
		// lost; laserCombo must be set for this branch.
		if (mOffsets == null) {
			HashMap<CompensationParameterType, Integer> offsetsFilledWithZeros = new HashMap<CompensationParameterType, Integer>();
			for (CompensationParameterType compensationParameterType : laserCombo.getCompensationParameterTypes()) {
				offsetsFilledWithZeros.put(compensationParameterType, 0);
			}
			return offsetsFilledWithZeros;
		}
		return this.mOffsets;
	}

	public AbstractLaserComboTypeParameters getLaserCombo() {
		return laserCombo;
	}
	
	/**
	 * Returns a wolf generation, which is the best match we have for the parameters
	 */
	private static WolfGeneration determineWolfGenerationFrom(int laser1, int laser2, Set<CompensationParameterType> compensationParameterTypes, double[][] compensationMatrixReadable) {		
		// The first parameter type that reports a generation wins, and which one comes first
		// depends on the set's iteration order.
		for (CompensationParameterType compensationParameterType : compensationParameterTypes) {
			if(compensationParameterType.wolfGeneration() != null) {
				return compensationParameterType.wolfGeneration();
			}
		}

		// Otherwise a 488 nm first laser with any positive second laser means Gen2; with a 3x3
		// matrix and no such lasers the result is Gen1, and anything else falls back to Gen2.
		if (laser1 == Laser.FREQ_488_NM.frequency() && laser2 > 0) {
			return WolfGeneration.Gen2;
		} else if (compensationMatrixReadable.length == 3) {
			// a 3x3 matrix is taken as Gen1
			return WolfGeneration.Gen1;
		}
		
		return WolfGeneration.Gen2;
	}

	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		// Order matters: the offsets map must exist before its keys are used to guess the
		// generation, and the generation must be known before the laser combo is rebuilt.
		in.defaultReadObject();

		if (mOffsets == null) {
			this.mOffsets = new HashMap<CompensationParameterType, Integer>();
		}
		
		if( mWolfGeneration == null) {
			// May compute and cache the compensation matrix from the spillover matrix as a side
			// effect.
			mWolfGeneration = determineWolfGenerationFrom(mLaser1, mLaser2, mOffsets.keySet(), getCompensationMatrixReadable());
		}

		this.laserCombo = AbstractLaserComboTypeParameters.getParameterObject(mWolfGeneration,mLaser1, mLaser2);

		CompensationParameterType[] compensationParameterTypes = this.laserCombo.getCompensationParameterTypes();
		// Adds 0 only for parameter types with no stored offset; existing offsets are kept.
		for (CompensationParameterType cParameterType : compensationParameterTypes) {
			if (!mOffsets.containsKey(cParameterType)) {
				mOffsets.put(cParameterType, 0);
			}
		}
	}

	@Override
	public String toString() {
		return mMatrixName;
	}

	public void setMatrixName(String string) {
		mMatrixName = string;
	}

	@Override
	public boolean equals(Object object) {
		// Comparing classes exactly means a subclass instance is never equal to this one.
		if (object != null && object.getClass() == CompensationMatrixInfo.class) {
			if (this == object) return true;

			CompensationMatrixInfo otherMatrix = (CompensationMatrixInfo) object;

			if (!mMatrixName.equals(otherMatrix.mMatrixName)) return false;
			// Offsets are compared only when both maps exist and are distinct objects; if either
			// is null this check passes.
			if (otherMatrix.mOffsets != mOffsets && otherMatrix.mOffsets != null && mOffsets != null && !mOffsets.entrySet().equals(otherMatrix.mOffsets.entrySet()))
				return false;
			
			// May compute and store either object's compensation matrix as a side effect.
			return compareCompensationMatrixReadable(getCompensationMatrixReadable(), otherMatrix.getCompensationMatrixReadable());
		}
		return false;
	}

	private boolean compareCompensationMatrixReadable(double[][] thisCompensationMatrixReadable, double[][] otherCompensationMatrixReadable) {
		if (thisCompensationMatrixReadable != null && otherCompensationMatrixReadable != null) {
			// Rows are compared pairwise; both matrices null counts as a match, exactly one null
			// does not.
			boolean compensationMatricesMatch = thisCompensationMatrixReadable.length == otherCompensationMatrixReadable.length;
			for (int i = 0; i < thisCompensationMatrixReadable.length; i++) {
				compensationMatricesMatch = compensationMatricesMatch
						&& matrixRowsMatch(thisCompensationMatrixReadable[i], otherCompensationMatrixReadable[i]);
			}
			return compensationMatricesMatch;
		} else if (thisCompensationMatrixReadable == otherCompensationMatrixReadable) {
			return true;
		} else
			return false;
	}

	// Rows match when every entry differs by at most delta.
	private boolean matrixRowsMatch(double compensationMatrix[], double otherCompensationMatrix[]) {
		// For example 0.100 and 0.104 match, while 0.100 and 0.106 do not.
		double delta = 0.005;
		for (int i = 0; i < compensationMatrix.length; i++) {
			if (Math.abs(compensationMatrix[i] - otherCompensationMatrix[i]) > delta)
				return false;
		}
		return true;
	}
	
	@Override       
	public int hashCode() {
		// Uses only the name, which equal objects always share.
		return mMatrixName.hashCode();
	}
}
