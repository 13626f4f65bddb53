/*
 * Derives a UDI string from a hex EPC string. It reads a 32-bit big-endian integer at byte offset
 * 12, formats it as nine digits, and prepends one of three fixed prefixes chosen by checks in
 * UtilityMethods.
 */
package rfid;

import java.nio.ByteBuffer;
import java.util.Optional;

import javax.xml.bind.DatatypeConverter;

import utilities.UtilityMethods;

public class LabelConverter9 {

    public static Optional<String> convertToSerialNumber(String epcData) {
        epcData = epcData.replace(":", "");

        byte[] bytes = DatatypeConverter.parseHexBinary(epcData);
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        // The data needs at least 16 bytes, or getInt throws BufferUnderflowException.
        byteBuffer.position(12);
        int serial = byteBuffer.getInt();

        StringBuilder stringValue = new StringBuilder(String.valueOf(serial));

        String serialNumber = "";

        // Ensure that the serial number is 9 digit, prepend 0 to the beginning if needed
        while (stringValue.length() < 9){
            stringValue.insert(0, "0");
        }

        // Keeps the last nine digits, so 1234 becomes 000001234 and a ten-digit serial loses its
        // first digit.
        serialNumber = stringValue.substring(stringValue.length() - 9);

        String derivedUdi;
        // The checks receive the full padded string, which can be ten digits long; the first check
        // that passes picks the prefix, and the third prefix is the fallback.
        if (UtilityMethods.isPdmsNineDigitCheck(stringValue.toString())) {
            derivedUdi = "0200000" + serialNumber;
        } else if (UtilityMethods.bubbleCartridgeCheck(stringValue.toString())) {
            derivedUdi = "0600000" + serialNumber;
        } else {
            derivedUdi = "0400000" + serialNumber;
        }


        return Optional.of(derivedUdi);
    }

}
