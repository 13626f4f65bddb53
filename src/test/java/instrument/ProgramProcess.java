package instrument;

import gui.RunningProgram;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javafx.application.Platform;
import javafx.stage.WindowEvent;

/**
 * The program in a JVM of its own, for the jobs that end the JVM (exit, firmware too old): started
 * as RunningProgram starts it, it presses the button named after each dialog text given as
 * arguments ("text" "button" ...), and on the line "close" on its stdin asks the main window to
 * close, as the window's close box does.
 */
public final class ProgramProcess
{
	private ProgramProcess()
	{
	}

	public static void main(String[] args) throws Exception
	{
		for (int i = 0; i + 1 < args.length; i += 2) {
			RunningProgram.pressEachTime(RunningProgram.showing(args[i]), args[i + 1]);
		}
		RunningProgram.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			if ("close".equals(line)) {
				Platform.runLater(() -> RunningProgram.stage().fireEvent(
						new WindowEvent(RunningProgram.stage(), WindowEvent.WINDOW_CLOSE_REQUEST)));
			}
		}
	}
}
