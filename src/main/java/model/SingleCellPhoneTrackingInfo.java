/*
 * Keeps a start and end row/column pair that is fixed at construction, plus a position counter.
 * Only the counter changes afterwards, moving forward one step on each incCurrentPosition call.
 */
package model;

public class SingleCellPhoneTrackingInfo {

	private int mStartRow;
	private int mStartCol;
	private int mEndRow;
	private int mEndCol;
	private int mCurrentPosition;
	
	public SingleCellPhoneTrackingInfo(int startRow, int startCol, int endRow, int endCol, int currentPosition) {
		mStartRow = startRow;
		mStartCol = startCol;
		mEndRow = endRow;
		mEndCol = endCol;
		mCurrentPosition = currentPosition;
	}

	public int getStartRow() {
		return mStartRow;
	}

	public int getStartCol() {
		return mStartCol;
	}

	public int getEndRow() {
		return mEndRow;
	}

	public int getEndCol() {
		return mEndCol;
	}

	public int getCurrentPosition() {
		return mCurrentPosition;
	}
	
	/**
	 * Nothing here compares the position with the end coordinates, so callers must decide when the
	 * range is used up.
	 */
	public void incCurrentPosition() {
		mCurrentPosition++;
	}
}
