/*
 * Two serializable advanced options stored under their own serial names, each defaulting when its
 * key is absent.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdvancedSettings(
    @SerialName("build_for_installed") val showInstalledBuild: Boolean = false,
    @SerialName("http_logging_verbosity") val httpLoggingVerbosity: HttpLoggingVerbosity = HttpLoggingVerbosity.None
)
