/*
 * Makes sure the plugin described by a PluginInfo is installed at no less than its minimum version
 * and is enabled in one IDE tool instance. The entry point first looks in the tool's plugins
 * directory and reads the installed version. If the plugin is missing, its version cannot be read,
 * or it is too old, the latest compatible build for the configured channel is downloaded from the
 * marketplace and installed. Only when the plugin was already present or the install succeeded is
 * its id removed from the IDE's disabled-plugins list. Download, install and disabled-list
 * failures are logged and returned as false.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.plugins.IntelliJDisabledPluginsManager
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetector
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult
import com.jetbrains.toolbox.intellij.plugins.ToolPluginInstaller
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class JetBrainsAcademyPluginInstaller(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val intelliJDisabledPluginsManager: IntelliJDisabledPluginsManager,
    private val intellijPluginVersionDetector: IntellijPluginVersionDetector,
    private val intellijPluginInstaller: ToolPluginInstaller,
    private val marketplacePluginLoader: MarketplacePluginLoader
) {

    /**
     * Returns true only when the plugin ends up both installed and enabled. A failed install
     * returns early, so the disabled list is never touched in that case.
     */
    suspend fun installJetBrainsAcademyPlugin(toolInstance: ToolInstance, pluginInfo: PluginInfo): Boolean {
        val pluginInstalled = isJetBrainsPluginAlreadyInstalled(toolInstance, pluginInfo)
        if (pluginInstalled) {
            Logger.info("Plugin `${pluginInfo.pluginId}` is already installed")
        }
        else {
            Logger.info("Plugin `${pluginInfo.pluginId}` is not installed yet. Try installing it")
            val success = installPluginFromMarketplace(toolInstance, pluginInfo)
            if (!success) {
                return false
            }
        }
        return enableJetBrainsAcademyPluginIfNeeded(toolInstance, pluginInfo)
    }

    private suspend fun isJetBrainsPluginAlreadyInstalled(
        toolInstance: ToolInstance,
        pluginInfo: PluginInfo,
    ): Boolean {
        Logger.info("Looking for `${pluginInfo.pluginId}` plugin in ${toolInstance.toolIdWithVersion}")

        // If no plugins directory can be resolved, the plugin counts as not installed, which leads
        // to a marketplace install attempt.
        val pluginDirectoryPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: return false

        val pluginPath = pluginDirectoryPath.resolve(pluginInfo.pluginDir)
        if (!fileSystem.exists(pluginPath)) {
            Logger.info("`${pluginInfo.pluginId}` plugin is not found in ${toolInstance.toolIdWithVersion}")
            return false
        }

        // A version that cannot be read is treated like a missing plugin, so a fresh copy gets
        // installed.
        val version = intellijPluginVersionDetector.detectPluginVersion(pluginPath)
        if (version == null) {
            Logger.warn("Can't retrieve version for `${pluginInfo.pluginId}` plugin")
            return false
        }
        Logger.info("`${pluginInfo.pluginId}` plugin version is `${version}`")

        // An installed version equal to minRequiredVersion is accepted; only a strictly lower
        // version triggers reinstallation.
        if (version < pluginInfo.minRequiredVersion) {
            Logger.info("`${pluginInfo.pluginId}` plugin should have at least `${pluginInfo.minRequiredVersion}`")
            return false
        }
        return true
    }

    private suspend fun installPluginFromMarketplace(toolInstance: ToolInstance, pluginInfo: PluginInfo): Boolean {
        Logger.info("Try installing `${pluginInfo.pluginId}` plugin into ${toolInstance.toolIdWithVersion}")
        val result = marketplacePluginLoader.loadLatestCompatiblePlugin(
            toolInstance = toolInstance,
            pluginId = pluginInfo.pluginId.id,
            channel = pluginInfo.channel
        )
        // Success needs both a successful download and a non-null result from the installer.
        if (result is PluginDownloadResult.Success) {
            return intellijPluginInstaller.installPlugin(toolInstance, pluginInfo.pluginId, result.path) != null
        }
        else {
            Logger.warn("Plugin `${pluginInfo.pluginId}` wasn't download successfully.")
            return false
        }
    }

    private suspend fun enableJetBrainsAcademyPluginIfNeeded(
        toolInstance: ToolInstance,
        pluginInfo: PluginInfo
    ): Boolean {
        // If reading fails, the method stops before any write, so the stored disabled list stays
        // as it was.
        val disabledPluginIds = try {
            intelliJDisabledPluginsManager.getDisabledPluginsIds(toolInstance)
        }
        catch (t: Throwable) {
            Logger.error(t, "Failed to get disabled plugin ids")
            return false
        }

        // A plugin that is not in the disabled list is already enabled, so nothing is written.
        if (!disabledPluginIds.contains(pluginInfo.pluginId)) {
            Logger.info("Plugin `${pluginInfo.pluginId}` is enabled")
            return true
        }

        Logger.info("Plugin `${pluginInfo.pluginId}` is disabled. Try enabling it")

        // Removes every occurrence of the id and keeps the others in order. For example, [A, P, B]
        // becomes [A, B], while [P] becomes empty.
        val newDisabledPluginIds = disabledPluginIds.filter {
            it != pluginInfo.pluginId
        }
        try {
            // When nothing is left disabled, the stored list is removed rather than saved as an
            // empty list.
            if (newDisabledPluginIds.isEmpty()) {
                intelliJDisabledPluginsManager.removeDisabledPluginsIds(toolInstance)
            }
            else {
                intelliJDisabledPluginsManager.saveDisabledPluginsIds(toolInstance, newDisabledPluginIds)
            }
            Logger.info("Plugin `${pluginInfo.pluginId}` was enabled successfully")
            return true
        }
        catch (t: Throwable) {
            Logger.error(t, "Failed to save new disabled plugin ids")
            return false
        }
    }

    /**
     * Log label in the form "toolId (buildNumber)".
     */
    private val ToolInstance.toolIdWithVersion: String
        get() = "${tool.toolId} (${tool.buildNumber})"
}
