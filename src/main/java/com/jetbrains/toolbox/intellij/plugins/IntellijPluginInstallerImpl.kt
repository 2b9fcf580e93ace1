/*
 * Installs an already unpacked plugin download into the plugins directory of one tool instance,
 * returning the installed folder wrapped in InstallSuccess, or null on any failure. The download
 * directory must hold exactly one subfolder, whose name becomes the installed folder name. On the
 * IO dispatcher, installPlugin deletes any existing copy at that target. It also deletes a
 * differently named folder recorded for the same plugin in the channel's enterprise settings. It
 * then moves the subfolder in.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

internal class IntellijPluginInstallerImpl(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier
) : ToolPluginInstaller {
    override suspend fun installPlugin(
        toolInstance: ToolInstance,
        pluginId: PluginId,
        downloadedPluginPath: Path?
    ): InstallSuccess? {
        // A missing download or a tool without an intellijExtension returns null before anything
        // is logged or touched on disk.
        if (downloadedPluginPath == null || (toolInstance.tool as EphemeralTool).intellijExtension == null) return null

        Logger.info("Begin plugin $pluginId installation located at $downloadedPluginPath for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)}")
        // The single subfolder's name is kept, so a download at dl/ containing dl/myPlugin/
        // installs to plugins/myPlugin.
        val pluginFolder = getPluginFolder(downloadedPluginPath) ?: return null

        val pluginsPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: run {
            Logger.warn("Can't locate plugins directory for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)}")
            return null
        }

        val targetFolder = pluginsPath.resolve(pluginFolder.name)
        return withContext(Dispatchers.IO) {
            try {
                // Removing the old target first means the move never merges new files into a
                // previous copy of the same plugin.
                fileSystem.deleteRecursively(targetFolder)
                val foundPluginInfo = enterpriseChannelExtensionModifier
                    .enterprise(toolInstance.channel)
                    ?.enterpriseInstalledPlugins
                    ?.find { it.pluginId.id == pluginId.id }
                // Covers a plugin recorded by the enterprise settings under another unpacked
                // folder name, so the old and new copies don't both stay in the plugins directory.
                // A recorded name equal to the target is skipped because that folder was just
                // deleted.
                foundPluginInfo?.unpackedPluginFolderName?.let { pluginsPath.resolve(it) }?.let {
                    if (it != targetFolder) {
                        fileSystem.deleteRecursively(it)
                    }
                }

                // targetFolder is resolved under pluginsPath, so it always has a parent for the !!
                // here.
                fileSystem.createDirectories(targetFolder.parent!!)
                // this method moves the directory from one place to another so after this call `pluginFolder` will not exist
                fileSystem.safeAtomicMove(pluginFolder, targetFolder)
            } catch (t: Exception) {
                // Any exception from deleting, the enterprise lookup or the move is logged and
                // turned into a null result instead of propagating to the caller.
                Logger.warn(t, "Failed to install plugin $pluginFolder located at $downloadedPluginPath ($t)")
                return@withContext null
            }

            Logger.info(
                "Finished plugin $pluginId installation into $targetFolder for ${
                    toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)
                }"
            )

            return@withContext InstallSuccess(targetFolder)
        }
    }

    /**
     * Accepts only a directory with exactly one entry, which must itself be a directory. An
     * unlistable directory is treated as empty. Empty, multiple entries or a single plain file all
     * give null after the warning.
     */
    private fun getPluginFolder(downloadedPluginFileUnpacked: Path): Path? {
        val pluginFiles = fileSystem.listOrNull(downloadedPluginFileUnpacked).orEmpty()

        val singleFile = pluginFiles.singleOrNull()
        if (singleFile != null) {
            val metadata = fileSystem.metadataOrNull(singleFile)
            if (metadata != null && metadata.isDirectory) return singleFile
        }

        Logger.warn("Unpacked plugin contains incorrect number of files: $pluginFiles")
        return null
    }
}
