package gui_controller;

import java.io.File;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import java.util.function.Consumer;

import org.mockito.MockedStatic;
import org.mockito.Mockito;

import dialogs.Dialogs;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import graphing.FCSSetting;
import graphing.ModifiedPointGen2;
import gui.FCSFileSaver;
import gui.NanoGUI;
import gui.RunningProgram;
import model.data.FCSFacade;
import model.data.IFCSFacade;
import model.data.NanoFCS;
import utilities.Constants;

/** What the file and help job tests share: menu items by their text, FCS files, dialog buttons. */
final class MainWindow
{
	private static final ScheduledExecutorService presser = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "test button presser");
		t.setDaemon(true);
		return t;
	});

	private MainWindow()
	{
	}

	static MenuItem menuItem(NanoGUI gui, String text)
	{
		MenuBar bar = (MenuBar) gui.lookup("#topMenuBar");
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
		}
		throw new AssertionError("no menu item " + text);
	}

	static Menu menu(NanoGUI gui, String text)
	{
		return ((MenuBar) gui.lookup("#topMenuBar")).getMenus().stream().filter(m -> text.equals(m.getText()))
				.findFirst().orElseThrow();
	}

	/** A Gen2 488/laser2 facade with the given events, each value drawn around mean. */
	static IFCSFacade facade(String name, int laser2, int events, int mean)
	{
		NanoFCS fcs = new NanoFCS(name, Constants.INDEX_NAMES_GEN2.length, new FCSSetting(),
				NanoGUI.returnGUI().getHardwareConnectionController().getRunDataHousing(), 488, laser2);
		Random random = new Random(events);
		for (int e = 0; e < events; e++)
		{
			int[] ps = new int[Constants.INDEX_NAMES_GEN2.length];
			for (int p = 0; p < ps.length; p++)
			{
				ps[p] = mean + (int) (random.nextGaussian() * mean / 10);
			}
			fcs.addPoint(new ModifiedPointGen2(ps));
		}
		return FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(fcs);
	}

	/** Writes such a facade with the program's own saver. */
	static File fcsFile(File dir, String name, int laser2, int events) throws Exception
	{
		File file = new File(dir, name + ".fcs");
		RunningProgram.onFx(() -> {
			FCSFileSaver.getInstance().save(facade(name, laser2, events, 50000), file);
			return null;
		});
		return file;
	}

	/**
	 * Presses, once, the button with the given text in the first window that shows up within 20 s
	 * and whose content passes the test (dialogs the job opens and waits on); tells whether it did.
	 */
	static AtomicBoolean pressWhenShown(Predicate<Window> which, String buttonText)
	{
		long end = System.currentTimeMillis() + 20000;
		AtomicBoolean pressed = new AtomicBoolean();
		AtomicReference<ScheduledFuture<?>> task = new AtomicReference<>();
		task.set(presser.scheduleWithFixedDelay(() -> {
			if (pressed.get() || System.currentTimeMillis() > end)
			{
				task.get().cancel(false);
				return;
			}
			Platform.runLater(() -> {
				for (Window window : Window.getWindows().toArray(new Window[0]))
				{
					if (!pressed.get() && window.isShowing() && window.getScene() != null && which.test(window))
					{
						Node button = findButton(window.getScene().getRoot(), buttonText);
						if (button != null)
						{
							pressed.set(true);
							((ButtonBase) button).fire();
						}
					}
				}
			});
		}, 300, 300, TimeUnit.MILLISECONDS));
		return pressed;
	}

	/**
	 * Fires the menu item on the JavaFX thread with the file choosers of dialogs.Dialogs answered
	 * by the stubbing (a native chooser can't be driven here); gives back the stand-in to verify.
	 */
	static void fireWithChoosers(MenuItem item, Consumer<MockedStatic<Dialogs>> stubbing) throws Exception
	{
		RunningProgram.onFx(() -> {
			try (MockedStatic<Dialogs> dialogs = Mockito.mockStatic(Dialogs.class))
			{
				stubbing.accept(dialogs);
				item.fire();
			}
			return null;
		});
	}

	/** Waits up to 10 s for the press (dialogs queued with runLater come after the job returns). */
	static boolean pressed(AtomicBoolean pressed) throws InterruptedException
	{
		for (int i = 0; i < 100 && !pressed.get(); i++)
		{
			Thread.sleep(100);
		}
		return pressed.get();
	}

	static Predicate<Window> dialogSaying(String text)
	{
		return w -> w.getScene().getRoot() instanceof DialogPane
				&& String.valueOf(((DialogPane) w.getScene().getRoot()).getContentText()).contains(text);
	}

	static Node findButton(Node node, String text)
	{
		if (node instanceof Button && text.equals(((Button) node).getText()))
		{
			return node;
		}
		if (node instanceof javafx.scene.Parent)
		{
			for (Node child : ((javafx.scene.Parent) node).getChildrenUnmodifiable())
			{
				Node found = findButton(child, text);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
}
