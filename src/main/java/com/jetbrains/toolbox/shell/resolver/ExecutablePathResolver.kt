package com.jetbrains.toolbox.shell.resolver

import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.Path

internal interface ExecutablePathResolver {
    fun resolveExecutablePath(tool: ToolInfo): Path

    object DEFAULT : ExecutablePathResolver {
        /**
         * The command is resolved against installDir. An absolute command is returned unchanged; a
         * tool without a launch command has no executable.
         */
        override fun resolveExecutablePath(tool: ToolInfo): Path =
            tool.installDir.resolve(checkNotNull(tool.command) { "${tool.launcherName} has no launch command" })
    }
}
