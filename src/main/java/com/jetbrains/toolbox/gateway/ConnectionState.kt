package com.jetbrains.toolbox.gateway

/**
 * Possible lifecycle states of the Toolbox Agent running on an environment
 */
enum class ConnectionState {
    Disconnected,
    Connecting,
    Connected,
    /**
     * A failure state, kept apart from a plain Disconnected.
     */
    Error;
}
