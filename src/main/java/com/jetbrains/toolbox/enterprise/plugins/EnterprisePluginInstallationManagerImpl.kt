/*
 * Installs an Enterprise plugin into an IntelliJ-based tool instance. installPlugin first checks
 * that the tool has an IntelliJ extension and that an active Enterprise config exists.
 * performPluginInstallation then reads the stored ETag and the active account's auth header,
 * downloads the zipped plugin, and hands a successful download to the installer. Each early exit
 * and each non-success result returns the original instance unchanged, so callers always get a
 * ToolInstance back.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.platform.build.number.BuildNumber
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

  override suspend fun installPlugin(
    toolInstance: ToolInstance,
    pluginUrl: HttpUrl,
    pluginId: PluginId,
    pluginVersion: BuildNumber?,
    pluginChannel: EnterprisePluginChannel?,
    pluginSource: EnterprisePluginSource?,
  ): ToolInstance {

    val intellijExtension = toolInstance.tool.intellijExtension
    if (intellijExtension == null) {
      Logger.warn("Unable to install TBE plugin ${pluginId} for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}. Plugin installation for non-intellij based tool is unsupported.")
      return toolInstance // Non intellij based tool.
    }

    val config = enterpriseConfigManager.config.value?.machineConfig
    val configPath = enterpriseConfigManager.config.value?.configPath

    // Both the machine config and the config path must be present; a missing one means there is no
    // active organization, so nothing is installed.
    if (config == null || configPath == null) {
      Logger.warn("Unable to install TBE plugin $pluginId for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}. No active TBE organization is available")
      return toolInstance
    }

    return performPluginInstallation(toolInstance, pluginId, pluginVersion, pluginUrl, pluginChannel, pluginSource)
  }

  private suspend fun performPluginInstallation(
    toolInstance: ToolInstance,
    pluginId: PluginId,
    pluginVersion: BuildNumber?,
    pluginUrl: HttpUrl,
    pluginChannel: EnterprisePluginChannel?,
    pluginSource: EnterprisePluginSource?,
  ): ToolInstance {
    Logger.info("Toolbox Enterprise plugin ${pluginId} is being downloaded for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")

    // The ETag is looked up per tool instance and plugin, and the downloader receives it so that
    // an unchanged archive can come back as NotModified.
    val etag = enterprisePluginETagProvider.getETag(toolInstance, pluginId)

    // The elvis applies to the whole chain, so a missing active account and a null auth header
    // both skip the download and return the instance as is.
    val token = enterpriseAccountProvider.activeAccount.value?.let { enterpriseAccountProvider.getAuth(it.id).header } ?: return toolInstance
    return when (val downloadResult = enterprisePluginDownloader.downloadZippedPlugin(pluginUrl, token, etag)) {

      is EnterprisePluginDownloadResult.Success -> {
        Logger.info("Toolbox Enterprise plugin ${pluginId} is downloaded and extracted into ${downloadResult.path} for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")

        // The installer returns null when it installed nothing; that case is handled just below.
        val installedInstance = enterprisePluginInstaller.installPlugin(toolInstance, pluginId, pluginUrl.toString(), pluginVersion, pluginChannel, pluginSource, false, downloadResult)

        // Clean up the downloaded plugin when nothing was installed.
        if (installedInstance == null) {
          // Deletion goes through the IO dispatcher because recursive file system removal blocks.
          withContext(Dispatchers.IO) {
            fileSystem.deleteRecursively(downloadResult.path)
          }
        }

        // The installed instance replaces the original only when installation produced one.
        installedInstance ?: toolInstance
      }

      is EnterprisePluginDownloadResult.NotModified -> {
        Logger.info("Toolbox Enterprise plugin ${pluginId} is up-to-date for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
        // Nothing is reinstalled, so the existing instance remains current.
        toolInstance
      }

      is EnterprisePluginDownloadResult.Error -> {
        Logger.warn("Toolbox Enterprise plugin ${pluginId} installation was interrupted due to download error for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}. ${downloadResult.message}")
        toolInstance
      }
    }
  }
}
