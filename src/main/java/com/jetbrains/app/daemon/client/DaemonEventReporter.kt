package com.jetbrains.app.daemon.client

/**
 * The daemon client's event types under the package name older callers import; they are the types
 * of com.jetbrains.daemon.client.main.
 */
typealias DaemonEventReporter = com.jetbrains.daemon.client.main.DaemonEventReporter

typealias DaemonConnectionResult = com.jetbrains.daemon.client.main.DaemonConnectionResult

typealias DaemonProcessInfo = com.jetbrains.daemon.client.main.DaemonProcessInfo
