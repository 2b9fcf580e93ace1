/*
 * Keeps an IntelliJ tool's localization plugin in line with the Toolbox UI language and the
 * localizeTools setting. configure rebuilds the channel by first deleting any previously recorded
 * localization jar and clearing its name. Then, if localization is on and the catalog entry for
 * the installed build lists a plugin for the language tag, it downloads the zip, extracts it to a
 * temporary directory and moves the jar into the plugins directory. That jar's name is recorded on
 * the IntelliJ channel extension. reapplyLocalizationAutomatically watches the two settings and
 * asks the tool manager to rerun this configurator when either changes.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.feed.LocalizationPluginInfo
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.interop.extractZip
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import java.util.UUID

/**
 * Installs the IntelliJ localization plugin that matches the language selected in the Toolbox settings.
 */
class IntelliJLocalizer(
    private val settingsManager: SettingsManager,
    private val availableTools: StateFlow<AvailableTools>,
    private val downloadManager: DownloadManager,
    private val shellEnvironment: ShellEnvironment,
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val fileUtils: FileUtils
) : UniversalToolConfigurator {

    override val displayName: StateFlow<LocalizableString> = SingleStateFlow(trl("Localizing…"))

    /**
     * Only the channel is replaced; every other field of the instance is kept as is.
     */
    override suspend fun configure(toolInstance: ToolInstance): ToolInstance =
        toolInstance.copy(channel = localizeChannelAutomatically(toolInstance))

    /**
     * Reapplies localization whenever the settings that affect it change.
     */
    suspend fun reapplyLocalizationAutomatically(toolManager: ToolManager) {
        // Mapping to the language and localizeTools pair, then applying distinctUntilChanged,
        // means unrelated settings edits do not trigger reconfiguration. The first collected pair
        // triggers a reapply too. collectLatest cancels a reapply still in progress when a newer
        // pair arrives.
        settingsManager.getSettings()
            .map { settings -> settings.ui.language to settings.tools.localizeTools }
            .distinctUntilChanged()
            .collectLatest {
                toolManager.reApplyConfigurator(this)
            }
    }

    private suspend fun localizeChannelAutomatically(toolInstance: ToolInstance): Channel {
        val channel = toolInstance.channel
        val tool = toolInstance.tool

        // The language tag is the key used later to pick the plugin from the build's
        // localizationPlugins map.
        val language = settingsManager.getSettings().value.ui.language.locale.toLanguageTag()
            ?: return channel

        val pluginsPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance)
            ?: return channel

        // Removal runs before the localizeTools check, so turning localization off or switching
        // language always drops the old jar first.
        val channelWithoutLocalizationPlugin = channel.removeLocalizationPlugin(pluginsPath)

        if (!settingsManager.getSettings().value.tools.localizeTools) {
            return channelWithoutLocalizationPlugin
        }

        // The lookup finds the tool by id, searches builds across all versions for the installed
        // build number, then picks the plugin for the language. Any missing link leaves the
        // channel without a plugin.
        val localizationPluginInfo: LocalizationPluginInfo = availableTools.value
            .tools[tool.toolId]
            ?.versions
            ?.flatMap { it.builds }
            ?.firstOrNull { it.id == tool.buildNumber }
            ?.intelliJProperties
            ?.localizationPlugins
            ?.get(language) ?: return channelWithoutLocalizationPlugin

        val downloadSession = downloadManager.createSession()
        val localizationPlugin = withContext(downloadSession) {
            downloadPlugin(localizationPluginInfo.url, actionProgress)
        } ?: return channelWithoutLocalizationPlugin

        return channelWithoutLocalizationPlugin.applyLocalizationFromDownloadedPlugin(localizationPlugin, pluginsPath)
    }

    /**
     * @param downloadedPlugin is the temporary plugin file downloaded. It will be deleted at the end of this method
     * @param pluginsPath is the path to the plugins directories used by the channel
     */
    private fun Channel.applyLocalizationFromDownloadedPlugin(downloadedPlugin: Path, pluginsPath: Path): Channel {
        // Assigned only inside the try; the catch returns, so the value is definitely set past it.
        val localizationJar: Path?
        var temporaryDirectory: Path? = null
        try {
            temporaryDirectory = fileUtils.createTempDirectory("toolbox-l10n", fileSystem)
            extractZip(shellEnvironment, fileSystem, downloadedPlugin, temporaryDirectory)

            // Expects the zip to hold a root directory with a lib folder. Only the first listed
            // entry of the temporary directory and the first jar under its lib folder are used.
            localizationJar = fileSystem.listOrNull(temporaryDirectory)?.firstOrNull()
                ?.let { pluginRootDirectory -> fileSystem.listOrNull(pluginRootDirectory.resolve("lib")) }
                ?.firstOrNull { it.name.endsWith("jar") }
        } catch (t: Throwable) {
            Logger.error(t, "Failed to extract localization from $downloadedPlugin")
            deleteTemporaryDirectory(temporaryDirectory)
            return this
        } finally {
            // The downloaded zip is deleted on every path, including the extraction-error return.
            fileSystem.delete(downloadedPlugin)
        }

        if (localizationJar == null) {
            deleteTemporaryDirectory(temporaryDirectory)
            return this
        }

        try {
            fileSystem.createDirectories(pluginsPath)
            // The jar keeps its own file name, which is recorded so removeLocalizationPlugin can
            // delete it on the next run.
            fileSystem.atomicMove(localizationJar, pluginsPath.resolve(localizationJar.name))

            // Only IntelliJ channel extensions get the file name; other extensions pass through
            // unchanged.
            return copy(extensions = extensions.map { extension ->
                if (extension is IntelliJChannelExtension) {
                    extension.copy(localizationPluginFileName = localizationJar.name)
                } else return@map extension
            })
        } catch (t: Exception) {
            Logger.warn(t, "Failed to install localization plugin.")
            return this
        } finally {
            // The temporary directory is removed whether the move succeeded or failed.
            deleteTemporaryDirectory(temporaryDirectory)
        }
    }

    /**
     * The directory is null when creating it threw. Deletion errors are only logged, so cleanup
     * never masks the result.
     */
    private fun deleteTemporaryDirectory(directory: Path?) {
        if (directory == null) return
        try {
            fileSystem.deleteRecursively(directory)
        } catch (e: Exception) {
            Logger.warn(e, "Cannot delete temporary directory $directory")
        }
    }

    private fun Channel.removeLocalizationPlugin(pluginsPath: Path): Channel {
        // With no recorded file name, the channel is returned unchanged. A failed delete still
        // clears the recorded name.
        this.intellij?.localizationPluginFileName?.let { localizationPluginFileName ->
            Logger.info("Removing previous localization plugin $localizationPluginFileName")
            val pluginPath = pluginsPath.resolve(localizationPluginFileName)
            try {
                fileSystem.delete(pluginPath)
            } catch (e: Exception) {
                Logger.warn(e, "Cannot delete localization plugin at $pluginPath")
            }

            return copy(extensions = extensions.map { extension ->
                if (extension is IntelliJChannelExtension) {
                    extension.copy(localizationPluginFileName = null)
                } else return@map extension
            })
        }

        return this
    }

    /**
     * Downloads the plugin archive into a temporary file; returns null if the download did not succeed.
     */
    private suspend fun downloadPlugin(pluginUrl: String, progress: ActionProgress): Path? {
        // A random UUID file name keeps concurrent downloads from writing to the same file.
        val downloadTo = downloadManager.downloadDirectory.resolve(UUID.randomUUID().toString() + ".zip")
        Logger.info("Downloading localization plugin from $pluginUrl")
        val result = downloadManager.fileDownloader.getFile(
            pluginUrl,
            downloadTo,
            -1L,
            progress,
        )

        // Any result other than Downloaded discards whatever was written to the target file.
        if (result !is DownloadResult.Downloaded) {
            fileSystem.delete(downloadTo)
            return null
        }

        return downloadTo
    }
}
