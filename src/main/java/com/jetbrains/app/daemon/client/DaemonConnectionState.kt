package com.jetbrains.app.daemon.client

/**
 * The daemon client under the package name older callers import.
 */
typealias DaemonClient = com.jetbrains.daemon.client.DaemonClient

/**
 * The daemon connection state under the package name older callers import; it is the type of
 * com.jetbrains.daemon.client.
 */
typealias DaemonConnectionState = com.jetbrains.daemon.client.DaemonConnectionState
