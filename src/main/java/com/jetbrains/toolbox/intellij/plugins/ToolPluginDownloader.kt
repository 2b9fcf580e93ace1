package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.tools.model.InstalledTool

/**
 * Downloads the plugins of one kind of tool (IntelliJ-based IDEs, VS Code and its relatives).
 */
interface ToolPluginDownloader {
  /**
   * Downloads the zipped plugin that [pluginDownloadData] names; [eTag] is that of the copy already
   * at hand, if any, so an unchanged plugin need not be fetched again.
   */
  suspend fun downloadZippedPlugin(pluginDownloadData: PluginDownloadData, eTag: String?): PluginDownloadResult

  /**
   * Whether this downloader serves the plugins of [tool].
   */
  fun matches(tool: InstalledTool): Boolean
}
