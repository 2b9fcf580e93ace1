/*
 * Gives each tool channel a unique .desktop file name during install and update. configure returns
 * the instance unchanged once its channel holds a DotDesktopFileChannelExtension, so a name
 * generated earlier persists across updates. Otherwise it returns a copy of the instance with one
 * new extension appended.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import kotlinx.coroutines.flow.StateFlow
import okio.Path.Companion.toPath
import java.util.UUID

class DotDesktopFileNameGenerator(
    private val availableTools: StateFlow<AvailableTools>
) : ToolInstallConfigurator, ToolUpdateConfigurator {

    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        return if (!toolInstance.channel.extensions.any { it is DotDesktopFileChannelExtension }) {
            // The prefix is the startupWmClass of the matching available build, or the tool name
            // if that lookup yields null; prefix X gives "X-<random UUID>.desktop".
            val dotDesktopFileExtension = toolInstance.channel.extensions + listOf(
                DotDesktopFileChannelExtension(
                    dotDesktopFileName = "${
                        availableTools.value[
                            toolInstance.tool.toolId,
                            toolInstance.tool.versionName,
                            toolInstance.tool.buildNumber
                        ]?.build?.startupWmClass
                            ?: toolInstance.tool.toolName
                    }-${UUID.randomUUID()}.desktop".toPath()
                )
            )
            toolInstance.copy(
                channel = toolInstance.channel.copy(
                    extensions = dotDesktopFileExtension
                )
            )
        } else {
            toolInstance
        }
    }
}
