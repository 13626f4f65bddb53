/*
 * Holds cartridge fields decoded from an RFID tag and turns their raw integer codes into usable
 * values. Several setters range-check their code and log values out of range. Most of these still
 * store the value, while setFlowDirection keeps the previous direction. Getters derive a
 * percentage, hold times, dates and a spaced serial string from the stored codes. The error flag
 * is raised by setError or by a failed serial checksum in setSerialNumber, and nothing clears it.
 */
package rfid;

import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.UtilityMethods;

public class RFIdCartridgeReaderUnmarshalledData {
	// Logger Instance
	private static final Logger log = LogManager.getLogger(RFIdCartridgeReaderUnmarshalledData.class);
	
    /**
     * Encodings 0 and 1 match the codes that setCartridgeType maps; every other code becomes
     * UNKNOWN.
     */
    public enum CartridgeType {
    	SORTING(0),
    	SINGLE_CELL(1),
    	UNKNOWN(2);
    	
    	private final int encoding;
	    CartridgeType(int encode) {
	    	encoding = encode;
	    }

		public int encoding() {
			return encoding;
		}
    }

    
	private boolean isSerialChecksumValid = false;
	private boolean isError=false;
    private CartridgeType cartridgeType;
    private FlowRateSpeedDirection flowDirection;
    private int flowEncoding;
    private int pztAHoldTimeEncoding;
    private int pztCHoldTimeEncoding;
    private boolean isShipable;
    private int versionNumber;
    private Calendar shipDate;
    private int primeHoursElapsedEpoch = 0;
    private int serialNumber;
    
	public boolean isError() {
		return isError;
	}
	public void setError() {
		isError = true;
	}
	public boolean isSerialChecksumValid() {
		return isSerialChecksumValid;
	}
	public void setCartridgeType(int type) {
		switch (type) {
			case 0: cartridgeType = CartridgeType.SORTING;
					break;
			case 1: cartridgeType = CartridgeType.SINGLE_CELL;
					break;
			default: cartridgeType = CartridgeType.UNKNOWN;
					break;
		}
	}
	public CartridgeType getCartridgeType() {
		return cartridgeType;
	}
	public void setFlowDirection(int direction) {
		if (direction == 0) {
			flowDirection = FlowRateSpeedDirection.INCREASE;
		} else if (direction == 1) {
			flowDirection = FlowRateSpeedDirection.DECREASE;
		} else {
			// The flow direction is left unchanged, so it stays null if no valid code was ever
			// set.
			log.error("Error flow direction is out of range: " +  direction);
		}
	}
	public FlowRateSpeedDirection getFlowDirection() {
		return flowDirection;
	}
	public int getVersionNumber() {
		return versionNumber;
	}
	public void setVersionNumber(int versionNumber) {
		this.versionNumber = versionNumber;
	}
	public void setFlowEncoding(int encode) {
		if (encode < 0 | encode > 15) {
			log.error("Error flow encoding is out of range: " +  encode);
		}
		flowEncoding = encode;
	}
	public float getFlowRatePercentage() {
		// Each step is 2.5 percent, so codes 0 to 15 span 0 to 37.5; a code logged as out of range
		// is still used.
		return flowEncoding * 2.5f;
	}
	public void setPztAHoldTimeEncoding(int encode) {
		if (encode < 0 | encode > 273) {
			log.error("Error Pzt A encode hold time is out of range: " +  encode);
		}
		pztAHoldTimeEncoding = encode;
	}
	public void setPztCHoldTimeEncoding(int encode) {
		if (encode < 0 | encode > 273) {
			log.error("Error Pzt C encode hold time is out of range: " +  encode);
		}
		pztCHoldTimeEncoding = encode;
	}
	public int getPztAHoldTimeEncoding() {
		return pztAHoldTimeEncoding;
	}
	public int getPztCHoldTimeEncoding() {
		return pztCHoldTimeEncoding;
	}
	public int getPztAHoldTime() {
		// Adds 25 per step to 475, so code 4 gives 575 and code 273 gives 7300.
		return 475 + (pztAHoldTimeEncoding * 25);
	}
	public int getPztCHoldTime() {
		// Uses the same step as A but starts from 600, so code 4 gives 625.
		return 600 + (pztCHoldTimeEncoding * 25);
	}
	public boolean isShipable() {
		return isShipable;
	}
	public void setShipable(int isShipable) {
		if (isShipable < 0 | isShipable > 1) {
			log.error("Error do not ship is out of range: " +  isShipable);
		}
		// Any nonzero code counts as shipable, including one that is out of range.
		if (isShipable == 0) {
			this.isShipable = false;
		} else {
			this.isShipable = true;
		}
	}
	public void setShipDate(int daysSinceNanoBDay) {
		// add() changes the calendar returned by getWeldeZoEpoch, and that same object is kept
		// as shipDate.
		Calendar nanoCal = UtilityMethods.getWeldeZoEpoch();
		nanoCal.add(Calendar.DATE, daysSinceNanoBDay);
		shipDate = nanoCal;
	}
	public Calendar getShipDate() {
		return shipDate;
	}
	public void setPrimeTime(int hoursElapsedEpoch) {
		primeHoursElapsedEpoch = hoursElapsedEpoch;
		String format = "MM/dd/yyyy HH:mm:ss";
		// Logs the converted calendar, so getPrimeTime runs once on every set.
		String str = UtilityMethods.convertCalendarDateToString(getPrimeTime(), format);
		log.info("Cartridge priming time is set to " + str);
	}
	public Calendar getPrimeTime() {
		return UtilityMethods.convert5YearEpochToCalendar(primeHoursElapsedEpoch);
	}
	public void setSerialNumber(int serialNum) {
		// The checksum is run on the nine-digit zero-padded form, and the number is stored even
		// when the check fails.
		String strSerial = String.format("%09d", serialNum);
		boolean isValidChecksum= UtilityMethods.RFIDTagCheck(strSerial);
		serialNumber = serialNum;
		if (!isValidChecksum) {
			log.error("Error serial number doesn't match the checksum, serial: " +  serialNum);
			isSerialChecksumValid = false;
			isError = true;
		} else {
			isSerialChecksumValid = true;
		}
	}
	public int getSerialNumber() {
		return serialNumber;
	}
	public String getSerialNumberStringFormat() {
		String strNum = String.format("%09d", serialNumber);

		// Builds three digit groups with spaces at positions 3 and 7, so 12345 is padded to
		// 000012345 and returned as 000 012 345.
		char[] formatArray = new char[11];
		formatArray[3] = ' ';
		formatArray[7] = ' ';
		strNum.getChars(0,3,formatArray,0);
		strNum.getChars(3,6,formatArray,4);
		strNum.getChars(6,9,formatArray,8);
		
		return new String(formatArray);
	}
}
