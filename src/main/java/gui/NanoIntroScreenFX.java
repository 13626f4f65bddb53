package gui;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * NanoIntroScreenFX - intro screen animation
 * 
 */
public class NanoIntroScreenFX implements IProgressView {
	
    private static final Logger log = LogManager.getLogger(NanoIntroScreenFX.class);
	
	private static final long serialVersionUID = 1L;
	//VBox/StackPane/AnchorPane
	VBox rootBox;
/*
 * Dialog Stages	
 */
	Stage dialog;
/*
 * Images for the LaunchPane 	
 */
	Image img = null;
/*
 * Colors NanoBlue and NanoGreen are used for the circles
 */
	Color NanoBlue2 = new Color(0.105, 0.458, 0.737, 0.588);
	/**
	 * Alpha 0.588 makes the circles partly see-through.
	 */
	Color NanoGreen2 = new Color(0.000, 0.650, 0.317, 0.588);
/*
 * Keep track if successfully connected
 */
	private boolean mSuccessful;
/*
 * offset used for circle movement	
 */
	double circleOffset = 11;
/*
 * GUI used for sorter LED image retrieval
 */
	NanoGUI gui;
	private static final double BALL_OFFSET_X = 139.5;
	private ImageView imageView;
	private Timeline timeline;

		
	/**
	 * IntroScreen for WolfViewer, drawn as an animation
	 * 
	 * @param gui NanoGUI reference
	 */
	public NanoIntroScreenFX(NanoGUI gui) {
		rootBox = new VBox();
		rootBox.setPrefSize(559, 222);
		dialog = new Stage();
        
		// The scene wraps rootBox, so rootBox must exist first. Children added to it later still
		// show.
		createScene();
		dialog.setTitle("WolfViewer Launching");
       
        Image image = loadImage("images/Icon.png");
        if(image != null){
            dialog.getIcons().add(image);
        }
        
        dialog.toFront();
		
        this.gui =gui;
        img = loadImage("images/WolfLogoNoBalls.png");
		
		imageView = new ImageView();
		imageView.setImage(img);
		imageView.setPreserveRatio(true);
		imageView.toFront();
		
		// gui and imageView must be set before this line. The pane's constructor sizes itself
		// from imageView and calls paint, which reads gui.
		WolfDrawingPane pane = new WolfDrawingPane();
		
		rootBox.getChildren().addAll(pane);
	
        rootBox.setStyle("-fx-border-width: 1; -fx-border-color: #1b75bc;");
		
		timeline = new Timeline();
		timeline.setCycleCount(Timeline.INDEFINITE);
		// Repaints every 0.05 s, 20 frames per second. With circleOffset rising by 1 per frame, each circle
		// completes its 80-step cycle in 4 s.
		timeline.getKeyFrames().add(new KeyFrame(Duration.seconds(0.05),
				event -> {
					pane.paint();
					}));
		timeline.playFromStart();
	}
	
	/**
	 * Logs and returns null when the path is null or invalid, so callers must allow a null image.
	 */
	private Image loadImage(String imageURL){
        
        Image image = null;
        
        try{
            image = new Image(imageURL);
        }catch(NullPointerException e){
            log.error("URL {} is null", imageURL, e);
        }catch(IllegalArgumentException f){
            log.error("URL {} is invalid", imageURL, f);
        }
        
        return image;
        
    }
	
	private class WolfDrawingPane extends StackPane {

        Circle c1;
        Circle c1_1;
        Circle c2;
        Circle c2_1;
        Circle c3;
        Circle c3_1;
        Circle c4;
        Circle c4_1;

        Label versionText;
        Label versionText2;
        Label sorterText;
        ImageView StatusImage;
        
		public WolfDrawingPane() {
			// the drawing-pane is limited to the fit size of the image view
			setMaxSize(imageView.getFitWidth(), imageView.getFitHeight());
			// next, we add the animated circles
			StatusImage = new ImageView();  
		    AnchorPane CirclePane = new AnchorPane();
		    
		    // Each colour gets a 7 and a 5 radius circle placed at the same spot.
		    c1 = new Circle(7.0);  			
		    c1.setFill(NanoBlue2);
		    c1_1 = new Circle(5.0);  			
		    c1_1.setFill(NanoBlue2);
            
		    c2 = new Circle(7.0);
		    c2.setFill(NanoBlue2);
		    c2_1 = new Circle(5.0);  	
		    c2_1.setFill(NanoBlue2);
		    
		    c3 = new Circle(7.0); 
		    c3.setFill(NanoGreen2);
		    c3_1 = new Circle(5.0);  			
		    c3_1.setFill(NanoGreen2);
			
		    c4 = new Circle(7.0);  			
		    c4.setFill(NanoGreen2);
		    c4_1 = new Circle(5.0);  			
		    c4_1.setFill(NanoGreen2);
		    
		    CirclePane.getChildren().addAll(c1, c1_1,c2, c2_1, c3, c3_1, c4, c4_1);		    
		    getChildren().add(CirclePane);
		    // Next, we add the image:
		    getChildren().add(imageView);
		    
		    // and the text 
		    AnchorPane TextPane = new AnchorPane();
		    // Create the text nodes
			versionText = new Label("V " + NanoGUI.wolfVersionName);
			versionText.setStyle("-fx-text-fill: #1b75bc; -fx-font-size: 18pt;");
			versionText2 = new Label("V " + NanoGUI.wolfVersionName);
			versionText2.setStyle("-fx-text-fill: #1b75bc; -fx-font-size: 18pt;");
			sorterText = new Label("Sorter");
			sorterText.setStyle("-fx-font-size: 11pt;");
            
            TextPane.getChildren().addAll(versionText, versionText2, sorterText, StatusImage);
            
            getChildren().add(TextPane);
            // do the initial layout
			paint();
		}
		
		public void paint() {
			// position the animated circles:

			c1.setLayoutX(NanoIntroScreenFX.BALL_OFFSET_X);
			// The y position is 133 plus (circleOffset + offset) mod 80, which gives 133..212. The offsets
			// 0, 20, 40 and 60 keep the four circles 20 px apart. For example, circleOffset 11 gives c1
			// 144, c3 164, c2 184 and c4 204; c4 wraps back to 133 when circleOffset reaches 20.
			c1.setLayoutY(Math.round(133+(circleOffset)%80));
			c1_1.setLayoutX(NanoIntroScreenFX.BALL_OFFSET_X);
			c1_1.setLayoutY(Math.round(133+(circleOffset)%80));
			
			c2.setLayoutX(NanoIntroScreenFX.BALL_OFFSET_X);
			c2.setLayoutY(Math.round(133+(circleOffset+40)%80));
			c2_1.setLayoutX(NanoIntroScreenFX.BALL_OFFSET_X);
			c2_1.setLayoutY(Math.round(133+(circleOffset+40)%80));
			
			c3.setLayoutX(NanoIntroScreenFX.BALL_OFFSET_X);
			c3.setLayoutY(Math.round(133+(circleOffset + 20)%80));
			c3_1.setLayoutX(NanoIntroScreenFX.BALL_OFFSET_X);
			c3_1.setLayoutY(Math.round(133+(circleOffset + 20)%80));
			
			c4.setLayoutX(NanoIntroScreenFX.BALL_OFFSET_X);
			c4.setLayoutY(Math.round(133+(circleOffset + 60)%80));
			c4_1.setLayoutX(NanoIntroScreenFX.BALL_OFFSET_X);
			c4_1.setLayoutY(Math.round(133+(circleOffset + 60)%80));
			
			// Recomputed every frame because the pane width is known only after layout.
			versionText.setLayoutX(getWidth() - 220);
			versionText.setLayoutY(10);
			
			// The second label is shifted 1 px left and up from the first, with the same text and
			// colour.
			versionText2.setLayoutX(getWidth() - 219);
			versionText2.setLayoutY(9);
			

			sorterText.setLayoutX(10);
			sorterText.setLayoutY(10);
			StatusImage.setLayoutX(55);
			StatusImage.setLayoutY(16);
			 
			// The sorter icon is copied every frame so it follows the connection state.
			if (gui.mConnectionIndicator_fx_controller.getSorterIndicator() != null) {
				StatusImage.setImage(convertNodeToImage(gui.mConnectionIndicator_fx_controller.getSorterIndicator().getGraphic()));
			}
			
			circleOffset += 1.0;
		}
	}
	
	@Override
	public void userCancelled() {
		mSuccessful = false;
		closeDialog();
	}
	
	@Override
	public void finishedProcessing() {
		mSuccessful = true;
        // Only the successful path shuts down the connecting threads before closing.
        HelperMethods.shutdownConnectingThreads();
		closeDialog();
	}
	
	@Override
	public void operationTimedOut() {
		mSuccessful = false;
		closeDialog();
	}
	
	public boolean wasSuccessful(){
		return mSuccessful;
	}
	
	public Image convertNodeToImage(Node icon) {
		// Returns null for a null node. Any node that is not an ImageView throws
		// ClassCastException.
		if(icon == null) return null;
		
		return ((ImageView) icon).getImage();
	}
	
	public void closeDialog() {
		// Queued on the FX thread, so this can be called from any thread and returns before the
		// window closes.
		Platform.runLater( () -> {
            timeline.stop();
            dialog.close();
        } );
	}

    /**
     * Returns the dialog stage of this intro screen
     */
    public Stage getDialog(){
        return dialog;
    }
    public void showDialog() {
        // Queued on the FX thread, so this returns before the window is shown.
        Platform.runLater( () -> {
            timeline.play();
            dialog.show();
        } );
    }

    public void createScene(){
		Scene dialogScene = new Scene(rootBox);
		dialog.setScene(dialogScene);
	}

	@Override
	public boolean laserPowerFailureBypass(int requestedPower, int measuredPower) { return false; }

}
