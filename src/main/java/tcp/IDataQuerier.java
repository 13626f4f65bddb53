package tcp;

import data.structure.RunDataHousing;
import data.structure.VersionHousing;

import java.util.List;
import java.util.Optional;

import model.DCOffsetMeasurements;
import model.N1CurrentPosition;
import model.N1DeviceSpecification;

import rfid.UdiLabel;

import tcp.packets.SendN1Command.N1Servo;

/**
 * Asks the WOLF for data and waits for the answer; the message decoders hand their results in
 * through the add methods.
 */
public interface IDataQuerier {

	/** Sends a version request and waits for the answer; null when none comes. */
	VersionHousing getVersion() throws InterruptedException;

	/** The last version received, null before the first. */
	VersionHousing noBlockGetRecentVersion();

	void addVersion(VersionHousing version);

	void addStatusMessage(RunDataHousing status);

	/** Waits for the next status message. */
	void syncStatusStream() throws InterruptedException;

	/** Waits for the next DC offset message; null when none comes. */
	List<DCOffsetMeasurements> getDCOffsetMeasurements() throws InterruptedException;

	void addDCOffsetMeasurement(List<DCOffsetMeasurements> measurements);

	/** Waits for the next status message and reads the N1 power and presence flags from it. */
	boolean singleCellDevicePoweredOn() throws InterruptedException;

	/** Asks the N1 for its stored specification and waits for it; null when none comes. */
	N1DeviceSpecification getN1DeviceSpecBlock() throws InterruptedException;

	void addN1DeviceSpec(N1DeviceSpecification spec);

	/** Polls the N1 status until it reports ready or the time is up. */
	void blockTillN1DeviceReady(long timeoutMs);

	/**
	 * Polls the N1 status until two successive answers show the servo ready at the same step
	 * count (and at target, if given).
	 * @throws N1ConnectionFailure if that does not happen within timeoutMs
	 */
	void blockTill2SuccessiveMoveCommands(N1Servo servo, int timeoutMs, Optional<Integer> target) throws N1ConnectionFailure;

	/** Polls the N1 status once; on no answer the last steps come back marked as a timeout. */
	N1CurrentPosition getN1CurrentPosition();

	void addN1CurrentPosition(N1CurrentPosition position);

	/** Takes the RFID answer received since the last call, null if none. */
	UdiLabel getRFIdCartridgeInfo();

	void addRFIdResponseMessage(UdiLabel label);
}
