/*
 * Asks the user for a location and writes a given CompensationMatrixInfo there as a
 * Java-serialized .cmat file. The object goes to a temporary file first, and only then is the
 * existing file deleted and the temporary one renamed into place. On failure the temporary file is
 * removed and a message is shown, and on success the chosen file is recorded as the recent path.
 */
package gui_controller;

import com.sun.javafx.application.PlatformImpl;

import compensation.alg.CompensationMatrixInfo;

import dialogs.Dialogs;

import gui.HelperMethods;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.io.FilenameUtils;

import utilities.UtilityMethods;

public class CompensationMatrixFileWriter {
    
    public CompensationMatrixFileWriter() {
    }
    
    public void saveMatrixFX(CompensationMatrixInfo matrix, Stage owner) {
        File[] selectedFile = new File[]{null};
        FileChooser fileChooser = Dialogs.createSafeFileChooser();
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Compensation Matrix", "*.cmat")
        );
        fileChooser.setTitle("Choose location to save");
        // The chooser opens with the matrix's own name as the suggested file name.
        fileChooser.setInitialFileName(matrix.getMatrixName() + ".cmat");
        // Blocks until the chooser closes; on cancel nothing is written.
        PlatformImpl.runAndWait(() -> {
            //Show save file dialog
            selectedFile[0] = fileChooser.showSaveDialog(owner);
        });
        if (selectedFile[0] == null) {
            return;
        }

        File file = selectedFile[0];
        
        // The extension is forced to .cmat and any existing file at that path is replaced only
        // after the new one is written.
        String savePath = file.getParent() + File.separator + FilenameUtils.getBaseName(file.getName()) + ".cmat";
        
        // For example, choosing notes.txt in /data writes /data/notes.cmat.
        File overwrite = new File(savePath);
        File tmp = new File(savePath + ".tmp");

        ObjectOutputStream out = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmp);
            out = new ObjectOutputStream(fos);
            out.writeObject(matrix);
            // Closing before the rename flushes the whole object to disk; the finally block closes
            // the stream again.
            out.close();
            if (overwrite.exists()) {
                overwrite.delete();
            }
            if (!tmp.renameTo(overwrite)) {
                throw new IOException("Could not move " + tmp.getAbsolutePath() + " to " + savePath);
            }
            // The recent path is the file as chosen, not the .cmat path actually written.
            Dialogs.setRecentFilePath(selectedFile[0]);
        } catch (IOException e1) {
            tmp.delete();
            HelperMethods.getInstance().JFXInformationDialogModal(
                    "Failed To Save File (Either invalid file permissions, try new location, if failure persists contact support@vendor.example");
        } finally {
            try {
                // Closing out also closes fos; fos is closed alone only when ObjectOutputStream
                // could not be constructed.
                if (null != out) {
                    out.close();
                } else if (null != fos) {
                    fos.close();
                }
            } catch (IOException e) {
                UtilityMethods.printStackTrace(e);
            }
        }
    }
}
