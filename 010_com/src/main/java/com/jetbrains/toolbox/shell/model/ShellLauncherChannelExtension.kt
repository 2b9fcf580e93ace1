/*
 * Serializable channel extension tagged "shell", carrying an optional launcher name that may be
 * null.
 */
package com.jetbrains.toolbox.shell.model

import com.jetbrains.toolbox.tools.model.ChannelExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("shell")
data class ShellLauncherChannelExtension(val name: String?): ChannelExtension
