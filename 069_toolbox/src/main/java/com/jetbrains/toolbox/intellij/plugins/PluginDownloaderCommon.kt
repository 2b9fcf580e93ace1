/*
 * Downloads a zipped plugin into a given file and turns the downloader's outcome into a
 * PluginDownloadResult. Each call opens its own download session and ActionProgress, and any
 * outcome other than a completed download removes the target file before the result is mapped.
 * Subclasses reuse the protected download, delete and error helpers.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import java.io.IOException

open class PluginDownloaderCommon(
    private val downloadManager: DownloadManager,
    private val fileSystem: FileSystem,
) {
    protected suspend fun downloadZippedPlugin(
        url: HttpUrl,
        pluginId: PluginId,
        eTag: String?,
        to: Path,
    ): PluginDownloadResult {
        Logger.debug {
            "Downloading plugin from $url (plugin ID = $pluginId, ETag = $eTag) into $to"
        }
        // The value of the use block, the getFile result, becomes downloadResult, and the progress
        // is closed even if the download throws.
        val downloadResult = ActionProgress(1, "".notr()).use { progress: ActionProgress ->
            val downloadSession = downloadManager.createSession()
            // The per-call session is installed as the coroutine context, so the file downloader
            // runs inside it.
            withContext(context = downloadSession) {
                downloadManager.fileDownloader.getFile(
                    url = url.toString(),
                    downloadTo = to,
                    reportedSize = -1,
                    progress = progress,
                    mustHaveETag = eTag,
                    assumeMissingETag = true
                )
            }
        }
        // Remove whatever was left at the target unless the download completed
        if (downloadResult !is DownloadResult.Downloaded) {
            try {
                deleteFile(to)
            } catch (e: IOException) {
                // A failed delete ends the call at once with its own Error, so the download
                // outcome is neither logged nor returned.
                return failedToDelete(e, to)
            }
        }
        // Every branch returns; by the time NotModified or Cancelled is reached, the file at to
        // has already been deleted.
        when (downloadResult) {
            is DownloadResult.Downloaded -> {
                Logger.info("Plugin from $url is downloaded")
                // The ETag comes from the new download, not the one passed in, so callers can keep
                // it for the next request.
                return PluginDownloadResult.Success(to, downloadResult.eTag)
            }

            DownloadResult.Cancelled -> {
                val error = "Plugin download from $url is cancelled"
                Logger.warn(error)
                return PluginDownloadResult.Error(error)
            }

            is DownloadResult.Failed -> {
                val error = "Plugin download from $url is failed: ${downloadResult.error}"
                Logger.error(error)
                return PluginDownloadResult.Error(error)
            }

            is DownloadResult.NotConnected -> {
                val error = "Plugin download from $url is failed, not connected: ${downloadResult.error}"
                Logger.error(error)
                return PluginDownloadResult.Error(error)
            }

            DownloadResult.NotModified -> {
                Logger.info("Plugin from $url is not modified")
                return PluginDownloadResult.NotModified
            }
        }
    }

    /**
     * Runs on the IO dispatcher because okio file calls block; with okio's default arguments, a
     * missing file is not an error.
     */
    protected suspend fun deleteFile(path: Path) {
        withContext(context = Dispatchers.IO) {
            fileSystem.delete(path)
        }
    }

    protected fun failedToDelete(e: IOException, path: Path): PluginDownloadResult {
        val error = "Failed to delete $path (${e})"
        Logger.error(error)
        return PluginDownloadResult.Error(error)
    }
}
