/*
 * Declares a serializable channel extension, tagged "dotDesktop" when serialized, that stores a
 * .desktop file name as an okio Path through OkioPathSerializer.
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
    @Serializable(OkioPathSerializer::class) val dotDesktopFileName: Path,
): ChannelExtension
