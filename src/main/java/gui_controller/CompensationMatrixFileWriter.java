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

/**
 * Writes a CompensationMatrixInfo as a serialized object to a .cmat file chosen by the user.
 */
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
        fileChooser.setInitialFileName(matrix.getMatrixName() + ".cmat");
        // Blocks until the chooser closes, with the dialog owned by the given stage.
        PlatformImpl.runAndWait(() -> {
            //Show save file dialog
            selectedFile[0] = fileChooser.showSaveDialog(owner);
        });
        if (selectedFile[0] == null) {
            return;
        }

        File file = selectedFile[0];
        
        // The extension is forced to .cmat and any existing file at that path is deleted first.
        String savePath = file.getParent() + File.separator + FilenameUtils.getBaseName(file.getName()) + ".cmat";
        
        File overwrite = new File(savePath);
        if (overwrite.exists()) {
            overwrite.delete();
        }

        ObjectOutputStream out = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(overwrite);
            out = new ObjectOutputStream(fos);
            out.writeObject(matrix);
            // Only reached after a successful write, so failed saves don't change the recent path.
            Dialogs.setRecentFilePath(selectedFile[0]);
        } catch (IOException e1) {
            HelperMethods.getInstance().JFXInformationDialogModal(
                    "Failed To Save File (Either invalid file permissions, try new location, if failure persists contact support@vendor.example");
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    UtilityMethods.printStackTrace(e);
                }
            }
        }
    }
}
