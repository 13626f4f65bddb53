/*
 * Lazily creates one shared StageFactory, whose build returns a new, unconfigured JavaFX Stage on
 * every call.
 */
package view;

import javafx.stage.Stage;

public class StageFactory {

    private static StageFactory stageFactory;

    private StageFactory() {
    }

    public static StageFactory getInstance() {
        if (stageFactory == null) {
            stageFactory = new StageFactory();
        }
        return stageFactory;
    }

    public Stage build() {
        return new Stage();
    }
}
