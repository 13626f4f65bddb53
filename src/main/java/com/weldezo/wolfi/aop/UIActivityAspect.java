/*
 * Turns UI activity into debug log lines: explicit messages, button clicks and control value
 * changes sent through the empty UIActivityLogUtil methods, menu item handlers, and dialogs shown
 * with showAndWait. Every advice only queues a task on one worker thread, and that task reads the
 * join point there. Any exception while reading is reduced to a trace line, so the advice never
 * throws into the UI code it observes. aspectOf returns a single eagerly created instance.
 */
package com.weldezo.wolfi.aop;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.TextInputDialog;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.controlsfx.dialog.ProgressDialog;

@SuppressWarnings("all")
@Aspect
public class UIActivityAspect
{
    private final static Logger log = LogManager.getLogger(UIActivityAspect.class);

    private static final UIActivityAspect INSTANCE = new UIActivityAspect();

    /** The one instance that the woven call sites advise through. */
    public static UIActivityAspect aspectOf()
    {
        return INSTANCE;
    }

    /**
     * The one thread runs tasks in submission order, so UI events appear in the log in the order
     * they were advised.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r);
        t.setName("UIActivityLogThread");
        return t;
    });

    //logMessage Advice
    @Pointcut("execution(* com.weldezo.wolfi.aop.UIActivityLogUtil.logMessage(..))")
    private void logMessage()
    {}

    @Before("logMessage()")
    public void beforeLogMessage(JoinPoint jp)
    {
        executor.execute(() -> {
            try
            {
                // A missing or non-String first argument throws here and ends up as the trace line
                // below.
                String message = (String) jp.getArgs()[0];
                log.debug("Log Message: {}", message);
            }
            catch (Throwable t)
            {
                log.trace("problem reading the JoinPoint runtime data");
            }
        });
    }

    // ShowAndWait dialogs
    @Pointcut("call(* javafx.scene..*.showAndWait(..))")
    private void showAndWait()
    {}

    /**
     * After advice runs whether showAndWait returns or throws. The call pointcut is applied at
     * each calling site, and the target is the dialog it was called on.
     */
    @After("showAndWait()")
    public void afterShowAntWait(JoinPoint jp)
    {
        executor.execute(() -> {
            try {
                // Each branch uses the target's own type to choose which text and result to log,
                // and anything else falls through to logging its class name.
                if (jp.getTarget() instanceof Alert)
                {
                    Alert alert = (Alert) jp.getTarget();
                    String contentText = alert.getDialogPane().getContentText();
                    // When the Alert has no result, getResult returns null, and the exception this
                    // causes is logged only at trace level.
                    String buttonResult = alert.getResult().getText();
                    log.debug("Showing Alert: message={}, result={}. ", contentText, buttonResult);
                }
                else if (jp.getTarget() instanceof TextInputDialog)
                {
                    TextInputDialog dialog = (TextInputDialog) jp.getTarget();
                    String headerText = dialog.getHeaderText();
                    // A dialog closed without a result gives null here as well, so it is reported
                    // only as the trace line.
                    String textResult = dialog.getResult().toString();
                    log.debug("Showing TextInput: message={}, result={}. ", headerText, textResult);
                }
                else if (jp.getTarget() instanceof ChoiceDialog)
                {
                    ChoiceDialog dialog = (ChoiceDialog) jp.getTarget();
                    String headerText = dialog.getHeaderText();
                    String textResult = dialog.getResult().toString();
                    log.debug("Showing ChoiceDialog: message={}, result={}. ", headerText, textResult);
                }
                else if (jp.getTarget() instanceof ProgressDialog)
                {
                    ProgressDialog dialog = (ProgressDialog) jp.getTarget();
                    String title = dialog.getTitle();
                    log.debug("Showing ProgressDialog: title={} ", title);
                }
                else
                    log.debug("Showing Dialog: {}", jp.getTarget().getClass().getName());
            }
            catch (Throwable t)
            {
                log.trace("problem reading the JoinPoint runtime data");
            }
        });
    }

    // OnItemClick
    @Pointcut("execution(* gui_controller.ApplicationMenuBarController.on*ItemClick(..))")
    private void onItemClick(){}

    /**
     * Matches handler methods named on...ItemClick on the menu bar controller, and logs the
     * handler's name as the menu item.
     */
    @Before("onItemClick()")
    public void beforeOnItemClick(JoinPoint jp)
    {
        executor.execute(() -> {
            try
            {
                String methodName = jp.getSignature().getName();
                log.debug("Menu Item Clicked: {}", methodName);
            }
            catch (Throwable t)
            {
                log.trace("problem reading the JoinPoint runtime data");
            }
        });
    }

    // buttonClick
    @Pointcut("execution(* com.weldezo.wolfi.aop.UIActivityLogUtil.buttonClicked(..))")
    private void buttonClick()
    {}

    /**
     * Runs after the empty buttonClicked hook, so the ActionEvent passed to it is the data that
     * gets logged.
     */
    @After("buttonClick()")
    public void afterButtonClickAdvice(JoinPoint jp)
    {
        executor.execute(() -> {
            try
            {
                // A null or non-ActionEvent argument becomes null here, and in that case nothing
                // is logged.
                ActionEvent actionEvent = jp.getArgs()[0] instanceof ActionEvent? (ActionEvent) jp.getArgs()[0] : null;
                // Only events whose target is a Button are logged; other targets are silently
                // ignored.
                if (actionEvent != null && actionEvent.getTarget() instanceof Button)
                {
                    Button button = (Button) actionEvent.getTarget();
                    log.debug("Button Clicked: id:{}, text:{}", button.getId(), button.getText());
                }
            }
            catch (Throwable t)
            {
                log.trace("problem reading the JoinPoint runtime data");
            }
        });
    }

    // logControlValue aspect
    @Pointcut("execution(* com.weldezo.wolfi.aop.UIActivityLogUtil.logControlValue(..))")
    public void logControlValue()
    {

    }

    @Before("logControlValue()")
    public void beforeLogControlValue(JoinPoint jp)
    {
        executor.execute(() -> {
            try
            {
                // Arguments are taken by position as prior value, new value and label, matching
                // logControlValue's parameter order, and any non-String argument becomes null.
                String oldValue = jp.getArgs()[0] instanceof String? (String) jp.getArgs()[0] : null;
                String newValue = jp.getArgs()[1] instanceof String? (String) jp.getArgs()[1] : null;
                String fieldLabel = jp.getArgs()[2] instanceof String? (String) jp.getArgs()[2] : null;
                log.debug("Control:{}  Old Value:{}, New Value:{}", fieldLabel, oldValue, newValue);
            }
            catch (Throwable t)
            {
                log.trace("problem reading the JoinPoint runtime data");
            }
        });
    }
}
