/*
 * Advanced options form one immutable serializable record. Each property is read and written under
 * its SerialName key, and keys missing from the input take the defaults shown.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdvancedSettings(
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
  @SerialName("devcontainers_integration")
  val enableDevcontainersIntegration: Boolean = true,
)
