package com.weldezo.verlo.server.device.framework.model;

import com.weldezo.cyto.server.common.exception.AbstractException;
import com.weldezo.cyto.server.common.exception.ErrorContext;
import com.weldezo.cyto.server.common.exception.RetryStrategy;
import com.weldezo.verlo.server.device.framework.DeviceSettingTranslator;
import com.weldezo.verlo.server.device.framework.errors.DeviceException;
import com.weldezo.verlo.server.device.framework.state.DeviceEvent;
import com.weldezo.verlo.server.device.framework.state.DeviceState;
import com.weldezo.verlo.server.device.framework.state.DeviceStateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.statemachine.StateMachine;
import org.springframework.statemachine.listener.StateMachineListenerAdapter;
import org.springframework.statemachine.state.State;
import org.springframework.statemachine.transition.Transition;
import org.springframework.statemachine.trigger.Trigger;

/**
 * Base class to extend when implementing a new device.
 * <p>
 * The device lifecycle is driven by a state machine.  On each state change the matching
 * hooks are run on the device's single execution thread.
 */
public abstract class AbstractDevice implements ConnectableDevice {
  
  
  // Constants  ----------------------------------------------------------------------
  
  private static final Logger log = LogManager.getLogger(AbstractDevice.class);
  
  /**
   * Used only in log messages; the actual wait comes from the RetryStrategy.
   */
  private static final int connectRetrySeconds = 5;
  private static final int initRetrySeconds = 5;
  
  
  
  // Instance Variables   ----------------------------------------------------------------------
  
  /**
   * single threaded executor used by device drivers.
   */
  protected final ExecutorService deviceExecThread;
  
  /**
   * Statemachine based event processor
   */
  protected final DeviceStateManager stateManager;
  
  /**
   * device name
   */
  protected String deviceName;
  
  /**
   * ID assigned to the device.
   */
  protected String deviceId;
  
  /**
   * device settings, reported in the status while the device is not connected and added to the
   * task context.
   */
  private final Map<String, String> deviceSettings = new HashMap<>();
  
  
  
  // Constructor Methods and Initialization   ----------------------------------------------------
  
  @PostConstruct
  private void postConstruct() {
  }

  /**
   * The lifecycle listener is registered before any event can be sent, so the first START_INIT
   * already triggers the hooks.
   */
  public AbstractDevice() {
    deviceExecThread = Executors.newSingleThreadExecutor();
    stateManager = new DeviceStateManager(this);
    stateManager.addStateListener(new DeviceLifecycleManager());
  }
  
  
  

  @Override
  public final void startInit() throws DeviceException {
    stateManager.onEvent(DeviceEvent.START_INIT);
  }

  public final void startConnect() throws DeviceException {
    stateManager.onEvent(DeviceEvent.START_CONNECT);
  }
  
  
  // Connection Methods   ----------------------------------------------------
  
  
  /**
   * run this method if the connect fails to determine if an retry attempt will be done
   *
   * @return callable that will determine if a retry should be attempted
   */
  protected Callable<RetryStrategy> onConnectError() {
    
    // If no exception is sent, there is no way to determine how to retry the connection.  The
    // implication is that there is a program error.
    if (!getStateManager().getActiveException().isPresent()) {
      log.warn("State Machine reported CONNECT_ERROR but no exception was set.  This should never happen");
      return () -> RetryStrategy.NO_RETRY();
    }
    
    // Reads the exception again when the callable runs on the device thread.
    return () -> getStateManager().getActiveException().get().getRetryStrategy();
  }


  /**
   * Returning false leaves the device in INITIALIZED until startConnect is called.
   */
  protected Callable<Boolean> onInitSuccess() {
    return () -> true;
  }


  protected Callable<RetryStrategy> onInitError() {
    
    // If no exception is sent, there is no way to determine how to retry the initialization.  The
    // implication is that there is a program error.
    if (!getStateManager().getActiveException().isPresent()) {
      log.warn("State Machine reported INIT_ERROR but no exception was set.  This should never happen");
      return () -> RetryStrategy.NO_RETRY();
    }
    
    return () -> getStateManager().getActiveException().get().getRetryStrategy();
  }


  /**
   * Task to run when the connection was successful.  In most cases, this is a no-op, but it can be
   * overridden.
   *
   * @return runnable to execute the connect success actions
   */
  protected Runnable onConnectSuccess() {
    return () -> {
    };
  }

  
  // Utility Methods   ----------------------------------------------------
  
  protected final void sleep(int sleepTimeSeconds) {
    try {
      TimeUnit.SECONDS.sleep(sleepTimeSeconds);
    } catch (InterruptedException e) {
      log.error("Exception when attempting to sleep for {} seconds", sleepTimeSeconds);
    }
  }
  
  /**
   * Disconnected devices report their stored settings. Connected devices report the hardware query
   * result instead, without the stored settings.
   */
  public final DeviceStatus getDeviceStatus() {
    // only perform the query if the driver is connected.  Otherwise return the static settings
    List<DeviceProperty> deviceProperties = toSettingsList(getDeviceSettings());
    if (isConnected()) {
      log.info("The {} device driver is connected.  Hardware will be queried for current status", deviceName);
      deviceProperties = queryDeviceForStatus();
    } else {
      log.info("The {} device driver is not connected.  Driver settings will not be included in the status", deviceName);
    }
    
    Optional<DeviceException> activeException = stateManager.getActiveException();
    
    return DeviceStatus.builder()
        .deviceConnected(isConnected())
        .deviceProperties(deviceProperties)
        .deviceState(getDeviceState())
        .error(
            activeException.isPresent() ? activeException.get().getError() : null
        )
        .build();
  }
  
  public final DeviceState getDeviceState() {
    return stateManager.getStateMachine().getState().getId();
  }
  
  public final boolean isConnected() {
    return stateManager.isConnected();
  }

  public final boolean isReady() {
    // Gives the same result as isConnected.
    return stateManager.isConnected();
  }
  
  
  /**
   * Runnable that runs after the implementation specific initialization
   *
   * @return runnable to execute the post initialization actions
   */
  protected Runnable postInitialize() {
    return () -> {
    };
  }


  /**
   * Set a device setting
   *
   * @param name  name of the setting
   * @param value value of the setting
   * @throws AbstractException error if anything fails
   */
  protected void setDeviceSetting(String name, String value) throws AbstractException {
    deviceSettings.put(name, value);
  }


  /**
   * Runnable that runs immediately before connect
   */
  protected Runnable preConnect() {
    return () -> {
    };
  }

  /**
   * Task to run immediately after the device is successfully connected
   * @return runnable to execute the connected actions
   */
  protected Runnable onConnected() {
    return () -> {
    };
  }

  /**
   * Runnable that runs immediately before disconnect
   */
  protected Runnable preDisconnect() {
    return () -> {
    };
  }

  /**
   * Runnable that runs immediately after disconnect
   */
  protected Runnable postDisconnect() {
    return () -> {
    };
  }
  
  
  // Settings Translation    ----------------------------------------------------
  
  /**
   * Get the interface to perform translation between driver settings and model settings and
   * back
   *
   * @return optional of the translator or empty else
   */
  protected Optional<DeviceSettingTranslator> getSettingTranslator() {
    return Optional.empty();
  }
  
  /**
   * translate a map of driver settings into a list of type DeviceProperty
   *
   * @param driverSettingMap the driver settings to translate
   * @return translated list
   */
  private List<DeviceProperty> toSettingsList(Map<String, String> driverSettingMap) {
    List<DeviceProperty> result = new ArrayList<>();
    
    if (!getSettingTranslator().isPresent()) {
      driverSettingMap.entrySet().forEach(
          es -> {
            result.add(DeviceProperty.builder()
                .name(es.getKey())
                .value(es.getValue())
                .build());
          }
      );
    } else {
      driverSettingMap.entrySet().forEach(
          es -> {
            result.add(DeviceProperty.builder()
                .name(getSettingTranslator().get().toModelSetting(es.getKey()))
                .value(es.getValue())
                .build());
          }
      );
    }
    
    return result;
  }



  /**
   * Create the error context holding the device id and the device settings.
   *
   * @return the error context
   */
  public ErrorContext createTaskContext() {
    Map<String, String> taskInfoMap = new HashMap<>();
    taskInfoMap.put("deviceId", deviceId);
    getDeviceSettings().entrySet().forEach(es -> taskInfoMap.put(es.getKey(), es.getValue()));
    
    return () -> taskInfoMap;
  }
  
  
  
  // Getters    ----------------------------------------------------
  
  public ExecutorService getDeviceExecThread() {
    return deviceExecThread;
  }


  public DeviceStateManager getStateManager() {
    return stateManager;
  }

  public String getDeviceName() {
    return deviceName;
  }

  @Override
  public String getDeviceId() {
    return deviceId;
  }

  public Map<String, String> getDeviceSettings() {
    // Returns the live map, not a copy.
    return deviceSettings;
  }
  
  
  /**
   * Listens for DeviceStateMachine changes and runs the matching lifecycle hooks on the
   * device execution thread.
   */
  private class DeviceLifecycleManager extends StateMachineListenerAdapter<DeviceState, DeviceEvent> {
    
    @Override
    public void stateChanged(State<DeviceState, DeviceEvent> oldState, State<DeviceState, DeviceEvent> newState) {
      log.info("{} state changed from {} to {}", deviceId, oldState, newState);
      
      switch (newState.getId()) {
        case INITIALIZING:
          try {
            log.debug("Device {} initializing", deviceId);
            
            // initialization is only called internally.
            DeviceException exception = deviceExecThread.submit(initialize()).get();
            
            if (null == exception) {
              // The active exception is set before the event, so the error state's handler can
              // read it.
              stateManager.setActiveException(Optional.empty());
              stateManager.onEvent(DeviceEvent.INIT_SUCCESS);
            } else {
              stateManager.setActiveException(Optional.of(exception));
              stateManager.onEvent(DeviceEvent.INIT_FAILED);
            }
            
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
          break;
        
        case INIT_ERROR:
          try {
            
            RetryStrategy retryStrategy = deviceExecThread.submit(onInitError()).get();
            
            // if retry is set, sleep and try to initialize again.
            if (retryStrategy.isRetry()) {
              log.debug("Init failed.  Will retry in {} seconds", initRetrySeconds);
              // Retry loop: START_INIT goes back to INITIALIZING, which repeats until the strategy
              // says not to retry.
              TimeUnit.MILLISECONDS.sleep(retryStrategy.getRetryWaitMs());
              stateManager.onEvent(DeviceEvent.START_INIT);
  
            } else {
              log.debug("Init failed.  Will not retry");
              stateManager.onEvent(DeviceEvent.STOP_INIT);
            }
            
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
          break;
        
        case INITIALIZED:
          // ask the driver whether to connect automatically after initialization.
          try {
            deviceExecThread.submit(postInitialize());
            boolean autoConnect = deviceExecThread.submit(onInitSuccess()).get();
            if(autoConnect) {
              log.debug("Device {} initialized.  Starting auto-connect", deviceId);
              stateManager.onEvent(DeviceEvent.START_CONNECT);
            } else {
              log.debug("Device {} initialized.  Not auto-connecting", deviceId);
            }
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
          break;
        
        case CONNECTING:
          
          try {
            log.debug("Device {} connecting", deviceId);
            
            // Not awaited, but the single device thread guarantees that it finishes before
            // connect() starts.
            deviceExecThread.submit(preConnect());
            
            DeviceException exception = deviceExecThread.submit(connect()).get();
            
            if (null == exception) {
              stateManager.setActiveException(Optional.empty());
              stateManager.onEvent(DeviceEvent.CONNECT_SUCCESS);
            } else {
              stateManager.setActiveException(Optional.of(exception));
              stateManager.onEvent(DeviceEvent.CONNECT_FAILED);
            }
            
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
          break;
        
        case CONNECT_ERROR:
          try {
  
            RetryStrategy retryStrategy = deviceExecThread.submit(onConnectError()).get();
  
            // if retry is set, sleep and try to connect again.
            if (retryStrategy.isRetry()) {
              log.debug("Connect failed.  Will retry in {} seconds", connectRetrySeconds);
              TimeUnit.MILLISECONDS.sleep(retryStrategy.getRetryWaitMs());
              // Goes back to CONNECTING, so the connection is retried until the strategy stops the
              // loop.
              stateManager.onEvent(DeviceEvent.START_CONNECT);

            } else {
              log.debug("Connect failed.  Will not retry");
              stateManager.onEvent(DeviceEvent.STOP_CONNECT);
            }
            
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
          
          break;
        
        case CONNECTED:
          // run the driver's post-connect actions.
          log.debug("Device {} connected", deviceId);
          // Not awaited; the listener returns while the hooks may still be running.
          deviceExecThread.submit(onConnectSuccess());
          deviceExecThread.submit(onConnected());
          break;
        
        case DISCONNECTING:
          try {
            log.debug("Device {} disconnecting", deviceId);

            deviceExecThread.submit(preDisconnect());

            DeviceException exception = deviceExecThread.submit(disconnect()).get();

            if (null == exception) {
              stateManager.setActiveException(Optional.empty());
  
              // move the state machine to DISCONNECTED.
              stateManager.onEvent(DeviceEvent.DISCONNECT_SUCCESS);
            } else {
              // A failed disconnect is only logged. The error is cleared and the device still
              // moves to DISCONNECTED.
              stateManager.setActiveException(Optional.empty());
  
              log.warn("Disconnect failed: {}.  Device will be in the DISCONNECTED state anyway", exception.getMessage());
              stateManager.onEvent(DeviceEvent.DISCONNECT_SUCCESS);
            }
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
          break;
        
        case DISCONNECTED:
          log.debug("Device {} disconnected", deviceId);
          break;
        
        default:
          log.warn("Unhandled device state change: {}", newState.getId());
          break;
      }
      
    }
    
    @Override
    public void transitionStarted(Transition<DeviceState, DeviceEvent> transition) {
      // Transitions without a trigger, such as the initial state, carry no event to log.
      Trigger<DeviceState, DeviceEvent> trigger = transition.getTrigger();
      if (trigger != null) {
        log.info("{} received '{}' signal", deviceId, trigger.getEvent());
      }
    }
    
    @Override
    public void stateMachineStarted(StateMachine<DeviceState, DeviceEvent> stateMachine) {
      log.info("{} StateMachine started", deviceId);
    }
    
    @Override
    public void stateMachineStopped(StateMachine<DeviceState, DeviceEvent> stateMachine) {
      log.info("{} StateMachine stopped", deviceId);
    }
    
    @Override
    public void stateMachineError(StateMachine<DeviceState, DeviceEvent> stateMachine, Exception exception) {
      log.error("{} StateMachine error", deviceId, exception);
    }
    
  }
}
