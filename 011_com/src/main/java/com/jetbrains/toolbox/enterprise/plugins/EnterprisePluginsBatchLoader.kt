/*
 * Downloads a batch of enterprise plugins for one installed IntelliJ-based tool instance and
 * returns only the plugins that were freshly fetched. downloadPlugins first checks that the tool
 * is IntelliJ-based and that an enterprise config is active. It then resolves a download URL for
 * each plugin through getPluginDownloadUrl and launches one concurrent downloadPlugin call per
 * resolved URL. Each download sends the plugin's ETag, and any outcome other than success
 * collapses to null.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.rest.PluginInstallDataV2
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginDownloader
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import okhttp3.HttpUrl
import org.tinylog.kotlin.Logger

class EnterprisePluginsBatchLoader (
    private val availableToolProvider: AvailableToolProvider,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterprisePluginETagProvider: EnterprisePluginETagProvider,
    private val enterprisePluginDownloadUrlResolver: EnterprisePluginDownloadUrlResolver,
    private val intelliJPluginDownloader: IntelliJPluginDownloader,
) {
    /**
     * One entry per plugin whose download succeeded, keeping the resolved URL in string form
     * alongside the downloader's success payload.
     */
    data class Result(
        val url: String,
        val pluginId: PluginId,
        val downloadResult: PluginDownloadResult.Success
    )

    private data class PluginDownloadData(
        val pluginId: PluginId,
        val url: HttpUrl
    )

    suspend fun downloadPlugins(
        toolInstance: ToolInstance,
        pluginInstallDataList: List<PluginInstallDataV2>
    ): List<Result> {
        /**
         * These raw setting values are used only in the warning messages below.
         */
        val pluginIds = pluginInstallDataList.map { it.enterpriseSetting.value } 
        if (toolInstance.tool.intellijExtension == null) {
            Logger.warn("Unable to download TBE plugins $pluginIds for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}. Plugins installation for non-intellij based tool is unsupported.")
            return emptyList()
        }

        /**
         * The config is read once here, and the same snapshot is used for every URL resolved in
         * this batch; null means no active organization, so nothing is downloaded.
         */
        val enterpriseConfig = enterpriseConfigManager.config.value
            ?: run {
                Logger.warn("Unable to download TBE plugins $pluginIds for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}. No active TBE organization is available")
                return emptyList()
            }
        // Plugins without a resolvable download URL are skipped
        val pluginDataList = pluginInstallDataList.map {
            // Pairs each setting value with its resolved URL; the non-null assertion after the
            // filter relies on that filter, e.g. three plugins with one unresolvable URL yield two
            // PluginDownloadData entries.
            it.enterpriseSetting.value to getPluginDownloadUrl(enterpriseConfig.machineConfig, it, toolInstance)
        }.filter { it.second != null }
            .map { PluginDownloadData(PluginId(it.first), it.second!!) }

        /**
         * Returning early avoids opening a coroutine scope when there is nothing to download.
         */
        if (pluginDataList.isEmpty()) {
            return emptyList()
        }

        /**
         * coroutineScope suspends until every async child finishes, and a thrown exception in one
         * child cancels the rest; awaitAll keeps input order, and filterNotNull drops plugins that
         * were not modified or failed.
         */
        return coroutineScope {
            pluginDataList.map {
                async { downloadPlugin(toolInstance, it) }
            }.awaitAll().filterNotNull()
        }
    }

    private suspend fun downloadPlugin(
        toolInstance: ToolInstance, pluginData: PluginDownloadData
    ): Result? {
        val pluginId = pluginData.pluginId
        val url = pluginData.url

        Logger.info("TBE plugin $pluginId is being downloaded for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")

        // The ETag lets the downloader report NotModified instead of fetching the plugin again.
        val eTag = enterprisePluginETagProvider.getETag(toolInstance, pluginId)
        // Only Success produces a Result; NotModified, Error and VerificationError are logged and
        // fall through to the null return below.
        when (val downloadResult = intelliJPluginDownloader.downloadZippedPlugin(url, pluginId, eTag)) {
            is PluginDownloadResult.Success -> {
                Logger.info("TBE plugin $pluginId is downloaded and extracted into ${downloadResult.path} for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
                return Result(url.toString(), pluginId, downloadResult)
            }
            is PluginDownloadResult.NotModified -> Logger.info("TBE $pluginId is up-to-date for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
            is PluginDownloadResult.Error -> Logger.warn("TBE plugin $pluginId downloading has finished with error for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}. ${downloadResult.message}")
            is PluginDownloadResult.VerificationError -> Logger.warn("TBE plugin $pluginId downloading has finished with verification error for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}.")
        }

        return null
    }

    private fun getPluginDownloadUrl(
        config: TbeMachineConfig,
        plugin: PluginInstallDataV2,
        toolInstance: ToolInstance
    ): HttpUrl? {
        // Returns null when the tool is missing from the current available-tools state or has no
        // IntelliJ properties, and that plugin is then skipped by the caller.
        val availableTool = availableToolProvider.state.value.tools[toolInstance.tool.toolId] ?: return null
        val intelliJProperties = availableTool.tool.intelliJProperties ?: return null
        val productCode = intelliJProperties.productCode
        // The resolver combines the tool's id, build number and product code with the plugin's
        // url, version, channel and source; a null from it also causes the plugin to be skipped.
        return enterprisePluginDownloadUrlResolver.resolveUrl(
            config = config,
            toolId = toolInstance.tool.toolId,
            buildNumber = toolInstance.tool.buildNumber,
            productCode = productCode,
            url = plugin.url,
            version = plugin.version,
            channel = plugin.channel,
            source = plugin.source
        )
    }
}
