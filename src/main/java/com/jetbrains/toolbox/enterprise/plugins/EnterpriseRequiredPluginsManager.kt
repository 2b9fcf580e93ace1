/*
 * Decides which enterprise-policy plugins a tool instance needs, has a batch loader download them,
 * then installs the downloaded results one after another. installPlugins must get the same policy
 * object used for downloading, because it looks up each result's settings there. One download path
 * compares installed versions with the policy. The other covers only forced plugins and checks
 * whether their folders on disk still look populated.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.rest.EnabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.PluginInstallDataV2
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetector
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Collaborators are injected, and the class keeps no state of its own between calls.
 */
class EnterpriseRequiredPluginsManager(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val intellijPluginVersionDetector: IntellijPluginVersionDetector,
    private val enterprisePluginsBatchLoader: EnterprisePluginsBatchLoader,
    private val enterprisePluginInstaller: EnterprisePluginInstaller,
) {
    /**
     * Selects policy plugins that are not recorded as installed or whose version differs, and
     * never calls the loader when none qualify.
     */
    suspend fun downloadPlugins(
        toolInstance: ToolInstance,
        enterpriseRequiredPlugins: EnabledPluginOptionsV2
    ): List<EnterprisePluginsBatchLoader.Result> {
        // Returns before logging, so nothing is logged when the policy lists no plugins.
        if (enterpriseRequiredPlugins.autoInstalled.isEmpty()) return emptyList()
        Logger.info("Downloading TBE plugins to install for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)}")
        val pluginsToInstall = enterpriseRequiredPlugins.autoInstalled.filter { plugin ->
            shouldInstallPlugin(toolInstance, plugin)
        }

        if (pluginsToInstall.isEmpty()) return emptyList()

        return enterprisePluginsBatchLoader.downloadPlugins(
            toolInstance,
            pluginsToInstall
        )
    }

    /**
     * Looks only at forced entries, so a forced plugin whose files were removed is downloaded
     * again even when its recorded version still matches.
     */
    suspend fun downloadForcedPluginsIfNeeded(
        toolInstance: ToolInstance,
        enterpriseRequiredPlugins: EnabledPluginOptionsV2,
    ): List<EnterprisePluginsBatchLoader.Result> {
        val forcedRequiredPlugins = enterpriseRequiredPlugins.autoInstalled.filter {
            it.enterpriseSetting.forced
        }

        if (forcedRequiredPlugins.isEmpty()) return emptyList()

        val pluginsToInstall = forcedRequiredPlugins.filter { plugin ->
            shouldReinstallForcedPlugin(toolInstance, plugin)
        }

        if (pluginsToInstall.isEmpty()) return emptyList()

        return enterprisePluginsBatchLoader.downloadPlugins(
            toolInstance,
            pluginsToInstall
        )
    }

    /**
     * Threads the tool instance through each install, so every step sees the previous result, and
     * a null from the installer keeps the prior instance. With results A and B, if A's install
     * returns null, B is installed on the original instance.
     */
    suspend fun installPlugins(
        toolInstance: ToolInstance,
        downloadedPlugins: List<EnterprisePluginsBatchLoader.Result>,
        enterpriseRequiredPlugins: EnabledPluginOptionsV2
    ) = downloadedPlugins.fold(toolInstance) { accumulatedToolInstance, downloadedPlugin ->
        val pluginData = enterpriseRequiredPlugins.autoInstalled.first {
            it.enterpriseSetting.value == downloadedPlugin.pluginId.id
        }

        enterprisePluginInstaller.installPlugin(
            accumulatedToolInstance,
            downloadedPlugin.pluginId,
            downloadedPlugin.url,
            pluginData.version,
            pluginData.channel,
            pluginData.source,
            pluginData.enterpriseSetting.forced,
            downloadedPlugin.downloadResult
        ) ?: accumulatedToolInstance
    }

    /**
     * Returns true when no installed record matches the plugin id, including when the channel has
     * no enterprise settings.
     */
    private suspend fun shouldInstallPlugin(toolInstance: ToolInstance, plugin: PluginInstallDataV2): Boolean {
        val enterprise = toolInstance.channel.enterprise
        val installedPlugin =
            enterprise?.enterpriseInstalledPlugins?.firstOrNull { it.pluginId.id == plugin.enterpriseSetting.value }
                ?: return true
        // With no requested version, an already-installed plugin is reinstalled on every call.
        val pluginVersion = plugin.version ?: return true

        // The recorded version wins; the on-disk folder is read only when no version was recorded.
        val installedPluginVersion =
            installedPlugin.version
                ?: installedPlugin.unpackedPluginFolderName?.let { getInstalledPluginVersion(toolInstance, it) }

        // Any difference triggers an install, downgrades included; an undetectable version also
        // installs.
        return installedPluginVersion == null || installedPluginVersion != pluginVersion
    }

    /**
     * Decides only from on-disk state and never compares versions.
     */
    private suspend fun shouldReinstallForcedPlugin(
        toolInstance: ToolInstance,
        plugin: PluginInstallDataV2
    ): Boolean {
        if (!plugin.enterpriseSetting.forced) return false

        val enterprise = toolInstance.channel.enterprise
        val installedPlugin =
            enterprise?.enterpriseInstalledPlugins?.firstOrNull { it.pluginId.id == plugin.enterpriseSetting.value }
                ?: return true

        // An unresolvable plugins directory means no reinstall, unlike a missing installed record,
        // which always triggers one.
        val pluginsDirectoryPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance)
            ?: return false
        // A record without a folder name forces a reinstall. listRecursively counts every nested
        // file and directory, so a folder holding only an empty lib directory counts 1 and is
        // reinstalled, while lib plus one jar counts 2.
        val pluginPath = pluginsDirectoryPath.resolve(installedPlugin.unpackedPluginFolderName ?: return true)

        // Reinstall when the plugin folder is missing or holds at most one entry
        return !fileSystem.exists(pluginPath) || fileSystem.listRecursively(pluginPath).count() <= 1
    }

    /**
     * Returns null when the plugins directory cannot be resolved, and shouldInstallPlugin then
     * treats the version as unknown and installs.
     */
    private suspend fun getInstalledPluginVersion(
        toolInstance: ToolInstance,
        pluginFolderName: String
    ): BuildNumber? {
        val pluginsDirectoryPath =
            intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: return null
        val pluginPath = pluginsDirectoryPath.resolve(pluginFolderName)
        return intellijPluginVersionDetector.detectPluginVersion(pluginPath)
    }

}
