/*
 * Declares a serializable ChannelExtension of IntelliJ launch and directory settings; every field
 * has a default, so any of them may be absent when decoding.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.IDEDirectories
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a ChannelExtension is encoded polymorphically, this name marks the concrete type.
 */
@SerialName("intellij")
@Serializable
data class IntelliJChannelExtension(
    val defaultVmOptionsLocation: Boolean = true,
    val xmx: String? = null,
    val ideDirectories: IDEDirectories = IDEDirectories(),
    val localizationPluginFileName: String? = null,
    val configDirectoriesOverride: IDEDirectories? = null,
) : ChannelExtension
