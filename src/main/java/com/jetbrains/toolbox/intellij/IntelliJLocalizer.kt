/*
 * Keeps a localization plugin jar in an IntelliJ-based tool's plugins directory in step with the
 * UI language and the "localize tools" setting. configure clears any plugin recorded on the
 * channel. Then, if localization is enabled and the feed build lists a plugin for the language, it
 * downloads the zip, extracts it, moves the jar from its lib folder into the plugins directory and
 * records the jar's file name on the IntelliJChannelExtension. onRefresh calls configure only when
 * the recorded plugin and the feed's availability disagree. reapplyLocalizationAutomatically
 * watches settings and reconfigures every tool when the effective language changes.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.feed.IntelliJBuildProperties
import com.jetbrains.toolbox.feed.LocalizationPluginInfo
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.interop.extractZip
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator

import java.util.UUID

import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

internal class IntelliJLocalizer(
    private val settingsManager: SettingsManager,
    private val availableTools: StateFlow<AvailableTools>,
    private val downloadManager: DownloadManager,
    private val shellEnvironment: ShellEnvironment,
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val fileUtils: FileUtils,
    private val processRunner: ProcessRunner
) : UniversalToolConfigurator(), ToolRefreshHandler {
    override val displayName: StateFlow<LocalizableString> = SingleStateFlow(
        trl("Localizing…")
    )

    /**
     * Returns the instance unchanged for non-IntelliJ channels and for builds missing from the
     * current feed snapshot; otherwise only the channel is replaced.
     */
    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        if (toolInstance.channel.intellij == null) {
            return toolInstance
        }

        if (getIntelliJProperties(toolInstance) == null) {
            // do nothing if we don't know anything about this IDE
            return toolInstance
        }

        val channel = applyLocalization(toolInstance)

        return toolInstance.copy(
            channel = channel
        )
    }

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        /*
        This method will handle the following cases:
        - A localization plugin was available and then disappeared
        - A localization plugin was never available but then was published

        We configure if a localization plugin availability doesn't match with the already installed localization plugin.
        We do not handle the random update mismatch cases
        */
        if (toolInstance.channel.intellij == null) {
            return toolInstance
        }

        if (getIntelliJProperties(toolInstance) == null) {
            // do nothing if we don't know anything about this IDE
            return toolInstance
        }

        // Availability depends on the current UI language as well as the feed, so a language
        // change alone can make this false.
        val isLocalizationPluginAvailable = getLocalizationPluginInfo(toolInstance) != null
        val localizationPluginFileName = toolInstance.channel.intellij?.localizationPluginFileName

        if (localizationPluginFileName == null) {
            if (isLocalizationPluginAvailable) {
                // nothing previously installed, but the update added localization plugin
                return configure(toolInstance)
            } else {
                // nothing was installed, nothing is available
                return toolInstance
            }
        } else if (isLocalizationPluginAvailable) {
            // you already have a localization plugin installed and the update didn't remove it
            return toolInstance
        }

        // Reached when a plugin is recorded but none is available now; configure removes the old
        // jar and, finding no plugin info, installs nothing.
        return configure(toolInstance)
    }

    /**
     * Collect preferred language and reapply for all installed tools if it's enabled, and installing if so
     */
    suspend fun reapplyLocalizationAutomatically(toolManager: ToolManager) {
        // drop(1) skips the value the settings flow already holds, so starting the collector does
        // not trigger a reconfiguration. The mapped value is null whenever localization is off, so
        // switching the setting off also counts as a change.
        val localizationLanguage = settingsManager.settings.drop(1).map { settings ->
            settings.ui.language.takeIf { settings.tools.localizeTools }
        }
        // distinctUntilChanged ignores settings edits that leave the language or enabled state as
        // it was. collectLatest cancels a running reconfigureAll when a newer value arrives.
        localizationLanguage
            .distinctUntilChanged()
            .collectLatest {
                toolManager.reconfigureAll(this@IntelliJLocalizer)
            }
    }

    private suspend fun applyLocalization(toolInstance: ToolInstance): Channel {
        val channel = toolInstance.channel

        // Without a resolvable plugins directory nothing is removed or installed, and the channel
        // keeps any recorded file name.
        val pluginsPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: return channel

        // Removal comes before the setting and availability checks, so disabling localization or
        // losing the plugin still clears the old jar. An enabled, available plugin is therefore
        // downloaded again on every configure.
        val channelWithoutOldPlugin = removeLocalizationPlugin(channel, pluginsPath)

        val localizeIde = settingsManager.settings.value.tools.localizeTools

        if (!localizeIde) {
            return channelWithoutOldPlugin
        }

        val localizationPluginInfo = getLocalizationPluginInfo(toolInstance) ?: return channelWithoutOldPlugin

        // The download runs inside a download-manager session context. A null result (failed
        // download) leaves the channel with no plugin recorded.
        val plugin =
            withContext(downloadManager.createSession()) {
                ActionProgress(-1, notr("")).use { progress ->
                    downloadPlugin(localizationPluginInfo.url, progress)
                }
            }
                ?: return channelWithoutOldPlugin

        return installLocalizationPlugin(channelWithoutOldPlugin, plugin, pluginsPath)
    }

    private fun installLocalizationPlugin(
        channel: Channel,
        pluginZip: Path,
        pluginsPath: Path
    ): Channel {
        // Each install gets a fresh temp directory, and every exit path below deletes it.
        val unpackedDirectory = fileUtils.createTempDirectory("toolbox-l10n", fileSystem)

        val pluginFile = try {
            extractZip(StandardPaths.applicationDir.toNioPath(), processRunner, shellEnvironment, pluginZip.toNioPath(), unpackedDirectory.toNioPath())

            // Expected layout is <root folder>/lib/<name>.jar: the first entry in the extraction
            // root, then its lib folder, then the first file whose name ends in "jar".
            fileSystem
                .listOrNull(unpackedDirectory)
                // can only expect one folder in the root
                ?.firstOrNull()
                // plugin is usually distributed in a folder
                ?.let { fileSystem.listOrNull(it.resolve("lib")) }
                // we can only have one jar in the lib folder
                ?.firstOrNull { it.name.endsWith("jar") }
        } catch (t: Throwable) {
            Logger.error(t, "Failed to extract localization from $pluginZip")
            deleteUnpackedDirectory(unpackedDirectory)

            // The finally block still deletes the downloaded zip before this return takes effect.
            return channel
        } finally {
            try {
                fileSystem.delete(pluginZip)
            } catch (t: Exception) {
                Logger.warn(t, "Cannot delete localization plugin zip at $pluginZip")
            }
        }

        // Null when the archive root is empty, has no lib folder, or lib holds no jar.
        if (pluginFile == null) {
            deleteUnpackedDirectory(unpackedDirectory)
            return channel
        }

        try {
            fileSystem.createDirectories(pluginsPath)

            // The jar keeps its archive file name, and that name is what removeLocalizationPlugin
            // later resolves against the plugins directory.
            safeAtomicMove(pluginFile.toNioPath(), pluginsPath.resolve(pluginFile.name).toNioPath())

            Logger.info("Localization plugin has been installed in ${pluginsPath.resolve(pluginFile.name)}")

            // Only IntelliJChannelExtension entries get the file name; other extensions pass
            // through unchanged.
            return channel.copy(extensions = channel.extensions.map {
                if (it is IntelliJChannelExtension) {
                    it.copy(localizationPluginFileName = pluginFile.name)
                } else {
                    it
                }
            })

        } catch (fileException: Exception) {
            // On failure the channel is returned without a recorded name, even if the move partly
            // happened.
            Logger.warn(fileException, "Failed to install localization plugin in ${pluginsPath.resolve(pluginFile.name)}.")

            return channel
        } finally {
            // Runs after success and failure alike; after a successful move only the remaining
            // extracted files are left to delete.
            deleteUnpackedDirectory(unpackedDirectory)
        }
    }

    /**
     * Deletion errors are logged rather than thrown, so cleanup never changes the caller's result.
     */
    private fun deleteUnpackedDirectory(unpackedDirectory: Path) {
        try {
            fileSystem.deleteRecursively(unpackedDirectory)
        } catch (t: Exception) {
            Logger.warn(t, "Cannot delete localization plugin temp directory at $unpackedDirectory")
        }
    }

    private fun removeLocalizationPlugin(
        channel: Channel,
        pluginsPath: Path
    ): Channel {
        // Acts only when a file name is recorded. If deletion fails, the record is still cleared,
        // so a jar left on disk is no longer tracked.
        channel.intellij?.localizationPluginFileName?.let {
            Logger.info("Removing previous localization plugin $it")

            val oldPlugin = pluginsPath.resolve(it)
            try {
                fileSystem.delete(oldPlugin)
            } catch (t: Exception) {
                Logger.warn(t, "Cannot delete localization plugin at $oldPlugin")
            }

            return channel.copy(extensions = channel.extensions.map {
                if (it is IntelliJChannelExtension) {
                    it.copy(localizationPluginFileName = null)
                } else {
                    it
                }
            })
        }

        return channel
    }

    internal suspend fun downloadPlugin(pluginUrl: String, progress: ActionProgress): Path? {
        // A random UUID name in the download directory keeps concurrent downloads from writing to
        // the same file.
        val tempPluginFile = downloadManager.downloadDirectory.resolve(UUID.randomUUID().toString() + ".zip")
        Logger.info("Downloading localization plugin from $pluginUrl")

        val result = downloadManager.fileDownloader.getFile(
            url = pluginUrl,
            targetFile = tempPluginFile,
            exactSize = -1L,
            progress = progress
        )

        // A failed download removes the partial target file and reports failure as null instead of
        // throwing.
        if (!result.isSuccessful()) {
            Logger.warn("Downloading localization plugin from $pluginUrl has failed. $result")
            fileSystem.delete(tempPluginFile)

            return null
        }
        return tempPluginFile
    }

    /**
     * Looks the tool up by id in the current feed snapshot, flattens the builds of all its
     * versions, and matches the build id against the installed build number. A miss at any step
     * yields null.
     */
    private fun getIntelliJProperties(toolInstance: ToolInstance): IntelliJBuildProperties? {
        return availableTools.value
            .tools[toolInstance.tool.toolId]
            ?.versions
            ?.flatMap { it.builds }
            ?.find { it.id == toolInstance.tool.buildNumber }
            ?.intelliJProperties
    }

    private fun getLocalizationPluginInfo(toolInstance: ToolInstance): LocalizationPluginInfo? =
        getIntelliJProperties(toolInstance)?.let {
            // The lookup key is the BCP 47 tag from Locale.toLanguageTag, for example a Japanese
            // UI locale gives "ja", so a plugin map keyed differently finds nothing.
            val localizedPluginLocale = settingsManager.settings.value.ui.language.locale.toLanguageTag()
            it.localizationPlugins[localizedPluginLocale]
        }
}
