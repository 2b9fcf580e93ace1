package com.jetbrains.daemon.client.main

/** The daemon process the client is connected to, as it reports itself. */
data class DaemonProcessInfo(val version: String)
