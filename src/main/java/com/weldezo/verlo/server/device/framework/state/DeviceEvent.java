package com.weldezo.verlo.server.device.framework.state;

/**
 * These are the EVENTS that cause each STATE to transition to a new STATE.
 */
public enum DeviceEvent {
    /**
     * Each event is accepted only from the source states wired in DeviceStateManager; from any
     * other state, onEvent throws.
     */
    START_INIT,         // Pressed Init
    INIT_SUCCESS,       // Device initialized ok
    INIT_FAILED,        // Device initialization failed
    STOP_INIT,          // Cancelled while Init failed
    START_CONNECT,      // Pressed connect
    CONNECT_SUCCESS,    // Device connected successfully
    CONNECT_FAILED,     // Device connection failed
    STOP_CONNECT,       // Cancelled connection was in error
    START_DISCONNECT,   // Pressed disconnect
    DISCONNECT_SUCCESS, // Device disconnected successfully
    LOST_CONNECTION     // Device was accidentally disconnected (which will result in an error)
}
