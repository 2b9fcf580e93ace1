/*
 * Gives a tool instance's channel a .desktop file name as an OS integration and tool configurator
 * step. The current available-tools snapshot is read so the feed's startup WM class is preferred
 * over the tool name.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import kotlinx.coroutines.flow.StateFlow
import okio.Path.Companion.toPath
import java.util.UUID

internal class DotDesktopFileNameGenerator(
    private val availableTools: StateFlow<AvailableTools>
): OsIntegration, UniversalToolConfigurator {
    /**
     * A channel that already has a DotDesktopFileChannelExtension is returned unchanged, so
     * reconfiguring keeps the first name.
     */
    override suspend fun configure(toolInstance: ToolInstance): ToolInstance = if (toolInstance.channel.extensions.any { it is DotDesktopFileChannelExtension }) {
        toolInstance
    } else {
        val randomString = UUID.randomUUID().toString()
        val build = availableTools.value[toolInstance.tool.toolId, toolInstance.tool.versionName, toolInstance.tool.buildNumber]
        val wmClassFromFeed = build?.build?.startupWmClass
        // Example: with no WM class and tool name "Foo", the name is "Foo-<random UUID>.desktop".
        val filename = wmClassFromFeed ?: toolInstance.tool.toolName
        toolInstance.copy(
            channel = toolInstance.channel.copy(
                extensions = toolInstance.channel.extensions + DotDesktopFileChannelExtension("$filename-$randomString.desktop".toPath())
            )
        )
    }
}
