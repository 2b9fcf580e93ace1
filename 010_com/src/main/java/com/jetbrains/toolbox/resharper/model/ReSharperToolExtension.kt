package com.jetbrains.toolbox.resharper.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName sets the polymorphic type tag; the four argument lists have no defaults, so input
 * without them fails to deserialize.
 */
@Serializable
@SerialName("resharper")
data class ReSharperToolExtension(
    var hive: String? = null,
    var activeBuild: BuildNumber? = null,
    val firstInstallArgs: List<String>,
    val subsequentInstallArgs: List<String>,
    val uninstallArgs: List<String>,
    val wizardArgs: List<String>
) : ToolExtension
