/*
 * Acts as the last-resort handler for threads without their own. It logs the thread name and stack
 * trace, then asks the user for a directory. If an existing directory is chosen, it records that
 * as the recent path, exports the loaded FCS files there with a duplicate check, and saves the
 * current gating template under a timestamped name. It then purges the temp directory and ends the
 * process with -1, whether or not anything was saved.
 */
package gui;

import dialogs.DialogsFacade;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import system.DateTimeWrapper;
import system.SystemWrapper;

import utilities.TemplateReaderWriter;
import utilities.UtilityMethods;

public class WolfViewerUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private static final Logger log = LogManager.getLogger(WolfViewerUncaughtExceptionHandler.class);
	/**
	 * Passed in so the timestamp source can be replaced.
	 */
	private DateTimeWrapper dateTimeWrapper;

	public WolfViewerUncaughtExceptionHandler(DateTimeWrapper dateTimeWrapper)
	{
		this.dateTimeWrapper = dateTimeWrapper;
	}

	@Override
	public void uncaughtException(Thread t, Throwable throwable)
	{						
		log.error("Hit the Uncaught Exception Handler");
		log.error("Thread Name: " + t.getName());
		
		UtilityMethods.printStackTrace(throwable);
		
		// ask user for best place to save files found on wolf
		File edir = DialogsFacade.getInstance().getCrashLogFile("Application has crashed, Please Save your FCS files.");
		FileSystemHelper fileSystemHelper = FileSystemHelper.getInstance();
		
		// A choice that is null, missing or not a directory skips all saving.
		if (edir != null && edir.exists() && edir.isDirectory())
		{
			DialogsFacade.getInstance().setRecentFilePath(edir);
			
			fileSystemHelper.exportFCStoDirWithDuplicateCheck(edir, NanoGUIGetter.getInstance().getNanoGUI().getFilePaneFX().getFilePane().getListFCS());
				
			// The pattern yields 14 digits from year to second, so crashes in different seconds
			// produce different template names.
			String nowTimestamp = dateTimeWrapper.getNowTimestamp("yyyyMMddHHmmss");
			
			TemplateReaderWriter.getInstance().saveTemplate(new File(edir.getAbsolutePath(), "Recovery_Template_" + nowTimestamp + ".gates"), NanoGUIGetter.getInstance().getNanoGUI());
		}	
	
		// Runs even when nothing was saved.
		fileSystemHelper.purgeDirectory(new File("temp"));

		SystemWrapper.getInstance().exit(-1);
	}	
}
