package gui;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import enums.FileLoadOutcome;
import file.FCSFileLoadResult;
import file.FCSFileLoader;
import file.FCSFileManager;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import model.data.IFCSFacade;
import org.junit.jupiter.api.Assertions;

/**
 * The main program, started once per test JVM the way WolfLauncher.start builds it (no flags),
 * with sorter discovery pointed at loopback. Tests that need no sorter find no answer there, and
 * the "not connected" notice that follows is answered with its OK button. Each start begins from
 * a fresh user preferences folder (unless the test chose one) and no crash-recovery record, so
 * what earlier test classes left there does not carry over. Also what the tests share to reach its
 * windows, menus and buttons as a user does, and to load FCS files into it.
 */
public final class RunningProgram
{
	private static Stage stage;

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
		pressEachTime(saying("Software is not connected"), "OK");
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

	/** Starts the action on the FX thread without waiting: it may block in a modal dialog. */
	public static CompletableFuture<Void> later(Runnable action)
	{
		return CompletableFuture.runAsync(action, Platform::runLater);
	}

	/** Waits (up to 10 s) until the condition, checked on the FX thread, holds: filters update in the background. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			if (onFx(condition))
			{
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	public static void assertTrueWithin(Callable<Boolean> condition, String what) throws Exception
	{
		Assertions.assertTrue(waitFor(condition), what);
	}

	/** The first node of the type under the node (a dialog's content too) that passes the test; null if none. */
	public static <T> T find(Node node, Class<T> type, Predicate<T> test)
	{
		if (type.isInstance(node) && test.test(type.cast(node)))
		{
			return type.cast(node);
		}
		if (node instanceof Parent)
		{
			for (Node child : ((Parent) node).getChildrenUnmodifiable())
			{
				T found = find(child, type, test);
				if (found != null)
				{
					return found;
				}
			}
		}
		if (node instanceof DialogPane && ((DialogPane) node).getContent() != null)
		{
			return find(((DialogPane) node).getContent(), type, test);
		}
		return null;
	}

	/** The button with this text under the node; null if none. */
	public static ButtonBase button(Node node, String text)
	{
		return find(node, ButtonBase.class, b -> text.equals(b.getText()));
	}

	/** All text a window shows. */
	public static String textOf(Window window)
	{
		StringBuilder all = new StringBuilder();
		if (window.getScene() == null)
		{
			return "";
		}
		Node root = window.getScene().getRoot();
		if (root instanceof DialogPane)
		{
			DialogPane pane = (DialogPane) root;
			all.append(pane.getHeaderText()).append(' ').append(pane.getContentText()).append(' ');
		}
		find(root, Node.class, n -> {
			if (n instanceof Labeled)
			{
				all.append(((Labeled) n).getText()).append(' ');
			}
			else if (n instanceof Text)
			{
				all.append(((Text) n).getText()).append(' ');
			}
			return false;
		});
		if (window instanceof Stage)
		{
			all.append(((Stage) window).getTitle());
		}
		return all.toString();
	}

	/** A window (not the main one) showing this text anywhere. */
	public static Predicate<Window> showing(String text)
	{
		return w -> w != stage && textOf(w).contains(text);
	}

	/** A dialog whose content text contains this text. */
	public static Predicate<Window> saying(String text)
	{
		return w -> w.getScene().getRoot() instanceof DialogPane
				&& String.valueOf(((DialogPane) w.getScene().getRoot()).getContentText()).contains(text);
	}

	/** A stage with this title. */
	public static Predicate<Window> titled(String title)
	{
		return w -> w instanceof Stage && title.equals(((Stage) w).getTitle());
	}

	/** The first shown window that passes the test (run on the FX thread) within the time. */
	public static Window window(Predicate<Window> which, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		do
		{
			Window found = onFx(() -> Window.getWindows().stream()
					.filter(w -> w.isShowing() && w.getScene() != null && which.test(w)).findFirst().orElse(null));
			if (found != null)
			{
				return found;
			}
			Thread.sleep(100);
		}
		while (System.currentTimeMillis() < end);
		throw new AssertionError("no such window; open: " + onFx(() -> Window.getWindows().stream()
				.map(o -> o == stage ? "[main]" : "[" + textOf(o) + "]").collect(Collectors.joining(" "))));
	}

	/**
	 * Types the input (unless null) into the first text field of the window, within the time, that
	 * passes the test, and presses its button with this text; returns once the press is handled
	 * (or waits in a dialog of its own).
	 */
	public static void answer(Predicate<Window> which, String input, String buttonText, long ms) throws Exception
	{
		Window w = window(which, ms);
		ButtonBase button = onFx(() -> {
			if (input != null)
			{
				find(w.getScene().getRoot(), TextField.class, f -> true).setText(input);
			}
			return button(w.getScene().getRoot(), buttonText);
		});
		Assertions.assertNotNull(button, buttonText);
		later(button::fire);
		onFx(() -> null);
	}

	public static void press(Predicate<Window> which, String buttonText, long ms) throws Exception
	{
		answer(which, null, buttonText, ms);
	}

	/** Presses the button once, from a thread of its own, when a window passing the test shows within the time; tells whether it did. */
	public static AtomicBoolean pressLater(Predicate<Window> which, String buttonText, long ms)
	{
		AtomicBoolean pressed = new AtomicBoolean();
		daemon(() -> {
			press(which, buttonText, ms);
			pressed.set(true);
			return null;
		});
		return pressed;
	}

	/** Presses the button whenever a window passing the test shows, from now on. */
	public static void pressEachTime(Predicate<Window> which, String buttonText)
	{
		daemon(() -> {
			while (true)
			{
				try
				{
					press(which, buttonText, 60_000);
				}
				catch (Exception | AssertionError notYet)
				{
					Thread.sleep(300);
				}
			}
		});
	}

	private static void daemon(Callable<?> work)
	{
		Thread t = new Thread(() -> {
			try
			{
				work.call();
			}
			catch (Throwable stopped)
			{
				// not pressed
			}
		}, "test button presser");
		t.setDaemon(true);
		t.start();
	}

	/** The main window's menu (or menu item, a custom one by its label) with this text. */
	public static MenuItem menuItem(String text)
	{
		MenuBar bar = find(stage.getScene().getRoot(), MenuBar.class, m -> true);
		for (Menu menu : bar.getMenus())
		{
			for (MenuItem item : menu.getItems())
			{
				String label = item instanceof CustomMenuItem && ((CustomMenuItem) item).getContent() instanceof Label
						? ((Label) ((CustomMenuItem) item).getContent()).getText() : item.getText();
				if (text.equals(label))
				{
					return item;
				}
			}
			if (text.equals(menu.getText()))
			{
				return menu;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/** Chooses the main window's menu item with this text, without waiting. */
	public static CompletableFuture<Void> choose(String text)
	{
		return later(() -> menuItem(text).fire());
	}

	/** Clicks the main window's button with this text; returns at once, as dialogs may follow. */
	public static void click(String text) throws Exception
	{
		ButtonBase button = onFx(() -> find(stage.getScene().getRoot(), Button.class,
				b -> b.isVisible() && (b.getText() != null && text.equals(b.getText().trim()) || b.getGraphic() != null
						&& find(b.getGraphic(), Labeled.class, l -> text.equals(l.getText())) != null)));
		Platform.runLater(button::fire);
	}

	/** Presses the stop button inside the running timed button (prime, flush) with this text. */
	public static void cancel(String text) throws Exception
	{
		Button stop = onFx(() -> {
			Button timed = find(stage.getScene().getRoot(), Button.class,
					b -> b.getText() != null && text.equals(b.getText().trim()) && b.getGraphic() != null);
			return find(timed.getGraphic(), Button.class, b -> true);
		});
		Platform.runLater(stop::fire);
		press(showing("STOP " + text), "OK", 10_000);
	}

	/**
	 * Loads the files as the File menu's "load FCS files" does once they are chosen (FCSFileManager,
	 * duplicate names, file tree, default plot).
	 */
	public static void load(File... files) throws Exception
	{
		NanoGUI gui = NanoGUI.returnGUI();
		onFx(() -> {
			FCSFileManager manager = new FCSFileManager(new FCSFileLoader(gui.getHardwareConnectionController().getRunDataHousing()));
			for (int i = 0; i < files.length; i++)
			{
				FCSFileLoadResult result = manager.validateFCS(files[i], NanoGUI.getFCSFiles());
				if (result.getOutcome() != FileLoadOutcome.Success)
				{
					throw new IllegalStateException(files[i] + ": " + result.getOutcome());
				}
				IFCSFacade facade = result.getFCSFacade();
				gui.duplicateNameUpdate(facade);
				facade.getNanoFCS().setLoadedFile(true);
				gui.getFilePaneFX().getFilePane().addFCS(facade, i == files.length - 1);
				gui.createDefaultPlot();
			}
			gui.updateSelector();
			data.structure.MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
			gui.getGalleryUsed().completeUpdate();
			return null;
		});
	}
}
