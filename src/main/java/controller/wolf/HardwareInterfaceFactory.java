/*
 * Builds and wires the hardware-facing objects. It configures the TCP client from
 * TCPClient.getInstance() with address, port, status indicator and helpers. That client is then
 * handed to the pump communicator and GPIO controllers it creates. It also chooses an ADC count
 * processor from the global Wolf configuration, and every processor gets its own new
 * ThreadHelperMethods.
 */
package controller.wolf;

import algorithms.ADCCountProcessorGen1;
import algorithms.ADCCountProcessorGen2;
import algorithms.ADCCountProcessorOld;
import algorithms.ADCCountProcessorTighterAlg;
import algorithms.IADCCountProcessor;

import gui.HardwareConnectionController;
import gui.NanoGUI;

import system.ThreadHelperMethods;

import tcp.IConnectionStatus;
import tcp.TCPClient;
import tcp.socket.WolfFactory;

public class HardwareInterfaceFactory {


	public TCPClient buildTCPClient(String IP, int portNum, IConnectionStatus statusIndicator)
	{
		// Configures whatever getInstance returns rather than a new object, so if that is one
		// shared client, a later call replaces an earlier call's settings.
		TCPClient client = TCPClient.getInstance();
		client.setWolfIP(IP);
		client.setPort(portNum);
		client.setStatusIndicator(statusIndicator);
		client.setWolfFactory(new WolfFactory());
		client.setThreadHelper(new ThreadHelperMethods());

		return client;
	}

	public ICommandPumps createNewPumpThread(TCPClient tcpClient, NanoGUI gui)
	{
		return  new RIOPumpCommunicator(tcpClient, gui);
	}

	public IADCCountProcessor createADCCountProcessor(HardwareConnectionController hwc, NanoGUI gui)
	{
		// Gen2 configurations get the Gen2 processor, told whether any nonzero second laser is
		// set; every other configuration gets Gen1.
		if (NanoGUI.mWolfConfig.isGen2Config()) {
			return new ADCCountProcessorGen2(hwc, new ThreadHelperMethods(), gui, NanoGUI.mWolfConfig.getSecondLaser() != 0);
		} else {
			return new ADCCountProcessorGen1(hwc, new ThreadHelperMethods(), gui);
		}
	}

	public GPIOInteractor createPurgeValveSolenoid(TCPClient tcpClient)
	{
		return new GPIOController(tcpClient);
	}
	public GPIOInteractor createGpioController(TCPClient tcpClient) {return new GPIOController(tcpClient);}

	public ADCCountProcessorOld createADCCountProcessorOld(HardwareConnectionController hwc, NanoGUI gui) { return new ADCCountProcessorOld(hwc, new ThreadHelperMethods(), gui);}

	public ADCCountProcessorTighterAlg createADCCountProcessorTighter(HardwareConnectionController hwc, NanoGUI gui) { return new ADCCountProcessorTighterAlg(hwc, new ThreadHelperMethods(), gui);}


}
