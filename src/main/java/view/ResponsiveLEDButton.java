/*
 * A button that observes a Boolean state and shows it by swapping its CSS style class between
 * LEDon and LEDoff, applying the change on the JavaFX thread.
 */
package view;

import controller.chipAlignment.IWolfViewerCommunicator;

import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import javafx.application.Platform;
import javafx.scene.control.Button;

public class ResponsiveLEDButton extends Button implements Observer {

    private IWolfViewerCommunicator mComm;

    public ResponsiveLEDButton(String label, IWolfViewerCommunicator comm) {
        super(label);
        setPrefWidth(125);
        setPrefHeight(25);
        // A null communicator fails construction with NullPointerException.
        mComm = Objects.requireNonNull(comm);

        getStylesheets().add("css/ChipAlignmentButtons.css");

    }

    @Override
    public void update(Observable observable, Object object) {
        // Notifications carrying anything but a Boolean are ignored.
        if (object instanceof Boolean) {

            Platform.runLater(() ->  {
                if ((Boolean) object) {
                    // Clearing first drops every other class, including the default button class,
                    // so only the LED class applies.
                    getStyleClass().clear();
                    getStyleClass().add("LEDon");
                } else {
                    getStyleClass().clear();
                    getStyleClass().add("LEDoff");
                }
            });
        }
    }
}
