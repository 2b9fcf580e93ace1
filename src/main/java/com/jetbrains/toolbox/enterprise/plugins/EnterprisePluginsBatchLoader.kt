/*
 * Downloads the enterprise-managed plugins for one installed IntelliJ-based tool. downloadPlugins
 * first requires an IntelliJ extension on the tool and a loaded machine config with a config path.
 * It then resolves one download URL per plugin through getPluginDownloadUrl and
 * selectPluginChannel, dropping plugins that get no URL. Each remaining plugin is fetched in turn
 * by downloadPlugin, which sends the stored ETag and the active account's auth header. Only fresh
 * downloads come back as a Result; not-modified and failed downloads are logged and left out.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.rest.PluginInstallDataV2
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import okhttp3.HttpUrl
import org.tinylog.kotlin.Logger

class EnterprisePluginsBatchLoader(
	private val availableToolProvider: AvailableToolProvider,
	private val enterpriseConfigManager: EnterpriseConfigManager,
	private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
	private val enterprisePluginETagProvider: EnterprisePluginETagProvider,
	private val enterprisePluginChannelDetector: EnterprisePluginChannelDetector,
	private val enterprisePluginDownloadUrlResolver: EnterprisePluginDownloadUrlResolver,
	private val enterprisePluginDownloader: EnterprisePluginDownloader
) {

	suspend fun downloadPlugins(
		toolInstance: ToolInstance,
		pluginInstallDataList: List<PluginInstallDataV2>
	): List<Result> {
		// These ids are used only in the warning messages below.
		val pluginIds = pluginInstallDataList.map { it.enterpriseSetting.value }
		val intelliJExtension = toolInstance.tool.intellijExtension
		if (intelliJExtension == null) {
			Logger.warn("Unable to download TBE plugins $pluginIds for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}. Plugins installation for non-intellij based tool is unsupported.")
			return emptyList()
		}
		// Both the machine config and its path must be present; if either is missing, nothing is
		// downloaded and an empty list is returned.
		val config = enterpriseConfigManager.config.value?.machineConfig
		val configPath = enterpriseConfigManager.config.value?.configPath
		if (config == null || configPath == null) {
			Logger.warn("Unable to download TBE plugins $pluginIds for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}. No active TBE organization is available")
			return emptyList()
		}

		// The URL is null when the tool's product code is unknown or the resolver returns no URL
		// for this plugin.
		val pairs = pluginInstallDataList.map { it.enterpriseSetting.value to getPluginDownloadUrl(config, it, toolInstance) }
		// For example, three plugins with one null URL leave two download entries; the non-null
		// assertion holds because of the filter just before it.
		val pluginDataList = pairs.filter { it.second != null }.map { PluginDownloadData(PluginId(it.first), it.second!!) }
		if (pluginDataList.isEmpty()) {
			return emptyList()
		}

		// Downloads run one after another in list order, and mapNotNull keeps only the successful
		// ones.
		val results = pluginDataList.mapNotNull { pluginData ->
			downloadPlugin(toolInstance, pluginData)
		}

		return results
	}

	private suspend fun downloadPlugin(toolInstance: ToolInstance, pluginData: PluginDownloadData): Result? {
		val pluginId = pluginData.pluginId
		val url = pluginData.url
		Logger.info("TBE plugin $pluginId is being downloaded for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
		// The ETag lets the downloader answer NotModified when the plugin on the server is
		// unchanged.
		val eTag = enterprisePluginETagProvider.getETag(toolInstance, pluginId)
		// With no active account this plugin is skipped and no request is made.
		val authorizer = enterpriseAccountProvider.activeAccount.value?.let { enterpriseAccountProvider.getAuth(it.id).header } ?: return null
		when (val downloadResult = enterprisePluginDownloader.downloadZippedPlugin(url, authorizer, eTag)) {
			is EnterprisePluginDownloadResult.Success -> {
				Logger.info("TBE plugin $pluginId is downloaded and extracted into ${downloadResult.path} for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
				return Result(url.toString(), pluginId, downloadResult)
			}

			is EnterprisePluginDownloadResult.NotModified -> {
				Logger.info("TBE $pluginId is up-to-date for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
			}

			is EnterprisePluginDownloadResult.Error -> {
				Logger.warn("TBE plugin $pluginId downloading has finished with error for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}. ${downloadResult.message}")
			}
		}
		// NotModified and Error both fall through to here, so the caller sees no entry for them.
		return null
	}

	private suspend fun selectPluginChannel(
		plugin: PluginInstallDataV2,
		toolInstance: ToolInstance
	): EnterprisePluginChannel? {
		// A forced setting always uses the channel given in the install data and skips detection.
		if (plugin.enterpriseSetting.forced) {
			return plugin.channel
		}

		val pluginId = com.jetbrains.toolbox.platform.tools.PluginId(plugin.enterpriseSetting.value)
		// A channel detected from the tool instance takes precedence; the configured channel is
		// used only when detection returns null.
		return enterprisePluginChannelDetector.detectPluginChannel(toolInstance, pluginId) ?: plugin.channel
	}

	private suspend fun getPluginDownloadUrl(
		config: TbeMachineConfig,
		plugin: PluginInstallDataV2,
		toolInstance: ToolInstance
	): HttpUrl? {
		// The product code is looked up in the available-tools state by tool id; if the tool or
		// its IntelliJ properties are absent, no URL is produced.
		val productCode = availableToolProvider.state.value.tools[toolInstance.tool.toolId]?.tool?.intelliJProperties?.productCode ?: return null
		val updateChannel = selectPluginChannel(plugin, toolInstance)
		return enterprisePluginDownloadUrlResolver.resolveUrl(config, toolInstance.tool.toolId.value,
			toolInstance.tool.buildNumber, productCode.value, plugin.url, plugin.version?.value, updateChannel, plugin.source?.value)
	}

	private data class PluginDownloadData(
		val pluginId: PluginId,
		val url: HttpUrl
	)

	/**
	 * Holds the resolved URL as a string together with the success result, which carries the path
	 * the plugin was extracted to.
	 */
	data class Result(val url: String, val pluginId: PluginId, val downloadResult: EnterprisePluginDownloadResult.Success)
}
