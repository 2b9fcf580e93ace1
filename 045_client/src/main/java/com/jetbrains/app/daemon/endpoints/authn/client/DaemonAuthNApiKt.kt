/*
 * Gives a DaemonClient a DaemonAuthNApi that sends requests through the client's apiHttpClient.
 */
@file:JvmName("DaemonAuthNApiKt")

package com.jetbrains.app.daemon.endpoints.authn.client

import com.jetbrains.app.daemon.client.DaemonClient

/**
 * Each call builds a new instance; nothing is cached.
 */
fun DaemonClient.daemonAuthNApi(): DaemonAuthNApi =
    DaemonAuthNApiImpl(apiHttpClient)
