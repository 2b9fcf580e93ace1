/*
 * Downloads a zipped plugin from a URL into a target path by running the download manager's file
 * downloader inside a session context, reporting through a one-step progress. It then turns the
 * downloader's outcome into a PluginDownloadResult. Any outcome other than a finished download
 * deletes the target path first, and a failed delete becomes an error result. The delete and
 * delete-failure helpers are protected so subclasses can share them.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.feed.PluginId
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

    Logger.debug { "Downloading plugin from $url (plugin ID = $pluginId, ETag = $eTag) into $to" }

    // `use` closes the progress after getFile returns or throws.
    val downloadResult = ActionProgress(1, notr("")).use { progress ->
      val context = downloadManager.createSession()
      withContext(context) {
        downloadManager.fileDownloader.getFile(
          url = url.toString(),
          targetFile = to,
          -1L,
          progress = progress,
          eTag = eTag,
          true,
        )
      }
    }

    // NotModified also deletes the target, so only a Success result leaves the file in place.
    if (downloadResult !is DownloadResult.Downloaded) {
      try {
        deleteFile(to)
      } catch (ioException: IOException) {
        // A failed delete returns before the download outcome is logged, so the error names the
        // delete failure instead.
        return failedToDelete(ioException, to)
      }
    }

    // Because this `when` is an expression with no else branch, a new DownloadResult variant will
    // not compile until it is handled here.
    return when (downloadResult) {
      is DownloadResult.Downloaded -> {
        Logger.info("Plugin from $url is downloaded")
        // The returned eTag can be passed back as `eTag` on a later call.
        PluginDownloadResult.Success(path = to, eTag = downloadResult.eTag)
      }

      DownloadResult.Cancelled -> {
        val message = "Plugin download from $url is cancelled"
        Logger.warn(message)
        PluginDownloadResult.Error(message)
      }

      is DownloadResult.Failed -> {
        val message = "Plugin download from $url is failed: ${downloadResult.error}"
        Logger.warn(message)
        PluginDownloadResult.Error(message)
      }

      is DownloadResult.NotConnected -> {
        val message = "Plugin download from $url is failed, not connected: ${downloadResult.error}"
        Logger.warn(message)
        PluginDownloadResult.Error(message)
      }

      DownloadResult.NotModified -> {
        Logger.info("Plugin from $url is not modified")
        PluginDownloadResult.NotModified
      }
    }
  }

  /**
   * Okio's delete does not require the file to exist by default, so a missing target is not an
   * error.
   */
  protected suspend fun deleteFile(path: Path) = withContext(Dispatchers.IO) {
    fileSystem.delete(path)
  }

  protected fun failedToDelete(e: IOException, path: Path): PluginDownloadResult {
    Logger.warn("Failed to delete $path ($e)")
    return PluginDownloadResult.Error("Failed to delete $path ($e)")
  }
}
