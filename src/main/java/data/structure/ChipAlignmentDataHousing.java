/*
 * Passes chip-alignment updates to observers through java.util.Observable. Observers tell the
 * messages apart by argument type: Double for exposure, BufferedImage for an image, String for
 * motor status and Boolean for close.
 */
package data.structure;

import java.awt.image.BufferedImage;
import java.util.Observable;

public class ChipAlignmentDataHousing extends Observable
{
	public void setCameraExposure(Double exposure)
	{
		// setChanged must come before notifyObservers, because notifyObservers does nothing while
		// the changed flag is unset and clears the flag after notifying.
		setChanged();
		notifyObservers(exposure);
	}

	public void setCameraImage(BufferedImage element)
	{
		setChanged();
		notifyObservers(element);
	}

	/*
	 * Sends the motor status to the observers as a single "/"-separated string
	 */
	public void setMotorStatus(byte ID, double pos, boolean atMin, boolean atMax, byte events, short homeCounter,
			boolean LastDirectionPositive, byte statusByte)
	{
		String values = ID + "/" + pos + "/" + atMin + "/" + atMax + "/" + events + "/" + homeCounter + "/"
				+ LastDirectionPositive + "/" + statusByte;
		setChanged();
		notifyObservers(values);
	}

	public void closeChipAlignmentGUI(boolean close)
	{
		setChanged();
		notifyObservers(Boolean.valueOf(close));
	}
}
