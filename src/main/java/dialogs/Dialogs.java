package dialogs;

import com.sun.javafx.application.PlatformImpl;

import gui.HelperMethods;
import gui.NanoGUIGetter;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import model.data.NullFCSFacade;

/**
 * A class containing static methods for managing dialogs and file chooser
 * prompts. The file chooser always opens using the last path that was used.
 */
public class Dialogs {
	/**
	 * Preference keys, stored per user under a node named after this class.
	 */
	public final static String RECENT_FILE_PATH = "recent_file_path";
	public final static String RECENT_DIRECTORY_PATH = "recent_directory_path";
	public static Preferences mPreferences = Preferences.userRoot()
			.node(Dialogs.class.getName());

	/**
	 * Falls back to "." (the working directory) when no directory has been stored yet.
	 */
	private static String getRecentDirectoryPath() {

		// By default recent dir path will be current application dir path.
		return mPreferences.get(RECENT_DIRECTORY_PATH, ".");
	}

	/**
	 * Saves the path of the provided file so that future
	 * {@link FileChooser} dialogs will open using this path.
	 */
	public static void setRecentDirectoryPath(File file) {

		// The file's own absolute path is stored as the directory, so callers should pass a
		// directory.
		mPreferences.put(RECENT_DIRECTORY_PATH, file.getAbsolutePath());
	}

	/**
	 * Saves the path of the provided file so that future
	 * {@link FileChooser} dialogs will open using this path.
	 */
	public static void setRecentFilePath(File file) {
		// Also records the parent as the recent directory. For a chosen folder, that means later
		// choosers open at the folder's parent, not inside it.
		mPreferences.put(RECENT_FILE_PATH, file.getAbsolutePath());
		if (file.getParent() != null)
			mPreferences.put(RECENT_DIRECTORY_PATH, file.getParent());
	}


	/**
	 * Shows the crash warning first, then a directory chooser owned by the main window. Blocks the
	 * caller until the user picks a folder or cancels.
	 */
	public static File getCrashLogFile(String title) {
		HelperMethods.getInstance().JFXWarningDialogModal("WARNING", "Application has crashed, Please Save your FCS files.");
		DirectoryChooser dc = createSafeDirectoryChooser();
		dc.setTitle(title);
		// Single-element array so the lambda can hand its result back; captured locals must be
		// effectively final.
		File[] selectedFolder = {null};

		PlatformImpl.runAndWait(() -> {
			selectedFolder[0] = dc
					.showDialog(NanoGUIGetter.getInstance().getNanoGUI().getStage().getScene().getWindow());
			if (selectedFolder[0] != null) {
				setRecentFilePath(selectedFolder[0]);
			}
		});

		return selectedFolder[0];

	}

	/**
	 * Creates a {@link DirectoryChooser} dialog which opens at the last
	 * used path.
	 * 
	 * @param title
	 *            The title of the dialog window.
	 * @return The selected folder, or null if none was selected.
	 */
	public static File getFolderFileFX(String title) {
		DirectoryChooser dc = createSafeDirectoryChooser();
		dc.setTitle(title);

		File[] selectedFolder = {null};

		// Blocks the calling thread until the chooser closes and the result is stored.
		PlatformImpl.runAndWait(() -> {

			selectedFolder[0] = dc.showDialog(null);
			if (selectedFolder[0] != null) {
				setRecentFilePath(selectedFolder[0]);
			}
		});
		return selectedFolder[0];

	}

	/**
	 * Creates a {@link FileChooser} dialog which opens at the last used path.
	 *
	 * @param suffix
	 *            The user selectable file extension format.
	 * @param title
	 *            The title of the dialog window.
	 * @return The selected file, or null if none was selected.
	 */
	public static File getOpenFileFX(String suffix, String title) {
		suffix.replaceAll("\\\\.", "");
		File[] selectedFile = {null};

		FileChooser fc = createSafeFileChooser();
		fc.setTitle(title);

		// Represents the applicable file extensions for this FileChooser
		String extensionPattern = "*" + suffix;
		String fileFormat = suffix + " files";
		fc.getExtensionFilters()
				.addAll(new FileChooser.ExtensionFilter(fileFormat,
						extensionPattern));

		PlatformImpl.runAndWait(() -> {

			// Prompt the user to select a file
			selectedFile[0] = fc.showOpenDialog(null);

			// If a file was selected
			if (selectedFile[0] != null) {

				// Store the path for future use
				setRecentFilePath(selectedFile[0]);
			}
		});
		return selectedFile[0];
	}

	/**
	 * Creates a file save {@link FileChooser} dialog which opens at the last used
	 * path.
	 *
	 * @param suffix
	 *            - The user selectable file extension format. For example, csv
	 * @param title
	 *            The title of the dialog window.
	 * @return A File denoting the location the user saved the file.
	 */
	public static File getSaveFileFX(String suffix, String title) {
		// Initialize return variable
		File[] selectedFile = {null};
		// Initialize a fileChooser for easier configuration
		FileChooser fc = createSafeFileChooser();
		fc.setTitle(title);

		// Represents the applicable file extensions for this FileChooser
		String extensionPattern = "*" + suffix;
		String fileFormat = suffix + " files";
		fc.getExtensionFilters()
				.addAll(new FileChooser.ExtensionFilter(fileFormat, extensionPattern));

		// Invoke the GUI on the event thread while waiting for the new result to return
		PlatformImpl.runAndWait(() -> {
			// Prompt the user to select a file location
			selectedFile[0] = fc.showSaveDialog(null);

			// If not the save output file option
			if (selectedFile[0] != null && !title.equals("Sava To .CSV file")) {
				// Store the path for future use
				setRecentFilePath(selectedFile[0]);
			}
			
		});

		if (selectedFile[0] != null) {
			// Returns a fresh File built from the absolute path, never a relative one.
			return new File(selectedFile[0].getAbsolutePath());
		}

		return selectedFile[0];
	}

	/**
	 * The caller owns the chooser. Setup adds one more extension filter each time it is given the
	 * same chooser.
	 */
	public static File getSaveTemplateFileFX(String suffix, String title, FileChooser fc) {
		// Setup the FileChooser
		File[] selectedFile = setupSaveTemplateFileChooser(suffix, title, fc);

		// Invoke the GUI on the event thread while waiting for the new result to return
		PlatformImpl.runAndWait(() -> {
			// Prompt the user to select a file location
			selectedFile[0] = fc.showSaveDialog(null);
			// If a file location was selected
			if (selectedFile[0] != null) {
				// Store the path for future use
				setRecentFilePath(selectedFile[0]);
			}
		});

		if (selectedFile[0] != null) {
			return new File(selectedFile[0].getAbsolutePath());
		}

		return selectedFile[0];
	}

	/**
	 * Returns a holder containing null, which the caller fills with the chosen file.
	 */
	public static File[] setupSaveTemplateFileChooser(String suffix, String title, FileChooser fc) {
		// Initialize return variable
		File[] selectedFile = {null};

		fc.setTitle(title);

		// Represents the applicable file extensions for this FileChooser
		String extensionPattern = "*" + suffix;
		String fileFormat = suffix + " files";
		fc.getExtensionFilters()
				.addAll(new FileChooser.ExtensionFilter(fileFormat, extensionPattern));

		// Setup a default filename
		DateFormat dateFormat = new SimpleDateFormat("MM_dd_yyyy HH_mm");
		Date date = new Date();

		String name = "NCPlotTemplate " + dateFormat.format(date);

		// NULL_INSTANCE is a sentinel compared by identity, meaning no FCS file is selected.
		if (NanoGUIGetter.getInstance().getNanoGUI().getSelectedFCS() != NullFCSFacade.NULL_INSTANCE
				&& NanoGUIGetter.getInstance().getNanoGUI().getSelectedFCS().getFileName() != null) {
			name = HelperMethods.sanitizeName(NanoGUIGetter.getInstance().getNanoGUI().getSelectedFCS().getFileName());
		}
		fc.setInitialFileName(name);

		return selectedFile;
	}

	public static File[] getOpenFilesFX(String suffix, String title) {

		// List<File> to hold the selected files
		List<File> files = new ArrayList<File>();

		// Initialize a fileChooser for easier configuration
		FileChooser fc = createSafeFileChooser();
		fc.setTitle(title);

		// Represents the applicable file extensions for this FileChooser
		String extensionPattern = "*" + suffix;
		String fileFormat = suffix + " files";
		fc.getExtensionFilters()
				.addAll(new FileChooser.ExtensionFilter(fileFormat,
						extensionPattern));

		// If we are on the JavaFX Application Thread
		if (Platform.isFxApplicationThread()) {
			// clear currently selected files
			files.clear();

			// prompt the user with a FileChooser dialog for multiple files
			List<File> userSelectedFiles = fc.showOpenMultipleDialog(null);

			// if the user selected some files
			if (userSelectedFiles != null) {
				// add them to List<File> files
				files.addAll(userSelectedFiles);
			}
		} else { // Not on the JavaFX Application Thread
			PlatformImpl.runAndWait(() -> {
				// clear currently selected files
				files.clear();

				// prompt the user with a FileChooser dialog for multiple files
				List<File> userSelectedFiles = fc.showOpenMultipleDialog(null);

				// if the user selected some files
				if (userSelectedFiles != null) {
					// add them to List<File> files
					files.addAll(userSelectedFiles);
				}
			});
		}

		// If no files were selected
		if (files == null || files.size() == 0) {
			return new File[]{};
		}

		File[] selectedFiles = new File[files.size()];

		for (int i = 0; i < files.size(); i++) {
			selectedFiles[i] = files.get(i);
		}
		// Store the path of the first file
		setRecentFilePath(selectedFiles[0]);
		// Return File[]
		return selectedFiles;

	}

	/**
	 * A stored path is applied only if it still exists and is a directory; otherwise the chooser
	 * keeps its default start location.
	 */
	public static DirectoryChooser createSafeDirectoryChooser() {
		DirectoryChooser directoryChooser = new DirectoryChooser();
		// Only use the recent directory if it still exists
		File mostRecentDirectory = new File(getRecentDirectoryPath());
		if (mostRecentDirectory.exists() && mostRecentDirectory.isDirectory()) {
			directoryChooser.setInitialDirectory(mostRecentDirectory);
		}
		return directoryChooser;
	}

	public static FileChooser createSafeFileChooser() {
		return createSafeFileChooser(null);
	}

	/**
	 * A non-null path overrides the stored recent directory for this chooser only.
	 */
	public static FileChooser createSafeFileChooser(String path) {
		FileChooser fileChooser = new FileChooser();
		String tempPath = path == null ? getRecentDirectoryPath() : path;
		File mostRecentDirectory = new File(tempPath);
		if (mostRecentDirectory.exists() && mostRecentDirectory.isDirectory()) {
			fileChooser.setInitialDirectory(mostRecentDirectory);
		}
		return fileChooser;
	}

	public static void showMismatchTemplateParametersDialog() {
		HelperMethods.JFXInformationDialogModal(
				"The parameter types of the loaded FCS file(s) do not match the parameter types from the template. Please clear the loaded FCS file(s) or load a template that matches the loaded FCS file(s)", "Parameter Type Mismatch");
	}
}
