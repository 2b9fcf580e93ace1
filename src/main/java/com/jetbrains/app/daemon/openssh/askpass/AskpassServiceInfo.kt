package com.jetbrains.app.daemon.openssh.askpass

/**
 * A started askpass service: the askpass program to give ssh (null when none was found) and the
 * environment that connects it to the service.
 */
data class AskpassServiceInfo(
  val askpassExecutablePath: String?,
  val environment: Map<String, String>,
)
