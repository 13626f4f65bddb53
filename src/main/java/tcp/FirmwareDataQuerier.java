/*
 * Each kind of answer lives in its own Latest cell: decoders call the add methods, which store the
 * value, raise its count and wake waiters, and the query methods either send a request and wait
 * for the count to move past its value from before sending, or just wait for the next streamed
 * value. Every N1 query goes through pollN1Status, which sends GET_STATUS and, when no answer
 * comes, returns a position marked as a packet timeout built from the last known steps. RFID
 * answers are not waited for.
 */
package tcp;

import data.structure.RunDataHousing;
import data.structure.VersionHousing;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import model.DCOffsetMeasurements;
import model.N1CurrentPosition;
import model.N1DeviceSpecification;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rfid.UdiLabel;

import tcp.packets.GetVersionCmd;
import tcp.packets.N1GetBytesPacket;
import tcp.packets.N1GetMotorStatus;
import tcp.packets.SendN1Command;
import tcp.packets.SendN1Command.N1Servo;

/**
 * Request/answer logic over the WOLF link. Requests go out through the client's send queue; the
 * decoders deliver answers on the deserializer thread. The WOLF streams status (0x01) about ten
 * times a second and DC offsets (0x04) once a second; version (0x00), N1 bytes (0x09) and N1 status
 * (0x08) come only as answers to GetVersionCmd, N1 GET_BYTES and N1 GET_STATUS.
 */
public class FirmwareDataQuerier implements IDataQuerier {
	private static final Logger log = LogManager.getLogger(FirmwareDataQuerier.class);

	static final long VERSION_TIMEOUT_MS = 3000;
	static final long STATUS_TIMEOUT_MS = 15000;
	static final long POWERED_ON_TIMEOUT_MS = 2000;
	static final long OFFSETS_TIMEOUT_MS = 3000;
	static final long N1_SPEC_TIMEOUT_MS = 3000;
	static final long N1_STATUS_TIMEOUT_MS = 1000;
	static final long N1_POLL_INTERVAL_MS = 100;

	private final TCPClient mTCPClient;

	/**
	 * One cell per answer kind, each with its own monitor, so an answer of one kind never wakes a
	 * thread waiting for another.
	 */
	private final Latest<VersionHousing> mVersion = new Latest<>();
	private final Latest<RunDataHousing> mStatus = new Latest<>();
	private final Latest<List<DCOffsetMeasurements>> mOffsets = new Latest<>();
	private final Latest<N1DeviceSpecification> mN1Spec = new Latest<>();
	private final Latest<N1CurrentPosition> mN1Position = new Latest<>();
	/**
	 * getRFIdCartridgeInfo takes and clears this, so each label is handed out at most once.
	 */
	private final AtomicReference<UdiLabel> mRFIdResponse = new AtomicReference<>();

	public FirmwareDataQuerier(TCPClient tcpClient) {
		mTCPClient = tcpClient;
	}

	@Override
	public VersionHousing getVersion() throws InterruptedException {
		// The request runs inside next after the count is recorded and while the cell's lock is
		// held, so an answer decoded before the wait starts blocks in set until wait releases the
		// lock and still counts as new.
		return mVersion.next(() -> mTCPClient.addToSendQueue(new GetVersionCmd()), VERSION_TIMEOUT_MS);
	}

	@Override
	public VersionHousing noBlockGetRecentVersion() {
		return mVersion.get();
	}

	@Override
	public void addVersion(VersionHousing version) {
		mVersion.set(version);
	}

	@Override
	public void addStatusMessage(RunDataHousing status) {
		mStatus.set(status);
	}

	@Override
	public void syncStatusStream() throws InterruptedException {
		// No request is sent, since the WOLF streams status by itself; a timeout is only logged,
		// not thrown.
		if (mStatus.next(null, STATUS_TIMEOUT_MS) == null) {
			log.warn("No status message from the WOLF within " + STATUS_TIMEOUT_MS + " ms");
		}
	}

	@Override
	public List<DCOffsetMeasurements> getDCOffsetMeasurements() throws InterruptedException {
		return mOffsets.next(null, OFFSETS_TIMEOUT_MS);
	}

	@Override
	public void addDCOffsetMeasurement(List<DCOffsetMeasurements> measurements) {
		mOffsets.set(measurements);
	}

	@Override
	public boolean singleCellDevicePoweredOn() throws InterruptedException {
		// A fresh status is awaited rather than the stored one, so the flags are no older than
		// this call; none within 2000 ms counts as not powered.
		RunDataHousing status = mStatus.next(null, POWERED_ON_TIMEOUT_MS);
		return status != null && status.getFP1Pwr() && status.getFP1Present();
	}

	@Override
	public N1DeviceSpecification getN1DeviceSpecBlock() throws InterruptedException {
		return mN1Spec.next(() -> mTCPClient.addToSendQueue(new SendN1Command(new N1GetBytesPacket())), N1_SPEC_TIMEOUT_MS);
	}

	@Override
	public void addN1DeviceSpec(N1DeviceSpecification spec) {
		mN1Spec.set(spec);
	}

	@Override
	public void blockTillN1DeviceReady(long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			// The poll runs before the clock check, so even a timeout of 0 sends one GET_STATUS; a
			// timed-out poll reports not ready, so the loop goes on until end.
			while (!pollN1Status(end).isReady() && System.currentTimeMillis() < end) {
				Thread.sleep(N1_POLL_INTERVAL_MS);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching the exception cleared, then returns as if
			// time ran out.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void blockTill2SuccessiveMoveCommands(N1Servo servo, int timeoutMs, Optional<Integer> target) throws N1ConnectionFailure {
		long end = System.currentTimeMillis() + timeoutMs;
		// Steps of the previous ready answer; a timeout or not-ready answer sets it back to null,
		// so the two matching answers must be consecutive.
		Integer previousSteps = null;
		try {
			while (System.currentTimeMillis() < end) {
				N1CurrentPosition position = pollN1Status(end);
				Integer steps = null;
				if (!position.isPacketTimeout() && position.isReady()) {
					steps = getSteps(position, servo);
					// Example with target 400: ready at 400, then 400 returns on the second
					// answer; 400, timeout, 400 does not, because the timeout reset previousSteps.
					if (steps.equals(previousSteps) && (!target.isPresent() || target.get().equals(steps))) {
						return;
					}
				}
				previousSteps = steps;
				Thread.sleep(N1_POLL_INTERVAL_MS);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			// An interrupt returns normally instead of throwing N1ConnectionFailure.
			return;
		}
		throw new N1ConnectionFailure("N1 servo " + servo + " did not finish within " + timeoutMs + " ms");
	}

	@Override
	public N1CurrentPosition getN1CurrentPosition() {
		try {
			return pollN1Status(System.currentTimeMillis() + N1_STATUS_TIMEOUT_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return timedOut();
		}
	}

	@Override
	public void addN1CurrentPosition(N1CurrentPosition position) {
		mN1Position.set(position);
	}

	@Override
	public UdiLabel getRFIdCartridgeInfo() {
		return mRFIdResponse.getAndSet(null);
	}

	@Override
	public void addRFIdResponseMessage(UdiLabel label) {
		mRFIdResponse.set(label);
	}

	/**
	 * Sends N1 GET_STATUS and waits for the answer until end (at most N1_STATUS_TIMEOUT_MS).
	 */
	private N1CurrentPosition pollN1Status(long end) throws InterruptedException {
		// Example: with 300 ms left the wait is 300, with 5 s left it is 1000; the floor of 1 ms
		// matters because next returns null at once for 0 or less.
		long wait = Math.max(1, Math.min(N1_STATUS_TIMEOUT_MS, end - System.currentTimeMillis()));
		N1CurrentPosition position = mN1Position.next(
				() -> mTCPClient.addToSendQueue(new SendN1Command(new N1GetMotorStatus(N1Servo.NONE))), wait);
		return position != null ? position : timedOut();
	}

	private N1CurrentPosition timedOut() {
		// Before any answer has arrived the steps default to 0; the result is always marked timed
		// out and not ready.
		N1CurrentPosition last = mN1Position.get();
		return last == null ? new N1CurrentPosition(0, 0, 0, true, false)
				: new N1CurrentPosition(last.getXSteps(), last.getYSteps(), last.getZSteps(), true, false);
	}

	private static Integer getSteps(N1CurrentPosition position, N1Servo servo) {
		switch (servo) {
			case X:
				return position.getXSteps();
			case Y:
				return position.getYSteps();
			case Z:
				return position.getZSteps();
			default:
				// Any other servo, such as NONE, reads as 0, so it settles on the second
				// consecutive ready answer.
				return 0;
		}
	}

	/**
	 * The latest answer of one kind, with a count so a caller can wait for the next one.
	 */
	private static final class Latest<T> {
		private T value;
		/**
		 * Counts every set, including a repeated or null value, so next detects a new arrival by
		 * the count rather than by comparing values.
		 */
		private long count;

		synchronized void set(T newValue) {
			value = newValue;
			count++;
			notifyAll();
		}

		synchronized T get() {
			return value;
		}

		/**
		 * Runs request (if any), then waits for an answer that arrives after it; null if none comes
		 * within timeoutMs.
		 */
		synchronized T next(Runnable request, long timeoutMs) throws InterruptedException {
			long seen = count;
			if (request != null) {
				request.run();
			}
			long end = System.currentTimeMillis() + timeoutMs;
			// Loops because wait can return early, from a spurious wakeup or a notify, and each
			// pass waits only for the time left.
			while (count == seen) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				wait(left);
			}
			// The newest value, which may be later than the first answer after the request if
			// several arrived before this thread woke.
			return value;
		}
	}
}
