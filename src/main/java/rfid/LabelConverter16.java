/*
 * Turns a colon-separated hex EPC string into a 16-digit zero-padded decimal serial number, or
 * into empty when that part of the tag is all zero.
 */
package rfid;

import java.math.BigInteger;
import java.util.Optional;

public class LabelConverter16 {
    public static final int LENGTH_FINAL_DECIMAL = 16;

    public static Optional<String> convertToSerialNumber(String epcData) {
        // Remove any colon separators in the epc value
        String cleanHexString = epcData.replaceAll(":", "");
        // Keeps hex characters 8 to 23, which is 64 bits; input shorter than 24 characters after
        // the colons are removed throws StringIndexOutOfBoundsException.
        cleanHexString = cleanHexString.substring(8, 24);

        BigInteger bigInteger = new BigInteger(cleanHexString, 16);

        if (bigInteger.longValue() == 0) {
            return Optional.empty();
        }

        String convertedToDecimal = bigInteger.toString();
        String finalString = "";
        // Pads the result to 16 digits: hex 4D2 gives 1234 and then 0000000000001234, while longer
        // results are left unchanged.
        for (int i = 0; i < LENGTH_FINAL_DECIMAL - convertedToDecimal.length(); i++) {
            finalString += "0";
        }
        finalString += convertedToDecimal;
        if (finalString.matches("\\d+")) {  // Ensure that we have successfully converted to a numeric string
            return Optional.of(finalString);
        } else {
            return Optional.empty();
        }
    }
}
