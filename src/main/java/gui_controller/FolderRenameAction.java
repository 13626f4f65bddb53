/*
 * Handles the rename action for the entry selected in the file tree: prompts for a new name and,
 * when it is non-empty and not already used in the tree, applies it to the selected model and its
 * file facade, then refreshes the gallery, the selector and the tree view.
 */
package gui_controller;

import gui.NanoGUI;

import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import model.NanoFileSelectorModel;
import model.data.NullFCSFacade;

public class FolderRenameAction implements EventHandler<ActionEvent> {
	private ImageView microWOLFImageView;
	private Image microWOLFImage;
	private NanoFileTree_fx fxTree;
	private NanoGUI nanoGUI;
	private TextInputDialogWrapper textInputDialog;

	public FolderRenameAction(ImageView microWolfImageView, Image microWolfImage,
			NanoFileTree_fx fxTree, NanoGUI nanoGui, TextInputDialogWrapper textInputDialog) {
		this.microWOLFImageView = microWolfImageView;
		this.microWOLFImage = microWolfImage;
		this.fxTree = fxTree;
		this.nanoGUI = nanoGui;
		this.textInputDialog = textInputDialog;
	}

	@Override
	public void handle(ActionEvent event) {
		String rename = null;
		NanoFileSelectorModel selectedModel = this.fxTree
				.getTreeView().getSelectionModel()
				.getSelectedItem().getValue();

			this.textInputDialog.setContentText(selectedModel.getFCSname());
			this.textInputDialog.setTitle("New File Name?");
			this.textInputDialog.setHeaderText("New File Name?");
			this.textInputDialog.setContentText("Current name : " + selectedModel.getFCSname()
					+ "\nPlease enter new name :");
			this.textInputDialog.setGraphic(this.microWOLFImageView);
			this.textInputDialog.getIcons().add(this.microWOLFImage);

			// Blocks until the dialog closes; a cancelled dialog leaves rename null, so nothing
			// changes.
			Optional<String> result = this.textInputDialog.showAndWait();
			if (result.isPresent()) {
				rename = result.get();
			}

			if (rename != null && !rename.equals("")) {
				// A duplicate name is ignored without notice, leaving the old name in place.
				boolean check = this.fxTree.isDuplicateName(rename);
				if (!check) {
					selectedModel.setFCSname(rename);
					// Skips the facade rename when the entry holds the shared null facade
					// instance, so only the model name changes.
					if (selectedModel.getFcsFacade() != NullFCSFacade.NULL_INSTANCE) {
						selectedModel.getFcsFacade().setFileName(rename, false);
					}
					this.nanoGUI.getGalleryUsed().completeUpdate();
					this.nanoGUI.selectorUpdated();
					this.fxTree.getTreeView().refresh();
				}
			}
	}

}
