/*
 * Resolves a marketplace download link for a plugin that fits an installed tool and passes it to
 * the plugin downloader. The tool is looked up by id among the available tools to get its IntelliJ
 * product code, which is joined with the installed instance's build number in the query. Lookup
 * failures are logged and returned as an error result instead of being thrown.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.intellij.plugins.PluginDownloadData
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult
import com.jetbrains.toolbox.intellij.plugins.ToolPluginDownloader
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolOrNull
import okhttp3.HttpUrl
import org.tinylog.kotlin.Logger

class MarketplacePluginLoader(private val toolPluginDownloader: ToolPluginDownloader, private val availableToolsFacade: AvailableToolsFacade) {
  suspend fun loadLatestCompatiblePlugin(toolInstance: ToolInstance, pluginId: PluginId, channel: String): PluginDownloadResult {
    val toolWithVersions = availableToolsFacade.tools.queryToolOrNull(ToolPredicate.ByToolId(toolInstance.tool.toolId))
    if (toolWithVersions == null) {
      val errorMessage = "Failed to find tool with `${toolInstance.tool.toolId}` among available tools"
      Logger.warn(errorMessage)
      return PluginDownloadResult.Error(errorMessage)
    }

    val intelliJProperties = toolWithVersions.tool.intelliJProperties
    if (intelliJProperties == null) {
      val errorMessage = "Loading plugin for non-IntelliJ tools is not supported"
      Logger.warn(errorMessage)
      return PluginDownloadResult.Error(errorMessage)
    }
    val productCode = intelliJProperties.productCode
    // The build comes from the installed instance rather than the available-tools entry, so
    // compatibility is matched against what is actually installed.
    val buildNumber = toolInstance.tool.buildNumber.value

    // The builder percent-encodes each query value; for example, product code IC with build 241.1
    // yields build=IC-241.1.
    val link = HttpUrl.Builder()
      .scheme("https")
      .host("plugins.jetbrains.com")
      .addPathSegment("pluginManager")
      .addQueryParameter("action", "download")
      .addQueryParameter("id", pluginId.id)
      .addQueryParameter("build", "$productCode-$buildNumber")
      .addQueryParameter("channel", channel)
      .build()

    val pluginDownloadData = PluginDownloadData(pluginId, link, null)
    return toolPluginDownloader.downloadZippedPlugin(pluginDownloadData, null)
  }
}
