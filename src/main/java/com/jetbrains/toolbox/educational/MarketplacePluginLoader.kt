/*
 * Looks up a tool instance in the current available-tools snapshot to get its IntelliJ product
 * code. It then asks the plugin marketplace for the newest plugin version compatible with that
 * product build and downloads it as a zip. Lookup failures are logged and returned as an error
 * result rather than thrown.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.IntelliJToolProperties
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginDownloader
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import kotlinx.coroutines.flow.StateFlow
import okhttp3.HttpUrl
import org.tinylog.kotlin.Logger

class MarketplacePluginLoader(
	private val intelliJPluginDownloader: IntelliJPluginDownloader,
	private val availableTools: StateFlow<AvailableTools>,
) {

	suspend fun loadLatestCompatiblePlugin(toolInstance: ToolInstance, pluginId: String, channel: String): PluginDownloadResult {
		// Reads the snapshot current at call time, so a tool missing from it yields an error even
		// if it appears later.
		val toolWithVersions = availableTools.value.tools[toolInstance.tool.toolId]
		if (toolWithVersions == null) {
			val msg = "Failed to find tool with `${toolInstance.tool.toolId}` among available tools"
			Logger.warn(msg)
			return PluginDownloadResult.Error(msg)
		}

		// Only tools with IntelliJ properties have a product code.
		val productCode = toolWithVersions.tool.intelliJProperties?.productCode

		if (productCode == null) {
			val msg = "Loading plugin for non-IntelliJ tools is not supported"
			Logger.warn(msg)
			return PluginDownloadResult.Error(msg)
		}

		// The build parameter joins product code and build with a dash, for example product code
		// AB and build 1.2 give AB-1.2.
		val buildNumber = toolInstance.tool.buildNumber

		// Marketplace picks the latest plugin version compatible with the given product build
		val pluginUrl = HttpUrl.Builder()
			.scheme("https")
			.host("plugins.jetbrains.com")
			.addPathSegment("pluginManager")
			.addQueryParameter("action", "download")
			.addQueryParameter("id", pluginId)
			.addQueryParameter("build", "$productCode-$buildNumber")
			.addQueryParameter("channel", channel)
			.build()

		// The downloader's result, success or error, is returned unchanged.
		return intelliJPluginDownloader.downloadZippedPlugin(pluginUrl, PluginId(pluginId), null)
	}
}
