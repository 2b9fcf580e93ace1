package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okio.FileSystem
import org.tinylog.kotlin.Logger

internal class EnterprisePluginInstallationManagerImpl(
  private val fileSystem: FileSystem,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
  private val enterprisePluginETagProvider: EnterprisePluginETagProvider,
  private val enterprisePluginDownloader: EnterprisePluginDownloader,
  private val enterprisePluginInstaller: EnterprisePluginInstaller,
) : EnterprisePluginInstallationManager {

  /**
   * Every skip or failure returns the given toolInstance unchanged; callers get a new instance
   * only after a successful install.
   */
  override suspend fun installPlugin(
    toolInstance: ToolInstance,
    pluginUrl: HttpUrl,
    pluginId: PluginId,
    pluginVersion: String?,
  ): ToolInstance {

    val intellijExtension = toolInstance.tool.intellijExtension
    if (intellijExtension == null) {
      Logger.warn("Unable to install TBE plugin ${pluginId} for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}. Plugin installation for non-intellij based tool is unsupported.")
      return toolInstance // Non intellij based tool.
    }

    val config = enterpriseConfigManager.solidConfig.value
    val configPath = enterpriseConfigManager.configPath

    // Installation needs an active organization, meaning both a config and its path must be
    // present.
    if (config == null || configPath == null) {
      Logger.warn("Unable to install TBE plugin $pluginId for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}. No active TBE organization is available")
      return toolInstance
    }

    return performPluginInstallation(toolInstance, pluginId, pluginVersion, pluginUrl)
  }

  private suspend fun performPluginInstallation(
    toolInstance: ToolInstance,
    pluginId: PluginId,
    pluginVersion: String?,
    pluginUrl: HttpUrl,
  ): ToolInstance {
    Logger.info("Toolbox Enterprise plugin ${pluginId} is being downloaded for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")

    // The stored ETag is passed to the download so an unchanged plugin can come back as
    // NotModified, avoiding a second download.
    val etag = enterprisePluginETagProvider.getETag(toolInstance, pluginId)

    return when (val downloadResult = enterprisePluginDownloader.downloadZippedPlugin(pluginUrl, enterpriseAccountProvider.getAuthorizer(), etag)) {

      is EnterprisePluginDownloadResult.Success -> {
        Logger.info("Toolbox Enterprise plugin ${pluginId} is downloaded and extracted into ${downloadResult.path} for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")

        val installedInstance = enterprisePluginInstaller.installPlugin(toolInstance, pluginId, pluginUrl.toString(), pluginVersion, downloadResult)

        // Clean up the downloaded plugin when nothing was installed.
        if (installedInstance == null) {
          // Deletion is blocking file I/O, so it runs on the IO dispatcher rather than the calling
          // coroutine's thread.
          withContext(Dispatchers.IO) {
            fileSystem.deleteRecursively(downloadResult.path)
          }
        }

        installedInstance ?: toolInstance
      }

      is EnterprisePluginDownloadResult.NotModified -> {
        Logger.info("Toolbox Enterprise plugin ${pluginId} is up-to-date for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
        // Not-modified and error results are not thrown; the instance stays as it was.
        toolInstance
      }

      is EnterprisePluginDownloadResult.Error -> {
        Logger.warn("Toolbox Enterprise plugin ${pluginId} installation was interrupted due to download error for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}. ${downloadResult.message}")
        toolInstance
      }
    }
  }
}
