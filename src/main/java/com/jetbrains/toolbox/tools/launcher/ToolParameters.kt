/*
 * Describes what to run for a tool: a command relative to an installation directory, its default
 * arguments, and whether setsid may be used. The companion factories build these values from an
 * installed tool and its channel, or by splitting an absolute path.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.clientExtension
import okio.Path

data class ToolParameters(
  val command: Path? = null,
  val installationDirectory: Path,
  val arguments: List<String> = emptyList(),
  val allowsSetsid: Boolean = true,
) {
  companion object {
    /**
     * The command is the client launch command if present, then the channel override, then the
     * tool's default. No arguments are set.
     */
    fun asClient(
      tool: InstalledTool,
      channel: Channel,
    ): ToolParameters = ToolParameters(
      command = tool.clientExtension?.clientLaunchCommand ?: (channel.launchCommandOverride ?: tool.launchCommandDefault),
      installationDirectory = channel.installationDirectory,
      allowsSetsid = !tool.crashesWithSetsid()
    )


    /**
     * Channel launch arguments are used only when they are non-empty; otherwise the tool's default
     * arguments apply.
     */
    fun of(
      tool: InstalledTool,
      channel: Channel,
    ): ToolParameters = ToolParameters(
      command = channel.launchCommandOverride ?: tool.launchCommandDefault,
      installationDirectory = channel.installationDirectory,
      arguments = channel.launchArguments.ifEmpty { tool.launchArgumentsDefault },
      allowsSetsid = !tool.crashesWithSetsid()
    )

    fun of(toolInstance: ToolInstance) = of(toolInstance.tool, toolInstance.channel)

    fun of(
      absolutePath: Path,
      arguments: List<String>,
    ): ToolParameters {
      require(absolutePath.isAbsolute) { "Only absolute path is accepted" }
      val directory = requireNotNull(absolutePath.parent) { "Root path is not accepted" }
      // For /opt/app/bin/run, the directory is /opt/app/bin and the command is run. setsid stays
      // allowed.
      val relativeCommand = absolutePath.relativeTo(directory)
      return ToolParameters(
        command = relativeCommand,
        installationDirectory = directory,
        arguments = arguments
      )
    }

    // IntelliJ-based tools before build 242 crash when started with setsid
    private fun InstalledTool.crashesWithSetsid(): Boolean =
      extensions.any { it::class.java.simpleName == "IntelliJToolExtension" } && buildNumber < BuildNumber("242")
  }
}
