package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.model.ChannelExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Holds only a file name; the refresher resolves it against the shared desktop-entry folder.
 */
@Serializable
@SerialName("dotDesktop")
data class DotDesktopFileChannelExtension(
  @Serializable(OkioPathSerializer::class)
  val dotDesktopFileName: Path
) : ChannelExtension
