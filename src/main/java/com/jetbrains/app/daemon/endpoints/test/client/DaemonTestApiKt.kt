package com.jetbrains.app.daemon.endpoints.test.client

import com.jetbrains.app.daemon.client.DaemonClient

/**
 * Extension function to get daemon test API client.
 */
fun DaemonClient.daemonTestApi(): DaemonTestApi {
    // Creates a new client on every call, sharing the daemon's apiHttpClient.
    return DaemonTestApiImpl(apiHttpClient)
}
