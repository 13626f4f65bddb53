/*
 * Serializes a SettingsHousing into one fixed-size settings message. The message starts with the
 * bytes 0 and 1, then has three flag bytes, a one-byte axis, a four-byte threshold and a long run
 * of four-byte big-endian floats. A single running index i places every field, so each value's
 * position depends on all the fields written before it. The gen-2 flag from the global
 * configuration, read once per call, sets the array size (146 or 182 bytes), zeroes the laser
 * byte, and chooses which offset arrays fill the middle and the tail.
 */
package tcp.packets;

import data.structure.SettingsHousing;

import gui.NanoGUI;

import java.util.Objects;

public class SendSettings extends TCPSerialize{
    private SettingsHousing mSettings;
    private byte[] byteMessage;

    public SendSettings(SettingsHousing settings) {
        mSettings = Objects.requireNonNull(settings);
    }

    @Override
    public byte[] serialize() {
        // The flag is read once into a local, so the array size chosen here and the branches taken
        // below always agree within one call.
        final boolean isGen2 = NanoGUI.mWolfConfig.isGen2Config();
    	if (!isGen2) {
            // The fields before the offsets take 91 bytes and the eight floats after them take 32,
            // so the offset section has 23 bytes here and 59 in the gen-2 array; bytes not reached
            // stay 0, and writing past the end throws ArrayIndexOutOfBoundsException.
            byteMessage = new byte[146];
    	}
    	else {
            byteMessage = new byte[182];
    	}
        int i = 0; // byte message counter.
        // Start of message.
        byteMessage[i] = 0; i++;
        byteMessage[i] = 1; i++;

        byte laser = booleanToByte(mSettings.getLaserPowerEnabled());
        // The byte keeps its slot at index 2 in both layouts, so no later field shifts when the
        // value is forced to 0.
        if (isGen2) {
        	laser = 0;
        }
        byteMessage[i] = laser; i++; // Don't send the laser power record to the gen 2
        byte pogo = booleanToByte(mSettings.getPogoLEDEnabled());
        byteMessage[i] = pogo; i++;
        byteMessage[i] = booleanToByte(mSettings.getRunDetectionEnabled());
        i++;


        // Only the low-order byte of the big-endian short is sent; e.g. an axis of 258 (0x0102)
        // goes out as 2.
        byte[] pAxis = shortToByte(mSettings.getPrimaryAxis());
        byteMessage[i] = pAxis[1];
        i++;

        // The threshold fills indices 6 to 9, most significant byte first.
        byte[] pThresh =  intToByte(mSettings.getPrimaryThreshold());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = pThresh[j];
            i++;
        }

        // From here each float takes four big-endian bytes from floatToByte. The message carries
        // no field tags, so position alone identifies each value, and reordering or inserting a
        // field moves every later one.
        byte[] impedA = floatToByte(mSettings.getImpedanceThresholdA());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = impedA[j];
            i++;
        }

        byte[] impedB = floatToByte(mSettings.getImpedanceThresholdB());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = impedB[j];
            i++;
        }

        byte[] impedC = floatToByte(mSettings.getImpedanceThresholdC());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = impedC[j];
            i++;
        }

        byte[] bScat = floatToByte(mSettings.getBackScatterGain());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = bScat[j];
            i++;
        }

        byte[] fl1 = floatToByte(mSettings.getFluorescenceMultiplier1());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = fl1[j];
            i++;
        }

        byte[] fl2 = floatToByte(mSettings.getFluorescenceMultiplier2());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = fl2[j];
            i++;
        }

        byte[] fl3 = floatToByte(mSettings.getFluorescenceMultiplier3());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = fl3[j];
            i++;
        }

        byte[] fl4 = floatToByte(mSettings.getFluorescenceMultiplier4());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = fl4[j];
            i++;
        }

        byte[] fl5 = floatToByte(mSettings.getFluorescenceMultiplier5());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = fl5[j];
            i++;
        }

        byte[] fl6 = floatToByte(mSettings.getFluorescenceMultiplier6());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = fl6[j];
            i++;
        }

        byte[] pzt1Slope = floatToByte(mSettings.getPZTFirstSlope());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = pzt1Slope[j];
            i++;
        }

        byte[] pztMax = floatToByte(mSettings.getPZTMaxSlope());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = pztMax[j];
            i++;
        }

        byte[] pztHoldA = floatToByte(mSettings.getPZTHoldTimeA());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = pztHoldA[j];
            i++;
        }

        byte[] pzt2Slope = floatToByte(mSettings.getPZTSecondSlope());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = pzt2Slope[j];
            i++;
        }

        byte[] sortA = floatToByte(mSettings.getSortingDelayA());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = sortA[j];
            i++;
        }

        byte[] sortC = floatToByte(mSettings.getSortingDelayC());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = sortC[j];
            i++;
        }

        byte[] whiteOutStart = floatToByte(mSettings.getWhiteOutStart());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = whiteOutStart[j];
            i++;
        }

        byte[] whiteOutWidth = floatToByte(mSettings.getWhiteOutWidth());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = whiteOutWidth[j];
            i++;
        }

        byte[] minInterval = floatToByte(mSettings.getMinSortInterval());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = minInterval[j];
            i++;
        }

        // At this point i is 86, so the high purity flag lands at index 86 and the non-target
        // delay at 87 to 90.
        byte highPurity = booleanToByte(mSettings.getHighPurityModeEnabled());
        byteMessage[i] = highPurity; i++; // High purity mode

        byte[] nonTargetDelay = floatToByte(mSettings.getDelayAfterNonTarget());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = nonTargetDelay[j];
            i++;
        }

        // Every RIO offset is written in array order, four bytes each, and the array's length
        // decides how much of the 23-byte section is used.
        if (!isGen2) {
            for (int j = 0; j < mSettings.getRIOOffsets().length; j++) {
                byte[] offsetBytes = floatToByte(mSettings.getRIOOffsets()[j]);
                for (int k = 0; k < 4; k++) {
                    byteMessage[i] = offsetBytes[k]; i++;
                }
            }
        }
        else {
        	// The copy loop fills exactly indices 0 to 4, so getOffsetsInOrder must return at
        	// least seven values for this array to hold the five offsets sent here.
        	float[] offsetArr = new float[mSettings.getLaser1Offsets().getOffsetsInOrder().length - 2]; // The FL4 and FL5 offsets are sent at the end.
            for (int j = 0; j < 5; j++) {
            	offsetArr[j] = mSettings.getLaser1Offsets().getOffsetsInOrder()[j];
            }
        	
         	for (int j = 0; j < offsetArr.length; j++) {
                byte[] offsetBytes = floatToByte(offsetArr[j]);
                for (int k = 0; k < 4; k++) {
                    byteMessage[i] = offsetBytes[k]; i++;
                } 
         	}
        }


        // The six OSV thresholds (high A to C, then low A to C), PZT hold time C and tone rate
        // come right after the offsets in both layouts.
        byte[] osvAHigh = floatToByte(mSettings.getOSVThresholdHighA());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = osvAHigh[j]; i++;
        }

        byte[] osvBHigh = floatToByte(mSettings.getOSVThresholdHighB());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = osvBHigh[j]; i++;
        }

        byte[] osvCHigh = floatToByte(mSettings.getOSVThresholdHighC());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = osvCHigh[j]; i++;
        }

        byte[] osvALow = floatToByte(mSettings.getOSVThresholdLowA());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = osvALow[j]; i++;
        }

        byte[] osvBLow = floatToByte(mSettings.getOSVThresholdLowB());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = osvBLow[j]; i++;
        }

        byte[] osvCLow = floatToByte(mSettings.getOSVThresholdLowC());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = osvCLow[j]; i++;
        }

        byte[] pztHoldC = floatToByte(mSettings.getPZTHoldTimeC());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = pztHoldC[j]; i++;
        }

        byte[] pztToneRate = floatToByte(mSettings.getPZTToneRate());
        for (int j = 0; j < 4; j++) {
            byteMessage[i] = pztToneRate[j]; i++;
        }

        if (isGen2) {
        	// The tail starts with laser 1's FL4 and FL5 offsets in slots 0 and 1, followed by
        	// laser 2's ordered offsets shifted by two; e.g. three laser 2 offsets give five
        	// floats, or 20 bytes.
        	float[] offsetArr = new float[mSettings.getLaser2Offsets().getOffsetsInOrder().length + 2]; // +2 for the FL4 and FL5 offsets of laser 1.
        	offsetArr[0] = mSettings.getLaser1Offsets().getFL4Offset();
        	offsetArr[1] = mSettings.getLaser1Offsets().getFL5Offset();

            for (int x = 0; x < offsetArr.length - 2; x++) {
            	offsetArr[2 + x] = mSettings.getLaser2Offsets().getOffsetsInOrder()[x];
            }
        	
         	for (int j = 0; j < offsetArr.length; j++) {
                byte[] offsetBytes = floatToByte(offsetArr[j]);
                for (int k = 0; k < 4; k++) {
                    byteMessage[i] = offsetBytes[k]; i++;
                } 
         	}
        }

        // The returned array is also kept in byteMessage, which each call replaces with a new
        // array.
        return byteMessage;
    }
}
