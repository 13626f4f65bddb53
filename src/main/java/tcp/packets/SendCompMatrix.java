/*
 * Serializes a square compensation matrix and per-parameter offsets into a message that starts
 * with bytes 0 and 7. The no-argument constructor makes an identity matrix with an empty offset
 * map; its width is 3 or Constants.GEN2_MATRIX_LENGTH, chosen by
 * NanoGUI.mWolfConfig.isGen2Config(). The other constructor takes the matrix, offsets and laser
 * combo from a CompensationMatrixInfo. serialize reads the same flag again to pick a layout: Gen1
 * writes the matrix as stored, and Gen2 transposes it and writes offsets in slots ordered by FCS
 * index.
 */
package tcp.packets;

import compensation.alg.CompensationMatrixInfo;

import gui.CompensationMatrixPadder;
import gui.NanoGUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import model.CompensationParameterType;
import model.data.AbstractLaserComboTypeParameters;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.Constants;

public class SendCompMatrix extends TCPSerialize {

    private static final Logger log = LogManager.getLogger(SendCompMatrix.class);

    private double[][] mCompensationMatrix;

    /**
     * Number of offset slots in the Gen2 message; makeOrderOfOffsets builds exactly this many.
     */
    private static final int OFF_SET_COUNT = 20;
    private static final int INT_BYTES = 4;
    private static final int DOUBLE_BYTES = 8;
    private static final int GEN1_MATRIX_LENGTH = 3;

    /**
     * Offset per parameter type; both serializers write 0 for a type with no entry.
     */
    private Map<CompensationParameterType, Integer> offsets;
    private AbstractLaserComboTypeParameters laserCombo;


    public SendCompMatrix() {
        int len = 0;
        if (!NanoGUI.mWolfConfig.isGen2Config()) {
            len = GEN1_MATRIX_LENGTH;
        } else {
            len = Constants.GEN2_MATRIX_LENGTH;
        }
        mCompensationMatrix = new double[len][len];
        // Ones on the diagonal and zeros elsewhere give an identity matrix.
        for (int i = 0; i < len; i++) {
            mCompensationMatrix[i][i] = 1.0;
        }
        laserCombo = NanoGUI.mWolfConfig.getWolfLaserCombo();
        offsets = new HashMap<>();
    }

    public SendCompMatrix(CompensationMatrixInfo currentMatrix) {
        this.laserCombo = currentMatrix.getLaserCombo();
        mCompensationMatrix = currentMatrix.getCompensationMatrixReadable();
        offsets = currentMatrix.getOffsets();

        // Padding uses the configured laser combo, not the one from currentMatrix; serializeGen2
        // later requires the result to be GEN2_MATRIX_LENGTH square.
        if (NanoGUI.mWolfConfig.isGen2Config()) {
            mCompensationMatrix = CompensationMatrixPadder.getInstance()
                    .padCompensationMatrix(this.mCompensationMatrix, NanoGUI.mWolfConfig.getWolfLaserCombo());
        }
    }

    @Override
    public byte[] serialize() {
        if (NanoGUI.mWolfConfig.isGen2Config()) {
            return this.serializeGen2();
        } else {
            return this.serializeGen1();
        }
    }

    private byte[]
            serializeGen1() {

        // The buffer is a fixed 100 bytes: with a 3 x 3 matrix and three parameter types, 2 + 4 +
        // 4 + 72 + 4 + 12 = 98 bytes are filled and the last two stay 0.
        byte byteMessage[] = new byte[100];
        int i = 0;

        byteMessage[i] = 0;
        i++;
        byteMessage[i] = 7;
        i++;

        // TODO check to see if interesting things happen when we cannot
        // represent a
        // number
        byte rows[] = intToByte(mCompensationMatrix[0].length);
        for (int j = 0; j < INT_BYTES; j++) {
            byteMessage[i] = rows[j];
            i++;
        }

        byte cols[] = intToByte(mCompensationMatrix[0].length);
        for (int j = 0; j < INT_BYTES; j++) {
            byteMessage[i] = cols[j];
            i++;
        }

        // Both loops are bounded by the width of row 0, which is also written as the row count, so
        // the matrix is handled as square; doubles go row by row, 8 bytes each.
        for (int j = 0; j < mCompensationMatrix[0].length; j++) {

            for (int k = 0; k < mCompensationMatrix[0].length; k++) {
                byte temp[] = doubleToByte(mCompensationMatrix[j][k]);

                for (int x = 0; x < DOUBLE_BYTES; x++) {
                    byteMessage[i] = temp[x];
                    i++;

                }

            }
        }

        // Offset count
        byte[] offset = intToByte(GEN1_MATRIX_LENGTH);
        // The count written is always 3 (GEN1_MATRIX_LENGTH), whatever number of parameter types
        // follows.
        for (int j = 0; j < INT_BYTES; j++) {
            byteMessage[i] = offset[j];
            i++;
        }

        // Offsets | Put offsets in
        for (CompensationParameterType compensationParameterType : laserCombo.getCompensationParameterTypes()) {
            // Entries follow the laser combo's array order; a null type writes 0.
            int offsetValue = 0;
            if (compensationParameterType != null) {
                offsetValue = offsets.getOrDefault(compensationParameterType, 0);
            }
            byte[] offsetInBytes = intToByte(offsetValue);
            for (int offsetIndex = 0; offsetIndex < offsetInBytes.length; offsetIndex++) {
                byteMessage[i] = offsetInBytes[offsetIndex];
                i++;
            }
        }
        return byteMessage;
    }

    /**
     * Transposes a 10 x 10 matrix; any other size is logged and yields null.
     */
	private double[][] transposeMatrix(double[][] matrix) {
		if (matrix.length != Constants.GEN2_MATRIX_LENGTH ||
			matrix[0].length != Constants.GEN2_MATRIX_LENGTH) {
			log.error("Error! Comp matrix for Gen2 must be size 10 X 10, actual size " + matrix.length + " X " + matrix[0].length);
			return (double[][]) null;
		}
		final double[][] tempMatrix = new double[Constants.GEN2_MATRIX_LENGTH][Constants.GEN2_MATRIX_LENGTH];
		for (int i = 0; i < Constants.GEN2_MATRIX_LENGTH; i++) {
			for (int j = 0; j < Constants.GEN2_MATRIX_LENGTH; j++) {
				// Element [i][j] moves to [j][i], so [1][2] becomes [2][1]; each row serialized
				// for Gen2 is therefore a column of the stored matrix.
				tempMatrix[j][i] = matrix[i][j];
			}
		}
		return tempMatrix;
	}

    private byte[] serializeGen2() {
        double[][] compMatrix = transposeMatrix(this.mCompensationMatrix);

        // A wrongly sized matrix makes serialize return null instead of a message.
        if (compMatrix == null) {
            return (byte[]) null;
        }
        // The size covers the header, the row and column counts, every double, the offset count
        // and 20 offsets; with a length of 10 that is 2 + 8 + 800 + 4 + 80 = 894 bytes.
        final int byteMsgSize = 2 + (INT_BYTES * 2) + (DOUBLE_BYTES * (Constants.GEN2_MATRIX_LENGTH * Constants.GEN2_MATRIX_LENGTH)) +
                (INT_BYTES + (INT_BYTES * OFF_SET_COUNT));
        final byte[] byteMessage = new byte[byteMsgSize];

        byteMessage[0] = 0x00; // Touchscreen message

        byteMessage[1] = 0x07; // GUI wants us to send a compmatrix

        int index = 2;
        byte[] rows = intToByte(Constants.GEN2_MATRIX_LENGTH);
		// Each copy loop stops early if index reaches the buffer end; the size computed above lets
		// every copy finish.
		for (int j = 0; j < INT_BYTES && index < byteMsgSize; j++, index++) {
			byteMessage[index] = rows[j];
		}

        byte[] cols = intToByte(Constants.GEN2_MATRIX_LENGTH);
		for (int j = 0; j < INT_BYTES && index < byteMsgSize; j++, index++) {
			byteMessage[index] = cols[j];
		}

        for (int row = 0; row < Constants.GEN2_MATRIX_LENGTH; row++) {
            for (int col = 0; col < Constants.GEN2_MATRIX_LENGTH; col++) {
                double value = compMatrix[row][col];
                byte[] temp = doubleToByte(value);

				for (int i = 0; i < DOUBLE_BYTES && index < byteMsgSize; i++, index++) {
					byteMessage[index] = temp[i];
				}
            }
        }

        // Slots are indexed by FCS index minus 10, not by the combo's array order.
        ArrayList<CompensationParameterType> orderOfOffsets =
                this.makeOrderOfOffsets(this.laserCombo.getCompensationParameterTypes());

		byte[] offset = intToByte(OFF_SET_COUNT);
		for (int j = 0; j < INT_BYTES && index < byteMsgSize; j++, index++) {
			byteMessage[index] = offset[j];
		}

        // All 20 slots are written at 4 bytes each; an empty slot or a missing map entry writes 0.
        for (CompensationParameterType channelName : orderOfOffsets) {
            int offsetValue = 0;
            if (channelName != null) {
                offsetValue = offsets.getOrDefault(channelName, 0);
            }
            byte[] offsetInBytes = intToByte(offsetValue);
            for (int i = 0; i < offsetInBytes.length; i++) {
                byteMessage[index] = offsetInBytes[i];
                index++;
            }
        }

        return byteMessage;
    }

    private ArrayList<CompensationParameterType> makeOrderOfOffsets(CompensationParameterType[] compensationParameterType) {
        ArrayList<CompensationParameterType> orderedOffsets = new ArrayList<>();
        // FCS indices 10 to 29 map to slots 0 to 19; for example, index 12 fills slot 2.
        final int channelOffset = 10;
		for (int i = 1; i <= OFF_SET_COUNT; i++) {
            orderedOffsets.add((CompensationParameterType)null);
        }
        // An index outside that range makes set throw IndexOutOfBoundsException; if two parameters
        // share an index, the later one stays in the slot.
        for (CompensationParameterType parameter : compensationParameterType) {
            orderedOffsets.set(parameter.getFCSIndex() - channelOffset, parameter);
        }
        return orderedOffsets;
    }

}
