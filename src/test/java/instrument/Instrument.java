package instrument;

import gui.RunningProgram;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Window;

/**
 * The sorter stand-in (stubs/SorterStandIn.java) as a process on loopback for the program that
 * RunningProgram starts, what it reports on stdout, and the main window's buttons, menu items and
 * dialogs as a user reaches them.
 */
final class Instrument
{
	static Process standIn;
	static final List<String> heard = new CopyOnWriteArrayList<>();
	private static Writer control;

	private Instrument()
	{
	}

	/** Starts the stand-in, then the program, which discovers and connects to it. */
	static void startWithProgram(String... options) throws Exception
	{
		startStandIn(options);
		// the chip-alignment homing question that follows the connect
		answerLater("Motors will home", "OK");
		answerLater("Motors Are Homing", "Abort");
		RunningProgram.start();
	}

	/** Starts the stand-in on free loopback ports and waits until it listens. */
	static void startStandIn(String... options) throws Exception
	{
		int tcpPort;
		int cs1Port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				DatagramSocket d = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			tcpPort = s.getLocalPort();
			cs1Port = d.getLocalPort();
		}
		List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
				"stubs/SorterStandIn.java", "--tcp-port", "" + tcpPort, "--cs1-port", "" + cs1Port));
		command.addAll(List.of(options));
		standIn = new ProcessBuilder(command).redirectErrorStream(true).start();
		control = new OutputStreamWriter(standIn.getOutputStream());
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(standIn.getInputStream()))) {
				for (String line; (line = in.readLine()) != null; ) {
					heard.add(line);
				}
			} catch (IOException ended) {
				// the stand-in stopped
			}
		});
		reader.setDaemon(true);
		reader.start();
		for (int i = 0; i < 300 && !listening(tcpPort); i++) {
			Thread.sleep(100);
		}
	}

	static void stop() throws Exception
	{
		if (standIn != null) {
			standIn.destroy();
			standIn.waitFor();
		}
	}

	private static boolean listening(int port)
	{
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (IOException notYet) {
			return false;
		}
	}

	/** A line typed on the stand-in's stdin (its options, applied at once). */
	static void tell(String line) throws IOException
	{
		control.write(line + "\n");
		control.flush();
	}

	/** Waits for a stand-in line from index `from` on that passes the test; null after the time. */
	static String heardSince(int from, Predicate<String> test, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		do {
			for (int i = from; i < heard.size(); i++) {
				if (test.test(heard.get(i))) {
					return heard.get(i);
				}
			}
			Thread.sleep(100);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** Clicks the main window's button with this text; returns at once, as dialogs may follow. */
	static void click(String text) throws Exception
	{
		Button button = RunningProgram.onFx(() -> find(RunningProgram.stage().getScene().getRoot(), Button.class,
				b -> b.isVisible() && (b.getText() != null && text.equals(b.getText().trim()) || b.getGraphic() != null
						&& find(b.getGraphic(), Labeled.class, l -> text.equals(l.getText())) != null)));
		Platform.runLater(button::fire);
	}

	/** Presses the stop button inside the running timed button (prime, flush) with this text. */
	static void cancel(String text) throws Exception
	{
		Button stop = RunningProgram.onFx(() -> {
			Button timed = find(RunningProgram.stage().getScene().getRoot(), Button.class,
					b -> b.getText() != null && text.equals(b.getText().trim()) && b.getGraphic() != null);
			return find(timed.getGraphic(), Button.class, b -> true);
		});
		Platform.runLater(stop::fire);
		answer("STOP " + text, "OK", 10_000);
	}

	/** Chooses the menu item with this text from the main window's menu bar. */
	static void choose(String text) throws Exception
	{
		MenuItem item = RunningProgram.onFx(() -> {
			MenuBar bar = find(RunningProgram.stage().getScene().getRoot(), MenuBar.class, m -> true);
			return items(bar.getMenus(), text);
		});
		Platform.runLater(item::fire);
	}

	private static MenuItem items(List<? extends MenuItem> list, String text)
	{
		for (MenuItem item : list) {
			if (text.equals(item.getText())) {
				return item;
			}
			if (item instanceof Menu) {
				MenuItem inner = items(((Menu) item).getItems(), text);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	static <T> T find(Node node, Class<T> type, Predicate<T> test)
	{
		if (type.isInstance(node) && test.test(type.cast(node))) {
			return type.cast(node);
		}
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
				T found = find(child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		if (node instanceof DialogPane && ((DialogPane) node).getContent() != null) {
			return find(((DialogPane) node).getContent(), type, test);
		}
		return null;
	}

	/** All text a window shows. */
	static String textOf(Window window)
	{
		StringBuilder all = new StringBuilder();
		if (window.getScene() == null) {
			return "";
		}
		Node root = window.getScene().getRoot();
		if (root instanceof DialogPane) {
			DialogPane pane = (DialogPane) root;
			all.append(pane.getHeaderText()).append(' ').append(pane.getContentText()).append(' ');
		}
		find(root, Node.class, n -> {
			if (n instanceof Labeled) {
				all.append(((Labeled) n).getText()).append(' ');
			} else if (n instanceof Text) {
				all.append(((Text) n).getText()).append(' ');
			}
			return false;
		});
		if (window instanceof javafx.stage.Stage) {
			all.append(((javafx.stage.Stage) window).getTitle());
		}
		return all.toString();
	}

	/** The window (not the main one) showing this text, within the time; null if none. */
	static Window window(String text, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		do {
			Window found = RunningProgram.onFx(() -> {
				for (Window w : Window.getWindows().toArray(new Window[0])) {
					if (w.isShowing() && w != RunningProgram.stage() && textOf(w).contains(text)) {
						return w;
					}
				}
				return null;
			});
			if (found != null) {
				return found;
			}
			Thread.sleep(200);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** Presses the button of the window that shows the text; false if no such window came. */
	static boolean answer(String text, String buttonText, long ms) throws Exception
	{
		Window w = window(text, ms);
		if (w == null) {
			System.err.println("no window shows \"" + text + "\"; open: " + RunningProgram.onFx(() -> {
				StringBuilder all = new StringBuilder();
				for (Window o : Window.getWindows().toArray(new Window[0])) {
					all.append(o == RunningProgram.stage() ? "[main] " : "[" + textOf(o) + "] ");
				}
				return all.toString();
			}));
			return false;
		}
		Button button = RunningProgram.onFx(() -> find(w.getScene().getRoot(), Button.class, b -> buttonText.equals(b.getText())));
		if (button == null) {
			return false;
		}
		Platform.runLater(button::fire);
		Thread.sleep(300);
		return true;
	}

	/** Types into the text field of the window that shows the text, then presses OK. */
	static boolean type(String text, String value, long ms) throws Exception
	{
		Window w = window(text, ms);
		if (w == null) {
			return false;
		}
		RunningProgram.onFx(() -> {
			find(w.getScene().getRoot(), TextField.class, f -> true).setText(value);
			return null;
		});
		return answer(text, "OK", 1000);
	}

	/** Presses the button whenever a window with the text shows, from now on. */
	static void answerLater(String text, String buttonText)
	{
		Thread t = new Thread(() -> {
			while (true) {
				try {
					answer(text, buttonText, 60_000);
				} catch (Exception notYet) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException stopped) {
						return;
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
