/*
 * Raised by UdiLabel when the two leading digits are not a material code from 1 to 8.
 */
package rfid;

public class UnknownCartridgeMaterialTypeException extends CartridgeFormatException {

    public UnknownCartridgeMaterialTypeException(String message) {
        super(message);
    }
}
