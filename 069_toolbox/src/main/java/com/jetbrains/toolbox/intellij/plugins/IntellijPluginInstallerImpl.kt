/*
 * Installs an already unpacked plugin into the plugins directory of an IntelliJ-based tool
 * instance. installPlugin checks its inputs, then uses getPluginFolder to find the single folder
 * in the unpacked contents, and resolves the tool's plugins directory. On the IO dispatcher it
 * clears the target, removes any differently named folder recorded for this plugin on an
 * enterprise channel, and moves the new folder into place. Any failed step yields null; success
 * returns the final folder path.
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

class IntellijPluginInstallerImpl(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
) : ToolPluginInstaller {

    override suspend fun installPlugin(
        toolInstance: ToolInstance,
        pluginId: PluginId,
        downloadedPluginPath: Path?,
    ): InstallSuccess? {
        // A missing download path, or a tool without an IntelliJ extension, returns null without
        // logging.
        downloadedPluginPath ?: return null
        toolInstance.tool.intellijExtension ?: return null

        Logger.info(
            "Begin plugin ${pluginId} installation located at $downloadedPluginPath" +
                " for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}"
        )

        val pluginFolder = getPluginFolder(downloadedPluginPath) ?: return null
        val pluginsPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: run {
            Logger.warn(
                "Can't locate plugins directory for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}"
            )
            return null
        }
        // The installed folder keeps the unpacked folder's own name, so unpacked "foo/" lands at
        // "<plugins>/foo".
        val targetFolder = pluginsPath / pluginFolder.name

        return withContext(Dispatchers.IO) {
            try {
                // Clearing the target first removes an earlier copy under the same name, so the
                // move lands on an empty path.
                fileSystem.deleteRecursively(targetFolder)

                val enterpriseExtension = enterpriseChannelExtensionModifier.enterprise(toolInstance.channel)
                // Only enterprise channels record installed plugins; for other channels this is
                // null and no old folder is touched.
                val currentVersionOfPlugin = enterpriseExtension?.enterpriseInstalledPlugins?.find {
                    it.pluginId == pluginId
                }
                currentVersionOfPlugin?.unpackedPluginFolderName?.also {
                    val oldPluginPath = pluginsPath / it

                    // remove only if oldPluginPath is different from targetFolder
                    if (oldPluginPath != targetFolder) {
                        fileSystem.deleteRecursively(oldPluginPath)
                    }
                }

                // targetFolder is pluginsPath plus one name, so it always has a parent.
                fileSystem.createDirectories(targetFolder.parent!!)

                fileSystem.safeAtomicMove(pluginFolder, targetFolder)
            } catch (t: Exception) {
                // Returns null from installPlugin; deletions already done are not undone.
                Logger.warn(t, "Failed to install plugin $pluginFolder located at $downloadedPluginPath ($t)")
                return@withContext null
            }

            Logger.info(
                "Finished plugin ${pluginId} installation into $targetFolder" +
                    " for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}"
            )

            InstallSuccess(targetFolder)
        }
    }

    /**
     * Helper method to retrieve the only folder in the unpacked plugin contents.
     *
     * @param downloadedPluginFileUnpacked the unpacked plugin contents
     * @return the plugin folder if it is found, null otherwise.
     */
    private fun getPluginFolder(downloadedPluginFileUnpacked: Path): Path? {
        // A missing or unreadable directory counts as empty and is rejected below.
        val pluginFiles = fileSystem.listOrNull(downloadedPluginFileUnpacked) ?: emptyList()
        val pluginFolder = pluginFiles.singleOrNull()
        // Zero entries, several entries, or a single regular file are all rejected.
        if (pluginFolder == null || fileSystem.metadataOrNull(pluginFolder)?.isDirectory != true) {
            Logger.warn("Unpacked plugin contains incorrect number of files: $pluginFiles")
            return null
        }

        return pluginFolder
    }
}
