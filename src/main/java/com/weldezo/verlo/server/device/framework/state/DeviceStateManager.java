/*
 * Keeps one Spring state machine for each device driver, tracking that driver through init,
 * connect and disconnect. The constructor builds the machine with the device id as machine id,
 * starts it in DISCONNECTED, and checks the transition table. Callers move it only by passing
 * DeviceEvents to onEvent, which throws a DeviceException when the current state has no transition
 * for that event. The is* queries read the current state, registered listeners see changes, and
 * activeException is a separate slot that the transitions never touch.
 */
package com.weldezo.verlo.server.device.framework.state;

import com.weldezo.cyto.server.common.exception.RetryStrategy;
import com.weldezo.verlo.server.device.framework.errors.DeviceErrorImpl;
import com.weldezo.verlo.server.device.framework.errors.DeviceException;
import com.weldezo.verlo.server.device.framework.model.ConnectableDevice;

import java.util.EnumSet;
import java.util.Optional;

import lombok.NonNull;
import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.statemachine.StateMachine;
import org.springframework.statemachine.config.StateMachineBuilder;
import org.springframework.statemachine.listener.StateMachineListenerAdapter;

public class DeviceStateManager {

    private static final Logger log = LogManager.getLogger(DeviceStateManager.class);
    private final ConnectableDevice deviceDriver;

    /**
     * Built and started once in the constructor, and shared by every query and event call on this
     * manager.
     */
    private final StateMachine<DeviceState, DeviceEvent> stateMachine;

    /**
     * Create a device state machine that assumes the state will be used globally by the given deviceDriver.
     * This constructor also provides for state verification (to ensure there are no deadlocks in the state machine)
     *
     * @param deviceDriver the driver for which the state is being used.
     */
    public DeviceStateManager(@NonNull ConnectableDevice deviceDriver) {
        this.deviceDriver = deviceDriver;
        this.stateMachine = createStateMachine(deviceDriver.getDeviceId());
        // The configuration sets autoStartup(false), so the machine is started here, before any
        // caller can query its state or send events.
        this.stateMachine.start();
    }

    @SneakyThrows
    private StateMachine<DeviceState, DeviceEvent> createStateMachine(String id) {
        StateMachineBuilder.Builder<DeviceState, DeviceEvent> builder = StateMachineBuilder.builder();

        // Add state verifier to make sure the state machine achieves a valid state - without dead-locks
        // NOTE! An error thrown here usually indicates an incomplete state machine definition.
        // Verify the state machine can reach ALL states, and that each state has at least 1 exit strategy.
        builder.configureConfiguration()
                .withVerifier();

        // Set the machine id and start the machine manually

        builder.configureConfiguration()
                .withConfiguration()
                .machineId(id)
                .autoStartup(false);

        // Define states where connect process initially starts

        builder.configureStates()
                .withStates()
                .initial(DeviceState.DISCONNECTED)
                .states(EnumSet.allOf(DeviceState.class));

        // Normal cycle: DISCONNECTED, START_INIT, INITIALIZING, INIT_SUCCESS, INITIALIZED,
        // START_CONNECT, CONNECTING, CONNECT_SUCCESS, CONNECTED, START_DISCONNECT, DISCONNECTING,
        // DISCONNECT_SUCCESS, DISCONNECTED. There is no edge from DISCONNECTED to CONNECTING, so
        // every reconnect goes through init again. INIT_ERROR can retry with START_INIT or go back
        // with STOP_INIT. CONNECT_ERROR, which LOST_CONNECTION also reaches from CONNECTED, can
        // retry, stop or disconnect. Any event not listed for the current state is rejected.
        builder.configureTransitions()
                .withExternal()
                .source(DeviceState.DISCONNECTED)
                .event(DeviceEvent.START_INIT)
                .target(DeviceState.INITIALIZING)

                .and()
                .withExternal()
                .source(DeviceState.INITIALIZING)
                .event(DeviceEvent.INIT_FAILED)
                .target(DeviceState.INIT_ERROR)

                .and()
                .withExternal()
                .source(DeviceState.INITIALIZING)
                .event(DeviceEvent.INIT_SUCCESS)
                .target(DeviceState.INITIALIZED)

                .and()
                .withExternal()
                .source(DeviceState.INITIALIZED)
                .event(DeviceEvent.START_CONNECT)
                .target(DeviceState.CONNECTING)

                .and()
                .withExternal()
                .source(DeviceState.INIT_ERROR)
                .event(DeviceEvent.START_INIT)
                .target(DeviceState.INITIALIZING)

                .and()
                .withExternal()
                .source(DeviceState.INIT_ERROR)
                .event(DeviceEvent.STOP_INIT)
                .target(DeviceState.DISCONNECTED)

                .and()
                .withExternal()
                .source(DeviceState.CONNECTING)
                .event(DeviceEvent.CONNECT_SUCCESS)
                .target(DeviceState.CONNECTED)

                .and()
                .withExternal()
                .source(DeviceState.CONNECTING)
                .event(DeviceEvent.CONNECT_FAILED)
                .target(DeviceState.CONNECT_ERROR)

                .and()
                .withExternal()
                .source(DeviceState.CONNECT_ERROR)
                .event(DeviceEvent.START_CONNECT)
                .target(DeviceState.CONNECTING)

                .and()
                .withExternal()
                .source(DeviceState.CONNECT_ERROR)
                .event(DeviceEvent.STOP_CONNECT)
                .target(DeviceState.DISCONNECTED)

                .and()
                .withExternal()
                .source(DeviceState.CONNECT_ERROR)
                .event(DeviceEvent.START_DISCONNECT)
                .target(DeviceState.DISCONNECTING)

                .and()
                .withExternal()
                .source(DeviceState.CONNECTED)
                .event(DeviceEvent.LOST_CONNECTION)
                .target(DeviceState.CONNECT_ERROR)

                .and()
                .withExternal()
                .source(DeviceState.CONNECTED)
                .event(DeviceEvent.START_DISCONNECT)
                .target(DeviceState.DISCONNECTING)

                .and()
                .withExternal()
                .source(DeviceState.DISCONNECTING)
                .event(DeviceEvent.DISCONNECT_SUCCESS)
                .target(DeviceState.DISCONNECTED);

        // The verifier runs while the machine is built, so a state with no way out or a state that
        // can't be reached fails here, not at runtime.
        return builder.build();
    }

    public String getCurrentStateName() {
        // Gives the enum constant name, for example "CONNECT_ERROR".
        return stateMachine.getState().getId().name();
    }

    public boolean isConnected() {
        // Matches the exact state only. CONNECTING or DISCONNECTING return false.
        return stateMachine.getState().getId() == DeviceState.CONNECTED;
    }

    public boolean isDisconnected() {
        return stateMachine.getState().getId() == DeviceState.DISCONNECTED;
    }

    public boolean isInitializing() {
            return stateMachine.getState().getId() == DeviceState.INITIALIZING;
    }

    public boolean isInitialized() {
        return stateMachine.getState().getId() == DeviceState.INITIALIZED;
    }

    public boolean isInitError() {
        return stateMachine.getState().getId() == DeviceState.INIT_ERROR;
    }

    public boolean isConnecting() {
        return stateMachine.getState().getId() == DeviceState.CONNECTING;
    }

    public boolean isConnectError() {
        return stateMachine.getState().getId() == DeviceState.CONNECT_ERROR;
    }

    // ================================================== State Transitions

    public void onEvent(DeviceEvent event) throws DeviceException {
        // sendEvent returns false when the event isn't accepted, for example START_CONNECT while
        // DISCONNECTED. That becomes a non-retryable INVALID_STATE_ERROR whose message names the
        // event, not a target state.
        if (!stateMachine.sendEvent(event)) {
            throw new DeviceException(getDeviceDriver().createTaskContext(), DeviceErrorImpl.INVALID_STATE_ERROR, "Failed to transition to state: " + event.name(), RetryStrategy.NO_RETRY(), null);
        }
    }

    public void addStateListener(StateMachineListenerAdapter<DeviceState, DeviceEvent> listener) {
        // Listeners are attached to the shared machine, so they see transitions caused by every
        // caller of onEvent.
        this.stateMachine.addStateListener(listener);
    }

    // ================================================== Device Error Management

    protected Optional<DeviceException> activeException = Optional.empty();

    // ================================================== Accessors & Mutators

    public ConnectableDevice getDeviceDriver() {
        return deviceDriver;
    }

    public StateMachine<DeviceState, DeviceEvent> getStateMachine() {
        // Events sent straight to this machine skip onEvent, so a rejected event there gives false
        // and no DeviceException.
        return stateMachine;
    }

    public Optional<DeviceException> getActiveException() {
        return activeException;
    }

    public void setActiveException(Optional<DeviceException> activeException) {
        // Replaces the held value outright. State transitions never read or clear it, so callers
        // reset it themselves, for example by passing Optional.empty().
        this.activeException = activeException;
    }
}
