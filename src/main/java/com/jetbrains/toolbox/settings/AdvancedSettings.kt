/*
 * Holds advanced user settings as one immutable value that kotlinx.serialization reads and writes,
 * storing each property under the snake_case key named in its SerialName annotation. A property
 * whose key is missing from the input takes its declared default, so partial settings data still
 * decodes.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.openssh.SshExecutable
import com.jetbrains.toolbox.platform.network.PortRange
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because this is a data class, one setting is changed by calling copy with that argument, which
 * keeps every other field as it was; the nullable fields stay null unless a value is stored for
 * them.
 */
@Serializable
data class AdvancedSettings (
  @SerialName("build_for_installed")
  val showInstalledBuild: Boolean = false,
  @SerialName("allow_patches")
  val allowPatches: Boolean = true,
  @SerialName("submit_exceptions_automatically")
  val submitExceptionsAutomatically: Boolean = true,
  @SerialName("http_logging_verbosity")
  val httpLoggingVerbosity: HttpLoggingVerbosity = HttpLoggingVerbosity.None,
  @SerialName("api_key_header_name")
  val apiKeyHeader: String = "",
  @SerialName("user_selected_ssh_executable")
  val userSelectedSshExecutable: SshExecutable? = null,
  @SerialName("log_level")
  val logLevel: String? = null,
  @SerialName("ssh_dynamic_forwarding_port_range")
  val sshDynamicForwardingPortRange: PortRange? = null,
  @SerialName("daemon")
  val daemon: Boolean = true,
  @SerialName("daemon_health_reporting")
  val daemonHealthReportingEnabled: Boolean = true,
  @SerialName("daemon_ssh_client")
  val useDaemonSshClient: Boolean = false,
  @SerialName("dynamic_custom_headers_generator_path")
  val dynamicCustomHeadersGeneratorPath: String? = null,
  @SerialName("dynamic_custom_headers_unauthorized_response_header")
  val dynamicCustomHeadersUnauthorizedResponseHeader: String? = null,
  @SerialName("dynamic_custom_headers_unauthorized_response_header_value")
  val dynamicCustomHeadersUnauthorizedResponseHeaderValue: String? = null,
)
