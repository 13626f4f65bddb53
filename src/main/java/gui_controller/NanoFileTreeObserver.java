package gui_controller;

import java.util.List;

import model.data.IFCSFacade;

/**
 * Callback for file tree selection: receives the chosen file and the current selection.
 */
public interface NanoFileTreeObserver {
    /** Called when an FCS file is selected.
     * @param file
     * @param selectedFiles
     */
    public void notifyFCSSelected(IFCSFacade file, List<IFCSFacade> selectedFiles);
}
