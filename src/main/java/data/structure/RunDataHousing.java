/*
 * Holds one snapshot of instrument run status: boolean interlock and sensor flags, running event
 * counts, peak-to-peak readings, a time stamp and a command-finished flag. Each count is stored
 * twice, as an absolute value and as a "prior" baseline, and the count getters report the
 * difference, so resetCounts() brings the reported counts back to zero without losing the absolute
 * values. The efficiency methods build percentages or ratios from those differences. A live
 * instance can be refreshed from a newer one through setNewestDataHousing, or duplicated with the
 * copy constructor. Every method except the constructors is synchronized on the instance.
 */
package data.structure;

import com.weldezo.wolfi.singlecell.daq.wolf.WolfRunDataHousing;

import java.util.Observable;

public class RunDataHousing extends Observable implements WolfRunDataHousing{
	/**
	 * Status flags are plain stored values with no derived logic; both the copy constructor and
	 * setNewestDataHousing copy all twelve of them.
	 */
	private boolean mLaserOn;
	private boolean m12V;
	private boolean mPogo;
	private boolean mFP1Pwr;
	private boolean mFP1Present;
	private boolean mLoop1Safe;
	private boolean mLoop1Cover;
	private boolean mLoop1Door;
	private boolean mLoop1Cart;
	private boolean mLoop2Safe;
	private boolean isLeakSensorOk;
	private boolean mLoop2Door;
	
	//Instantaneous Impedance Counts
	private long mATriggerCount;
	/**
	 * No public getter returns these absolute values directly; each getter returns the value minus
	 * its matching prior baseline.
	 */
	private long mAImpedanceCount;
	private long mAbortedCount; //number of type A events that are aborted
	private long mBImpedanceCount;
	private long mCTriggerCount;
	private long mCImpedanceCount;
	
	//Prior Impedance measurements (for used in resetCounts() and get*Count())
	private long mPriorATriggerCount;
	/**
	 * Baselines are set by resetCounts() or the setPrior setters. With an absolute value of 520
	 * and a baseline of 500, the getter reports 20, and an absolute value set below its baseline
	 * gives a negative count.
	 */
	private long mPriorAbortedCount;
	private long mPriorAImpedanceCount;
	private long mPriorBImpedanceCount;
	private long mPriorCTriggerCount;
	private long mPriorCImpedanceCount;
	
	//Peak to Peak values from wolf
	private double mPeakToPeakAImpedance;
	private double mPeakToPeakBImpedance;
	private double mPeakToPeakCImpedance;
	private double mPeakToPeakAOSV;
	private double mPeakToPeakBOSV;
	private double mPeakToPeakCOSV; 
	//Measured OSV Counts
	private long mOSVACount;
	private long mOSVBCount;
	private long mOSVCCount;
	/**
	 * OSV baselines follow the same absolute-minus-baseline scheme as the impedance counts above.
	 */
	private long mPriorOSVACount;
	private long mPriorOSVBCount;
	private long mPriorOSVCCount;
	
	/**
	 * Carried through unchanged by the copy constructor and setNewestDataHousing; no code here
	 * interprets its unit.
	 */
	private long mTimeStamp;
	/**
	 * Exposed through getSingleCellCmdStatus, which is the name the interface uses.
	 */
	private boolean mFinishedSingleCellCommand;
	
	/**
	 * Builds a separate snapshot of _old. Flags, peaks, baselines and the time stamp are read
	 * through _old's getters. Copying both the absolute and the prior values makes every delta and
	 * efficiency getter on the copy equal to _old's at the moment of copying. A null _old throws
	 * on the first getter call.
	 */
	public RunDataHousing(RunDataHousing _old){
		mLaserOn = _old.getLaserOn();
		m12V = _old.get12V();
		mPogo = _old.getPogo();
		mFP1Pwr = _old.getFP1Pwr();
		mFP1Present = _old.getFP1Present();
		mLoop1Safe = _old.getLoop1Safe();
		mLoop1Cover = _old.getLoop1Cover();
		mLoop1Door = _old.getLoop1Door();
		mLoop1Cart = _old.getLoop1Cart();
		mLoop2Safe = _old.getLoop2Safe();
		isLeakSensorOk = _old.isLeakSensorOk();
		mLoop2Door = _old.getLoop2Door();
		
		//copy the absolute counts; the getters subtract the prior counts copied below
		mATriggerCount = _old.mATriggerCount;
		mAImpedanceCount = _old.mAImpedanceCount;
		mAbortedCount = _old.mAbortedCount;
		mBImpedanceCount = _old.mBImpedanceCount;
		mCTriggerCount = _old.mCTriggerCount;
		mCImpedanceCount = _old.mCImpedanceCount;
		
		mPriorATriggerCount = _old.getPriorATriggerCount();
		mPriorAbortedCount = _old.getPriorAbortedCount();
		mPriorAImpedanceCount = _old.getPriorAImpedanceCount();
		mPriorBImpedanceCount = _old.getPriorBImpedanceCount();
		mPriorCTriggerCount = _old.getPriorCTriggerCount();
		mPriorCImpedanceCount = _old.getPriorCImpedanceCount();
		
		mPeakToPeakAImpedance = _old.getPeakToPeakImpedanceA();
		mPeakToPeakBImpedance = _old.getPeakToPeakImpedanceB();
		mPeakToPeakCImpedance = _old.getPeakToPeakImpedanceC();
		mPeakToPeakAOSV = _old.getPeakToPeakOSVA();
		mPeakToPeakBOSV = _old.getPeakToPeakOSVB();
		mPeakToPeakCOSV = _old.getPeakToPeakOSVC();
		
		mOSVACount = _old.mOSVACount;
		mOSVBCount = _old.mOSVBCount;
		mOSVCCount = _old.mOSVCCount;
		mPriorOSVACount = _old.getPriorOSVAImpedanceCount();
		mPriorOSVBCount = _old.getPriorOSVBImpedanceCount();
		mPriorOSVCCount = _old.getPriorOSVCImpedanceCount();
		
		mTimeStamp = _old.getTimeStamp();
		mFinishedSingleCellCommand = _old.getSingleCellCmdStatus();
	}
	/**
	 * All fields keep the Java defaults of false, 0 and 0.0, so every delta count and every
	 * efficiency starts at zero.
	 */
	public RunDataHousing(){
		
	}
	/**
	 * @return the laserOn
	 */
	public synchronized boolean getLaserOn() {
		return mLaserOn;
	}

	/**
	 * @param laserOn the laserOn to set
	 */
	public synchronized void setLaserOn(boolean laserOn) {
		this.mLaserOn = laserOn;
	}

	/**
	 * @return the m12V
	 */
	public synchronized boolean get12V() {
		return m12V;
	}

	/**
	 * @param m12v the m12V to set
	 */
	public synchronized void set12V(boolean m12v) {
		m12V = m12v;
	}

	/**
	 * @return the mPogo
	 */
	public synchronized boolean getPogo() {return mPogo;}

	/**
	 * @param mPogo the mPogo to set
	 */
	public synchronized void setPogo(boolean mPogo) {
		this.mPogo = mPogo;
	}

	/**
	 * @return the mFP1Pwr
	 */
	public synchronized boolean getFP1Pwr() {
		return mFP1Pwr;
	}

	/**
	 * @param mFP1Pwr the mFP1Pwr to set
	 */
	public synchronized void setFP1Pwr(boolean mFP1Pwr) {
		this.mFP1Pwr = mFP1Pwr;
	}

	/**
	 * @return the mFP1Present
	 */
	public synchronized boolean getFP1Present() {
		return mFP1Present;
	}

	/**
	 * @param mFP1Present the mFP1Present to set
	 */
	public synchronized void setFP1Present(boolean mFP1Present) {
		this.mFP1Present = mFP1Present;
	}

	/**
	 * @return the mLoop1Safe
	 */
	public synchronized boolean getLoop1Safe() {
		return mLoop1Safe;
	}

	/**
	 * @param mLoop1Safe the mLoop1Safe to set
	 */
	public synchronized void setLoop1Safe(boolean mLoop1Safe) {
		this.mLoop1Safe = mLoop1Safe;
	}

	/**
	 * @return the mLoop1Cover
	 */
	public synchronized boolean getLoop1Cover() {
		return mLoop1Cover;
	}

	/**
	 * @param mLoop1Cover the mLoop1Cover to set
	 */
	public synchronized void setLoop1Cover(boolean mLoop1Cover) {
		this.mLoop1Cover = mLoop1Cover;
	}

	/**
	 * @return the mLoop1Door
	 */
	public synchronized boolean getLoop1Door() {
		return mLoop1Door;
	}

	/**
	 * @param mLoop1Door the mLoop1Door to set
	 */
	public synchronized void setLoop1Door(boolean mLoop1Door) {
		this.mLoop1Door = mLoop1Door;
	}

	/**
	 * @return the mLoop1Cart
	 */
	public synchronized boolean getLoop1Cart() {
		return mLoop1Cart;
	}

	/**
	 * @param mLoop1Cart the mLoop1Cart to set
	 */
	public synchronized void setLoop1Cart(boolean mLoop1Cart) {
		this.mLoop1Cart = mLoop1Cart;
	}

	/**
	 * @return the mLoop2Safe
	 */
	public synchronized boolean getLoop2Safe() {
		return mLoop2Safe;
	}

	/**
	 * @param mLoop2Safe the mLoop2Safe to set
	 */
	public synchronized void setLoop2Safe(boolean mLoop2Safe) {
		this.mLoop2Safe = mLoop2Safe;
	}

	public synchronized boolean isLeakSensorOk() {
		return isLeakSensorOk;
	}

	public synchronized void setLeakSensorOk(boolean isLeakSensorOk) {
		this.isLeakSensorOk = isLeakSensorOk;
	}

	/**
	 * @return the mLoop2Door
	 */
	public synchronized boolean getLoop2Door() {
		return mLoop2Door;
	}

	/**
	 * @param mLoop2Door the mLoop2Door to set
	 */
	public synchronized void setLoop2Door(boolean mLoop2Door) {
		this.mLoop2Door = mLoop2Door;
	}
	
	/**
	 * Sums the A, B and C impedance deltas since the last reset. For example, 10 + 4 + 6 gives 20.
	 */
	public synchronized long getTotalCellCount(){
		return getAImpedanceCount()+getBImpedanceCount()+getCImpedanceCount();
	}

	/**
	 * Every trigger, impedance, aborted and OSV count getter works the same way: it returns the
	 * absolute value minus the baseline. With 500 stored and a baseline of 480, this returns 20.
	 */
	@Override
	public synchronized long getATriggerCount() {
		return mATriggerCount - mPriorATriggerCount;
	}

	public synchronized long getAImpedanceCount() {
		return mAImpedanceCount - mPriorAImpedanceCount;
	}

	public synchronized long getAbortedCount() {
		return mAbortedCount - mPriorAbortedCount;
	}

	public synchronized long getBImpedanceCount() {
		return mBImpedanceCount - mPriorBImpedanceCount;
	}

	@Override
	public synchronized long getOSVAImpedanceCount(){
		return mOSVACount-mPriorOSVACount;
	}
	
	public synchronized long getOSVBImpedanceCount(){
		return mOSVBCount-mPriorOSVBCount;
	}

	@Override
	public synchronized long getOSVCImpedanceCount(){
		return mOSVCCount-mPriorOSVCCount;

	}
	
	
	@Override
	public synchronized long getCTriggerCount() {
		return mCTriggerCount - mPriorCTriggerCount;
	}

	public synchronized long getCImpedanceCount() {
		return mCImpedanceCount - mPriorCImpedanceCount;
	}
	
	/**
	 * Absolute setters change only the raw value. The reported delta moves with it, and the
	 * baseline stays fixed until resetCounts() or a setPrior call.
	 */
	public synchronized void setATriggerCount(long mTriggers){
		this.mATriggerCount = mTriggers;
	}

	public synchronized void setAbortedCount(long mAborts){
		this.mAbortedCount = mAborts;
	}
	public synchronized void setAImpedanceCount(long aImpedanceCount){
		this.mAImpedanceCount = aImpedanceCount;
	}
	
	public synchronized void setBImpedanceCount(long mBImp){
		this.mBImpedanceCount = mBImp;
	}
	
	public synchronized void setCTriggerCount(long mCTriggers){
		this.mCTriggerCount = mCTriggers;
	}
	
	public synchronized void setCImpedanceCount(long cImpedanceCount){
		this.mCImpedanceCount = cImpedanceCount;
	}
	
	/**
	 * Prior setters overwrite baselines directly instead of going through resetCounts(), and the
	 * next getter call subtracts whatever was set here.
	 */
	public synchronized void setPriorATriggerCount(long mTriggers){
		this.mPriorATriggerCount = mTriggers;
	}

	public synchronized void setPriorAbortedCount(long mAborts){
		this.mPriorAbortedCount = mAborts;
	}
	public synchronized void setPriorAImpedanceCount(long aImpedanceCount){
		this.mPriorAImpedanceCount = aImpedanceCount;
	}
	
	public synchronized void setPriorBImpedanceCount(long mBImp){
		this.mPriorBImpedanceCount = mBImp;
	}
	
	public synchronized void setPriorCTriggerCount(long mCTriggers){
		this.mPriorCTriggerCount = mCTriggers;
	}
	
	public synchronized void setPriorCImpedanceCount(long cImpedanceCount){
		this.mPriorCImpedanceCount = cImpedanceCount;
	}
	public synchronized long getPriorATriggerCount(){return this.mPriorATriggerCount;}
	public synchronized long getPriorAbortedCount(){return this.mPriorAbortedCount;}
	public synchronized long getPriorAImpedanceCount() {return this.mPriorAImpedanceCount;}
	public synchronized long getPriorBImpedanceCount() {return this.mPriorBImpedanceCount;}
	public synchronized long getPriorCTriggerCount() {return mPriorCTriggerCount;}
	public synchronized long getPriorCImpedanceCount() {return mPriorCImpedanceCount;}
	public synchronized void setPriorOSVAImpedanceCount(long priorOSVAImpCount){this.mPriorOSVACount = priorOSVAImpCount;}
	public synchronized void setPriorOSVBImpedanceCount(long priorOSVBImpCount){this.mPriorOSVBCount = priorOSVBImpCount;}
	public synchronized void setPriorOSVCImpedanceCount(long priorOSVCImpCount){this.mPriorOSVCCount = priorOSVCImpCount;}
	public synchronized long getPriorOSVAImpedanceCount(){return this.mPriorOSVACount;}
	public synchronized long getPriorOSVBImpedanceCount(){return this.mPriorOSVBCount;}
	public synchronized long getPriorOSVCImpedanceCount(){return this.mPriorOSVCCount;}
	
	/**
	 * Peak-to-peak values are stored exactly as given. They are never derived here, and
	 * resetCounts() does not touch them.
	 */
	public synchronized void setPeakToPeakImpedanceA(double PeakA){this.mPeakToPeakAImpedance = PeakA;}
	public synchronized void setPeakToPeakImpedanceB(double PeakB){this.mPeakToPeakBImpedance = PeakB;}
	public synchronized void setPeakToPeakImpedanceC(double PeakC){this.mPeakToPeakCImpedance = PeakC;}
	public synchronized double getPeakToPeakImpedanceA(){return this.mPeakToPeakAImpedance;}
	public synchronized double getPeakToPeakImpedanceB(){return this.mPeakToPeakBImpedance;}
	public synchronized double getPeakToPeakImpedanceC(){return this.mPeakToPeakCImpedance;}
	
	public synchronized double getPeakToPeakOSVA(){
		return this.mPeakToPeakAOSV;
	}
	
	public synchronized double getPeakToPeakOSVB(){
		return this.mPeakToPeakBOSV;
	}
	
	public synchronized double getPeakToPeakOSVC(){
		return this.mPeakToPeakCOSV;
	}
	/**
	 * OSV peak-to-peak values change only through these setters or the copy constructor, because
	 * setNewestDataHousing copies only the impedance peaks.
	 */
	public synchronized void setPeakToPeakOSVA(double mPeakP2PA){this.mPeakToPeakAOSV = mPeakP2PA;}
	public synchronized void setPeakToPeakOSVB(double mPeakP2PB){this.mPeakToPeakBOSV = mPeakP2PB;}
	public synchronized void setPeakToPeakOSVC(double mPeakP2PC){this.mPeakToPeakCOSV = mPeakP2PC;}
	
	//OSV Efficiencies
	public synchronized double getOSVAEfficiency(){
		// Returns the A OSV events as a percentage of A triggers, both taken as deltas since the
		// last reset. The guard returns 0.0 whenever the OSV count is zero, whatever the trigger
		// count. For example, 30 OSV events over 40 triggers gives 75.0. A nonzero OSV count over
		// zero triggers passes the guard and divides by 0.0, which gives an infinite double.
		if ((getOSVAImpedanceCount()==0 && getATriggerCount() != 0)||
			(getATriggerCount()==0 && getOSVAImpedanceCount()==0)){
			return 0.0d;
		}else{
			return ((double)getOSVAImpedanceCount()/(double)getATriggerCount() *100);
		}
	}
	
	/**
	 * Works like the A version but uses the C OSV and C trigger deltas. For example, 9 over 12
	 * gives 75.0, and a zero OSV count returns 0.0.
	 */
	public synchronized double getOSVCEfficiency(){
		if ((getOSVCImpedanceCount()==0 && getCTriggerCount() != 0)||
				(getCTriggerCount()==0 && getOSVCImpedanceCount()==0)){
				return 0.0d;
			}else{
				return ((double)getOSVCImpedanceCount()/(double)getCTriggerCount()*100);
			}
	}
	//Impedance Trigger Efficiencies
	public synchronized double getAEfficiency(){
		// Both guard branches come down to a zero trigger count, which returns 0.0. Otherwise the
		// result is impedance events over triggers times 100, so 45 of 60 gives 75.0.
		if ((getATriggerCount()==0 && getAImpedanceCount() != 0)||
			(getATriggerCount()==0 && getAImpedanceCount()==0)){
				return 0.0d;
		}else{
			return ((double)getAImpedanceCount()/(double)getATriggerCount()*100);
		}
	}
	
	/**
	 * Works like the A version with the C deltas: a zero C trigger count returns 0.0, and 18 of 24
	 * gives 75.0.
	 */
	public synchronized double getCEfficiency(){
		if ((getCTriggerCount()==0 && getCImpedanceCount() != 0)||
			(getCTriggerCount()==0 && getCImpedanceCount()==0)){
				return 0.0d;
		}else{
			return ((double)getCImpedanceCount()/(double)getCTriggerCount()*100);
			}
	}
	/**
	 * 
	 * @return The global trigger efficiency, calculated as the ratio of impedance triggers to total peaks 
	 */
	public synchronized double getImpedanceEfficiency(){
		// The divisor is read from PacketCounter on every call, so the result can change even when
		// this object does not. Unlike the other efficiency methods, this returns a fraction
		// rather than a percentage, and it includes the B impedance count. For example, 30 cells
		// over 120 peak packets gives 0.25.
		int peakPacketCount = PacketCounter.getPeakPacketCount();
		// With no peak packets counted, the method returns 0.0 instead of dividing.
		if(peakPacketCount != 0){
			return (double)(this.getAImpedanceCount()+this.getBImpedanceCount()+this.getCImpedanceCount())/peakPacketCount;
		}else{
			return 0.0d;
		}
	}
	
	/**
	 * Only A and C have trigger counts. B has an impedance count but no trigger count, so it adds
	 * nothing here.
	 */
	public synchronized long getTotalTriggerCount(){
		return this.getATriggerCount()+this.getCTriggerCount();
	}
	
	/**
	 * The value is returned by getSingleCellCmdStatus and copied by setNewestDataHousing.
	 */
	public synchronized void setSingleCellCmdFinished(boolean _cmd){
		this.mFinishedSingleCellCommand = _cmd;
	}
	
	@Override
	public synchronized boolean getSingleCellCmdStatus(){
		return this.mFinishedSingleCellCommand;
	}

	public synchronized void setOSVACount(long _count){
		this.mOSVACount = _count;
	}
	public synchronized void setOSVBCount(long _count){
		this.mOSVBCount = _count;
	}

	public synchronized void setOSVCCount(long _count){

		this.mOSVCCount = _count;
	}
	
	public synchronized long getTimeStamp(){
		return mTimeStamp;
	}
	
	public synchronized void setTimeStamp(long _timeStamp){
		this.mTimeStamp = _timeStamp;
	}
	/**
	 * Method to clear out any counts previously set 
	 * Resets prior values to be equal to the most recent read from wolf.
	 */
	public synchronized void resetCounts(){
		// After this, every count getter returns 0 until a new absolute value is stored. For
		// example, an A trigger absolute of 500 becomes a baseline of 500, and a later absolute of
		// 520 reports 20. Flags, peaks and the time stamp stay as they are.
		this.mPriorATriggerCount = this.mATriggerCount;
		this.mPriorAbortedCount = this.mAbortedCount;
		this.mPriorCTriggerCount = this.mCTriggerCount;
		this.mPriorAImpedanceCount = this.mAImpedanceCount;
		this.mPriorBImpedanceCount = this.mBImpedanceCount;
		this.mPriorCImpedanceCount = this.mCImpedanceCount;
		this.mPriorOSVACount = this.mOSVACount;
		this.mPriorOSVBCount = this.mOSVBCount;
		this.mPriorOSVCCount = this.mOSVCCount;
	}
	
	/* For use in real-time display updates.
	 * Copies any information in the most recently received DataHousing and sets 
	 * them to be the newest public instantaneous value in the housing class.
	 */
	public synchronized void setNewestDataHousing(RunDataHousing _new){
		// Refreshes this instance in place while holding its own lock for the whole update.
		// Impedance and OSV counts are copied as raw absolute fields, and this object's baselines
		// are left alone, so those deltas are still measured from this object's last
		// resetCounts(). Trigger and aborted counts are copied through _new's getters instead, so
		// each receives _new's absolute value minus _new's baseline.
		this.set12V(_new.get12V());
		//set the Absolute Impedance counts
		this.mAImpedanceCount = _new.mAImpedanceCount;
		this.mBImpedanceCount = _new.mBImpedanceCount;
		this.mCImpedanceCount = _new.mCImpedanceCount;
		//set the Absolute OSV Values
		this.mOSVACount = _new.mOSVACount;
		this.mOSVBCount = _new.mOSVBCount;
		this.mOSVCCount = _new.mOSVCCount;
		//set the recent Peak Impedance peaks
		this.setPeakToPeakImpedanceA(_new.getPeakToPeakImpedanceA());
		this.setPeakToPeakImpedanceB(_new.getPeakToPeakImpedanceB());
		this.setPeakToPeakImpedanceC(_new.getPeakToPeakImpedanceC());
		//overwrite old data
		this.setATriggerCount(_new.getATriggerCount());
		this.setAbortedCount(_new.getAbortedCount());
		this.setCTriggerCount(_new.getCTriggerCount());
		// Every status flag and the command-finished flag is overwritten with _new's value, so
		// this object's own earlier flag state is not kept.
		this.setFP1Present(_new.getFP1Present());
		this.setFP1Pwr(_new.getFP1Pwr());
		this.setLaserOn(_new.getLaserOn());
		this.setLoop1Cart(_new.getLoop1Cart());
		this.setLoop1Cover(_new.getLoop1Cover());
		this.setLoop1Door(_new.getLoop1Door());
		this.setLoop1Safe(_new.getLoop1Safe());
		this.setLeakSensorOk(_new.isLeakSensorOk());
		this.setLoop2Door(_new.getLoop2Door());
		this.setLoop2Safe(_new.getLoop2Safe());
		this.setPogo(_new.getPogo());
		this.setSingleCellCmdFinished(_new.getSingleCellCmdStatus());
		this.setTimeStamp(_new.getTimeStamp());
	}
}
