/*
 * Works out which enterprise-required IntelliJ plugins a tool instance needs, downloads them in a
 * batch, and then installs them one at a time. Callers first get download results from
 * downloadPlugins or downloadForcedPluginsIfNeeded, then pass those results and the same options
 * to installPlugins. Each decision checks three things: the enterprise record of installed plugins
 * on the instance's channel, the channel detector, and the plugin folder on disk. Installation
 * passes the ToolInstance from one plugin install to the next, so each install sees the result of
 * the one before.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.rest.EnabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.PluginInstallDataV2
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetector
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.FileSystem
import org.tinylog.kotlin.Logger

internal class EnterpriseRequiredPluginsManager(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val intellijPluginVersionDetector: IntellijPluginVersionDetector,
    private val enterprisePluginsBatchLoader: EnterprisePluginsBatchLoader,
    private val enterprisePluginInstaller: EnterprisePluginInstaller,
    private val enterprisePluginChannelDetector: EnterprisePluginChannelDetector
) {

    /**
     * Returns early, without logging or calling the loader, when nothing is auto-installed.
     * Otherwise it keeps only plugins that pass shouldInstallPlugin and rewrites their channel
     * before the batch download.
     */
    suspend fun downloadPlugins(
        toolInstance: ToolInstance,
        enterpriseRequiredPlugins: EnabledPluginOptionsV2
    ): List<EnterprisePluginsBatchLoader.Result> {
        if (enterpriseRequiredPlugins.autoInstalled.isEmpty()) {
            return emptyList()
        }

        // The cast needs toolInstance.tool to be an EphemeralTool; any other tool throws
        // ClassCastException before any download starts.
        Logger.info("Downloading TBE plugins to install for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)}")

        val pluginsToInstall = enterpriseRequiredPlugins.autoInstalled
            .filter { plugin -> shouldInstallPlugin(toolInstance, plugin) }
            .map { plugin -> substituteChannelForExistingSubscriptions(plugin, toolInstance) }

        if (pluginsToInstall.isEmpty()) {
            return emptyList()
        }

        return enterprisePluginsBatchLoader.downloadPlugins(toolInstance, pluginsToInstall)
    }

    /**
     * Reinstalls forced plugins only when they are missing from the enterprise record or their
     * folder is missing or empty on disk. A version mismatch is ignored on this path.
     */
    suspend fun downloadForcedPluginsIfNeeded(
        toolInstance: ToolInstance,
        enterpriseRequiredPlugins: EnabledPluginOptionsV2
    ): List<EnterprisePluginsBatchLoader.Result> {
        val forcedRequiredPlugins = enterpriseRequiredPlugins.autoInstalled
            .filter { plugin -> plugin.enterpriseSetting.forced }

        if (forcedRequiredPlugins.isEmpty()) {
            return emptyList()
        }

        val pluginsToInstall = forcedRequiredPlugins
            .filter { plugin -> shouldReinstallForcedPlugin(toolInstance, plugin) }

        if (pluginsToInstall.isEmpty()) {
            return emptyList()
        }

        return enterprisePluginsBatchLoader.downloadPlugins(toolInstance, pluginsToInstall)
    }

    /**
     * The installer returning null keeps the previous accumulator, so a failed install does not
     * lose the instances built by earlier installs.
     */
    suspend fun installPlugins(
        toolInstance: ToolInstance,
        downloadedPlugins: List<EnterprisePluginsBatchLoader.Result>,
        enterpriseRequiredPlugins: EnabledPluginOptionsV2
    ): ToolInstance {
        var accumulator = toolInstance

        for (downloadedPlugin in downloadedPlugins) {
            // first throws NoSuchElementException when a downloaded id is absent from
            // autoInstalled. The version and channel come from these original options, not from
            // the channel-substituted copies used for downloading.
            val pluginData = enterpriseRequiredPlugins.autoInstalled
                .first { plugin -> plugin.enterpriseSetting.value == downloadedPlugin.pluginId }

            accumulator = enterprisePluginInstaller.installPlugin(
                accumulator,
                downloadedPlugin.pluginId,
                downloadedPlugin.url,
                pluginData.version,
                pluginData.channel,
                pluginData.source,
                forcedInstall = pluginData.enterpriseSetting.forced,
                downloadResult = downloadedPlugin.downloadResult
            ) ?: accumulator
        }

        return accumulator
    }

    /**
     * Forced plugins keep their configured channel and version. For others, a detected channel
     * replaces the configured one and clears the version. For example, a pin to version 1.2 with
     * detected channel eap becomes channel eap with version null. With no detected channel the
     * plugin is returned with its values unchanged.
     */
    private suspend fun substituteChannelForExistingSubscriptions(
        plugin: PluginInstallDataV2,
        toolInstance: ToolInstance
    ): PluginInstallDataV2 {
        if (plugin.enterpriseSetting.forced) {
            return plugin
        }

        val existingChannel = enterprisePluginChannelDetector.detectPluginChannel(
            toolInstance,
            PluginId(plugin.enterpriseSetting.value)
        )?.value

        return plugin.copy(
            channel = existingChannel ?: plugin.channel,
            version = if (existingChannel == null) plugin.version else null
        )
    }

    /**
     * Each early true means install: the plugin has no enterprise record, it has no pinned
     * version, it has a detected channel, or its folder is missing on disk. Only a recorded,
     * present, channel-less plugin with a pinned version reaches the version comparison.
     */
    private suspend fun shouldInstallPlugin(
        toolInstance: ToolInstance,
        plugin: PluginInstallDataV2
    ): Boolean {
        val installedPlugin = toolInstance.channel.enterprise?.enterpriseInstalledPlugins
            ?.firstOrNull { installedPlugin -> installedPlugin.pluginId == plugin.enterpriseSetting.value }
            ?: return true

        if (plugin.version == null) {
            return true
        }

        // A plugin already installed from a specific channel is always reinstalled.
        val existingChannel = enterprisePluginChannelDetector.detectPluginChannel(
            toolInstance,
            PluginId(plugin.enterpriseSetting.value)
        )?.value

        if (existingChannel != null) {
            return true
        }

        if (!isPluginExistedInTheFilesystem(toolInstance, installedPlugin.unpackedPluginFolderName)) {
            return true
        }

        // The recorded version takes priority; the version is read from disk only when the record
        // has none.
        val installedPluginVersion = installedPlugin.version ?: getInstalledPluginVersion(
            toolInstance,
            installedPlugin.unpackedPluginFolderName
        )

        // A null version from disk never equals a non-null pin, so an unreadable version triggers
        // reinstall; a record of 1.1 against a pin of 1.2 does too.
        return installedPluginVersion != plugin.version
    }

    private suspend fun shouldReinstallForcedPlugin(
        toolInstance: ToolInstance,
        plugin: PluginInstallDataV2
    ): Boolean {
        if (!plugin.enterpriseSetting.forced) {
            return false
        }

        val installedPlugin = toolInstance.channel.enterprise?.enterpriseInstalledPlugins
            ?.firstOrNull { installedPlugin -> installedPlugin.pluginId == plugin.enterpriseSetting.value }
            ?: return true

        return !isPluginExistedInTheFilesystem(toolInstance, installedPlugin.unpackedPluginFolderName)
    }

    private suspend fun isPluginExistedInTheFilesystem(
        toolInstance: ToolInstance,
        pluginFolderName: String
    ): Boolean {
        // An unresolvable plugins directory counts as missing, so callers reinstall.
        val pluginsDirectoryPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance)
            ?: return false

        val pluginPath = pluginsDirectoryPath.resolve(pluginFolderName)

        // listRecursively counts every descendant of the folder. A folder with zero or one entry
        // counts as absent.
        return fileSystem.exists(pluginPath) && fileSystem.listRecursively(pluginPath).count() > 1
    }

    private suspend fun getInstalledPluginVersion(toolInstance: ToolInstance, pluginFolderName: String): BuildNumber? {
        // Returns null when the plugins directory cannot be resolved, which the caller then treats
        // as a version mismatch.
        val pluginsDirectoryPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance)
            ?: return null

        val pluginPath = pluginsDirectoryPath.resolve(pluginFolderName)

        return intellijPluginVersionDetector.detectPluginVersion(pluginPath)
    }

}
