/*
 * Serializable tool extension tagged "shell", holding a launcher's base name and name, both
 * required.
 */
package com.jetbrains.toolbox.shell.model

import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("shell")
data class ShellLauncherToolExtension(val baseName: String, val name: String): ToolExtension
