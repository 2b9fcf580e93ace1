/*
 * Installs an enterprise plugin into an IntelliJ-based tool instance. installPlugin first checks
 * that the tool is IntelliJ-based and that an enterprise config is loaded.
 * performPluginInstallation then gets an ETag, downloads the zipped plugin, and passes a
 * successful download to the installer. Every path that does not install returns the given tool
 * instance unchanged, so callers can always use the result. When the installer returns null, the
 * extracted files are deleted on the IO dispatcher.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginDownloader
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okio.FileSystem
import org.tinylog.kotlin.Logger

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
    ): ToolInstance {
        // Only tools with an intellijExtension can take a plugin; any other tool is logged and
        // returned without a download.
        if (toolInstance.tool.intellijExtension == null) {
            Logger.warn(
                "Unable to install TBE plugin $pluginId for ${toolInstance.displayNameWithVersion}. " +
                "Plugin installation for non-intellij based tool is unsupported."
            )
            return toolInstance
        }

        // The config is read once, as the flow's current value. A null value means no organization
        // is active, and nothing is fetched.
        val config = enterpriseConfigManager.config.value
        if (config == null) {
            Logger.warn(
                "Unable to install TBE plugin $pluginId for ${toolInstance.displayNameWithVersion}. " +
                "No active TBE organization is available"
            )
            return toolInstance
        }

        return performPluginInstallation(toolInstance, pluginId, pluginVersion, pluginUrl, pluginChannel, pluginSource)
    }

    private suspend fun performPluginInstallation(
        toolInstance: ToolInstance,
        pluginId: PluginId,
        pluginVersion: String?,
        pluginUrl: HttpUrl,
        pluginChannel: String?,
        pluginSource: String?
    ): ToolInstance {
        Logger.info("JetBrains IDE Services plugin $pluginId is being downloaded for ${toolInstance.displayNameWithVersion}")
        // The ETag is passed to the download so the downloader can report NotModified instead of
        // fetching the archive again.
        val eTag = enterprisePluginETagProvider.getETag(toolInstance, pluginId)
        val downloadResult = intelliJPluginDownloader.downloadZippedPlugin(pluginUrl, pluginId, eTag)

        // NotModified and Error both end here with the tool instance unchanged. They differ only
        // in log level and message.
        if (downloadResult !is PluginDownloadResult.Success) {
            when (downloadResult) {
                is PluginDownloadResult.NotModified -> {
                    Logger.info("JetBrains IDE Services plugin $pluginId is up-to-date for ${toolInstance.displayNameWithVersion}")
                }

                is PluginDownloadResult.Error -> Logger.warn("JetBrains IDE Services plugin $pluginId installation was interrupted due to download error for ${toolInstance.displayNameWithVersion}. ${downloadResult.message}")
            }
            return toolInstance
        }

        Logger.info("JetBrains IDE Services plugin $pluginId is downloaded and extracted into ${downloadResult.path} for ${toolInstance.displayNameWithVersion}")
        // Past the check, downloadResult is smart-cast to Success. It is handed over whole,
        // together with the URL as a string and isDevPlugin fixed to false.
        val result = enterprisePluginInstaller.installPlugin(toolInstance, pluginId, pluginUrl.toString(), pluginVersion, pluginChannel, pluginSource, isDevPlugin = false, downloadResult)
        if (result == null) {
            // Installation produced no tool instance, so the extracted plugin is removed
            withContext(Dispatchers.IO) {
                fileSystem.deleteRecursively(downloadResult.path)
            }
        }
        // A null result means nothing was installed. The caller then gets back the original
        // instance, whose files were already cleaned up above.
        return result ?: toolInstance
    }
}
