package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * Installs a downloaded plugin into a tool; null when it was not installed.
 */
interface ToolPluginInstaller {
  suspend fun installPlugin(toolInstance: ToolInstance, pluginId: PluginId, downloadedPluginPath: Path?): InstallSuccess?
}

/**
 * A plugin installed into the tool; [pathToPlugin] is where it was unpacked, when it has a folder
 * of its own.
 */
data class InstallSuccess(val pathToPlugin: Path?)
