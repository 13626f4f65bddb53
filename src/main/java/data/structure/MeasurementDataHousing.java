/*
 * Collects the per-event values of a measurement packet in parallel integer lists, one list per
 * channel, and turns them into one int array per event. A producer appends one value to each list
 * per event through the add methods, records the event count with setNumberofReadings and picks
 * the layout with setGen2Packet. toIntArray then reads position i of every list it uses to build
 * row i. The getters return read-only views, so readers cannot append. The count is not derived
 * from the lists, so the producer must keep the count and the lists in agreement.
 */
package data.structure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

import utilities.Constants;

public class MeasurementDataHousing extends Observable {
	
	/**
	 * Initial capacity only: each list starts with room for 120 values and grows past that on
	 * demand, so this number does not cap how many events can be stored.
	 */
	private static final int DEFAULT_ARRAY_LIST_SIZE = 120;
	/**
	 * Selects the row layout in toIntArray. The constructor never sets it, so it starts false and
	 * the shorter layout is used until setGen2Packet(true) is called.
	 */
	private boolean mGen2Version;
	
	/**
	 * Event count that bounds the loop in toIntArray. It is stored as given and never checked
	 * against the list sizes. If it is set to 5 while a list read by the layout holds only 4
	 * values, get(4) on that list throws IndexOutOfBoundsException.
	 */
	private int mNumberOfReadings;
	/**
	 * Stored and returned as given; toIntArray does not read it.
	 */
	private int mMeasurementsPerEvent;
	
	/* Data Lists */
	private List<Integer> mStartTimestamp;
	/**
	 * Every channel list is indexed by event: position i across the lists holds the values of one
	 * event. Each add method for a column of the chosen layout must therefore be called once per
	 * event and in the same event order, or rows mix values from different events.
	 */
	private List<Integer> mForwardScatterAreaL1;
	private List<Integer> mForwardScatterheightL1;
	private List<Integer> mForwardScatterAreaL2;
	private List<Integer> mForwardScatterheightL2;
	private List<Integer> mFluroPhoto5Area;
	private List<Integer> mFluroPhoto5Height;
	private List<Integer> mFluroPhoto5AreaL2;
	private List<Integer> mFluroPhoto5HeightL2;
	private List<Integer> mFluroPhoto4Area;
	private List<Integer> mFluroPhoto4Height;
	private List<Integer> mFluroPhoto4AreaL2;
	private List<Integer> mFluroPhoto4HeightL2;
	private List<Integer> mFluroPhoto3Area;
	private List<Integer> mFluroPhoto3Height;
	private List<Integer> mFluroPhoto3AreaL2;
	private List<Integer> mFluroPhoto3HeightL2;
	private List<Integer> mFluroPhoto2Area;
	private List<Integer> mFluroPhoto2Height;
	private List<Integer> mFluroPhoto2AreaL2;
	private List<Integer> mFluroPhoto2HeightL2;
	private List<Integer> mFluroPhoto1AreaL1;
	private List<Integer> mFluroPhoto1HeightL1;
	private List<Integer> mFluroPhoto1AreaL2;
	private List<Integer> mFluroPhoto1HeightL2;
	private List<Integer> mBackScatterAreaL1;
	private List<Integer> mBackScatterHeightL1;
	private List<Integer> mBackScatterAreaL2;
	private List<Integer> mBackScatterHeightL2;
	private List<Integer> mWidth;
	private List<Integer> mDetermination;
	/**
	 * The one list toIntArray treats as optional. When it is empty, the cell column of a Gen2 row
	 * is left unwritten. Once it holds any value, it needs an entry for every reading.
	 */
	private List<Integer> mCellId;
	
	/**
	 * Allocates every channel list empty with the default capacity and zeroes both counters. The
	 * class has no method that clears the lists, so a new instance is needed for a new set of
	 * events.
	 */
	public MeasurementDataHousing() {
		mFluroPhoto1AreaL1 = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mFluroPhoto1AreaL2 = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mFluroPhoto2Height = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mFluroPhoto2Area = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mFluroPhoto2HeightL2 = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mFluroPhoto2AreaL2 = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mFluroPhoto3Height = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mFluroPhoto3Area = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mFluroPhoto3HeightL2 = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mFluroPhoto3AreaL2 = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mFluroPhoto4Height = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mFluroPhoto4Area = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mFluroPhoto4HeightL2 = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mFluroPhoto4AreaL2 = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mFluroPhoto5Height = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mFluroPhoto5Area = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mFluroPhoto5HeightL2 = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mFluroPhoto5AreaL2 = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mBackScatterHeightL1 = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mBackScatterAreaL1 = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mBackScatterHeightL2 = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mBackScatterAreaL2 = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mForwardScatterheightL1 = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mForwardScatterAreaL1 = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mForwardScatterheightL2 = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mForwardScatterAreaL2 = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mFluroPhoto1HeightL1 = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mFluroPhoto1HeightL2 = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mStartTimestamp = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mDetermination = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mWidth = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		mCellId = new ArrayList<Integer>(DEFAULT_ARRAY_LIST_SIZE);
		
		mNumberOfReadings = 0;
		mMeasurementsPerEvent = 0;
	}
	
	/**
	 * True selects the Gen2 row layout in toIntArray, false the shorter one.
	 */
	public boolean isGen2Packet() {
		return mGen2Version;
	}
	
	public void setGen2Packet(boolean gen2Packet) {
		mGen2Version = gen2Packet;
	}
	
	public List<Integer> getStartTimestamp() {
		// Collections.unmodifiableList returns a read-only view over the live list, not a copy.
		// Values added later through addStartTimestamp show up in a view obtained earlier, while
		// add or set on the view throws UnsupportedOperationException. Every getter in this class
		// works the same way.
		return Collections.unmodifiableList(mStartTimestamp);
	}
	/**
	 * Appends without looking at the other lists; keeping the parallel lists the same length is
	 * the caller's job.
	 */
	public void addStartTimestamp(int mTimeStamp) {
		mStartTimestamp.add(mTimeStamp);
	}
	/**
	 * Optional channel; see the cell id list for when it must be filled for every reading.
	 */
	public void addCellId(int mCellId){
		this.mCellId.add(mCellId);
	}
	/**
	 * @return the Unmodifiable List forwardScatterAreaL1
	 */
	public List<Integer> getForwardScatterAreaL1() {
		return Collections.unmodifiableList(mForwardScatterAreaL1);
	}

	/**
	 * @param forwardScatterAreaL1 the forwardScatterAreaL1 to add
	 */
	public void addForwardScatterAreaL1(int forwardScatterAreaL1) {
		mForwardScatterAreaL1.add(forwardScatterAreaL1);
	}

	/**
	 * @return the Unmodifiable List forwardScatterheightL1
	 */
	public List<Integer> getForwardScatterheightL1() {
		return Collections.unmodifiableList(mForwardScatterheightL1);
	}

	/**
	 * @param forwardScatterheightL1 the forwardScatterheightL1 to add
	 */
	public void addForwardScatterheightL1(int forwardScatterheightL1) {
		mForwardScatterheightL1.add(forwardScatterheightL1);
	}

	/**
	 * @return the Unmodifiable List forwardScatterAreaL2
	 */
	public List<Integer> getForwardScatterAreaL2() {
		return Collections.unmodifiableList(mForwardScatterAreaL2);
	}

	/**
	 * @param forwardScatterAreaL2 the forwardScatterAreaL2 to add
	 */
	public void addForwardScatterAreaL2(int forwardScatterAreaL2) {
		mForwardScatterAreaL2.add(forwardScatterAreaL2);
	}

	/**
	 * @return the Unmodifiable List forwardScatterheightL2
	 */
	public List<Integer> getForwardScatterheightL2() {
		return Collections.unmodifiableList(mForwardScatterheightL2);
	}

	/**
	 * @param forwardScatterheightL2 the forwardScatterheightL2 to add
	 */
	public void addForwardScatterheightL2(int forwardScatterheightL2) {
		mForwardScatterheightL2.add(forwardScatterheightL2);
	}

	/**
	 * @return the Unmodifiable List fluroPhoto5Area
	 */
	public List<Integer> getFluroPhoto5Area() {
		return Collections.unmodifiableList(mFluroPhoto5Area);
	}

	/**
	 * @return the Unmodifiable List fluroPhoto5Height
	 */
	public List<Integer> getFluroPhoto5Height() {
		return Collections.unmodifiableList(mFluroPhoto5Height);
	}

	/**
	 * @return the Unmodifiable List fluroPhoto5AreaL2
	 */
	public List<Integer> getFluroPhoto5AreaL2() {
		return Collections.unmodifiableList(mFluroPhoto5AreaL2);
	}

	/**
	 * @return the Unmodifiable List fluroPhoto5HeightL2
	 */
	public List<Integer> getFluroPhoto5HeightL2() {
		return Collections.unmodifiableList(mFluroPhoto5HeightL2);
	}

	/**
	 * @param fluroPhoto5Area the fluroPhoto5Area to add
	 */
	public void addFluroPhoto5Area(int fluroPhoto5Area) {
		mFluroPhoto5Area.add(fluroPhoto5Area);
	}

	/**
	 * @param fluroPhoto5AreaL2 the fluroPhoto5AreaL2 to add
	 */
	public void addFluroPhoto5AreaL2(int fluroPhoto5AreaL2) {
		mFluroPhoto5AreaL2.add(fluroPhoto5AreaL2);
	}

	/**
	 * @param fluroPhoto5Height the fluroPhoto5Height to add
	 */
	public void addFluroPhoto5Height(int fluroPhoto5Height) {
		mFluroPhoto5Height.add(fluroPhoto5Height);
	}

	/**
	 * @param fluroPhoto5HeightL2 the fluroPhoto5HeightL2 to add
	 */
	public void addFluroPhoto5HeightL2(int fluroPhoto5HeightL2) {
		mFluroPhoto5HeightL2.add(fluroPhoto5HeightL2);
	}

	/**
	 * @return the Unmodifiable List fluroPhoto4Area
	 */
	public List<Integer> getFluroPhoto4Area() {
		return Collections.unmodifiableList(mFluroPhoto4Area);
	}

	/**
	 * @return the Unmodifiable List fluroPhoto4Height
	 */
	public List<Integer> getFluroPhoto4Height() {
		return Collections.unmodifiableList(mFluroPhoto4Height);
	}

	/**
	 * @return the Unmodifiable List fluroPhoto4AreaL2
	 */
	public List<Integer> getFluroPhoto4AreaL2() {
		return Collections.unmodifiableList(mFluroPhoto4AreaL2);
	}

	/**
	 * @return the Unmodifiable List fluroPhoto4HeightL2
	 */
	public List<Integer> getFluroPhoto4HeightL2() {
		return Collections.unmodifiableList(mFluroPhoto4HeightL2);
	}

	/**
	 * @param fluroPhoto4Area the fluroPhoto4Area to add
	 */
	public void addFluroPhoto4Area(int fluroPhoto4Area) {
		mFluroPhoto4Area.add(fluroPhoto4Area);
	}

	/**
	 * @param fluroPhoto4AreaL2 the fluroPhoto4AreaL2 to add
	 */
	public void addFluroPhoto4AreaL2(int fluroPhoto4AreaL2) {
		mFluroPhoto4AreaL2.add(fluroPhoto4AreaL2);
	}

	/**
	 * @param fluroPhoto4Height the fluroPhoto4Height to add
	 */
	public void addFluroPhoto4Height(int fluroPhoto4Height) {
		mFluroPhoto4Height.add(fluroPhoto4Height);
	}

	/**
	 * @param fluroPhoto4HeightL2 the fluroPhoto4HeightL2 to add
	 */
	public void addFluroPhoto4HeightL2(int fluroPhoto4HeightL2) {
		mFluroPhoto4HeightL2.add(fluroPhoto4HeightL2);
	}

	/**
	 * @return the Unmodifiable List fluroPhoto3Area
	 */
	public List<Integer> getFluroPhoto3Area() {
		return Collections.unmodifiableList(mFluroPhoto3Area);
	}

	/**
	 * @return the Unmodifiable List fluroPhoto3Height
	 */
	public List<Integer> getFluroPhoto3Height() {
		return Collections.unmodifiableList(mFluroPhoto3Height);
	}

	/**
	 * @return the Unmodifiable List fluroPhoto3AreaL2
	 */
	public List<Integer> getFluroPhoto3AreaL2() {
		return Collections.unmodifiableList(mFluroPhoto3AreaL2);
	}

	/**
	 * @return the Unmodifiable List fluroPhoto3HeightL2
	 */
	public List<Integer> getFluroPhoto3HeightL2() {
		return Collections.unmodifiableList(mFluroPhoto3HeightL2);
	}

	/**
	 * @param fluroPhoto3Area the fluroPhoto3Area to add
	 */
	public void addFluroPhoto3Area(int fluroPhoto3Area) {
		mFluroPhoto3Area.add(fluroPhoto3Area);
	}

	/**
	 * @param fluroPhoto3AreaL2 the fluroPhoto3AreaL2 to add
	 */
	public void addFluroPhoto3AreaL2(int fluroPhoto3AreaL2) {
		mFluroPhoto3AreaL2.add(fluroPhoto3AreaL2);
	}

	/**
	 * @param fluroPhoto3Height the fluroPhoto3Height to add
	 */
	public void addFluroPhoto3Height(int fluroPhoto3Height) {
		mFluroPhoto3Height.add(fluroPhoto3Height);
	}

	/**
	 * @param fluroPhoto3HeightL2 the fluroPhoto3HeightL2 to add
	 */
	public void addFluroPhoto3HeightL2(int fluroPhoto3HeightL2) {
		mFluroPhoto3HeightL2.add(fluroPhoto3HeightL2);
	}

	/**
	 * @return the Unmodifiable List fluroPhoto2Area
	 */
	public List<Integer> getFluroPhoto2Area() {
		return Collections.unmodifiableList(mFluroPhoto2Area);
	}

	/**
	 * @return the Unmodifiable List fluroPhoto2Height
	 */
	public List<Integer> getFluroPhoto2Height() {
		return Collections.unmodifiableList(mFluroPhoto2Height);
	}

	/**
	 * @return the Unmodifiable List fluroPhoto2AreaL2
	 */
	public List<Integer> getFluroPhoto2AreaL2() {
		return Collections.unmodifiableList(mFluroPhoto2AreaL2);
	}

	/**
	 * @return the Unmodifiable List fluroPhoto2HeightL2
	 */
	public List<Integer> getFluroPhoto2HeightL2() {
		return Collections.unmodifiableList(mFluroPhoto2HeightL2);
	}

	/**
	 * @param fluroPhoto2Area the fluroPhoto2Area to add
	 */
	public void addFluroPhoto2Area(int fluroPhoto2Area) {
		mFluroPhoto2Area.add(fluroPhoto2Area);
	}

	/**
	 * @param fluroPhoto2AreaL2 the fluroPhoto2AreaL2 to add
	 */
	public void addFluroPhoto2AreaL2(int fluroPhoto2AreaL2) {
		mFluroPhoto2AreaL2.add(fluroPhoto2AreaL2);
	}

	/**
	 * @param fluroPhoto2Height the fluroPhoto2Height to add
	 */
	public void addFluroPhoto2Height(int fluroPhoto2Height) {
		mFluroPhoto2Height.add(fluroPhoto2Height);
	}

	/**
	 * @param fluroPhoto2HeightL2 the fluroPhoto2HeightL2 to add
	 */
	public void addFluroPhoto2HeightL2(int fluroPhoto2HeightL2) {
		mFluroPhoto2HeightL2.add(fluroPhoto2HeightL2);
	}

	/**
	 * @return the Unmodifiable List fluroPhoto1AreaL1
	 */
	public List<Integer> getFluroPhoto1AreaL1() {
		return Collections.unmodifiableList(mFluroPhoto1AreaL1);
	}

	/**
	 * @param fluroPhoto1Area the fluroPhoto1AreaL1 to add
	 */
	public void addFluroPhoto1Area(int fluroPhoto1Area) {
		mFluroPhoto1AreaL1.add(fluroPhoto1Area);
	}

	/**
	 * @return the Unmodifiable List fluroPhoto1HeightL1
	 */
	public List<Integer> getFluroPhoto1HeightL1() {
		return Collections.unmodifiableList(mFluroPhoto1HeightL1);
	}

	/**
	 * @return the Unmodifiable List fluroPhoto1AreaL2
	 */
	public List<Integer> getFluroPhoto1AreaL2() {
		return Collections.unmodifiableList(mFluroPhoto1AreaL2);
	}

	/**
	 * @return the Unmodifiable List fluroPhoto1HeightL2
	 */
	public List<Integer> getFluroPhoto1HeightL2() {
		return Collections.unmodifiableList(mFluroPhoto1HeightL2);
	}

	/**
	 * @param fluroPhoto1Height the fluroPhoto1HeightL1 to add
	 */
	public void addFluroPhoto1Height(int fluroPhoto1Height) {
		mFluroPhoto1HeightL1.add(fluroPhoto1Height);
	}

	/**
	 * @param fluroPhoto1HeightL2 the fluroPhoto1HeightL2 to add
	 */
	public void addFluroPhoto1HeightL2(int fluroPhoto1HeightL2) {
		mFluroPhoto1HeightL2.add(fluroPhoto1HeightL2);
	}
	
	/**
	 * @param fluroPhoto1AreaL2 the fluroPhoto1AreaL2 to add
	 */
	public void addFluroPhoto1AreaL2(int fluroPhoto1AreaL2) {
		mFluroPhoto1AreaL2.add(fluroPhoto1AreaL2);
	}

	/**
	 * @return the Unmodifiable List backScatterAreaL1
	 */
	public List<Integer> getBackScatterAreaL1() {
		return Collections.unmodifiableList(mBackScatterAreaL1);
	}

	/**
	 * @param backScatterAreaL1 the backScatterAreaL1 to add
	 */
	public void addBackScatterAreaL1(int backScatterAreaL1) {
		mBackScatterAreaL1.add(backScatterAreaL1);
	}

	/**
	 * @return the Unmodifiable List backScatterHeightL1
	 */
	public List<Integer> getBackScatterHeightL1() {
		return Collections.unmodifiableList(mBackScatterHeightL1);
	}

	/**
	 * @param backScatterHeightL1 the backScatterHeightL1 to add
	 */
	public void addBackScatterHeightL1(int backScatterHeightL1) {
		mBackScatterHeightL1.add(backScatterHeightL1);
	}

	/**
	 * @return the Unmodifiable List backScatterAreaL2
	 */
	public List<Integer> getBackScatterAreaL2() {
		return Collections.unmodifiableList(mBackScatterAreaL2);
	}

	/**
	 * @param backScatterAreaL2 the backScatterAreaL2 to add
	 */
	public void addBackScatterAreaL2(int backScatterAreaL2) {
		mBackScatterAreaL2.add(backScatterAreaL2);
	}

	/**
	 * @return the Unmodifiable List backScatterHeightL2
	 */
	public List<Integer> getBackScatterHeightL2() {
		return Collections.unmodifiableList(mBackScatterHeightL2);
	}
	/**
	 * toIntArray checks this view for emptiness to decide whether Gen2 rows get a cell column.
	 */
	public List<Integer> getCellId()
	{
		return Collections.unmodifiableList(mCellId);
	}
	/**
	 * @param backScatterHeightL2 the backScatterHeightL2 to add
	 */
	public void addBackScatterHeightL2(int backScatterHeightL2) {
		mBackScatterHeightL2.add(backScatterHeightL2);
	}
	
	/**
	 * @return the Unmodifiable List width
	 */
	public List<Integer> getWidth() {
		return Collections.unmodifiableList(mWidth);
	}

	/**
	 * @param width the width to add
	 */
	public void addWidth(int width) {
		mWidth.add(width);
	}
	/**
	 * Should equal the number of events appended to each list the current layout reads. toIntArray
	 * loops exactly this many times and reads indexes 0 through readings minus 1. Zero yields an
	 * empty result, and a negative value also skips the loop.
	 */
	public void setNumberofReadings(int readings) {
		mNumberOfReadings = readings;
	}
	/**
	 * Stored only; the conversion to rows ignores it.
	 */
	public void setMeasurementsPerEvent(int events) {
		mMeasurementsPerEvent = events;
	}
	public int getNumberOfReadings() {
		return mNumberOfReadings;
	}
	public int getMeasurementsPerEvent() {
		return mMeasurementsPerEvent;
	}

	/**
	 * @param det short to convert and add
	 */
	public void addDetermination(short det) {
		// The short is widened to int before boxing, so the sign is kept. A determination of -3 is
		// stored and later written to its row slot as -3, and stored values stay within -32768 to
		// 32767.
		mDetermination.add(Integer.valueOf(det));
	}
	
	public List<Integer> getDetermination() {
		return Collections.unmodifiableList(mDetermination);
	}

	/**
	 * Builds one int array per reading by copying position i of the channel lists into fixed
	 * slots. The array is sized by the length of the matching Constants name table for the layout.
	 * With a reading count of zero it returns an empty list. It throws IndexOutOfBoundsException
	 * if any list read by the layout holds fewer values than the count.
	 */
	public ArrayList<int[]> toIntArray() {
		if(this.isGen2Packet()) {
			ArrayList<int[]> events = new ArrayList<int[]>();
			// Gen2 row order: width in slot 0, timestamp in slot 1, then for each channel the
			// height before the area, with L1 before L2. The backscatter, forward scatter and
			// photo channels 1 to 5 follow, and determination sits in slot 30.
			for(int i = 0; i < this.getNumberOfReadings(); i++) {
				int[] mdhArr = new int[Constants.INDEX_NAMES_GEN2.length];
				// Trace for reading 2: slot 0 gets getWidth().get(2) and slot 1 gets
				// getStartTimestamp().get(2). Every later slot uses the same index, so one row
				// never mixes events as long as the lists were appended in step.
				mdhArr[0] = this.getWidth().get(i).intValue();
				mdhArr[1] = this.getStartTimestamp().get(i).intValue();
				mdhArr[2] = this.getBackScatterHeightL1().get(i).intValue();
				mdhArr[3] = this.getBackScatterAreaL1().get(i).intValue();
				mdhArr[4] = this.getBackScatterHeightL2().get(i).intValue();
				mdhArr[5] = this.getBackScatterAreaL2().get(i).intValue();
				mdhArr[6] = this.getForwardScatterheightL1().get(i).intValue();
				mdhArr[7] = this.getForwardScatterAreaL1().get(i).intValue();
				mdhArr[8] = this.getForwardScatterheightL2().get(i).intValue();
				mdhArr[9] = this.getForwardScatterAreaL2().get(i).intValue();
				mdhArr[10] = this.getFluroPhoto1HeightL1().get(i).intValue();
				mdhArr[11] = this.getFluroPhoto1AreaL1().get(i).intValue();
				mdhArr[12] = this.getFluroPhoto1HeightL2().get(i).intValue();
				mdhArr[13] = this.getFluroPhoto1AreaL2().get(i).intValue();
				mdhArr[14] = this.getFluroPhoto2Height().get(i).intValue();
				mdhArr[15] = this.getFluroPhoto2Area().get(i).intValue();
				mdhArr[16] = this.getFluroPhoto2HeightL2().get(i).intValue();
				mdhArr[17] = this.getFluroPhoto2AreaL2().get(i).intValue();
				mdhArr[18] = this.getFluroPhoto3Height().get(i).intValue();
				mdhArr[19] = this.getFluroPhoto3Area().get(i).intValue();
				mdhArr[20] = this.getFluroPhoto3HeightL2().get(i).intValue();
				mdhArr[21] = this.getFluroPhoto3AreaL2().get(i).intValue();
				mdhArr[22] = this.getFluroPhoto4Height().get(i).intValue();
				mdhArr[23] = this.getFluroPhoto4Area().get(i).intValue();
				mdhArr[24] = this.getFluroPhoto4HeightL2().get(i).intValue();
				mdhArr[25] = this.getFluroPhoto4AreaL2().get(i).intValue();
				mdhArr[26] = this.getFluroPhoto5Height().get(i).intValue();
				mdhArr[27] = this.getFluroPhoto5Area().get(i).intValue();
				mdhArr[28] = this.getFluroPhoto5HeightL2().get(i).intValue();
				mdhArr[29] = this.getFluroPhoto5AreaL2().get(i).intValue();
				// Unlike the cell id list, the determination list must hold a value for every
				// reading, or this get throws.
				mdhArr[30] = this.getDetermination().get(i).intValue();
				// The cell column is filled only when at least one cell id was added. With an
				// empty list the slot keeps the zero that every new int array starts with. A list
				// that is non-empty but shorter than the reading count makes get(i) throw.
				if(!this.getCellId().isEmpty()){
					mdhArr[31] = this.getCellId().get(i).intValue();
				}
				// Each row is a new int array holding copied values, so appends to the lists after
				// this call never reach rows already returned.
				events.add(mdhArr);
			}
			return events;
		}
		else {
			ArrayList<int[]> events = new ArrayList<int[]>();
			for(int i = 0; i < this.getNumberOfReadings(); i++) {
				// Older layout, sized by the INDEX_NAMES table. It reads only the L1 forward and
				// back scatter channels and photo channels 1 to 3. Heights fill slots 0 to 4 and
				// areas slots 5 to 9, followed by timestamp, determination and width. The L2
				// lists, photo channels 4 and 5 and the cell ids are not read here and may stay
				// empty.
				int[] mdhArr = new int[Constants.INDEX_NAMES.length];
				// Slots 0 to 4 and 5 to 9 list the channels in the same order, photo 1, 2, 3,
				// forward scatter, backscatter, so a channel's area sits five slots after its
				// height: photo 2 height is in slot 1 and its area in slot 6.
				mdhArr[0] = this.getFluroPhoto1HeightL1().get(i).intValue();
				mdhArr[1] = this.getFluroPhoto2Height().get(i).intValue();
				mdhArr[2] = this.getFluroPhoto3Height().get(i).intValue();
				mdhArr[3] = this.getForwardScatterheightL1().get(i).intValue();
				mdhArr[4] = this.getBackScatterHeightL1().get(i).intValue();
				mdhArr[5] = this.getFluroPhoto1AreaL1().get(i).intValue();
				mdhArr[6] = this.getFluroPhoto2Area().get(i).intValue();
				mdhArr[7] = this.getFluroPhoto3Area().get(i).intValue();
				mdhArr[8] = this.getForwardScatterAreaL1().get(i).intValue();
				mdhArr[9] = this.getBackScatterAreaL1().get(i).intValue();
				mdhArr[10] = this.getStartTimestamp().get(i).intValue();
				mdhArr[11] = this.getDetermination().get(i).intValue();
				mdhArr[12] = this.getWidth().get(i).intValue();
				events.add(mdhArr);
			}
			return events;
		}
	}
}
