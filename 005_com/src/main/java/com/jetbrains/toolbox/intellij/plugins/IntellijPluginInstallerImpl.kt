/*
 * Installs an unpacked plugin download into the plugins directory of an IntelliJ-based tool
 * instance. installPlugin checks its inputs, uses getPluginFolder to find the single top-level
 * folder of the download, and resolves the tool's plugins directory. On the IO dispatcher it
 * deletes any existing copy, including a copy recorded for the enterprise channel under another
 * folder name, then moves the new folder in. A missing input or a thrown exception yields null
 * instead of InstallSuccess.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.intellijExtension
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
        // A null result means nothing was installed; tools without an intellij extension are
        // skipped even when a download exists.
        if (downloadedPluginPath == null || toolInstance.tool.intellijExtension == null) {
            return null
        }
        Logger.info("Begin plugin $pluginId installation located at $downloadedPluginPath for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
        // The folder's name becomes the folder name inside the plugins directory.
        val pluginFolder = getPluginFolder(downloadedPluginPath) ?: return null
        val pluginsPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance)
        if (pluginsPath == null) {
            Logger.warn("Can't locate plugins directory for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
            return null
        }
        // For example, an unpacked root holding only foo/ gives the target <pluginsPath>/foo.
        val targetFolder = pluginsPath.resolve(pluginFolder.name)
        return withContext(Dispatchers.IO) {
            try {
                // Clearing the target first leaves the move an empty destination; okio's default
                // does not fail when the path is absent.
                fileSystem.deleteRecursively(targetFolder)

                // An enterprise-managed plugin may have been unpacked under a different folder name; remove that copy too
                val foundPluginInfo = enterpriseChannelExtensionModifier
                    .enterprise(toolInstance.channel)
                    ?.enterpriseInstalledPlugins
                    ?.firstOrNull { it.pluginId == pluginId }
                if (foundPluginInfo != null) {
                    val currentTargetFolder = foundPluginInfo
                        .unpackedPluginFolderName
                        ?.let { pluginsPath.resolve(it) }

                    // When both names match, that folder was already deleted above.
                    if (currentTargetFolder != null && currentTargetFolder != targetFolder) {
                        fileSystem.deleteRecursively(currentTargetFolder)
                    }
                }

                // The move needs an existing parent directory, so any missing parents are created.
                fileSystem.createDirectories(targetFolder.parent!!)
                fileSystem.safeAtomicMove(pluginFolder, targetFolder)
            } catch (t: Exception) {
                Logger.warn(t, "Failed to install plugin $pluginFolder located at $downloadedPluginPath ($t)")
                // Exceptions from deleting, creating directories or moving are logged and become a
                // null result instead of propagating.
                return@withContext null
            }
            Logger.info("Finished plugin $pluginId installation into $targetFolder for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
            InstallSuccess(targetFolder)
        }
    }

    /**
     * Returns the only entry when it is a directory; an empty or unlistable path, several entries,
     * or one plain file yield null.
     */
    private fun getPluginFolder(downloadedPluginFileUnpacked: Path): Path? {
        val pluginFiles = fileSystem.listOrNull(downloadedPluginFileUnpacked) ?: emptyList()
        val singleFile = pluginFiles.singleOrNull()
        if (singleFile?.let { fileSystem.metadataOrNull(it)?.isDirectory } == true) {
            return singleFile
        }
        Logger.warn("Unpacked plugin contains incorrect number of files: $pluginFiles")
        return null
    }
}
