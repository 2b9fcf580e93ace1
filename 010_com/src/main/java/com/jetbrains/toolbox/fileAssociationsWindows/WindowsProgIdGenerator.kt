package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import java.util.UUID

/**
 * Windows file association integration.
 * This [OsIntegration] makes sure the channel of each tool carries a
 * [WindowsProgIdChannelExtension] with its own ProgId, the Windows registry
 * identifier that maps file extensions to applications.
 */
class WindowsProgIdGenerator : OsIntegration, UniversalToolConfigurator {
  override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
    val channel = toolInstance.channel
    // An existing extension is kept, so repeated configure calls never replace a tool's ProgId.
    // Only a channel without one gets a new ProgId.
    val newChannel: Channel = if (channel.extensions.any { it is WindowsProgIdChannelExtension }) {
      channel
    } else {
      // A random part keeps the ProgId unique per tool
      val randomString = UUID.randomUUID().toString()
      val progId = generateProgId(toolInstance.tool.toolId, randomString)
      channel.copy(extensions = channel.extensions + WindowsProgIdChannelExtension(progId))
    }

    return toolInstance.copy(channel = newChannel)
  }
}
