/*
 * Shell launcher settings attached to a channel, serializable, with a name that may be null.
 */
package com.jetbrains.toolbox.shell.model

import com.jetbrains.toolbox.tools.model.ChannelExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * "shell" identifies this subtype under polymorphic serialization.
 */
@Serializable
@SerialName("shell")
data class ShellLauncherChannelExtension(val name: String?) : ChannelExtension
