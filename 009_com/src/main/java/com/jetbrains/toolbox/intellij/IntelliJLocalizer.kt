/*
 * Installs or removes a language-pack plugin in an IntelliJ-based tool's plugins folder during
 * install and update configuration, and records the plugin's folder name on the channel's IntelliJ
 * extension. configure passes the tool's channel through applyLocalization. That method first
 * removes any previously recorded plugin. If localization is enabled, it finds the installed build
 * among the available tools, downloads the zip for the UI language, extracts it and moves the
 * nested plugin folder into place. reapplyLocalizationAutomatically watches settings and
 * reconfigures every tool when the effective language changes. Failures are logged and return the
 * channel without a new plugin.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.notr
import com.jetbrains.toolbox.common.io.createTempDirectory
import com.jetbrains.toolbox.intellij.plugins.intelliJPluginsPath
import com.jetbrains.toolbox.interop.extractZip
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator

import java.util.UUID

import kotlin.io.use

import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

import name.kropp.kotlinx.gettext.I18n

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

class IntelliJLocalizer(
    private val settingsManager: SettingsManager,
    private val availableTools: StateFlow<AvailableTools>,
    private val downloadManager: DownloadManager,
    private val fileSystem: FileSystem,
) : ToolInstallConfigurator, ToolUpdateConfigurator {

    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        return toolInstance.copy(channel = applyLocalization(toolInstance.channel, toolInstance.tool))
    }

    override fun displayName(i18n: I18n) = i18n.tr("Localizing…")

    suspend fun reapplyLocalizationAutomatically(toolManager: ToolManager) {
        // The language is emitted only while localizeTools is on, otherwise null, so switching the
        // option off triggers reconfiguration too. distinctUntilChanged ignores unrelated settings
        // edits. collectLatest cancels an unfinished reconfigureAll when a newer value arrives.
        // The current value is collected at start, so one reconfiguration also runs immediately.
        settingsManager.settings.map { settings -> if (settings.tools.localizeTools) settings.ui.language else null }
            .distinctUntilChanged()
            .collectLatest {
                Logger.info("IJ localization settings changed to $it, applying to all tools")
                toolManager.reconfigureAll(this)
            }
    }

    private suspend fun applyLocalization(channel: Channel, tool: InstalledTool): Channel {
        // Without a language tag or a plugins path the channel is returned as is, and any old
        // plugin stays in place.
        val language = settingsManager.settings.value.ui.language.locale.toLanguageTag() ?: return channel
        val toolFolder = tool.intelliJPluginsPath ?: return channel

        // Removal comes before the localizeTools check, so turning localization off still deletes
        // the old plugin and clears its recorded name.
        val updatedChannel = removeLocalizationPlugin(channel, toolFolder)
        if (!settingsManager.settings.value.tools.localizeTools) return updatedChannel

        val tools = availableTools.value.tools[tool.toolId] ?: return updatedChannel
        // Only a build whose id equals the installed build number counts; if it is not listed, no
        // plugin is installed.
        val build =
            tools.versions.flatMap { it.builds }.firstOrNull { it.id == tool.buildNumber } ?: return updatedChannel
        val intellijProperties = build.intelliJProperties ?: return updatedChannel

        // The plugin map is keyed by the same language tag computed above.
        val localizationPluginDownloadInfo =
            intellijProperties.localizationPlugins[language] ?: return updatedChannel

        // The download runs in the download manager's session context with an indeterminate (-1)
        // progress that is closed afterwards; a null path means the download failed.
        val tempFile = withContext(downloadManager.createSession()) {
            ActionProgress(-1, notr("")).use {
                downloadPlugin(localizationPluginDownloadInfo.url, it)
            }
        } ?: return updatedChannel

        return installLocalizationPlugin(updatedChannel, tempFile, toolFolder)
    }

    private fun installLocalizationPlugin(
        channel: Channel,
        pluginZip: Path,
        pluginsPath: Path,
    ): Channel {
        var tempFolder: Path? = null
        val tempFile = try {
            tempFolder = fileSystem.createTempDirectory("toolbox-l10n")
            fileSystem.extractZip(pluginZip, tempFolder)
            // Takes the first entry of the extraction folder, then the first entry inside it, then
            // the first inside that; this third-level entry is what gets moved. Any missing level
            // yields null.
            fileSystem.listOrNull(tempFolder)?.firstOrNull()?.let { fileSystem.listOrNull(it)?.firstOrNull() }
                ?.let {
                    fileSystem.listOrNull(it)?.firstOrNull()
                }
        } catch (t: Throwable) {
            Logger.error("Failed to extract localization from $pluginZip: ${t.message}")
            deleteTempFolder(tempFolder)
            return channel
        } finally {
            // The downloaded zip is deleted whether extraction succeeds or throws.
            fileSystem.delete(pluginZip)
        }

        if (tempFile == null) {
            deleteTempFolder(tempFolder)
            return channel
        }

        return try {
            fileSystem.createDirectories(pluginsPath)
            // The folder keeps its own name under the plugins path, and that name is stored on
            // IntelliJChannelExtension entries so a later removeLocalizationPlugin call can find
            // it.
            fileSystem.atomicMove(tempFile, pluginsPath.resolve(tempFile.name))
            channel.copy(extensions = channel.extensions.map {
                if (it is IntelliJChannelExtension) {
                    it.copy(localizationPluginFileName = tempFile.name)
                } else {
                    it
                }
            })
        } catch (t: Exception) {
            Logger.warn(t, "Failed to install localization plugin.")
            channel
        } finally {
            // Runs after the move as well; the moved folder is no longer inside the temp folder,
            // so only leftovers are deleted.
            deleteTempFolder(tempFolder)
        }
    }

    /**
     * Deletion errors are logged rather than thrown, so cleanup cannot override the channel being
     * returned.
     */
    private fun deleteTempFolder(folder: Path?) {
        if (folder == null) return
        try {
            fileSystem.deleteRecursively(folder)
        } catch (e: Exception) {
            Logger.warn("Cannot delete temporary folder $folder: ${e.message}")
        }
    }


    private fun removeLocalizationPlugin(channel: Channel, toolFolder: Path): Channel {
        // The stored name is resolved against the same plugins path that installLocalizationPlugin
        // moved the folder into.
        val oldLocalizationPluginFileName = channel.intellij?.localizationPluginFileName ?: return channel
        Logger.info("Removing previous localization plugin $oldLocalizationPluginFileName")
        val pluginToRemove = toolFolder.resolve(oldLocalizationPluginFileName)

        try {
            fileSystem.deleteRecursively(pluginToRemove)
        } catch (e: Exception) {
            Logger.warn("Cannot delete localization plugin at $pluginToRemove: ${e.message}")
        }

        return channel.copy(extensions = channel.extensions.map {
            if (it is IntelliJChannelExtension) {
                it.copy(localizationPluginFileName = null)
            } else {
                it
            }
        })
    }

    private suspend fun downloadPlugin(pluginUrl: String, progress: ActionProgress): Path? {
        val id = UUID.randomUUID()
        // A random UUID file name keeps parallel downloads from colliding in the shared download
        // directory.
        val tempZip = downloadManager.downloadDirectory.toPath().resolve("$id.zip")
        Logger.info("Downloading localization plugin from $pluginUrl")
        val result = downloadManager.fileDownloader.getFile(pluginUrl, tempZip, -1L, progress)
        // Any non-Downloaded result deletes the partial file and returns null.
        if (result !is DownloadResult.Downloaded) {
            fileSystem.delete(tempZip)
            return null
        }
        return tempZip
    }
}
