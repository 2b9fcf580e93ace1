package com.jetbrains.toolbox.tools.model

/**
 * Completes a freshly installed tool before it is configured (adds extensions, imports the
 * settings of the tool it replaces, ...).
 */
interface ToolPostInstaller {
  suspend fun execute(installedTool: InstalledTool, channelState: ChannelState.HasTargetBuild): InstalledTool
}
