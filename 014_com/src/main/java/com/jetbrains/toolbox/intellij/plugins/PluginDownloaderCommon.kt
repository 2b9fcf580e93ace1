/*
 * Downloads a zipped plugin from a URL into a local file and turns the downloader's outcome into a
 * plugin-level result. The download runs inside a session from the download manager, with a
 * one-step progress indicator, and passes the caller's ETag to the downloader. Any outcome other
 * than a finished download deletes the target file before a result is built. If that delete fails,
 * an error result is returned instead. The delete helpers are protected so subclasses can reuse
 * them.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

open class PluginDownloaderCommon(
    private val downloadManager: DownloadManager,
    private val fileSystem: FileSystem
) {
    protected suspend fun downloadZippedPlugin(
        url: HttpUrl,
        pluginId: PluginId,
        eTag: String?,
        intoFile: Path
    ): PluginDownloadResult {
        Logger.debug { "Downloading plugin from $url (plugin ID = $pluginId, ETag = $eTag) into $intoFile" }

        val result = ActionProgress(1, notr("")).use { progressIndicator ->
            withContext(downloadManager.createSession()) {
                downloadManager.fileDownloader.getFile(
                    url.toString(),
                    intoFile,
                    -1L,
                    progressIndicator,
                    null,
                    eTag,
                    true
                )
            }
        }

        // A failed or skipped download may leave a partial file behind
        if (result !is DownloadResult.Downloaded) {
            try {
                deleteFile(intoFile)
            } catch (fileNotFound: IOException) {
                // This error replaces the download's own outcome, so a cancelled or failed
                // download whose file can't be removed reports only the delete failure.
                return failedToDelete(fileNotFound, intoFile)
            }
        }

        // Only Downloaded carries a fresh ETag into Success. Cancelled, Failed and NotConnected
        // all become Error carrying the same message that was logged.
        return when (result) {
            is DownloadResult.Downloaded -> {
                Logger.info("Plugin from $url is downloaded")
                PluginDownloadResult.Success(intoFile, result.eTag)
            }

            DownloadResult.NotModified -> {
                Logger.info("Plugin from $url is not modified")
                PluginDownloadResult.NotModified
            }

            DownloadResult.Cancelled -> {
                "Plugin download from $url is cancelled".let {
                    Logger.warn(it)
                    PluginDownloadResult.Error(it)
                }
            }

            is DownloadResult.Failed -> {
                "Plugin download from $url is failed: ${result.error}".let {
                    Logger.error(it)
                    PluginDownloadResult.Error(it)
                }
            }

            is DownloadResult.NotConnected -> {
                "Plugin download from $url is failed, not connected: ${result.error}".let {
                    Logger.error(it)
                    PluginDownloadResult.Error(it)
                }
            }
        }
    }

    protected suspend fun deleteFile(path: Path) {
        // The blocking okio delete runs on the IO dispatcher, so the calling coroutine's thread is
        // not blocked.
        withContext(Dispatchers.IO) {
            fileSystem.delete(path)
        }
    }

    /**
     * Logs the exception and wraps it in an Error result, which callers return instead of
     * rethrowing.
     */
    protected fun failedToDelete(e: IOException, path: Path): PluginDownloadResult {
        Logger.error("Failed to delete $path ($e)")
        return PluginDownloadResult.Error("Failed to delete $path ($e)")
    }
}
