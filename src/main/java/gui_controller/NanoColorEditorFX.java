/*
 * Shows a small always-on-top window with ten fixed colour swatches in two rows of five and
 * records the colour the user clicks. Each swatch converts its AWT colour to a JavaFX fill, and a
 * click stores that AWT colour and closes the window. showDialog blocks until the window closes,
 * so getSelectedColor read afterwards gives the choice, or null if the window was closed without a
 * click.
 */
package gui_controller;

import com.sun.javafx.application.PlatformImpl;

import gui.NanoPlotterPanel;

import java.awt.Color;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

public class NanoColorEditorFX {
	private static final long serialVersionUID = 1L;
	VBox rootBox;
	Stage dialog;

    /**
     * Stays null until a swatch is clicked, and is never cleared, so a later run of the dialog
     * keeps the earlier choice if it is closed without a click.
     */
    private Color mColorSelected = null;

    private Color[] colors = new Color[]{

         new java.awt.Color(0, 102, 255),  //blue
         new java.awt.Color(255, 0, 255),  //pink,  
         new java.awt.Color(102, 255, 0),  //green,
         new java.awt.Color(255, 51, 0),  //Orange,
        new java.awt.Color(101, 67, 33),  //Brown,
        new java.awt.Color(255, 255, 51),   //Yellow,
        new java.awt.Color(51, 255, 255),   //Cyan,
        new java.awt.Color(255, 153, 153),  //Salmon,
        new java.awt.Color(102, 0, 102),   //Purple,
        new java.awt.Color(204, 0, 51)};  //Red;
    

    public NanoColorEditorFX() {
        rootBox = new VBox();
        rootBox.setPrefSize(315.0, 120.0);
        dialog = new Stage();
        createScene();
		
       dialog.setTitle("Gate Color Selector");
       dialog.setAlwaysOnTop(true);
     dialog.getIcons().add(new Image("images/Icon.png"));
       dialog.setResizable(false);
      

        rootBox.setAlignment(Pos.CENTER);

        HBox[] HBoxs = new HBox[2];
        
        for(int i = 0; i < 2; i++) {
            HBoxs[i] = new HBox();
            HBoxs[i].setAlignment(Pos.CENTER);
        }
        
        for (int i = 0; i < 10; i++) {
             int r = colors[i].getRed();
           int g = colors[i].getGreen();
            int b = colors[i].getBlue();
            int a = colors[i].getAlpha();
             // Maps alpha 0–255 to JavaFX opacity 0.0–1.0; these colours use the default alpha of
             // 255, which gives 1.0.
             double opacity = a / 255.0;
            
            javafx.scene.paint.Color fxColor = javafx.scene.paint.Color.rgb(r, g, b, opacity);
       
            Rectangle rec = new Rectangle(65, 65, 65, 65);
            rec.setFill(fxColor);
         
            // Copied into an effectively final local so the click handler can capture it.
            int colorIndex = i;
             rec.setOnMouseClicked(event -> {
            mColorSelected = colors[colorIndex];
                dialog.close();
             });
           
            // Swatches 0 to 4 go in the top row and 5 to 9 in the bottom row.
            if (i < 5) {
               HBoxs[0].getChildren().add(rec);
          }
          else {
              HBoxs[1].getChildren().add(rec);
          }
        }
        rootBox.getChildren().addAll(HBoxs[0], HBoxs[1]);
    }

    public void setLocation(NanoPlotterPanel plot) {
    }

    public Color getSelectedColor() {
        return mColorSelected;
    }
	
    public void showDialog() {
        // runAndWait together with showAndWait keeps the caller waiting until the window closes.
        PlatformImpl.runAndWait(() -> {
            dialog.showAndWait();
        });
	}
	
	public void createScene() {
		Scene dialogScene = new Scene(rootBox);
        dialog.setScene(dialogScene);
    }
    

}
