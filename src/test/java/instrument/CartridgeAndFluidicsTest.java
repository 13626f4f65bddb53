/*
 * Runs the main window's cartridge and fluidics jobs in a fixed order and checks the command lines
 * recorded in Instrument.heard and the dialogs shown. Instrument and the program are started once
 * for the class and stopped after it. The tests depend on that order: the cartridge read in test 2
 * stays configured, and the prime started in test 8 is cancelled by test 9. Most checks first take
 * a mark, from = heard.size(), and search only lines heard after it, so commands left by earlier
 * tests cannot satisfy them. The last test drives two TimedButtonFX instances directly to check
 * that their timing is independent.
 */
package instrument;

import static gui.RunningProgram.cancel;
import static gui.RunningProgram.choose;
import static gui.RunningProgram.click;
import static gui.RunningProgram.find;
import static gui.RunningProgram.press;
import static gui.RunningProgram.showing;
import static gui.RunningProgram.window;
import static instrument.Instrument.heard;
import static instrument.Instrument.heardSince;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import enums.CartridgeType;

import gui.NanoGUI;
import gui.RunningProgram;

import gui_controller.FluidicsMonitorDialogController;
import gui_controller.TimedButtonFX;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import model.TimedRunnable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Connecting, new cartridge, prime, flush and backflush, the sheath pump, the fluidics monitor
 * and the pinch valve from the main window, with the program connected to the sorter stand-in
 * whose RFID tag holds a COC bulk cartridge (type 04, version 00).
 */
@TestMethodOrder(OrderAnnotation.class)
class CartridgeAndFluidicsTest
{
	/**
	 * Given to Instrument as the tag contents; test 2 expects the cartridge ID 24123456, the UDI's
	 * last eight characters.
	 */
	static final String UDI = "04000000000001924123456";

	@BeforeAll
	static void start() throws Exception
	{
		Instrument.startWithProgram("--cartridge", UDI);
	}

	@AfterAll
	static void stop() throws Exception
	{
		Instrument.stop();
	}

	@Test
	@Order(1)
	void connectsAtStartAndTheConnectButtonSeesTheLink() throws Exception
	{
		NanoGUI gui = NanoGUI.returnGUI();
		assertTrue(gui.getHardwareConnectionController().isSorterConnected());
		// lasers off and both pumps stopped on connect
		assertNotNull(heardSince(0, l -> l.startsWith("laser 2 off"), 10_000), heard::toString);
		// Searching from 0 accepts these commands at any point since start; each search waits up
		// to 10_000, and a null result fails the assertion.
		assertNotNull(heardSince(0, l -> l.startsWith("pump 0 steps 0.0 stop"), 10_000));
		assertNotNull(heardSince(0, l -> l.startsWith("pump 1 steps 0.0 stop"), 10_000));

		// Connecting while already linked only brings up a notice, which is answered with OK.
		click("Connect");
		press(showing("Wolf Already Connected."), "OK", 10_000);
	}

	@Test
	@Order(2)
	void newCartridgeIsReadFromTheTagAndConfigured() throws Exception
	{
		click("New Cartridge");
		press(showing("Ensure there is no cartridge"), "OK", 10_000);
		press(showing("Insert Cartridge Now"), "OK", 10_000);
		press(showing("Serial number scanned: 24123456."), "Continue", 10_000);
		press(showing("What type of cartridge is used?"), "Bulk Sorting", 10_000);

		NanoGUI gui = NanoGUI.returnGUI();
		// The type is set some time after the last dialog closes, so it is polled up to 50 times
		// at 100 ms, about 5 seconds, before the final assertion.
		for (int i = 0; i < 50 && gui.getModel().getCartridgeTrackingInformationModel().getType() != CartridgeType.SORTING; i++) {
			Thread.sleep(100);
		}
		assertEquals(CartridgeType.SORTING, gui.getModel().getCartridgeTrackingInformationModel().getType());
		// year (UDI digits 15-16) and the last six digits
		assertEquals("24123456", gui.getModel().getCartridgeTrackingInformationModel().getCartridgeID());
	}

	@Test
	@Order(3)
	void sheathPumpGoesOnAndOff() throws Exception
	{
		// Taking the mark here keeps the stop commands heard at connect from matching the Sheath
		// OFF check below.
		int from = heard.size();
		click("Sheath ON");
		// 160 uL/min at the configuration's 12.334 steps/uL
		assertNotNull(heardSince(from, l -> l.startsWith("pump 0 steps 1973.44 run"), 10_000));
		from = heard.size();
		click("Sheath OFF");
		assertNotNull(heardSince(from, l -> l.startsWith("pump 0 steps 0.0 stop"), 10_000));
	}

	@Test
	@Order(4)
	void pinchValveOpensAndCloses() throws Exception
	{
		int from = heard.size();
		// Both checks search from the same mark; the second still proves the close, because it
		// looks for a different line, "gpio 1 off".
		choose("Open Pinch Valve");
		press(showing("Pinch Valve Override"), "OK", 10_000);
		assertNotNull(heardSince(from, l -> l.equals("gpio 1 on"), 10_000));
		choose("Close Pinch Valve");
		press(showing("Pinch Valve Override"), "OK", 10_000);
		assertNotNull(heardSince(from, l -> l.equals("gpio 1 off"), 10_000));
	}

	@Test
	@Order(5)
	void fluidicsMonitorFollowsTheSheathPump() throws Exception
	{
		choose("Fluidics Monitor");
		javafx.stage.Window monitor = window(showing("Fluidics Monitor"), 10_000);
		FluidicsMonitorDialogController gauges = FluidicsMonitorDialogController.getInstance();
		float before = gauges.getSheathValue();
		click("Sheath ON");
		// Polls for up to 5 seconds for the sheath gauge to drop below its reading from before the
		// pump started.
		for (int i = 0; i < 50 && gauges.getSheathValue() >= before; i++) {
			Thread.sleep(100);
		}
		// 50 mL is 50,000 uL, and 50,000 / 160 = 312.5, which the labels show as "On" followed by
		// "312 minutes"; Sheath OFF afterwards leaves the pump idle for the flush tests.
		assertTrue(gauges.getSheathValue() < before, "the sheath reservoir empties");
		// 50 mL at 160 uL/min
		assertEquals("On 312 minutes", RunningProgram.onFx(() -> ((Label) monitor.getScene().lookup("#sheathPumpStateLabel")).getText()
				+ " " + ((Label) monitor.getScene().lookup("#sheathEtaUntilEmptyLabel")).getText()));
		click("Sheath OFF");
	}

	@Test
	@Order(6)
	void flushRunsBothPumps() throws Exception
	{
		int from = heard.size();
		click("Flush / Backflush");
		// The 3-minute flush should run the sample pump (pump 1) at 296.0 steps and the sheath
		// pump (pump 0) at 1973.4 or more digits, both ending in "run".
		press(showing("Select a flush option:"), "3-minute", 10_000);
		press(showing("Please load priming buffer"), "OK", 10_000);
		assertNotNull(heardSince(from, l -> l.startsWith("pump 1 steps 296.0") && l.endsWith("run"), 10_000));
		assertNotNull(heardSince(from, l -> l.startsWith("pump 0 steps 1973.4") && l.endsWith("run"), 10_000));
		// The flush is still running and is cancelled so the next test can start its own.
		cancel("Flush / Backflush");
	}

	@Test
	@Order(7)
	void backflushRunsTheSamplePumpBackwards() throws Exception
	{
		int from = heard.size();
		click("Flush / Backflush");
		// the first of the two "1-minute" buttons, under "Backflush"
		press(showing("Select a flush option:"), "1-minute", 10_000);
		press(showing("This will run the sample pump backwards"), "OK", 10_000);
		// Only the backwards run ends in "run cw"; on failure the message lists every line heard.
		assertNotNull(heardSince(from, l -> l.startsWith("pump 1 steps") && l.endsWith("run cw"), 10_000), heard::toString);
		cancel("Flush / Backflush");
	}

	@Test
	@Order(8)
	void primeStartsTheFirstProtocolPhase() throws Exception
	{
		int from = heard.size();
		click("Prime");
		press(showing("Make sure a tube containing PBS"), "OK", 10_000);
		// phase 1: sheath 160 uL/min, sample stopped
		assertNotNull(heardSince(from, l -> l.startsWith("pump 0 steps 1973.44 run"), 10_000));
		// find returns the first button whose text starts with "Sheath"; once prime has started
		// the pump, it must read "Sheath OFF".
		assertEquals("Sheath OFF", RunningProgram.onFx(() -> find(RunningProgram.stage().getScene().getRoot(),
				javafx.scene.control.Button.class, b -> b.getText().startsWith("Sheath")).getText()));
	}

	@Test
	@Order(9)
	void backflushBarCountsOnWhereTheDecimalSeparatorIsAComma() throws Exception
	{
		// The prime started by the previous test is still running and is cancelled first.
		cancel("Prime");
		Locale locale = Locale.getDefault();
		// Under the German locale, formatted decimals use a comma, but the expected bar text has
		// only digits and spaces and needs at least 1 elapsed second. The default locale is
		// restored in finally so later tests and classes keep the original one.
		Locale.setDefault(Locale.GERMANY);
		try
		{
			click("Flush / Backflush");
			press(showing("Select a flush option:"), "1-minute", 10_000);
			press(showing("This will run the sample pump backwards"), "OK", 10_000);
			// the bar's text, "0/60 s  0 %" at the start, counts the seconds
			RunningProgram.assertTrueWithin(() -> find(RunningProgram.stage().getScene().getRoot(), TextField.class,
					t -> t.getText() != null && t.getText().matches("[1-9]\\d*/60 s  \\d+ %")) != null, "the bar counts on");
			cancel("Flush / Backflush");
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}

	@Test
	@Order(10)
	void twoTimedButtonsRunningAtOnceEachKeepTheirOwnTime() throws Exception
	{
		long begin = System.nanoTime();
		// A CopyOnWriteArrayList lets the step callbacks add entries while this thread polls and
		// reads the list.
		List<Long> secondStepAt = new CopyOnWriteArrayList<>();
		// Both buttons get the same steps: a 2-second one, then a 1-second one that records the
		// time elapsed since begin.
		List<TimedRunnable> steps = List.of(new TimedRunnable(() -> {}, 2), new TimedRunnable(() -> secondStepAt.add(System.nanoTime() - begin), 1));
		RunningProgram.onFx(() -> {
			new TimedButtonFX(null, "One", () -> {}, steps, false).start();
			new TimedButtonFX(null, "Two", () -> {}, steps, false).start();
			return null;
		});
		RunningProgram.assertTrueWithin(() -> secondStepAt.size() == 2, "both buttons reach their second step");
		// The first recorded second step must come at least 1.9 s (1_900_000_000 ns) after begin;
		// shared timing between the two buttons would let it fire early.
		assertTrue(secondStepAt.get(0) >= 1_900_000_000L, "second step after " + secondStepAt.get(0) / 1_000_000 + " ms, not 2 s");
	}
}
