/*
 * Describes the ssh connect call to the daemon. A ConnectRequest wraps the ConnectionInfo of the
 * target and an OpenSshConfig, and the daemon's ConnectResponse is read through
 * ConnectResponseSerializer into success, error or Unknown. Each request type has a Builder and a
 * same-named function that takes a builder block, so callers set only the fields they need. Every
 * builder default equals the matching constructor default, so both ways give equal objects.
 */
package com.jetbrains.app.daemon.endpoints.ssh.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where and how the daemon's ssh connects. */
@Serializable
data class ConnectionInfo(
  @SerialName("host") val host: String,
  @SerialName("port") val port: Int? = null,
  @SerialName("userName") val userName: String? = null,
  @SerialName("environment") val environment: Map<String, String> = emptyMap(),
  @SerialName("privateKeyPaths") val privateKeyPaths: List<String>? = null,
  @SerialName("sshConfigPath") val sshConfigPath: String? = null,
  @SerialName("shouldAskForPassword") val shouldAskForPassword: Boolean = true,
  @SerialName("shouldUseSystemSshAgent") val shouldUseSystemSshAgent: Boolean = true,
  @SerialName("shouldUseSystemConfiguration") val shouldUseSystemConfiguration: Boolean = true,
  @SerialName("askpassExecutablePath") val askpassExecutablePath: String? = null,
  @SerialName("sshExecutablePath") val sshExecutablePath: String? = null,
  @SerialName("connectionTimeoutMillis") val connectionTimeoutMillis: Long? = null,
) {
  class Builder {
    /**
     * This has no default: build() throws if a block never sets host.
     */
    lateinit var host: String
    var port: Int? = null
    var userName: String? = null
    var environment: Map<String, String> = emptyMap()
    var privateKeyPaths: List<String>? = null
    var sshConfigPath: String? = null
    var shouldAskForPassword: Boolean = true
    var shouldUseSystemSshAgent: Boolean = true
    var shouldUseSystemConfiguration: Boolean = true
    var askpassExecutablePath: String? = null
    var sshExecutablePath: String? = null
    var connectionTimeoutMillis: Long? = null

    /**
     * Passes the fields by position in constructor order, so a field added to ConnectionInfo must
     * be added here at the same position.
     */
    internal fun build(): ConnectionInfo = ConnectionInfo(
      host, port, userName, environment, privateKeyPaths, sshConfigPath, shouldAskForPassword,
      shouldUseSystemSshAgent, shouldUseSystemConfiguration, askpassExecutablePath, sshExecutablePath,
      connectionTimeoutMillis,
    )
  }
}

fun ConnectionInfo(block: ConnectionInfo.Builder.() -> Unit): ConnectionInfo = ConnectionInfo.Builder().apply(block).build()

/** Options of the daemon's OpenSSH run; none is set by default. */
@Serializable
class OpenSshConfig {
  class Builder {
    internal fun build(): OpenSshConfig = OpenSshConfig()
  }

  // With no fields, every OpenSshConfig equals every other, and hashCode returns a constant to
  // stay consistent with that.
  override fun equals(other: Any?): Boolean = other is OpenSshConfig
  override fun hashCode(): Int = 0
  override fun toString(): String = "OpenSshConfig()"
}

fun OpenSshConfig(block: OpenSshConfig.Builder.() -> Unit): OpenSshConfig = OpenSshConfig.Builder().apply(block).build()

@Serializable
data class ConnectRequest(
  @SerialName("connectionInfo") val connectionInfo: ConnectionInfo,
  @SerialName("openSshConfig") val openSshConfig: OpenSshConfig = OpenSshConfig(),
) {
  class Builder {
    /**
     * Like host above, this is lateinit: build() throws unless the block sets it.
     */
    lateinit var connectionInfo: ConnectionInfo
    var openSshConfig: OpenSshConfig = OpenSshConfig()

    internal fun build(): ConnectRequest = ConnectRequest(connectionInfo, openSshConfig)
  }
}

fun ConnectRequest(block: ConnectRequest.Builder.() -> Unit): ConnectRequest = ConnectRequest.Builder().apply(block).build()

/**
 * The daemon's answer to a connect: the handle of the new connection, or why there is none. Kinds
 * of answer this client does not know are read as [Unknown].
 */
@Serializable(with = ConnectResponseSerializer::class)
sealed interface ConnectResponse {
  // Any reply whose type is neither success nor error is read as this object, so new kinds of
  // answer from a newer daemon do not fail decoding.
  @Serializable
  data object Unknown : ConnectResponse
}

/**
 * The serial name matches the type value that ConnectResponseSerializer maps to this class.
 */
@Serializable
@SerialName("success")
data class ConnectSuccess(@SerialName("connectionHandle") val connectionHandle: String) : ConnectResponse

@Serializable
@SerialName("error")
data class ConnectError(@SerialName("error") val error: String) : ConnectResponse
