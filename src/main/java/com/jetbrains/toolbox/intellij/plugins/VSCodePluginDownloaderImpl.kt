/*
 * Downloads VS Code extensions. Entries from the marketplace skip the network and return a Success
 * with no path. All other entries are fetched through the shared downloader into a randomly named
 * .vsix file in the download manager's directory.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.InstalledTool
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import okio.FileSystem
import okio.Path

class VSCodePluginDownloaderImpl(
    downloadManager: DownloadManager,
    private val fileSystem: FileSystem,
) : PluginDownloaderCommon(downloadManager, fileSystem), ToolPluginDownloader {
    private val downloadDirectory = downloadManager.downloadDirectory

    @OptIn(ExperimentalUuidApi::class)
    override suspend fun downloadZippedPlugin(
        pluginDownloadData: PluginDownloadData,
        eTag: String?,
    ): PluginDownloadResult {
        if (pluginDownloadData.source == "MARKETPLACE") {
            // Marketplace extensions are installed by ID, so nothing is downloaded
            return PluginDownloadResult.Success(
                path = null,
                eTag = null,
            )
        }

        // The directory may not exist yet, so it is created before the file path is chosen.
        fileSystem.createDirectories(downloadDirectory)
        // A random name keeps parallel downloads from writing to the same file.
        val pluginFile = downloadDirectory.resolve("${Uuid.random()}.vsix")
        return downloadZippedPlugin(
            url = pluginDownloadData.url,
            pluginId = pluginDownloadData.pluginId,
            eTag = eTag,
            to = pluginFile,
        )
    }

    override fun matches(tool: InstalledTool) = WellKnownApplications.isVSCodeType(tool.toolId)
}
