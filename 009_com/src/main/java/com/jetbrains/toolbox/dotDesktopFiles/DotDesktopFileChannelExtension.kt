/*
 * Serializable channel extension, tagged "dotDesktop", that records the path of the .desktop file
 * tied to a tool channel.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.model.ChannelExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
@SerialName("dotDesktop")
data class DotDesktopFileChannelExtension(
    @Serializable(OkioPathSerializer::class)
    val dotDesktopFileName: Path
) : ChannelExtension
