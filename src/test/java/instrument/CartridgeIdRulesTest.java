/*
 * Checks the cartridge ID rules directly, through the static checks in UtilityMethods and NanoGUI
 * and the UdiLabel parser, with only the JavaFX toolkit started. The cases cover nine-digit IDs
 * with a check digit, a dashed short form, the material picked from nine-digit ranges, and UDI
 * length and configuration lookup.
 */
package instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gui.NanoGUI;
import gui.RunningProgram;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rfid.CartridgeFormatException;
import rfid.UdiLabel;

import utilities.UtilityMethods;

/** The checks a cartridge ID passes in the new-cartridge job, typed or read from the tag. */
class CartridgeIdRulesTest
{
	@BeforeAll
	static void toolkit()
	{
		RunningProgram.startToolkit();
	}

	@Test
	void aTypedIdIsNineDigitsWithItsCheckDigitOrTheDashedForm()
	{
		// The same digits pass the raw check and, grouped by spaces, the format check; changing
		// only the last digit to 1 fails the check digit.
		assertTrue(UtilityMethods.RFIDTagCheck("123456782"));
		assertTrue(NanoGUI.cartridgeIdFormatCheck("123 456 782"));
		assertFalse(NanoGUI.cartridgeIdFormatCheck("123456781"), "wrong check digit");
		assertFalse(NanoGUI.cartridgeIdFormatCheck("12345678"), "eight digits");
		// The dashed cases show which group letters pass: C, F and lower-case p do, while X and Q
		// do not, and a leading one-digit group "1-" is refused.
		assertTrue(NanoGUI.cartridgeIdFormatCheck("12-3C-4F"));
		assertTrue(NanoGUI.cartridgeIdFormatCheck("12-3p"));
		assertFalse(NanoGUI.cartridgeIdFormatCheck("12-3X"));
		assertFalse(NanoGUI.cartridgeIdFormatCheck("12-3C-4Q"));
		assertFalse(NanoGUI.cartridgeIdFormatCheck("1-2C-3F-4"));
		assertFalse(NanoGUI.cartridgeIdFormatCheck("ABC"));
	}

	@Test
	void nineDigitIdsPickTheMaterial()
	{
		// The bubble IDs differ only in their last digit, so that check also tests a check digit;
		// the PDMS check further needs the number in its range, which 123456782, valid above, is
		// not.
		assertTrue(UtilityMethods.bubbleCartridgeCheck("999123458"));
		assertFalse(UtilityMethods.bubbleCartridgeCheck("999123457"));
		assertTrue(UtilityMethods.isPdmsNineDigitCheck("000150003"));
		assertFalse(UtilityMethods.isPdmsNineDigitCheck("000150004"), "wrong check digit");
		assertFalse(UtilityMethods.isPdmsNineDigitCheck("123456782"), "outside the PDMS range");
	}

	@Test
	void aUdiNeedsItsLengthAndAConfiguration() throws Exception
	{
		// The 23-character UDI gives the same ID as the new-cartridge job; one character short
		// throws CartridgeFormatException, prefix 01 parses without a configuration, and 09
		// throws.
		UdiLabel bulkCoc = new UdiLabel("04000000000001924123456");
		assertNotNull(bulkCoc.getConfigurationDto());
		assertEquals("24123456", bulkCoc.getCartridgeId());
		assertNull(new UdiLabel("01010000000001924123456").getConfigurationDto(), "no configuration for version 01");
		assertThrows(CartridgeFormatException.class, () -> new UdiLabel("0400000000000192412345"));
		assertThrows(Exception.class, () -> new UdiLabel("09000000000001924123456"), "unknown material");
	}
}
