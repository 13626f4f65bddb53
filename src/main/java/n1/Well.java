package n1;

import com.weldezo.wolfi.singlecell.singlecell.wolf.WellCoordinate;

/**
 * One well of a Plate: its centre in N1 coordinates (mm), its row and column (zero-based) and,
 * once PlateFactory has applied the user's selection, its settings.
 */
public class Well implements com.weldezo.wolfi.singlecell.singlecell.wolf.Well {
	private WellCoordinate mPosition;
	private int mRow;
	private int mCol;
	private WellSettings mWellSettings;

	public Well(double x, double y, int row, int col) {
		mPosition = new WellCoordinate(x, y);
		mRow = row;
		mCol = col;
	}

	@Override
	public WellCoordinate getWellPosition() {
		return mPosition;
	}

	public int getRow() {
		return mRow;
	}

	public int getCol() {
		return mCol;
	}

	/** Null while the well is not selected. */
	public WellSettings getWellSettings() {
		return mWellSettings;
	}

	public void setWellSettings(WellSettings wellSettings) {
		mWellSettings = wellSettings;
	}

	public String printLocation() {
		return String.format("[%d,%d](%.2f, %.2f) ", mRow, mCol, mPosition.X, mPosition.Y);
	}
}
