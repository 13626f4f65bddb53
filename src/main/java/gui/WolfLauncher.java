/*
 * Serves as the JavaFX entry point. main scans the command-line arguments for four flag words and
 * stores them in the static results array. launch then creates the Application and calls start on
 * the FX thread. start installs a process-wide crash handler, starts MouseJiggler and checks the
 * Java version, which may end the process. It then builds NanoGUI from the four flags, shows it
 * maximized, and finally calls setupN1ControllerAndMoveMagHeadCloser. Any startup exception is
 * logged, reported to the user, and ends the process with -1.
 */
package gui;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.application.Application;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import system.DateTimeWrapper;
import system.SystemWrapper;

import utilities.UtilityMethods;

public class WolfLauncher extends Application
{
	private static final Logger log = LogManager.getLogger(WolfLauncher.class);
	/**
	 * Static because launch builds a new instance. main fills the array before launch, and start
	 * reads it afterwards. Indexes follow the order of expectedStrings.
	 */
	static boolean[] results;
	private Image icon = new Image(WolfLauncher.class.getResource("/images/Icon.png").toExternalForm());

	@Override
	public void start(Stage primaryStage) throws Exception
	{
		try
		{
			// this sets the default uncaught exception handler so uncaught exceptions
			// in the JavaFX thread are properly handled
			Thread.setDefaultUncaughtExceptionHandler(new WolfViewerUncaughtExceptionHandler(new DateTimeWrapper()));

			log.info("Application Started");

			new MouseJiggler().start();

			checkVersion();
			
			NanoGUI gui = new NanoGUI(results[0], results[1], results[2], results[3], primaryStage);
			Scene scene = new Scene(gui);
			gui.setScene(scene);

			primaryStage.setScene(scene);
			primaryStage.getIcons().add(icon);
			scene.setCursor(Cursor.DEFAULT);
			primaryStage.setMaximized(true);
			primaryStage.toFront();
			primaryStage.show();
			// Called after show, so the window is visible before controller setup runs.
			gui.setupN1ControllerAndMoveMagHeadCloser();
		}
		catch (Exception ex)
		{
			log.error("Application encountered error on initialization.", ex);
			HelperMethods.JFXInformationDialogModalGetResult("The application has encountered an error and will close. Please restart the program. If the problem persists, contact Technical Support.");
			SystemWrapper.getInstance().exit(-1);
		}
	}
	
	private static void checkVersion()
	{
		String version = System.getProperty("java.version");			
		
		// The process ends here whichever button is chosen. Only the first button, "Install" (opt
		// 0), opens the browser before exiting.
		if (version == null || version.equals(""))
        {
			int opt = HelperMethods.JFXTwoOptionSelect("Required Install Java", null, "Cannot find Java in computer. \nPlease install Java version 8u102 or higher.", "Install", "Later");
			
			if (opt == 0)
			{
				Desktop d = Desktop.getDesktop();
				try
				{
					d.browse(new URI("https://www.oracle.com/technetwork/java/javase/downloads/index.html"));
				}
				catch (IOException | URISyntaxException e)
				{
					UtilityMethods.printStackTrace(e);
				}
			}
			
			System.exit(1);
        }

		log.info ("Java version : " + version + "");
		// Handles old-style versions. For "1.8.0_181", version1 is "8", the split gives "0_181",
		// and version2 becomes "181"; since 181 ≥ 102, the check passes. "1.7.0_80" fails because
		// version1 is "7".
		if (version.startsWith("1."))
		{
			String version1 = version.substring(2, 3);
			String version2;
			String[] versionSplit1 = version.split("\\."); 
			if (versionSplit1[2].contains("_"))
			{
				String[] versionSplit2 = versionSplit1[2].split("_");
				version2 = versionSplit2[1];
			}
			else
			{
				version2 = versionSplit1[2];
			}
			
			if (!version1.equals("8") || Integer.parseInt(version2) < 102)
			{
				versionIsLow();
			}
		}
		else
		{
			// Handles new-style versions. For "11.0.2", the text before the first dot is "11",
			// which is at least 9, so the check passes. A value with no dot skips the check
			// entirely.
			int dot = version.indexOf(".");
			if (dot != -1)
			{
				version = version.substring(0, dot);
				if (Integer.parseInt(version) < 9)
				{
					versionIsLow();
				}
			}
		}
	}
	
	private static void versionIsLow()
	{
		int opt = HelperMethods.JFXTwoOptionSelect("Required Update Java", null, "Java version is too low. \nPlease install Java version 8u102 or higher.", "Update", "Later");
		
		if (opt == 0)
		{
			Desktop d = Desktop.getDesktop();
			try
			{
				d.browse(new URI("https://www.oracle.com/technetwork/java/javase/downloads/index.html"));
			}
			catch (IOException | URISyntaxException e)
			{
				UtilityMethods.printStackTrace(e);
			}
		}
		
		// Exits whichever option was chosen.
		System.exit(1);
	}
	
	/**
	 * Mainline for application
	 * @param args
	 */
	public static void main(String[] args)
	{					
		// Matching uses contains, so any argument holding a word sets that flag. For example,
		// "-debug" sets results[0], and a single argument can set more than one flag.
		String[] expectedStrings = {"debug", "dataCapture", "flashVer", "forceGen2Laser2"};
		results = new boolean[expectedStrings.length];
		// check startup arguments for the expected flags
		for (int i = 0; i < args.length; i++)
		{			
			for (int j = 0; j < expectedStrings.length; j++)
			{
				if (args[i].contains(expectedStrings[j]))
				{
					results[j] = true;
				}
			}
		}
		
		launch(args);
	}
}
