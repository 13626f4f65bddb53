/*
 * Shows a named JavaFX button that, once started, turns into a progress bar with a percent label
 * and a cancel button while a list of timed actions runs in turn. start() builds the bar, runs the
 * first action on the calling thread and starts a background thread. Each second that thread
 * advances the bar through Platform.runLater, and when the current action's duration in ticks is
 * used up it runs the next action. Dialogs registered with addPaneFX open when their action index
 * finishes, and the thread waits while they are open. When the last action ends, or the user
 * confirms a stop, reset() restores the plain button and the finally runnable runs; the background
 * thread and the FX thread share ticks, mActionPosition, duration and dialogInfoList.
 */
package gui_controller;

import com.weldezo.wolfi.aop.UIActivityAspect;
import com.weldezo.wolfi.aop.UIActivityLogUtil;
import com.sun.javafx.application.PlatformImpl;

import gui.NanoGUI;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import model.TimedRunnable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class TimedButtonFX 
{	
	private static final Logger log = LogManager.getLogger(TimedButtonFX.class); 
	/**
	 * The button handed to callers; while a run is in progress its graphic is replaced by hbox,
	 * which holds the bar stack and the cancel button.
	 */
	private Button barImageFX;
	private String buttonNameFX;
	private TextField percentFX;
	private Button jbStopFX;	
	private ProgressBar barFX;
	private HBox hbox;
	private StackPane sPane;
	private Runnable finallyRunnable;
	/**
	 * Actions run one after another; mActionPosition is the index of the one now running, set to 0
	 * by start() and advanced only by the tick thread.
	 */
	private List<TimedRunnable> mActions;	
	private int mActionPosition;
	public List<DialogInfo> dialogInfoList;
	private String[] split;
	private String state;
	/**
	 * Sum of all action durations in seconds, computed by setBar(); the tick loop runs exactly
	 * this many one-second ticks.
	 */
	private int duration = 0;
	private Thread progressThread;
	private boolean isBig;
	private NanoGUI ngui;
	private Stage mainStage = null;
	static boolean exit = false;
    /**
     * Each button counts its own ticks, so two buttons running at once do not advance each other.
     */
    private volatile int ticks = 0;
    /**
     * Counts ticks across the whole run, while ticks restarts at 0 for each action; reset() clears
     * both.
     */
    private volatile int totalTicks = 0;
    /**
     * Holds the button's own click handler while the bar is shown, so that changeToButton() can
     * put it back.
     */
    EventHandler<ActionEvent> BtnEventHandler;
    /**
     * When true, changeToButton() leaves the button's disabled state as the caller set it.
     */
    private boolean mOverrideEnable = false;
	/**
	 * Same as the five-argument constructor, but also keeps the stage that is brought to the front
	 * after the stop dialog closes.
	 */
	public TimedButtonFX(NanoGUI Ngui, String name, Runnable finallyRunnable, List<TimedRunnable> actions, boolean IsBig, Stage mainStage)
	{
		this(Ngui,name,finallyRunnable,actions,IsBig);
		this.mainStage = mainStage;
	}
	
	/**
	 * Only sizes the containers (250 wide when big, 113 otherwise) and creates the button; the bar
	 * and cancel button are built later, by start().
	 */
	public TimedButtonFX(NanoGUI Ngui, String name, Runnable finallyRunnable, List<TimedRunnable> actions, boolean IsBig)
	{
		ngui = Ngui;
		buttonNameFX = name;
		this.finallyRunnable = finallyRunnable; 
		mActions = actions;
		isBig = IsBig;
		state = "STOP";
		dialogInfoList = new ArrayList<DialogInfo>();
		split = new String[4];
		hbox = new HBox();
		sPane = new StackPane(); 
		if(isBig)
		{		
			hbox.setPrefWidth(250);
			hbox.setSpacing(5);
			hbox.setAlignment(Pos.CENTER);
			sPane.setPrefWidth(250);
		}
		else
		{	
			hbox.setPrefWidth(113);
			hbox.setSpacing(2);
			hbox.setAlignment(Pos.CENTER);
			sPane.setPrefWidth(113);
		}
		hbox.setMaxHeight(20);
		sPane.setMaxHeight(23);
		setImageCustom();
		percentFX = new TextField();	
	}
	
	private void setImageCustom()
	{
		barImageFX = new Button(buttonNameFX);
		if(isBig)
			barImageFX.setPrefSize(255,25);
		else
			barImageFX.setPrefSize(113,25);
		barImageFX.setMaxHeight(25);
		barImageFX.setPadding(new Insets(0,1,0,4));
	}
	
	/**
	 * Creates a new cancel button and appends it to hbox; start() calls setBar() first, and
	 * setBar() clears hbox, so hbox holds the bar stack followed by one cancel button.
	 */
	private void setJbStop()
	{
		BackgroundImage backgroundImage = new BackgroundImage(new Image(getClass().getResource("/images/CancelBtn.png").toExternalForm()), 
							      BackgroundRepeat.NO_REPEAT, BackgroundRepeat.NO_REPEAT, BackgroundPosition.DEFAULT, 
							      BackgroundSize.DEFAULT);
		
		Background background = new Background(backgroundImage);		
		jbStopFX = new Button();
		jbStopFX.setBackground(background);
		
        jbStopFX.setOnAction((ActionEvent e) -> {
        	UIActivityLogUtil.buttonClicked(e);
                       
            // The event is consumed so it goes no further along the dispatch chain.
            e.consume();
            
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.initModality(Modality.APPLICATION_MODAL);      
            alert.setGraphic(new ImageView(new Image("images/microWolf.png")));          
            Stage dialogStage = (Stage)alert.getDialogPane().getScene().getWindow();
            dialogStage.getIcons().add(new Image("images/microWolf.png"));
            dialogStage.setAlwaysOnTop(true);     
            alert.setTitle("STOP " + buttonNameFX + "?");
            alert.setHeaderText(null);          
            alert.setContentText("STOP " + buttonNameFX + "?"); 
            
            // The join point is handed to the UI activity aspect, and the finally block reports to
            // it even if showAndWait throws.
            JoinPoint point = Factory.makeJP(stopAlertJoinPoint, this, alert);
            Optional<ButtonType> result;
            try
            {
            	result = alert.showAndWait();
            }
            finally
            {
            	UIActivityAspect.aspectOf().afterShowAntWait(point);
            }
            // The dialog stage is always on top, so the main window is brought back to the front
            // once it closes.
            if(mainStage != null)
            	mainStage.toFront();		              
            // On OK the tick thread is interrupted, which makes its sleep throw so the loop ends,
            // then the button is restored and the finally runnable runs on the FX thread; any
            // other answer lets the run go on.
            if (result.get() == ButtonType.OK)
            {               
                jbStopFX.setDisable(true);
                progressThread.interrupt();
                reset();             
                finallyRunnable.run();
                return;
            } });      
        
        hbox.getChildren().add(jbStopFX);
	}
	
	/**
	 * Example: actions of 3 and 5 seconds give duration 8. The value passed to the ProgressBar
	 * constructor is only its first progress value; changeToBar() sets the progress to 0 before
	 * the thread starts.
	 */
	private void setBar()
	{
		sPane.getChildren().clear();
	    duration = 0;
	    for(TimedRunnable runner: mActions)
	    	duration += runner.getDuration();
		barFX = new ProgressBar(duration == 0 ? 1 : duration);
		if(isBig)
			barFX.setPrefWidth(230);
		else
			barFX.setPrefWidth(113);
		
		barFX.setPrefHeight(10);
		percentFX.setCursor(Cursor.DEFAULT);
		if(isBig)
		{	
			percentFX.setPrefWidth(230);
			percentFX.setStyle("-fx-background-color: transparent; -fx-font-size: 12px; -fx-alignment: center;");
		}
		else
		{
			percentFX.setPrefWidth(113);
			percentFX.setStyle("-fx-background-color: transparent; -fx-font-size: 10px; -fx-alignment: center;");
		}
		percentFX.setPrefHeight(20);
		percentFX.setEditable(false);	
		
		sPane.getChildren().addAll(barFX, percentFX);
		hbox.getChildren().clear();		
		hbox.getChildren().add(sPane);
	}
		
    /**
     * Loop counter i counts whole seconds since start, from 1 to duration; when duration is 0 the
     * body never runs, so only action 0 runs and the thread triggers neither reset() nor the
     * finally runnable.
     */
    class barThread implements Runnable {

        @Override
        public void run()
        {        	
        	try
        	{
        		setDisplayTime(0,duration,0);
        		for(int i=1;i<=duration;i++)
        		{ 
        			Thread.sleep(1000);  				        				
        			ticks++;
        			totalTicks++;					
        			// The bar value is rounded to two decimals through a Locale.ROOT format, so
        			// the '.' that parseDouble needs is used whatever the default locale; e.g.
        			// i=1, duration=3 gives 0.3333…, shown as 0.33, while the label uses the
        			// unrounded rate and shows 33 %.
        			double rate = (double)i/(double)duration;
        			double rateForText = (double)i/(double)duration;
        			String dispPattern = "0.##";
        			DecimalFormat form = new DecimalFormat(dispPattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
        			rate = Double.parseDouble(form.format(rate));
        			final double shownRate = rate;
        			Platform.runLater(() -> barFX.setProgress(shownRate));
        			setDisplayTime(i,duration,rateForText);
        			// A dialog opens when the current action has used up its ticks and its index
        			// equals the dialog's end number; the finished flag is not cleared by reset(),
        			// so each entry opens at most once until clearDialogs() removes it.
        			for (DialogInfo info : dialogInfoList)
        			{        				
        				if(ticks >= mActions.get(mActionPosition).getDuration() && mActionPosition == info.getEndDialogNumber() && !info.isFinishedDialog)
        				{
        					info.setFinishedDialog(true);
        					displayAlert(info);  					
        				}	
        			}
        			
        			// Example with durations 3 and 5: at i=3 ticks reaches 3, so position becomes
        			// 1, ticks goes back to 0 and action 1 starts; at i=8 ticks reaches 5,
        			// position becomes 2, which equals the list size, and the run finishes.
        			if(ticks >= mActions.get(mActionPosition).getDuration())
        			{
        				mActionPosition++;
        				if(mActionPosition >= mActions.size())
        				{	
        					
        					progressThread.interrupt();
        				    Platform.runLater(() -> reset());
        				    
        					// Last action done: the thread interrupts itself and reset() is queued
        					// on the FX thread before the finally runnable.
        					Platform.runLater(() -> finallyRunnable.run());  //Run finally on the FX application thread
        				}
        				else
        				{	
        					ticks = 0;
        					// The next action runs on this background thread, not the FX thread,
        					// and before the next one-second sleep.
        					mActions.get(mActionPosition).getAction().run();
        				}
        			}            			        			
              }
        	}
        	catch (InterruptedException e) 
        	{
        		// A stop from the cancel button arrives here through progressThread.interrupt().
        		log.error("Thread interrupted in timed button bar thread",e);
        	}         
        }   
    }
    
    /**
     * Writes the label directly when already on the FX thread, and queues the write otherwise;
     * e.g. time 4, duration 8, rate 0.5 gives "4/8 s  50 %".
     */
    private void setDisplayTime(int time, int duration, double rateForText)
    {
    	if(Platform.isFxApplicationThread())
    		percentFX.setText(String.format("%d/%d s  %d %%", time, duration, (int)(rateForText * 100)));
    	else
    	{
	    	Platform.runLater(() -> percentFX.setText(String.format("%d/%d s  %d %%", time, duration, (int)(rateForText * 100))));
    	}
    }
    
    private void displayAlert(DialogInfo info)
    {    	
    	// runAndWait blocks the tick thread until the dialog has closed, so no ticks are counted
    	// while a dialog is open.
    	PlatformImpl.runAndWait(() -> {	    	
    		Alert alert = createAlert(info);
    		switch(info.getAlertType()) {
    		 case INFORMATION:
    		 {
    			JoinPoint point = Factory.makeJP(alertInfoJoinPoint, this, alert);
    			try
    			{
    				alert.showAndWait();
    			}
    			finally
    			{
    				UIActivityAspect.aspectOf().afterShowAntWait(point);
    			}
    		 }
    		 break;
    		 case CONFIRMATION:
    		 {       			 
    			JoinPoint point = Factory.makeJP(alertConfirmJoinPoint, this, alert);
    			Optional<ButtonType> result;
    			try
    			{
    				result = alert.showAndWait();
    			}
    			finally
    			{
    				UIActivityAspect.aspectOf().afterShowAntWait(point);
    			}
    			// Any answer other than OK fires the cancel button, which asks the user to confirm
    			// stopping the whole run.
    			if(result.get() != ButtonType.OK)
    			{    				
    				jbStopFX.fire();	     			        					
    			}
    		 }
    		 break;
    		 default:
    		 {
    			 log.error("Error, AlertType " + info.getAlertType().toString() + " hasn't been implemented");
    		 }
    		}
    	});
    }
    
    private Alert createAlert(DialogInfo info)
    {
    	Alert alert = new Alert(info.alertType);      
        alert.setTitle(info.getTitle());       
        alert.setHeaderText(null);          
        // Only the text before the first '#' is shown, and the content label turns red; e.g.
        // "Check sample#x" shows as "Check sample" in red.
        String modifiedStr = info.getMessage();
        if(modifiedStr != null && modifiedStr.contains("#")) 
        {
        	modifiedStr = modifiedStr.split("#")[0];
        	alert.dialogPaneProperty().get().lookup(".dialog-pane > *.label.content").setStyle("-fx-text-fill: #FF0000;");
        }
        alert.setContentText(modifiedStr);
        
        // A supplied image replaces the dialog's content area with a box holding the image.
        if(info.getImage() != null)
        {        	       
        	VBox imageBox = new VBox(info.getImage());
        	alert.getDialogPane().setContent(imageBox);
        	alert.setGraphic(null);
        }
        else
        	alert.setGraphic(new ImageView(new Image("images/microWolf.png")));
        	
        // This choice overrides the graphic set just above: confirmations get the icon and every
        // other type gets no graphic.
        if(info.alertType == AlertType.CONFIRMATION)
        	alert.setGraphic(new ImageView(new Image("images/microWolf.png")));
        else
        	alert.setGraphic(null);
        
        Stage dialogStage = (Stage)alert.getDialogPane().getScene().getWindow();
        dialogStage.getIcons().add(new Image("images/microWolf.png"));
        
        return alert;
    }
    
    /**
     * Returns the button to idle state; it is called on the FX thread, both from the stop handler
     * and through runLater when the last action ends. mActionPosition is left as it is, because
     * start() sets it again.
     */
    public void reset()
    { 
    	ticks = 0;
    	totalTicks = 0;
        state = "STOP";
        
        if(jbStopFX != null)        	
        	jbStopFX.setDisable(false);
        
        if(barFX != null)
        	barFX.setProgress(0);
               
        changeToButton();          
    }
    
    /**
     * Action 0 runs on the calling thread right after the tick thread starts; the thread reads
     * mActionPosition only after its first one-second sleep.
     */
    public void start()
    {
        progressThread = new Thread(new barThread());     
        // setBar computes duration before progressThread.start(), and the thread reads it.
        setBar();
        setJbStop();
        state = "START";
        changeToBar();
        progressThread.start();
        mActionPosition = 0;
        mActions.get(mActionPosition).getAction().run();
    }
    
    /**
     * Needs setBar() and setJbStop() to have run, because it uses barFX and jbStopFX. The button's
     * handler is removed so that clicking it does nothing while the bar is shown; the label starts
     * as e.g. "0/8 s  0 %".
     */
    public void changeToBar()
    {
    	BtnEventHandler = barImageFX.getOnAction();
    	barImageFX.setOnAction(null);
    	    	
        barFX.setProgress(0);
        percentFX.setText(String.format("%d/%d s  %d %%",(int)Math.round(barFX.getProgress()),duration, duration <= 0 ? 0 : (int)Math.round(barFX.getProgress())/duration));           
        jbStopFX.setDisable(false);
        barImageFX.setGraphic(hbox);

    }
    
    
    /**
     * The graphic is removed through runLater, but the text and handler are restored at once on
     * the calling thread.
     */
    public void changeToButton()
    {
    	if(BtnEventHandler != null)
    	{
    		barImageFX.setOnAction(BtnEventHandler);
    	}
    	Platform.runLater(() -> barImageFX.setGraphic(null));    	
        barImageFX.setText(buttonNameFX);
        
        if(!mOverrideEnable)
        	barImageFX.setDisable(false);
    }

    
    public void setDisabled(boolean disabled)
    {    
    	barImageFX.setDisable(disabled);    	 
    }
    
    public Button getImageCustom()
    {	
       return barImageFX;       
    }
    
    /**
     * One dialog to show during a run; endDialogNumber is the index in mActions after which it
     * opens, and isFinishedDialog marks it as already shown.
     */
    private class DialogInfo
    {
    	private String message;
    	private String title;
    	private int endDialogNumber;
    	private ImageView image;
    	private AlertType alertType;
    	private boolean isFinishedDialog = false;
    	
    	DialogInfo(String message, String title, int endDialogNumber, ImageView image, AlertType alertType)
    	{
    		this.message = message;
    		this.title = title;
    		this.endDialogNumber = endDialogNumber;
    		this.image = image;
    		this.alertType = alertType;
    	}
    	public String getMessage()
		{
			return message;
		}
		public String getTitle()
		{			
			return title;
		}

		public int getEndDialogNumber()
		{
			return endDialogNumber;
		}

		public ImageView getImage()
		{
			return image;
		}
		public AlertType getAlertType()
		{
			return alertType;
		}

		public boolean isFinishedDialog() 
		{
			return isFinishedDialog;
		}
		public void setFinishedDialog(boolean isFinishedDialog) {
			this.isFinishedDialog = isFinishedDialog;
		}
    }
    
    /**
     * Example: endDialogNumber 1 makes the dialog open once action 1 has used up its ticks.
     */
    public void addPaneFX (String message, String title, int endDialogNumber, ImageView image, AlertType alertType)
    {    	
    	dialogInfoList.add(new DialogInfo(message, title, endDialogNumber, image, alertType));
    }
    
    /**
     * Stores the comma-separated pieces of ar in split.
     */
    public void getPane (String ar)
    {
    	split = ar.split(",");
    }  
    
    public String getState()
    {
    	return state;
    }
    
    /**
     * Runs only the finally runnable; it neither interrupts the tick thread nor resets the button.
     */
    public void abort()
    {
    	finallyRunnable.run();
    }
    
    public void setImageButton(Button newButton)
    {
    	// Replaces the button that later bar and button switches act on; a null argument throws
    	// NullPointerException.
    	barImageFX = Objects.requireNonNull(newButton);
    }
    
    public void setOverrideEnable(boolean override)
    {
    	mOverrideEnable = override;
    }
       
    public void clearDialogs()
    {
    	dialogInfoList.clear();
    }
    
    /**
     * Pairs a runnable with a dialog number.
     */
    private class RunnableDialogTuple
    {
    	public Runnable mRunnable;
    	public int mDialogNumber;
    	
    	public RunnableDialogTuple(Runnable run, int dlgNum)
    	{
    		mRunnable = run;
    		mDialogNumber = dlgNum;
    	}
    } 
    
    //Join points passed to the UI activity aspect around the dialogs' showAndWait calls.
    private static JoinPoint.StaticPart alertInfoJoinPoint;
    private static JoinPoint.StaticPart alertConfirmJoinPoint;
    private static JoinPoint.StaticPart stopAlertJoinPoint;

    /**
     * Runs at class initialization, so the three join point parts exist before any dialog is
     * shown.
     */
    static
    {
    	initJoinPoints();
    }

  /**
   * Builds three static join point descriptions of a call to Alert.showAndWait that differ only in
   * their location argument; each is paired with one dialog site in this class.
   */
  private static void initJoinPoints()
  {
	  Factory factory = new org.aspectj.runtime.reflect.Factory("TimedButtonFX.java", TimedButtonFX.class);
	  
	  alertInfoJoinPoint = factory.makeSJP("method-call",
			  				factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "",
			  					"", "java.util.Optional"), 284);
	  
	  alertConfirmJoinPoint = factory.makeSJP("method-call",
  				factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "",
  					"", "java.util.Optional"), 288);
	  
	  stopAlertJoinPoint = factory.makeSJP("method-call",
  				factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "",
  					"", "java.util.Optional"), 141);

}
}  //********************************************************** End class***********************************************************************//
