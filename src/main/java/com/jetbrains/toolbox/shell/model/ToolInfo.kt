/*
 * Holds what launcher generation needs about one tool. It checks at construction that the install
 * directory and any command path are absolute.
 */
package com.jetbrains.toolbox.shell.model

import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.hidden
import okio.Path

data class ToolInfo(val installDir: Path, val command: Path?, val launcherName: String, val hidden: Boolean) {

  init {
    require(installDir.isAbsolute) { "installDir should contain absolute path, but '$installDir' is received" }
    command?.also {
      require(it.isAbsolute) { "command should contain absolute path, but '$it' is received" }
    }
  }

  companion object {
    /**
     * Returns null when the tool has no shell launcher. A relative directory or command throws
     * IllegalArgumentException from init.
     */
    fun of(toolInstance: ToolInstance, launcherName: String): ToolInfo? =
      toolInstance.tool.shellLauncher?.let {
        ToolInfo(toolInstance.channel.installationDirectory, toolInstance.launchCommand, launcherName, toolInstance.tool.hidden)
      }
  }
}
