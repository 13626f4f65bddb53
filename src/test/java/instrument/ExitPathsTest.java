package instrument;

import static instrument.Instrument.heard;
import static instrument.Instrument.heardSince;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The two ways the program ends its own JVM with the sorter stand-in connected: firmware too old
 * (a notice, then exit -1) and the exit job (confirm, pumps stopped, lasers off, link closed,
 * exit 0). The program runs as its own process (ProgramProcess); the test sees its exit code and
 * what reached the stand-in.
 */
@TestMethodOrder(OrderAnnotation.class)
class ExitPathsTest
{
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception
	{
		Instrument.startStandIn("--firmware", "2.16.0");
	}

	@AfterAll
	static void stop() throws Exception
	{
		Instrument.stop();
	}

	/** The program in a JVM of its own, answering the dialogs named: text, button, ... */
	static Process program(String... answers) throws Exception
	{
		List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
				"--add-exports", "javafx.graphics/com.sun.javafx.application=ALL-UNNAMED", "-Djava.awt.headless=false",
				"-Dwolf.broadcast.address=127.0.0.1", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"instrument.ProgramProcess"));
		command.addAll(List.of(answers));
		File log = dir.resolve("program" + System.nanoTime() + ".log").toFile();
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
	}

	@Test
	@Order(1)
	void firmwareTooOldEndsTheProgram() throws Exception
	{
		// a crash would wait on its own unanswered dialog: only the firmware notice ends the program
		Process program = program("Invalid Firmware Version please update", "OK", "Motors will home", "OK",
				"Motors Are Homing", "Abort");
		try {
			assertTrue(program.waitFor(60, TimeUnit.SECONDS), "the program did not end");
		} finally {
			program.destroy();
			program.waitFor();
		}
		assertEquals(255, program.exitValue());
		assertNotNull(heardSince(0, l -> l.startsWith("connected:"), 0));
		assertNull(heardSince(0, l -> l.startsWith("pump "), 0), "pumps are not set up on old firmware");
	}

	@Test
	@Order(2)
	void exitAsksThenStopsPumpsSwitchesLasersOffAndClosesTheLink() throws Exception
	{
		Instrument.tell("--firmware 3.2.40");
		int from = heard.size();
		Process program = program("Motors will home", "OK", "Motors Are Homing", "Abort",
				"Are you sure? Unsaved data will be lost!", "OK", "Turn WOLF device off.", "OK");
		try {
			assertNotNull(heardSince(from, l -> l.startsWith("pump 1 steps 0.0 stop"), 60_000), heard::toString);
			Thread.sleep(3000);
			int close = heard.size();
			program.getOutputStream().write("close\n".getBytes(StandardCharsets.US_ASCII));
			program.getOutputStream().flush();
			assertTrue(program.waitFor(60, TimeUnit.SECONDS), "the program did not end");
			assertEquals(0, program.exitValue());
			assertNotNull(heardSince(close, l -> l.startsWith("pump 0 steps 0.0 stop"), 5000), heard::toString);
			assertNotNull(heardSince(close, l -> l.startsWith("pump 1 steps 0.0 stop"), 0));
			assertNotNull(heardSince(close, l -> l.startsWith("laser 2 off"), 0));
			assertNotNull(heardSince(close, l -> l.startsWith("link closed"), 5000));
		} finally {
			program.destroy();
			program.waitFor();
		}
	}
}
