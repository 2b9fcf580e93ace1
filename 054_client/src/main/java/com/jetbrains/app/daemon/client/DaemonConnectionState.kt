package com.jetbrains.app.daemon.client

/**
 * The daemon connection state under the package name older callers import; it is the type of
 * com.jetbrains.daemon.client.
 */
typealias DaemonConnectionState = com.jetbrains.daemon.client.DaemonConnectionState
