/*
 * Turns pump flow-rate requests into 9-byte pump commands queued on the TCP client, and remembers
 * the last requested rate per pump. setPumpRate checks connection and address. It converts the
 * rate to steps using a per-pump steps-per-uL value from the GUI's latest cartridge reader data
 * and an optional percentage modifier from the pump settings, then packs the steps as a big-endian
 * float.
 */
package controller.wolf;

import data.structure.PumpSettings;

import gui.NanoGUI;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tcp.PumpCommand;
import tcp.TCPClient;

public class RIOPumpCommunicator implements ICommandPumps {

    private static final Logger log = LogManager.getLogger(RIOPumpCommunicator.class);

	private TCPClient mTCPClient;
	private NanoGUI mGUI;
	private float mSampleRate;
	private float mSheathRate;


	public RIOPumpCommunicator(TCPClient tcpClient, NanoGUI gui)
	{
        log.info("Connected to RIO's Pump Communicator");
		mTCPClient = Objects.requireNonNull(tcpClient);
		// Null for either argument throws NullPointerException here rather than on the first
		// command.
		mGUI = Objects.requireNonNull(gui);
	}

	public void setPumpRate(int address, float flowRate)
	{
        log.info(String.format("Pump Command Sent, with address %d and flowRate %f",  address,flowRate));
        // A disconnected client drops the command without recording the rate, so getCurrentSpeed
        // keeps the previous value.
        if (!mTCPClient.isConnected())
        {
            log.error("Pump Command Sent, while WOLF was disconnected.  Command ignored.");
            return;
        }

		byte[]arr = new byte[9];
		boolean clockwise = true;
		arr[0] = 0;
		arr[1] = 4;
        arr[2] = addressConvert(address);

		// The stored rate is the signed value as requested, before the sign flip and modifier;
		// addresses other than 1 and 2 are rejected.
		if (address == SHEATH_PUMP_ADDRESS)
		{
			mSheathRate = flowRate;
		}
		else
        if (address == SAMPLE_PUMP_ADDRESS)
		{
			mSampleRate = flowRate;
		}
		else {
            log.error("Invalid Address sent to pumps.  Command ignored.");
			return;
		}


		// A positive rate sets the direction byte to 0; a negative rate sets it to 1 and continues
		// with its magnitude.
		if(flowRate > 0)
			clockwise = false;
		else if(flowRate < 0)
			flowRate = flowRate*-1;

		float modifier = getModifier(address);
		float stepsPerUL = 12.334f; // steps/ul default.
		try {
			switch (address) {
				case SAMPLE_PUMP_ADDRESS:
					stepsPerUL = mGUI.getLatestCartridgeReaderData().getConfigurationDto().getSamplePump().getStepsPerUL();
					break;
				case SHEATH_PUMP_ADDRESS:
					stepsPerUL = mGUI.getLatestCartridgeReaderData().getConfigurationDto().getSheathPump().getStepsPerUL();
					break;
			}
		} catch (Exception e) {
			log.error("Error getting steps per uL from cartridge reader data.  Using default value of 12.334 steps/uL.  Error: {}", e.getMessage());
		}

		// Example: rate 10, 12.334 steps/uL and modifier 1 give 123.34 steps, logged as a
		// frequency of about 324,307 (40e6 / steps).
		float steps = convertULMToSteps(flowRate, stepsPerUL)* modifier;

		String pumpName = address==SHEATH_PUMP_ADDRESS?"Sheath":"Sample";
		float frequency = steps > 0?40e6f/steps:0.f;

        log.info("Sending Pump Command { pump: {}, flowRate: {}, modifier : {}, steps: {}, frequency: {}, forward: {} }",	pumpName, flowRate, modifier, steps, frequency, !clockwise);

		byte []stepsArr = floatToByte(steps);
		for(int i =0; i < stepsArr.length; i++)
		{
			arr[3+i] = stepsArr[i];
		}
		arr[7] = 1;
		arr[8] = (byte) (clockwise?1:0);


		// A zero rate clears the steps, flag and direction bytes, leaving only the header and pump
		// byte.
		if(flowRate == 0)
		{
			arr[3] = 0;
			arr[4] = 0;
			arr[5] = 0;
			arr[6] = 0;
			arr[7] = 0;
			arr[8] = 0;
		}

		mTCPClient.addToSendQueue(new PumpCommand(arr));
	}

	private  float getModifier(int address)
	{
		PumpSettings pumpSettings = NanoGUI.returnGUI().getPumpSettings();
		float modifier = 1;
		// Reads NanoGUI.returnGUI(), not mGUI. Without the override the modifier is 1; with it, 10
		// percent and direction -1 give (100 - 10) / 100 = 0.9.
		if(pumpSettings.isOverrideFactoryDefaults())
		{
			if(address == SHEATH_PUMP_ADDRESS)
				modifier = calculateModifierPercent(pumpSettings.getSheathFlowRatePercentage(), pumpSettings.getSheathFlowRateDirection().getDirection());
			else
				modifier = calculateModifierPercent(pumpSettings.getSampleFlowRatePercentage(), pumpSettings.getSampleFlowRateDirection().getDirection());
		}

		return modifier;
	}

	private float convertULMToSteps(float flowRate, float stepsConversionFactor)
	{
		return stepsConversionFactor*flowRate;
	}

	private float calculateModifierPercent(float percent, float direction)
	{
		return ((100 + (percent*direction))/100);
	}

	private byte addressConvert(int address)
	{
        // Sheath maps to 0x00; every other address, including sample, maps to 0x01.
        if (address == SHEATH_PUMP_ADDRESS) return (byte) 0x00;
			return (byte) 0x01;
	}

	private byte[] floatToByte(float value)
	{
		if(value == 0)
		{
			byte[] b = new byte[4];
			b[0] = 0;
			b[1] = 0;
			b[2] = 0;
			b[3] = 0;
			return b;
		}
		ByteBuffer b = ByteBuffer.allocate(4);
		b.order(ByteOrder.BIG_ENDIAN);
		b.putFloat(value).array();
		return b.array();
	}


	@Override
	public float getCurrentSpeed(int address) {

        if (address == SHEATH_PUMP_ADDRESS)
		{
			return mSheathRate;
		}
        else if (address == SAMPLE_PUMP_ADDRESS)
		{
			return mSampleRate;
		}
		return 0;
	}
}
