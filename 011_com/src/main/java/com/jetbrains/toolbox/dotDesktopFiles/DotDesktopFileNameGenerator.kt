/*
 * Gives a tool instance's channel a .desktop file name once. If the channel has no
 * DotDesktopFileChannelExtension yet, a name is built from the feed's startup WM class, or the
 * tool name when the feed has none, plus a random UUID, and it is appended as a new extension.
 * Otherwise the channel is kept as is.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import kotlinx.coroutines.flow.StateFlow
import okio.Path.Companion.toPath
import java.util.UUID

class DotDesktopFileNameGenerator(
  private val availableTools: StateFlow<AvailableTools>
) : UniversalToolConfigurator(), OsIntegration {
  override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
    var channel = toolInstance.channel
    if (!channel.extensions.any { it is DotDesktopFileChannelExtension }) {
      val newUUID = UUID.randomUUID().toString()
      val withWmClass = availableTools.value[toolInstance.tool.toolId, toolInstance.tool.versionName, toolInstance.tool.buildNumber]?.build?.startupWmClass
      // if we have the tool in the feed, use its wm class, otherwise fall back to the generic tool name
      val name = withWmClass ?: toolInstance.tool.toolName
      // For example, a WM class "foo" gives "foo-<uuid>.desktop". The UUID keeps names for the
      // same tool apart.
      val filename = "$name-$newUUID.desktop".toPath()
      channel = channel.copy(extensions = channel.extensions + DotDesktopFileChannelExtension(filename))
    }
    return toolInstance.copy(channel = channel)
  }

}
