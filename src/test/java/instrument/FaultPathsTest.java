package instrument;

import static gui.RunningProgram.answer;
import static gui.RunningProgram.click;
import static gui.RunningProgram.press;
import static gui.RunningProgram.showing;
import static instrument.Instrument.heard;
import static instrument.Instrument.heardSince;
import static instrument.Instrument.tell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import enums.CartridgeMaterialType;

import gui.NanoGUI;
import gui.RunningProgram;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The program's fault paths against the sorter stand-in: a tag that does not answer (the ID is
 * then typed, with its checks), a leak the sorter reports, a link that drops, and a version
 * request that gets no answer.
 */
@TestMethodOrder(OrderAnnotation.class)
class FaultPathsTest
{
	@BeforeAll
	static void start() throws Exception
	{
		Instrument.startWithProgram("--no-answer", "rfid,version");
	}

	@AfterAll
	static void stop() throws Exception
	{
		Instrument.stop();
	}

	@Test
	@Order(1)
	void unansweredTagReadFallsBackToATypedIdWithItsChecks() throws Exception
	{
		click("New Cartridge");
		press(showing("Ensure there is no cartridge"), "OK", 10_000);
		press(showing("Insert Cartridge Now"), "OK", 10_000);
		// The program refuses this ID and asks again; the spaced form of the next ID is then
		// accepted.
		answer(showing("Scan cartridge QR code or type ID."), "123456781", "OK", 10_000);
		press(showing("Invalid Cartridge ID #"), "OK", 10_000);
		answer(showing("Scan cartridge QR code or type ID."), "123 456 782", "OK", 10_000);
		press(showing("What type of cartridge is used?"), "Bulk Sorting", 10_000);

		NanoGUI gui = NanoGUI.returnGUI();
		// The ID is stored after the dialogs close, so this polls for up to 5 s (50 × 100 ms) and
		// then expects "123456782" with the spaces removed.
		for (int i = 0; i < 50 && !"123456782".equals(gui.getModel().getCartridgeTrackingInformationModel().getCartridgeID()); i++) {
			Thread.sleep(100);
		}
		assertEquals("123456782", gui.getModel().getCartridgeTrackingInformationModel().getCartridgeID());
		assertEquals(CartridgeMaterialType.COC, gui.getModel().getCartridgeTrackingInformationModel().getMaterialType());
	}

	@Test
	@Order(2)
	void aReportedLeakIsShown() throws Exception
	{
		tell("--leak true");
		press(showing("Cartridge leak detected."), "OK", 10_000);
		// Cleared again so the leak dialog does not come back in later tests.
		tell("--leak false");
	}

	@Test
	@Order(3)
	void aDroppedLinkIsReconnected() throws Exception
	{
		// Lines heard before this index belong to earlier steps, and heardSince scans only from
		// here on.
		int from = heard.size();
		tell("--drop-link-after 0");
		assertNotNull(heardSince(from, l -> l.startsWith("dropping the link"), 10_000));
		assertNotNull(heardSince(from, l -> l.startsWith("connected:"), 30_000), heard::toString);
		NanoGUI gui = NanoGUI.returnGUI();
		// Polls for up to 10 s (100 × 100 ms) until the GUI itself sees the reconnect.
		for (int i = 0; i < 100 && !gui.getHardwareConnectionController().isSorterConnected(); i++) {
			Thread.sleep(100);
		}
		assertTrue(gui.getHardwareConnectionController().isSorterConnected());
	}

	@Test
	@Order(4)
	void unansweredVersionRequestLeavesTheFirmwareUnknown() throws Exception
	{
		NanoGUI gui = NanoGUI.returnGUI();
		assertTrue(gui.getHardwareConnectionController().isSorterConnected());
		// With no version answer the firmware stays null, and the title shows N/A in its place.
		assertNull(gui.getHardwareConnectionController().getRecentFirmwareVersion());
		String title = RunningProgram.onFx(() -> RunningProgram.stage().getTitle());
		assertTrue(title.contains(" FW: N/A "), title);
	}
}
