package rfid;

import java.math.BigInteger;
import java.util.Optional;

public class LabelConverter23 {
    public static final int LENGTH_MIN = 23;

    public static Optional<String> convertToSerialNumber(String epcData) {
        // Remove any colon separators in the epc value
        String cleanHexString = epcData.replaceAll(":", "");
        // Keeps hex characters 8 to 27: five 4-character words, 80 bits.
        cleanHexString = cleanHexString.substring(8, 28);

        // The last 4-character word may carry leading zero padding
        int words = cleanHexString.length()/4;
        // With 20 characters, words is 5 and lastWordIndex is 16.
        int lastWordIndex = (words-1)*4;
        String removePaddingString = cleanHexString.substring(lastWordIndex);
		/* strip out the leading zero padding of the last word */
        int lastWordLeadingZerosCount = 0;
        for(int i = 0; (i < removePaddingString.length()) && (removePaddingString.charAt(i) == '0'); i++ ){
            lastWordLeadingZerosCount++;
        }
        // Only the last word loses leading zeros. For example, a last word of "0012" becomes "12"
        // after the first 16 hex digits. A last word of "0000" is dropped entirely.
        removePaddingString = cleanHexString.substring(0, lastWordIndex) + cleanHexString.substring(lastWordIndex+lastWordLeadingZerosCount);

        BigInteger bigInteger = new BigInteger(removePaddingString, 16);

        String convertedToDecimal = bigInteger.toString();

        // Only one zero is prepended. A result two or more digits short still fails the length
        // check below and gives empty.
        if( convertedToDecimal.length() < LENGTH_MIN ) {
            convertedToDecimal = "0" + convertedToDecimal;			// prepend a zero
        }

        if (convertedToDecimal.matches("\\d+") && convertedToDecimal.length() >= LENGTH_MIN) {  // Ensure that we have successfully converted to a numeric string
            return Optional.of(convertedToDecimal);
        } else {
            return Optional.empty();
        }
    }
}
