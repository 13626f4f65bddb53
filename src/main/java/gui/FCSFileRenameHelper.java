/*
 * Works out where each loaded FCS data set will be written inside a chosen folder, resolving name
 * clashes with files already on disk. getSaveLocations first maps every real facade to
 * folder/sanitized-name.fcs and sets aside those whose target already exists. It then lets the
 * user overwrite them all, cancel everything, or pick a new path for each clash through a save
 * dialog.
 */
package gui;

import dialogs.DialogsFacade;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;

import model.data.IFCSFacade;
import model.data.NanoFCS;
import model.data.NullFCSFacade;

public class FCSFileRenameHelper
{
    /**
     * Created lazily on the first call to getInstance and reused afterwards.
     */
    private static FCSFileRenameHelper _instance;

    private FCSFileRenameHelper()
    {
        //Singleton, use getInstance()
    }

    public static FCSFileRenameHelper getInstance()
    {
        if (_instance == null) {
            _instance = new FCSFileRenameHelper();
        }

        return _instance;
    }

    public Map<NanoFCS, File> getSaveLocations(File folder, Iterable<IFCSFacade> fcsList)
    {
        Map<NanoFCS, File> saveLocations = new HashMap<>();
        ArrayList<NanoFCS> duplicateNamedFCSFiles = new ArrayList<NanoFCS>();
        for (IFCSFacade nanoFCS : fcsList) {
            // The shared null facade is skipped, so it never gets a save location.
            if (nanoFCS != NullFCSFacade.NULL_INSTANCE) {
                File file = createDefaultFileLocation(folder, nanoFCS.getNanoFCS());
                // Existing targets are held back for the collision dialog instead of being
                // overwritten at once.
                if (file.exists()) {
                    duplicateNamedFCSFiles.add(nanoFCS.getNanoFCS());
                    continue;
                }
                saveLocations.put(nanoFCS.getNanoFCS(), file);
            }
        }


        if (duplicateNamedFCSFiles.size() > 0) {

            DialogsFacade.CollisionResolveOption optionSelected = DialogsFacade.getInstance()
                    .showFileNameCollision(duplicateNamedFCSFiles.stream().map(e -> e.getFileName())
                            .collect(Collectors.toList()), folder);

            if (optionSelected == DialogsFacade.CollisionResolveOption.OVERWRITE_ALL) {
                for (NanoFCS nanoFCS : duplicateNamedFCSFiles) {
                    saveLocations.put(nanoFCS, createDefaultFileLocation(folder, nanoFCS));
                }

                return saveLocations;
            } else if (optionSelected == DialogsFacade.CollisionResolveOption.CANCEL) {
                // Cancel also drops the entries that had no clash, so the caller receives an empty
                // map.
                saveLocations.clear();
                return saveLocations;
            }
            //Otherwise do custom path resolution as follows.
        }

        // Reached when there were no clashes, in which case this loop does nothing, or when the
        // dialog chose neither overwrite nor cancel; each clashing set then gets its own save
        // dialog opened in the same folder.
        for (NanoFCS nanoFCS : duplicateNamedFCSFiles) {
            String fileName = FileSystemHelper.getInstance().sanitizeName(nanoFCS.getFileName());
            File file = new File(folder.getAbsolutePath() + File.separator + fileName + ".fcs");
            FileChooser fileChooser = DialogsFacade.getInstance().createSafeFileChooser();


            fileChooser.setTitle("FCS File Exists, Choose New Save Location: " + nanoFCS.getFileName());
            fileChooser.setInitialDirectory(folder);
            fileChooser.setInitialFileName(fileName + ".fcs");
            FileChooser.ExtensionFilter extensions = new FileChooser.ExtensionFilter("fcs file", "*.fcs");
            fileChooser.getExtensionFilters().add(extensions);
            file = fileChooser.showSaveDialog(null);
            // A dismissed dialog returns null, leaving that data set out of the result.
            if (file != null) {
                saveLocations.put(nanoFCS, file);
            }
        }

        return saveLocations;
    }

    /**
     * For example, folder /data and file name sample give /data/sample.fcs, with the name first
     * passed through sanitizeName.
     */
    private File createDefaultFileLocation(File folder, NanoFCS nanoFCS)
    {
        String fileName = FileSystemHelper.getInstance().sanitizeName(nanoFCS.getFileName());
        return new File(folder.getAbsolutePath() + File.separator + fileName + ".fcs");
    }
}
