/*
 * Installs an enterprise plugin into an IntelliJ-based tool instance by downloading a zipped
 * plugin and passing the download to the installer. installPlugin checks two preconditions and
 * returns the given instance unchanged if either fails. performPluginInstallation gets an ETag,
 * downloads the plugin with it, and calls EnterprisePluginInstaller only when the download
 * succeeds. In the code shown, every path returns a non-null ToolInstance: either the installer's
 * result or the original instance.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginDownloader
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadData
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * Holds only injected collaborators and no mutable state of its own, so concurrent calls share
 * nothing here beyond those dependencies.
 */
class EnterprisePluginInstallationManagerImpl(
    private val fileSystem: FileSystem,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterprisePluginETagProvider: EnterprisePluginETagProvider,
    private val intelliJPluginDownloader: IntelliJPluginDownloader,
    private val enterprisePluginInstaller: EnterprisePluginInstaller
) : EnterprisePluginInstallationManager {

    override suspend fun installPlugin(
        toolInstance: ToolInstance,
        pluginUrl: HttpUrl,
        pluginId: PluginId,
        pluginVersion: String?,
        pluginChannel: String?,
        pluginSource: String?
    ): ToolInstance? {
        // The cast requires toolInstance.tool to be an EphemeralTool and throws ClassCastException
        // otherwise. Tools without an intellijExtension are logged and returned unchanged.
        if ((toolInstance.tool as EphemeralTool).intellijExtension == null) {
            Logger.warn(
                "Unable to install TBE plugin $pluginId for ${
                    (toolInstance.tool as EphemeralTool).displayNameWithVersion(
                        toolInstance.channel
                    )
                }. Plugin installation for non-intellij based tool is unsupported."
            )
            return toolInstance
        }

        // Reads the config's current value once per call. The value is used only to check that a
        // configuration is present; it is not passed on.
        val entConfig = enterpriseConfigManager.config.value
        if (entConfig == null) {
            Logger.warn(
                "Unable to install TBE plugin $pluginId for ${
                    (toolInstance.tool as EphemeralTool).displayNameWithVersion(
                        toolInstance.channel
                    )
                }. No active TBE organization is available"
            )
            return toolInstance
        }

        return performPluginInstallation(
            toolInstance = toolInstance,
            downloadData = PluginDownloadData(
                pluginId = pluginId,
                url = pluginUrl,
                source = pluginSource
            ),
            pluginVersion = pluginVersion,
            pluginChannel = pluginChannel
        )
    }

    private suspend fun performPluginInstallation(
        toolInstance: ToolInstance,
        downloadData: PluginDownloadData,
        pluginVersion: String?,
        pluginChannel: String?
    ): ToolInstance {
        Logger.info(
            "JetBrains IDE Services plugin ${downloadData.pluginId} is being downloaded for ${
                (toolInstance.tool as EphemeralTool).displayNameWithVersion(
                    toolInstance.channel
                )
            } with app type ${toolInstance.tool.toolId}"
        )
        // The ETag is looked up per tool instance and plugin id and passed to the downloader. A
        // NotModified result from the download is then logged below as up to date.
        val etagString = enterprisePluginETagProvider.getETag(toolInstance, downloadData.pluginId)
        val downloadResult = intelliJPluginDownloader.downloadZippedPlugin(downloadData, etagString)

        // Any result other than Success ends the installation with the original instance. Only
        // NotModified and Error produce a log line; any other result type returns silently.
        if (downloadResult !is PluginDownloadResult.Success) {
            if (downloadResult is PluginDownloadResult.NotModified) {
                Logger.info(
                    "JetBrains IDE Services plugin ${downloadData.pluginId} is up-to-date for ${
                        (toolInstance.tool as EphemeralTool).displayNameWithVersion(
                            toolInstance.channel
                        )
                    }"
                )
            } else if (downloadResult is PluginDownloadResult.Error) {
                Logger.warn(
                    "JetBrains IDE Services plugin ${downloadData.pluginId} installation was interrupted due to download error for ${
                        (toolInstance.tool as EphemeralTool).displayNameWithVersion(
                            toolInstance.channel
                        )
                    }. ${downloadResult.message}"
                )
            }
            return toolInstance
        }

        Logger.info(
            "JetBrains IDE Services plugin ${downloadData.pluginId} is downloaded and extracted into ${downloadResult.path} for ${
                (toolInstance.tool as EphemeralTool).displayNameWithVersion(
                    toolInstance.channel
                )
            }"
        )
        // The source string is wrapped in EnterprisePluginSource only when it is non-null, so a
        // null source reaches the installer as null. The URL is passed as its string form.
        val result = enterprisePluginInstaller.installPlugin(
            toolInstance,
            downloadData.pluginId,
            downloadData.url.toString(),
            pluginVersion,
            pluginChannel,
            downloadData.source?.let { pluginSourceValue -> EnterprisePluginSource(pluginSourceValue) },
            false,
            downloadResult
        )
        // clean up path if plugin wasn't installed
        if (result == null) {
            // A null from the installer means nothing was installed, so the extracted files are
            // removed. A null path skips this step, and the deletion runs on Dispatchers.IO
            // because the filesystem call blocks.
            downloadResult.path?.let { pathValue ->
                withContext(Dispatchers.IO) {
                    fileSystem.deleteRecursively(pathValue)
                }
            }
        }
        // A null installer result falls back to the input instance, so callers always receive a
        // usable ToolInstance.
        return result ?: toolInstance
    }
}
