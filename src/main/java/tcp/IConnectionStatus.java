package tcp;

/**
 * Shows the state of the link to the WOLF (NanoGUI implements it).
 */
public interface IConnectionStatus {

	void setSorterConnectionStatus(TCPClient.Status status);

	void clearErrors();

}
