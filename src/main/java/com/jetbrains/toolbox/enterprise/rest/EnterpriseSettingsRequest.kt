/*
 * Serializable request describing the client's operating system, its version, architecture and
 * build number, plus a list of tools with their builds.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The build number goes under the JSON key toolboxVersion, not its property name, and batch falls
 * back to false when absent from decoded input.
 */
@Serializable
data class EnterpriseSettingsRequest(
    val os: String,
    val osVersion: String,
    val arch: String,
    @SerialName("toolboxVersion")
    val toolboxBuildNumber: BuildNumber,
    val tools: List<AppTypeAndBuild>,
    val batch: Boolean = false,
)
