package gui;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The main program, started once per test JVM the way WolfLauncher.start builds it (no flags),
 * with sorter discovery pointed at loopback. Tests that need no sorter find no answer there, and
 * the "not connected" notice that follows is answered with its OK button. Each start begins from
 * a fresh user preferences folder (unless the test chose one) and no crash-recovery record, so
 * what earlier test classes left there does not carry over.
 */
public final class RunningProgram
{
	private static Stage stage;
	private static ScheduledExecutorService noticeAnswerer;

	private RunningProgram()
	{
	}

	public static synchronized NanoGUI start() throws Exception
	{
		if (stage != null)
		{
			return NanoGUI.returnGUI();
		}
		System.setProperty("wolf.broadcast.address", System.getProperty("wolf.broadcast.address", "127.0.0.1"));
		if (System.getProperty("java.util.prefs.userRoot") == null)
		{
			System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("wolf-prefs").toString());
		}
		Files.deleteIfExists(Paths.get("Recovery Files", "CrashRecoveryCartridgeInfo"));
		startToolkit();
		answerNotices("Software is not connected");
		if (WolfLauncher.results == null)
		{
			// launch flags as WolfLauncher.main sets them: none unless a test set them first
			WolfLauncher.results = new boolean[4];
		}
		CompletableFuture<Stage> shown = new CompletableFuture<>();
		Platform.runLater(() -> {
			try
			{
				Stage primary = new Stage();
				new WolfLauncher().start(primary);
				shown.complete(primary);
			}
			catch (Throwable t)
			{
				shown.completeExceptionally(t);
			}
		});
		stage = shown.get(120, TimeUnit.SECONDS);
		return NanoGUI.returnGUI();
	}

	public static Stage stage()
	{
		return stage;
	}

	/** Starts the JavaFX toolkit unless a test already did; it stays up when windows close. */
	public static void startToolkit()
	{
		try
		{
			Platform.startup(() -> { });
		}
		catch (IllegalStateException alreadyStarted)
		{
			// started before
		}
		Platform.setImplicitExit(false);
	}

	/** Runs the call on the JavaFX thread and waits for its result. */
	public static <T> T onFx(Callable<T> call) throws Exception
	{
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try
			{
				result.complete(call.call());
			}
			catch (Throwable t)
			{
				result.completeExceptionally(t);
			}
		});
		return result.get(60, TimeUnit.SECONDS);
	}

	/** Presses OK on every dialog, now and later, whose text contains the given text. */
	public static synchronized void answerNotices(String text)
	{
		if (noticeAnswerer == null)
		{
			noticeAnswerer = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "test notice answerer");
				t.setDaemon(true);
				return t;
			});
		}
		noticeAnswerer.scheduleWithFixedDelay(() -> Platform.runLater(() -> {
			for (Window window : Window.getWindows().toArray(new Window[0]))
			{
				if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane)
				{
					DialogPane pane = (DialogPane) window.getScene().getRoot();
					if (pane.getContentText() != null && pane.getContentText().contains(text)
							&& pane.lookupButton(ButtonType.OK) instanceof Button)
					{
						((Button) pane.lookupButton(ButtonType.OK)).fire();
					}
				}
			}
		}), 200, 300, TimeUnit.MILLISECONDS);
	}
}
