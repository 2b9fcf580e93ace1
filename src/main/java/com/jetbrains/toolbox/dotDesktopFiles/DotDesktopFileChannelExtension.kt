package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.model.Channel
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

/**
 * The channel's dot-desktop extension, or null before a file name was generated for it.
 */
val Channel.dotDesktopFileChannelExtension: DotDesktopFileChannelExtension?
  get() = extensions.filterIsInstance<DotDesktopFileChannelExtension>().firstOrNull()
