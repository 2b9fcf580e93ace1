/*
 * Downloads a batch of enterprise plugins into an IntelliJ-based tool instance. downloadPlugins
 * first checks its preconditions: the tool must have an IntelliJ extension, there must be an
 * active enterprise config with a path, and there must be an enterprise account. It then gets one
 * bearer token for the whole batch, resolves a download URL for each plugin through
 * getPluginDownloadUrl, and hands each plugin to downloadPlugin in input order. downloadPlugin
 * sends the stored ETag, so a plugin that has not changed is skipped. Only successful downloads
 * come back as Result values, and every other outcome is logged and dropped.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.rest.PluginInstallDataV2
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import org.tinylog.kotlin.Logger

class EnterprisePluginsBatchLoader(
    private val availableToolProvider: AvailableToolProvider,
    private val accountManager: AccountManager,
    private val downloadManager: DownloadManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterprisePluginETagProvider: EnterprisePluginETagProvider,
    private val enterprisePluginChannelDetector: EnterprisePluginChannelDetector,
    private val enterprisePluginDownloadUrlResolver: EnterprisePluginDownloadUrlResolver,
    private val enterprisePluginDownloader: EnterprisePluginDownloader
) {
    /**
     * Returns one Result for each plugin actually downloaded and extracted. If any precondition or
     * the token fetch fails, it logs a warning and returns an empty list instead of throwing.
     * Plugins are downloaded sequentially, not in parallel.
     */
    suspend fun downloadPlugins(
        toolInstance: ToolInstance,
        pluginInstallDataList: List<PluginInstallDataV2>
    ): List<Result> {
        val pluginIds = pluginInstallDataList.map { it.enterpriseSetting.value }
        val intellijExtension = toolInstance.tool.intellijExtension
        if (intellijExtension == null) {
            Logger.warn(
                "Unable to download TBE plugins $pluginIds for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}. " +
                        "Plugins installation for non-intellij based tool is unsupported."
            )
            return emptyList()
        }

        val enterpriseConfig = enterpriseConfigManager.solidConfig.value
        val configPath = enterpriseConfigManager.configPath

        // The config and its path must both be present. If either is missing, the whole batch
        // stops.
        if (enterpriseConfig == null || configPath == null) {
            Logger.warn(
                "Unable to download TBE plugins $pluginIds for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}. " +
                        "No active TBE organization is available"
            )
            return emptyList()
        }

        val enterpriseProvider = accountManager.enterprise
        // Only the first enterprise account is used, even if several exist.
        val enterpriseAccount = enterpriseProvider.accounts.value.firstOrNull()

        if (enterpriseAccount == null) {
            Logger.warn(
                "Unable to download TBE plugins $pluginIds for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}. " +
                        "There is no valid TBE account available"
            )
            return emptyList()
        }

        // The token is requested inside the coroutine context that createSession returns, so the
        // request runs within that download session.
        val bearerToken = withContext(downloadManager.createSession()) {
            try {
                enterpriseProvider.getToken(enterpriseAccount.id).authorizationHeader
            } catch (e: Exception) {
                // ensureActive throws if the coroutine was cancelled, so cancellation propagates
                // instead of being logged as an ordinary token failure.
                ensureActive()
                Logger.warn(
                    e,
                    "Failed to get Toolbox Enterprise token to download plugins $pluginIds " +
                            "for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}"
                )
                null
            }
        } ?: return emptyList()

        // URLs are resolved for all plugins before any download starts. A plugin whose URL
        // resolves to null is dropped without a log here.
        return pluginInstallDataList
            .map {
                val pluginId = it.enterpriseSetting.value
                pluginId to getPluginDownloadUrl(enterpriseConfig, it, toolInstance)
            }
            .mapNotNull {
                val url = it.second
                if (url == null) null
                else PluginDownloadData(PluginId(it.first), url)
            }
            .ifEmpty { return emptyList() }
            .mapNotNull {
                downloadPlugin(
                    toolInstance = toolInstance,
                    pluginData = it,
                    enterpriseToken = bearerToken
                )
            }
    }

    /**
     * Returns null for any outcome other than Success, so the caller's mapNotNull drops it.
     */
    private suspend fun downloadPlugin(
        toolInstance: ToolInstance,
        pluginData: PluginDownloadData,
        enterpriseToken: String
    ): Result? {
        val (pluginId, url) = pluginData

        Logger.info("TBE plugin $pluginId is being downloaded for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")

        // The downloader receives the ETag stored for this tool instance and plugin. A NotModified
        // result means the server copy matches what was previously downloaded.
        val storedETag = enterprisePluginETagProvider.getETag(toolInstance, pluginId)

        val result = enterprisePluginDownloader.downloadZippedPlugin(
            url = url,
            token = enterpriseToken,
            etag = storedETag
        )

        if (result !is EnterprisePluginDownloadResult.Success) {
            when (result) {
                is EnterprisePluginDownloadResult.NotModified -> {
                    Logger.info("TBE $pluginId is up-to-date for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
                }

                is EnterprisePluginDownloadResult.Error -> {
                    Logger.warn("TBE plugin $pluginId downloading has finished with error for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}. ${result.message}")
                }

                else -> {}
            }

            return null
        }

        Logger.info("TBE plugin $pluginId is downloaded and extracted into ${result.path} for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
        // The URL is stored as a string, while the full Success result, including its path, is
        // kept.
        return Result(url.toString(), pluginId, result)
    }

    /**
     * Returns null if the tool is missing from the available-tool state or has no IntelliJ product
     * code. A null channel from the detector is passed through as a null updateChannel.
     */
    private suspend fun getPluginDownloadUrl(
        config: TbeMachineConfig,
        plugin: PluginInstallDataV2,
        toolInstance: ToolInstance
    ): HttpUrl? {
        // The product code comes from the provider's current tool list, looked up by toolId, not
        // from the instance's own tool.
        val tool = availableToolProvider.state.value.tools[toolInstance.tool.toolId]?.tool ?: return null
        val productCode = tool.intelliJProperties?.productCode ?: return null
        val channel = enterprisePluginChannelDetector.detectPluginChannel(
            toolInstance = toolInstance,
            pluginId = PluginId(plugin.enterpriseSetting.value)
        )?.value

        return enterprisePluginDownloadUrlResolver.resolveUrl(
            config = config,
            toolId = toolInstance.tool.toolId,
            buildNumber = toolInstance.tool.buildNumber,
            productCode = productCode,
            pluginUrl = plugin.url,
            updateChannel = channel
        )
    }

    /**
     * downloadResult is typed as Success, so holding a Result guarantees the plugin was downloaded
     * and extracted.
     */
    data class Result(
        val url: String,
        val pluginId: PluginId,
        val downloadResult: EnterprisePluginDownloadResult.Success
    )

    /**
     * Pairs the plugin id with its resolved URL so that downloadPlugin can destructure them.
     */
    private data class PluginDownloadData(val pluginId: PluginId, val url: HttpUrl)
}
