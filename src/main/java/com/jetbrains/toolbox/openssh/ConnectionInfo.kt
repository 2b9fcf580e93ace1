/*
 * Immutable data class holding one SSH connection's settings: host, optional user, port, keys,
 * config path, executable overrides and environment; the three behavior flags default to true.
 */
package com.jetbrains.toolbox.openssh

data class ConnectionInfo(
  val host: String,
  val userName: String?,
  val port: Int?,
  val privateKeyPaths: List<String>?,
  val sshConfigPath: String?,
  val shouldUseSystemConfiguration: Boolean = true,
  val shouldUseSystemSshAgent: Boolean = true,
  val shouldAskForPassword: Boolean = true,
  val sshExecutablePath: String? = null,
  private val sshAddExecutablePath: String? = null,
  val askpassExecutablePath: String? = null,
  val environment: Map<String, String>
)
