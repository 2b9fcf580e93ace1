@file:JvmName("DaemonSshWsApiKt")

package com.jetbrains.app.daemon.endpoints.ssh.client.ws

import com.jetbrains.app.daemon.client.DaemonClient

// Before each retry, wait until the daemon connection is up again.
public fun DaemonClient.daemonSshWsApi(): DaemonSshWsApi = DaemonSshWsApiImpl(apiHttpClient) { awaitConnected() }
