/*
 * Checked exception thrown when a cartridge label is missing or malformed.
 */
package rfid;

public class CartridgeFormatException extends Exception {

    public CartridgeFormatException(String message) {
        super(message);
    }
}
