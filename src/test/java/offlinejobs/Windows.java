package offlinejobs;

import static gui.RunningProgram.onFx;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Finds the windows a job opens (by stage title or dialog text) and presses their buttons. */
final class Windows
{
	private Windows()
	{
	}

	/** Starts the action on the FX thread without waiting: it may block in a modal dialog. */
	static CompletableFuture<Void> start(Runnable action)
	{
		CompletableFuture<Void> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			try
			{
				action.run();
				done.complete(null);
			}
			catch (Throwable t)
			{
				done.completeExceptionally(t);
			}
		});
		return done;
	}

	/** Waits for a shown window whose title equals, or whose dialog text contains, the text. */
	static Window await(String text) throws Exception
	{
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
		while (System.nanoTime() < end)
		{
			Optional<Window> found = onFx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && matches(w, text)).findFirst());
			if (found.isPresent())
			{
				return found.get();
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window showing " + text);
	}

	/** Waits for the window and fires its button with the given label. */
	static void press(String windowText, String button) throws Exception
	{
		Window window = await(windowText);
		onFx(() -> {
			for (Node node : window.getScene().getRoot().lookupAll("*"))
			{
				if (node instanceof ButtonBase && button.equals(((ButtonBase) node).getText()))
				{
					((ButtonBase) node).fire();
					return null;
				}
			}
			throw new AssertionError("no button " + button + " in " + windowText);
		});
	}

	/** The main window's menu item with this text (menus are not nodes: walk the menu bar). */
	static javafx.scene.control.MenuItem menuItem(String text)
	{
		javafx.scene.control.MenuBar bar = (javafx.scene.control.MenuBar) gui.RunningProgram.stage().getScene().getRoot().lookup(".menu-bar");
		for (javafx.scene.control.Menu menu : bar.getMenus())
		{
			for (javafx.scene.control.MenuItem item : menu.getItems())
			{
				if (text.equals(item.getText()))
				{
					return item;
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	private static boolean matches(Window w, String text)
	{
		if (w instanceof Stage && text.equals(((Stage) w).getTitle()))
		{
			return true;
		}
		return w.getScene() != null && w.getScene().getRoot() instanceof DialogPane
				&& String.valueOf(((DialogPane) w.getScene().getRoot()).getContentText()).contains(text);
	}
}
