/*
 * Declares a serializable channel extension holding a quality-suffix flag and the last shortcut
 * path. It also adds an accessor that returns the first such extension in a channel's extensions
 * and ignores any later duplicates.
 */
package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path

/**
 * The serial name "shortcut" identifies this class when extensions are serialized polymorphically.
 */
@Serializable
@SerialName("shortcut")
data class WindowsShortcutChannelExtension(
  val needToAddQualitySuffix: Boolean,
  @Serializable(with = OkioPathSerializer::class) val lastShortcutPath: Path?
) : ChannelExtension

/**
 * The channel's shortcut extension, or null while no shortcut was recorded for it.
 */
val Channel.windowsShortcutExtension: WindowsShortcutChannelExtension?
  get() = extensions.filterIsInstance<WindowsShortcutChannelExtension>().firstOrNull()
