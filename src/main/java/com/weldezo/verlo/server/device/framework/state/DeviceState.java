package com.weldezo.verlo.server.device.framework.state;

/**
 * The STATES of a device driver; DeviceStateManager wires the events that move between them.
 */
public enum DeviceState {
    DISCONNECTED,   // Not initialized or connected (initial state)
    INITIALIZING,   // Initialization running
    INIT_ERROR,     // Initialization failed
    INITIALIZED,    // Initialized, not yet connected
    CONNECTING,     // Connection running
    CONNECT_ERROR,  // Connection failed or was lost
    CONNECTED,      // Connected and ready
    DISCONNECTING   // Disconnect running
}
