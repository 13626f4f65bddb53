/*
 * Carries nine diagnostic values that are fixed at construction and exposed only through getters;
 * nothing here validates them or changes them afterward.
 */
package tcp.socket;

public class DLLDiagnosticData {

	private int maxMessagesUsedInDLL;
	private int currentMessagesUsedInDLL;
	private int bufferLength;
	/**
	 * The flag and the three oversized fields after it are stored independently; nothing here ties
	 * them together, so a size or bytes may be present even when the flag is false.
	 */
	private boolean bufferMessageSizeExceeded;
	private int oversizedMessageSize;
	private byte oversizedBufferFirstByte;
	private byte oversizedBufferSecondByte;
	private int lastReceiveError;
	private int maxBytesOnSocketReceiveBuffer;
	
	/**
	 * Values are stored strictly by argument position, and several int and byte parameters sit
	 * next to each other, so swapping two of them at a call site still compiles.
	 */
	public DLLDiagnosticData(int maxMessagesUsedInDLL, int currentMessagesUsedInDLL, int bufferLength,
							 boolean bufferMessageSizeExceeded, int oversizedMessageSize, byte oversizedBufferFirstByte, 
							 byte oversizedBufferSecondByte, int lastReceiveError, int maxBytesOnSocketReceiveBuffer) {
		this.maxMessagesUsedInDLL = maxMessagesUsedInDLL;
		this.currentMessagesUsedInDLL = currentMessagesUsedInDLL;
		this.bufferLength = bufferLength;
		this.bufferMessageSizeExceeded = bufferMessageSizeExceeded;
		this.oversizedMessageSize = oversizedMessageSize;
		this.oversizedBufferFirstByte = oversizedBufferFirstByte;
		this.oversizedBufferSecondByte = oversizedBufferSecondByte;
		this.lastReceiveError = lastReceiveError;
		this.maxBytesOnSocketReceiveBuffer = maxBytesOnSocketReceiveBuffer;
	}

	public int getMaxMessagesUsedInDLL() {
		return maxMessagesUsedInDLL;
	}

	public int getCurrentMessagesUsedInDLL() {
		return currentMessagesUsedInDLL;
	}

	public int getBufferLength() {
		return bufferLength;
	}

	public boolean isBufferMessageSizeExceeded() {
		return bufferMessageSizeExceeded;
	}

	public int getOversizedMessageSize() {
		return oversizedMessageSize;
	}

	public byte getOversizedBufferFirstByte() {
		return oversizedBufferFirstByte;
	}

	public byte getOversizedBufferSecondByte() {
		return oversizedBufferSecondByte;
	}

	public int getLastReceiveError() {
		return lastReceiveError;
	}

	public int getMaxBytesOnSocketReceiveBuffer() {
		return maxBytesOnSocketReceiveBuffer;
	}
	
}
