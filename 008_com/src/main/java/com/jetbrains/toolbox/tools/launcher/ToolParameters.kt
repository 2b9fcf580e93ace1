/*
 * Describes what to launch: an optional command path relative to an installation directory, plus
 * arguments. The factories build it either from an installed tool and its channel, or from one
 * absolute executable path.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

data class ToolParameters(
    val command: Path? = null,
    val installationDirectory: Path,
    val arguments: List<String> = emptyList()
) {
    companion object {
        fun of(tool: InstalledTool, channel: Channel) = ToolParameters(
            command = tool.launchCommand,
            installationDirectory = channel.installationDirectory,
            arguments = tool.launchArguments
        )

        fun of(toolInstance: ToolInstance) = of(toolInstance.tool, toolInstance.channel)

        /**
         * Splits an absolute executable path into its parent, used as the installation directory,
         * and a command relative to that parent. For example, /opt/app/bin/tool gives directory
         * /opt/app/bin and command tool. A root path has no parent and is rejected.
         */
        fun of(absolutePath: Path, arguments: List<String>): ToolParameters {
            require(absolutePath.isAbsolute) { "Only absolute path is accepted" }
            val installationDirectoryParent = absolutePath.parent
            require(installationDirectoryParent != null) { "Root path is not accepted" }
            val installationDirectory = installationDirectoryParent
            val relativeExecutablePath = absolutePath.relativeTo(installationDirectory)
            return ToolParameters(
                command = relativeExecutablePath,
                installationDirectory = installationDirectory,
                arguments = arguments
            )
        }
    }
}
