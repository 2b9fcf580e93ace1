/*
 * Shell launcher settings attached to a tool, serializable, with a required base name and name.
 */
package com.jetbrains.toolbox.shell.model

import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * "shell" identifies this ToolExtension subtype when serialized.
 */
@Serializable
@SerialName("shell")
data class ShellLauncherToolExtension(val baseName: String, val name: String) : ToolExtension
