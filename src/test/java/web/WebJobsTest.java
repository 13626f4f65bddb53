/*
 * Drives the whole running program through its windows while two child processes answer its sorter
 * and web traffic, then checks what reaches the web service. The tests run in @Order order and
 * share one program, one web service and one sorter process, all started in start. stop puts back
 * the Ignore Updates setting and ends both processes. Windows are touched only on the FX thread
 * through RunningProgram.onFx, and until and received poll because the program acts
 * asynchronously.
 */
package web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gui.NanoGUI;
import gui.RunningProgram;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Software update, usage telemetry and the clog report from the running main program, connected
 * to stubs/SorterStandIn.java (serial SIM0077) and stubs/WebServiceStandIn.java, both their own
 * processes on loopback.
 */
@TestMethodOrder(OrderAnnotation.class)
class WebJobsTest {

	/**
	 * The update question is found by this exact content text.
	 */
	private static final String QUESTION = "A new version of this program is available. Download it now?";
	private static StandIn web;
	private static Process sorter;
	/**
	 * The Ignore Updates value from before the tests; stop restores it because the tests change
	 * it.
	 */
	private static boolean ignoredBefore;
	private static NanoGUI gui;

	@BeforeAll
	static void start() throws Exception {
		web = new StandIn(StandIn.freePort());
		// With okay, a version check reports a new version, which the first test expects the
		// program to offer at start.
		web.setVersionAnswer("okay");
		// Set before the program starts, so all of its web requests go to this service.
		System.setProperty(WebBaseURL.SETTING, web.url());
		String java = ProcessHandle.current().info().command().orElse("java");
		sorter = new ProcessBuilder(java, "stubs/SorterStandIn.java", "--serial", "SIM0077", "--n1", "false",
				"--cs1-port", "0").redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
		Thread.sleep(3000); // the stand-in compiles itself before it answers discovery
		ignoredBefore = WolfIVersionUpdater.getCheckboxValue();
		// Starting with Ignore Updates off is what the first test relies on when it waits for the
		// question at start.
		WolfIVersionUpdater.setCheckboxValue(false);
		gui = RunningProgram.start();
	}

	@AfterAll
	static void stop() throws Exception {
		WolfIVersionUpdater.setCheckboxValue(ignoredBefore);
		sorter.destroy();
		sorter.waitFor();
		web.close();
	}

	@Test
	@Order(1)
	void versionCheckAtStartOffersTheUpdateAndTheMenuAndIgnoreUpdatesFollowIt() throws Exception {
		until(() -> RunningProgram.onFx(() -> dialog(QUESTION) != null));
		// The version check path carries the sorter's serial, SIM0077.
		assertTrue(requests().toString().contains("\"path\":\"/wolf_gui/SIM0077/latest/"));
		Node updateButton = gui.lookup("#updateAvailableButton");
		assertTrue(updateButton.isVisible());

		// Ticking Ignore and answering No must set the setting and the menu item, and hide the
		// update button.
		answerUpdateQuestion(true);
		assertTrue(WolfIVersionUpdater.getCheckboxValue());
		assertTrue(RunningProgram.onFx(() -> ignoreUpdates().isSelected()));
		assertFalse(updateButton.isVisible());

		// Posted with runLater, so this thread stays free to find and answer the question the item
		// opens.
		Platform.runLater(() -> RunningProgram.menuItem("Update Software").fire()); // asks and waits for the answer
		until(() -> RunningProgram.onFx(() -> dialog(QUESTION) != null));
		answerUpdateQuestion(false);
		assertFalse(WolfIVersionUpdater.getCheckboxValue());
		assertTrue(updateButton.isVisible());

		// The item is selected first, as a click would do, and then its action runs; the setting
		// follows it back to true.
		RunningProgram.onFx(() -> { ignoreUpdates().setSelected(true); ignoreUpdates().fire(); return null; });
		assertTrue(WolfIVersionUpdater.getCheckboxValue());
	}

	@Test
	@Order(2)
	void clogSurveyHandsItsAnswersToTheClogReport() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The report goes to System.out, so output is captured only around the Submit press, and
		// the original stream is put back in finally.
		PrintStream out = System.out;
		RunningProgram.onFx(() -> { RunningProgram.menuItem("Send Clog Report").fire(); return null; });
		until(() -> RunningProgram.onFx(() -> survey() != null));
		RunningProgram.onFx(() -> {
			Stage survey = survey();
			// The combo boxes are taken in lookup order; index 1 is left untouched.
			Object[] combos = survey.getScene().getRoot().lookupAll(".combo-box").toArray();
			((ComboBox<?>) combos[0]).getSelectionModel().select(1);  // when: After prime
			((ComboBox<?>) combos[2]).getSelectionModel().select(3);  // size: 2 channel widths
			((ComboBox<?>) combos[3]).getSelectionModel().select(1);  // cartridge: single cell
			((TextField) survey.getScene().getRoot().lookup(".text-field")).setText("HEK293");
			System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
			try {
				survey.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
						.filter(b -> b.getText().equals("Submit")).findFirst().orElseThrow().fire();
			} finally {
				System.setOut(out);
			}
			return null;
		});
		// The report names each chosen entry by its enum constant; for example, 2 channel widths
		// appears as TWO_CH_WIDTH.
		String report = printed.toString(StandardCharsets.UTF_8);
		assertTrue(report.contains("clog timing AFTER_PRIME"), report);
		assertTrue(report.contains("clog size TWO_CH_WIDTH"), report);
		assertTrue(report.contains("cartridge type SINGLE_CELL"), report);
		assertTrue(report.contains("cell type HEK293"), report);
		assertFalse(RunningProgram.onFx(() -> survey() != null), "the survey closes");
	}

	@Test
	@Order(3)
	void theProgramReportsItsStatusAndALostLinkToTheService() throws Exception {
		// The program's status post arrives under its serial; received waits up to 10 s for it.
		JSONObject status = web.received("/status/SIM0077/");
		assertEquals("IDLE", status.getString("state"));
		assertEquals("true", status.getString("is_gen2"));

		// A line written to the sorter process's input tells it to drop the link.
		sorter.getOutputStream().write("--drop-link-after 0\n".getBytes(StandardCharsets.US_ASCII));
		sorter.getOutputStream().flush();
		// Each communication error dialog that appears is answered with OK.
		RunningProgram.pressEachTime(RunningProgram.saying("A communication error has occurred"), "OK");
		JSONObject error = received("/error/SIM0077/tracking/");
		assertFalse(error.getString("exception_title").isEmpty());
		// The error post's reason must contain its exception title, and that title must not be
		// empty.
		assertTrue(error.getString("reason").contains(error.getString("exception_title")));
	}

	@Test
	@Order(4)
	void aTrackingUploadSkippedWhilePumpsStandLeavesTheNewCartridgeForTheNextOne() throws Exception {
		// The flag is set by hand, as if a new cartridge had just gone in.
		NanoGUI.mNewCartridgeInserted.set(true);
		model.CartridgeTrackingInformationModel tracker = new model.CartridgeTrackingInformationModel("CART-3");
		// received returns the first body under the path, so the assert passes only if this first
		// upload (false) sends nothing and the flag still reaches the second upload (true).
		new WebRequestCartridgeTrackingInfo(NanoGUI.mWolfConfig, tracker, gui.getHardwareConnectionController(), false).execute();
		new WebRequestCartridgeTrackingInfo(NanoGUI.mWolfConfig, tracker, gui.getHardwareConnectionController(), true).execute();
		assertTrue(received("/cartridges/CART-3/tracking/").getBoolean("new_cartridge_inserted"));
	}

	/**
	 * Sets the Ignore checkbox in the dialog's expandable content, presses No, then waits until
	 * the dialog has closed so the next step sees the effects.
	 */
	private static void answerUpdateQuestion(boolean ignore) throws Exception {
		RunningProgram.onFx(() -> {
			DialogPane pane = dialog(QUESTION);
			((CheckBox) pane.getExpandableContent()).setSelected(ignore);
			((Button) pane.lookupButton(ButtonType.NO)).fire();
			return null;
		});
		until(() -> RunningProgram.onFx(() -> dialog(QUESTION) == null));
	}

	private static DialogPane dialog(String content) {
		// Scans a copy of the window list and matches a DialogPane by its exact content text;
		// returns null while no such dialog shows. Call it on the FX thread.
		for (Window w : Window.getWindows().toArray(new Window[0]))
			if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane
					&& content.equals(((DialogPane) w.getScene().getRoot()).getContentText()))
				return (DialogPane) w.getScene().getRoot();
		return null;
	}

	/**
	 * The clog survey window, found by its title, or null once it has closed.
	 */
	private static Stage survey() {
		for (Window w : Window.getWindows().toArray(new Window[0]))
			if (w instanceof Stage && "Report Clog".equals(((Stage) w).getTitle()))
				return (Stage) w;
		return null;
	}

	private static CheckMenuItem ignoreUpdates() {
		return (CheckMenuItem) RunningProgram.menuItem("Ignore Updates");
	}

	/**
	 * Every request the web service has recorded so far, each with its path and body.
	 */
	private static JSONArray requests() throws Exception {
		try (Response r = WebInterface.CLIENT.newCall(new Request.Builder().url(web.url() + "/_received").build()).execute()) {
			return new JSONArray(r.body().string());
		}
	}

	/** The first request under the path, waiting up to 30 s (the link drop reconnects first). */
	private static JSONObject received(String path) throws Exception {
		// 300 polls 100 ms apart.
		for (int i = 0; i < 300; i++) {
			JSONArray all = requests();
			for (int j = 0; j < all.length(); j++)
				if (all.getJSONObject(j).getString("path").equals(path))
					return all.getJSONObject(j).getJSONObject("body");
			Thread.sleep(100);
		}
		throw new AssertionError("nothing arrived at " + path);
	}

	/**
	 * Retries the condition every 100 ms, up to 300 times, then fails.
	 */
	private static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (condition.call())
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("not reached within 30 s");
	}
}
