/*
 * Holds IntelliJ-specific settings for a channel as a serializable ChannelExtension, tagged
 * "intellij" for polymorphic decoding.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.IDEDirectories
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Every field has a default, so input may omit any key; dataLocation uses the key "data_location"
 * and is converted through OkioPathSerializer.
 */
@Serializable
@SerialName("intellij")
data class IntelliJChannelExtension(
    val defaultVmOptionsLocation: Boolean = true,
    val xmx: String? = null,
    @Serializable(with = OkioPathSerializer::class)
    @SerialName("data_location")
    val dataLocation: Path? = null,
    val localizationPluginFileName: String? = null,
    val configDirectoriesOverride: IDEDirectories? = null,
) : ChannelExtension
