package dialogs;

import gui.HelperMethods;

import java.io.File;
import java.util.List;

import javafx.stage.FileChooser;

/**
 * Instance wrapper around the static Dialogs methods, so callers can hold a dialogs object instead
 * of calling statics.
 */
public class DialogsFacade {
	
	/**
	 * Enum to represent the different options that a user could have when selecting at the file name
	 * collision prompt. CONTINUE represents browsing for a new location to save the file as, 
	 * OVERWRITE_ALL represents that the files should overwrite those currently existing and CANCEL
	 * represents that the save fcs files operation should be canceled
	 *
	 */
	public static enum CollisionResolveOption{
		OVERWRITE_ALL, CONTINUE, CANCEL
	}
	
	private static DialogsFacade DIALOGS_FACADE;

	/**
	 * Created on the first call; later calls return the same instance.
	 */
	public static DialogsFacade getInstance() {
		if (DIALOGS_FACADE == null) {
			DIALOGS_FACADE = new DialogsFacade();
		}
		return DIALOGS_FACADE;
	}
	
	/**
	 * Warns that the application has crashed and prompts the user with a
	 * directory chooser which opens at the last used path.
	 * 
	 * @param title the title of the directory chooser
	 * @return the selected folder, or null if none was selected
	 */
	public File getCrashLogFile(String title) {
		return Dialogs.getCrashLogFile(title);
	}

	public void setRecentFilePath(File file) {
		Dialogs.setRecentFilePath(file);
	}
	
	/**
	 * Creates a {@link FileChooser} configured to open at the last used
	 * directory.
	 * 
	 * @return a new {@link FileChooser} instance.
	 */
	public FileChooser createSafeFileChooser() {
		return Dialogs.createSafeFileChooser();
	}
	
	/**
	 * Creates a {@link FileChooser} dialog which opens at the last used path.
	 *
	 * @param suffix the user selectable file extension format
	 * @param title the title of the dialog window
	 * @return the selected files, empty if none were selected
	 */
	public File[] getOpenFilesFX(String suffix, String title) {
		return Dialogs.getOpenFilesFX(suffix, title);
	}
	
	/**
	 * Prompt the user with a dialog explaining that they must either clear the loaded FCS files or
	 * load a template that matches the loaded FCS files.
	 */
	public void showMismatchTemplateParametersDialog() {
		Dialogs.showMismatchTemplateParametersDialog();
	}
	
	/**
	 * Displays the prompt for choosing the action to take if the list of selected file names exist
	 * in the desired save directory
	 * 
	 * @param fileNames selected files that may overwrite existing files
	 * @param folderToSave the folder selected by users to save the files in
	 * @return the option that the user selected
	 */
	public CollisionResolveOption showFileNameCollision(List<String> fileNames, File folderToSave) {
		// One line per file: a tab, the folder's name (not its full path), the separator, then the
		// file name. For folder "out" with a.fcs and b.fcs, this gives two lines, out/a.fcs and
		// out/b.fcs, using the platform separator.
		String filesNamesFormatted = "";
		for (String fileName : fileNames) {
			filesNamesFormatted += System.lineSeparator();
			filesNamesFormatted += "\t" + folderToSave.getName() + File.separator + fileName;
		}
		int optionSelected;
		// Plural wording only for more than one name; a single name or an empty list uses the
		// singular prompt.
		if(fileNames.size() > 1){
			optionSelected = HelperMethods.JFXThreeOptionSelect("Same Named Files", "The destination has files with the same name", "The following files would overwrite existing FCS files. Would you like to choose new locations for the files or overwrite the existing files?:" + filesNamesFormatted, "Browse", "Overwrite All", "Cancel");
		}
		else{
			optionSelected = HelperMethods.JFXThreeOptionSelect("Same Named File", "The destination has a file with the same name", "The following file would overwrite an existing FCS file. Would you like to choose a new location for the file or overwrite the existing file?:" + filesNamesFormatted, "Browse", "Overwrite", "Cancel");
		}
		

		// The button index follows the option order: 0 Browse, 1 Overwrite, 2 Cancel. Any other
		// value is treated as cancel.
		switch (optionSelected) {
		case 0:
			return CollisionResolveOption.CONTINUE;
		case 1:
			return CollisionResolveOption.OVERWRITE_ALL;
		case 2:
			return CollisionResolveOption.CANCEL;
		default:
			return CollisionResolveOption.CANCEL;
		}
	}
}
