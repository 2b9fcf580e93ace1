/*
 * Holds advanced settings as an immutable value that kotlinx.serialization reads and writes under
 * the snake_case keys named by each SerialName.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.openssh.SshExecutable
import com.jetbrains.toolbox.platform.network.PortRange
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a key yields that default. Stored
 * data is matched by the SerialName key, not the property name; showInstalledBuild, for example,
 * is read from build_for_installed.
 */
@Serializable
data class AdvancedSettings(
    @SerialName("build_for_installed") val showInstalledBuild: Boolean = false,
    @SerialName("allow_patches") val allowPatches: Boolean = true,
    @SerialName("submit_exceptions_automatically") val submitExceptionsAutomatically: Boolean = true,
    @SerialName("http_logging_verbosity") val httpLoggingVerbosity: HttpLoggingVerbosity = HttpLoggingVerbosity.None,
    @SerialName("api_key_header_name") val apiKeyHeader: String = "",
    @SerialName("user_selected_ssh_executable") val userSelectedSshExecutable: SshExecutable? = null,
    @SerialName("log_level") val logLevel: String? = null,
    @SerialName("ssh_dynamic_forwarding_port_range") val sshDynamicForwardingPortRange: PortRange? = null,
)
