/*
 * Installs an enterprise-managed plugin into an IntelliJ-based tool instance and returns either
 * the updated instance or the unchanged input. installPlugin checks its preconditions in order:
 * the tool has an IntelliJ extension, an enterprise config and config path are loaded, and an
 * enterprise account exists. It then fetches that account's authorization header inside a download
 * session. performPluginInstallation downloads the plugin conditionally using a stored ETag and
 * passes a successful extracted download to the installer. Each precondition, token or download
 * failure shown is logged and answered with the original instance instead of an exception.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okio.FileSystem
import org.tinylog.kotlin.Logger

internal class EnterprisePluginInstallationManagerImpl(
    private val accountManager: AccountManager,
    private val downloadManager: DownloadManager,
    private val fileSystem: FileSystem,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterprisePluginETagProvider: EnterprisePluginETagProvider,
    private val enterprisePluginDownloader: EnterprisePluginDownloader,
    private val enterprisePluginInstaller: EnterprisePluginInstaller
) : EnterprisePluginInstallationManager {

    /**
     * Returns the input instance untouched whenever installation cannot proceed, so callers can
     * always use the returned value as the current state.
     */
    override suspend fun installPlugin(
        toolInstance: ToolInstance,
        pluginUrl: HttpUrl,
        pluginId: PluginId,
        pluginVersion: String?
    ): ToolInstance {
        if (toolInstance.tool.intellijExtension == null) {
            Logger.warn("Unable to install TBE plugin $pluginId for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}. Plugin installation for non-intellij based tool is unsupported.")
            return toolInstance
        }

        // The config is read once as a snapshot. Both it and the config path must be non-null,
        // otherwise there is no active organization to install for.
        val currentConfig: TbeMachineConfig? = enterpriseConfigManager.solidConfig.value
        val path = enterpriseConfigManager.configPath
        if (currentConfig == null || path == null) {
            Logger.warn("Unable to install TBE plugin $pluginId for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}. No active TBE organization is available")
            return toolInstance
        }

        val enterpriseAccountsProvider = accountManager.enterprise

        // Only the first enterprise account is used. An empty account list ends the installation
        // with the instance unchanged.
        val account = enterpriseAccountsProvider.accounts.value.firstOrNull()
        if (account == null) {
            Logger.warn("Unable to install TBE plugin $pluginId for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}. There is no valid TBE account available")
            return toolInstance
        }

        // The token request runs in the coroutine context of a new download session. If the catch
        // branch yields null, the elvis operator returns the unchanged instance.
        val token = withContext(downloadManager.createSession()) {
            try {
                enterpriseAccountsProvider.getToken(account.id).authorizationHeader
            } catch (e: Exception) {
                // rethrows if the session was cancelled while fetching the token
                ensureActive()
                Logger.warn(e, "Failed to get Toolbox Enterprise token to download settings for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
                null
            }
        } ?: return toolInstance

        return performPluginInstallation(toolInstance, token, pluginId, pluginVersion, pluginUrl)
    }

    private suspend fun performPluginInstallation(
        toolInstance: ToolInstance,
        enterpriseToken: String,
        pluginId: PluginId,
        pluginVersion: String?,
        pluginUrl: HttpUrl
    ): ToolInstance {
        Logger.info("Toolbox Enterprise plugin $pluginId is being downloaded for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
        // The ETag from a previous installation lets the downloader report NotModified instead of
        // downloading the same archive again.
        val eTag = enterprisePluginETagProvider.getETag(toolInstance, pluginId)
        val downloadResult = enterprisePluginDownloader.downloadZippedPlugin(pluginUrl, enterpriseToken, eTag)
        // Every result other than Success leaves the instance unchanged. Only NotModified and
        // Error are logged, and Error is logged together with its message.
        if (downloadResult !is EnterprisePluginDownloadResult.Success) {
            if (downloadResult is EnterprisePluginDownloadResult.NotModified) {
                Logger.info("Toolbox Enterprise plugin $pluginId is up-to-date for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
            } else if (downloadResult is EnterprisePluginDownloadResult.Error) {
                Logger.warn("Toolbox Enterprise plugin $pluginId installation was interrupted due to download error for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}. ${downloadResult.message}")
            }
            return toolInstance
        }

        Logger.info("Toolbox Enterprise plugin $pluginId is downloaded and extracted into ${downloadResult.path} for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
        // The installer receives the already extracted files and the URL as a string. A null
        // return signals failure.
        val result = enterprisePluginInstaller.installPlugin(toolInstance, pluginId, pluginUrl.toString(), pluginVersion, downloadResult)
        if (result == null) {
            // installation failed, drop the extracted plugin files
            withContext(Dispatchers.IO) {
                // Recursive deletion is blocking file work, so it runs on the IO dispatcher rather
                // than the caller's context.
                fileSystem.deleteRecursively(downloadResult.path)
            }
        }
        return result ?: toolInstance
    }
}
