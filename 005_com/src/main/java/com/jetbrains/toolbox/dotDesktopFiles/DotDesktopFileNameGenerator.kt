/*
 * Ensures a tool instance's channel carries a .desktop file name with no whitespace. Each existing
 * DotDesktopFileChannelExtension is kept if its name is set and whitespace-free; otherwise it is
 * replaced by a freshly generated one. If the channel has no such extension, one is appended.
 * Results are returned as copies of the instance and channel.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.model.linuxExtension
import java.util.UUID
import okio.Path.Companion.toPath

class DotDesktopFileNameGenerator : UniversalToolConfigurator(), OsIntegration {
  private val whiteSpaceRegex = "\\s".toRegex()

  override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
    val channel = toolInstance.channel
    if (channel.extensions.any { it is DotDesktopFileChannelExtension }) {
      val extensions = channel.extensions.map { channelExtension ->
        if (channelExtension !is DotDesktopFileChannelExtension) return@map channelExtension

        val dotDesktopFileName = channelExtension.dotDesktopFileName

        if (dotDesktopFileName != null && !whiteSpaceRegex.containsMatchIn(dotDesktopFileName.toString())) {
          return@map channelExtension
        }

        val uuid = UUID.randomUUID().toString()
        val linuxExtension = toolInstance.tool.getLinuxExtension()
        val startupWmClassReplacement = linuxExtension?.startupWmClass ?: toolInstance.tool.toolName
        // For tool name "My Tool" and no Linux startupWmClass this gives "My-Tool-<uuid>.desktop";
        // whitespace inside the WM class is hyphenated the same way.
        val name = "$startupWmClassReplacement-$uuid.desktop".replace(whiteSpaceRegex, "-")

        DotDesktopFileChannelExtension(name.toPath())
      }
      val updatedChannel = channel.copy(extensions = extensions)
      return toolInstance.copy(channel = updatedChannel)
    }

    // Reached only when the channel has no DotDesktopFileChannelExtension at all.
    val uuid = UUID.randomUUID().toString()
    val linuxExtension = toolInstance.tool.getLinuxExtension()
    val startupWmClassReplacement = linuxExtension?.startupWmClass ?: toolInstance.tool.toolName
    val name = "$startupWmClassReplacement-$uuid.desktop".replace(whiteSpaceRegex, "-")

    val extension = DotDesktopFileChannelExtension(name.toPath())
    val updatedChannel = channel.copy(extensions = channel.extensions + extension)
    return toolInstance.copy(channel = updatedChannel)
  }
}
