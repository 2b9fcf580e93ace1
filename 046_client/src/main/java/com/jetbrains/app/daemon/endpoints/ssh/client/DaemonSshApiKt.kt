/*
 * Builds an SSH client from a DaemonClient, sharing its apiHttpClient.
 */
@file:JvmName("DaemonSshApiKt")

package com.jetbrains.app.daemon.endpoints.ssh.client

import com.jetbrains.app.daemon.client.DaemonClient

fun DaemonClient.daemonSshApi(): DaemonSshApi {
  return DaemonSshApiImpl(httpClient = apiHttpClient)
}
