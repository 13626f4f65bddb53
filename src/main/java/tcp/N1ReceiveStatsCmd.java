package tcp;

import model.N1CurrentPosition;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Decodes the N1 status (type 0x08), the WOLF's answer to an N1 GET_STATUS command.
 * Layout: 00 08 | command u8 (0 = GET_STATUS) | error u8 (0 = N1 answered) | ready u8 (1 = powered,
 * homed axes idle, no move running) | x steps i32 | y steps i32 | z steps i32, 17 bytes, big-endian.
 * A shorter frame or an error byte other than 0 gives a position marked invalid and not ready.
 */
public class N1ReceiveStatsCmd extends TCPDeserialize implements Runnable {
	private static final Logger log = LogManager.getLogger(N1ReceiveStatsCmd.class);

	static final int LENGTH = 17;

	private byte[] mData;
	private IDataQuerier mQuerier;

	public N1ReceiveStatsCmd(byte[] packet, IDataQuerier querier) {
		mData = packet;
		mQuerier = querier;
	}

	public void run() {
		deserialize(mData);
	}

	@Override
	void deserialize(byte[] inMessage) {
		if (mQuerier == null) {
			return;
		}
		if (inMessage.length < LENGTH || inMessage[3] != 0) {
			log.warn("N1 status invalid, length " + inMessage.length);
			mQuerier.addN1CurrentPosition(new N1CurrentPosition(0, 0, 0, true, false));
			return;
		}
		mQuerier.addN1CurrentPosition(new N1CurrentPosition(
				bytesToInt(parseBytes(inMessage, 5, 4)),
				bytesToInt(parseBytes(inMessage, 9, 4)),
				bytesToInt(parseBytes(inMessage, 13, 4)),
				false,
				bytesToBool(inMessage[4])));
	}
}
