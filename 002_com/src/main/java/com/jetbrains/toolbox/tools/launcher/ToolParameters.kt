/*
 * Builds the launch description for a tool: an optional command path, the directory it is resolved
 * against, and arguments that go before the caller's. Factories derive it either from an installed
 * tool and its channel or from an absolute executable path.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

data class ToolParameters(
  val command: Path? = null,
  val installationDirectory: Path,
  val arguments: List<String> = emptyList(),
) {
  /**
   * asClient prefers the client command when one is set, and it passes no tool arguments.
   */
  companion object {
    /**
     * Creates parameters to launch tool with Toolbox as client
     */
    fun asClient(tool: InstalledTool, channel: Channel) =
      ToolParameters(tool.clientLaunchCommand ?: tool.launchCommand, channel.installationDirectory)

    /**
     * Uses the regular launch command together with the tool's own launch arguments.
     */
    fun of(tool: InstalledTool, channel: Channel) =
      ToolParameters(tool.launchCommand, channel.installationDirectory, tool.launchArguments)

    fun of(toolInstance: ToolInstance) = of(toolInstance.tool, toolInstance.channel)
    /**
     * Splits the path into directory and file name, for example /opt/app/bin/tool gives directory
     * /opt/app/bin and command tool; a root path has no parent and is rejected.
     */
    fun of(absolutePath: Path, arguments: List<String>): ToolParameters {
      require(absolutePath.isAbsolute) { "Only absolute path is accepted" }
      val parent = requireNotNull(absolutePath.parent) { "Root path is not accepted" }
      val relativePath = absolutePath.relativeTo(parent)
      return ToolParameters(relativePath, parent, arguments)
    }
  }
}
