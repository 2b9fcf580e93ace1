/*
 * Downloads a plugin archive from a URL into the download manager's directory, optionally checks
 * it against the plugin ID, and unpacks it into a directory the caller receives. Every outcome of
 * the download is mapped to a PluginDownloadResult: success, not modified, verification error or
 * an error message. The zip is only a temporary file and is deleted on every path once it has been
 * used or rejected. Deletions run on the IO dispatcher.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.interop.extractZip
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.shell.ShellEnvironment
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * When the verifier is null, every downloaded plugin is unpacked without a check.
 */
class IntelliJPluginDownloaderImpl(
  private val downloadManager: DownloadManager,
  private val shellEnvironment: ShellEnvironment,
  private val fileSystem: FileSystem,
  private val intelliJPluginVerifier: IntelliJPluginVerifier?,
) : IntelliJPluginDownloader {

  override suspend fun downloadZippedPlugin(
    url: HttpUrl,
    pluginId: PluginId,
    eTag: String?,
  ): PluginDownloadResult {
    // One UUID names both the zip and its unpacked directory, so they pair up and separate
    // downloads do not share paths.
    val randomUuid = UUID.randomUUID()
    val downloadDir = downloadManager.getDownloadDirectory()
    val tempPluginFile = downloadDir / "$randomUuid.zip"
    val tempPluginFileUnpacked = downloadDir / "$randomUuid-unpacked"

    Logger.debug { "Downloading plugin from $url (plugin ID = $pluginId, ETag = $eTag) into $tempPluginFile" }

    // The single-step progress is closed by use as soon as the download call returns.
    val result = ActionProgress(1, notr("")).use { progress ->
      withContext(downloadManager.createSession()) {
        downloadManager.fileDownloader.getFile(url.toString(), tempPluginFile, -1, progress, null, eTag, true)
      }
    }

    // Deletion errors raised anywhere below are caught here and turned into an Error result, so
    // they never propagate to the caller.
    try {
      // Nothing usable was downloaded, so the temporary file is dropped right away
      if (result !is DownloadResult.Downloaded) {
        deleteFile(tempPluginFile)
      }

      return when (result) {
        DownloadResult.Cancelled -> {
          val errorMessage = "Plugin download from $url is cancelled"
          Logger.warn(errorMessage)
          PluginDownloadResult.Error(errorMessage)
        }

        is DownloadResult.Downloaded -> {
          Logger.info("Plugin from $url is downloaded")
          // A null result, either from a missing verifier or returned by the verifier, counts as
          // skipped; only false rejects the plugin.
          val verificationResult = intelliJPluginVerifier?.verifyZippedPlugin(tempPluginFile, pluginId)
          if (verificationResult == false) {
            Logger.warn("Checksum verification failed for plugin downloaded from $url")
            // The rejected zip is removed before returning, so it does not stay in the download
            // directory.
            deleteFile(tempPluginFile)
            return PluginDownloadResult.VerificationError
          }

          if (verificationResult == true) {
            Logger.debug("Checksum verification successful for plugin downloaded from $url")
          } else {
            Logger.debug("Checksum verification skipped for plugin downloaded from $url")
          }

          try {
            extractZip(shellEnvironment, fileSystem, tempPluginFile, tempPluginFileUnpacked)
            Logger.debug { "Unpacked plugin file $tempPluginFile into $tempPluginFileUnpacked" }
          } catch (e: Exception) {
            Logger.warn("Failed to unpack plugin from $url to $tempPluginFileUnpacked (${e})")
            return PluginDownloadResult.Error("Failed to unpack plugin from $url to $tempPluginFileUnpacked ($e)")
          } finally {
            // This runs after both a successful and a failed unpack, so only the unpacked
            // directory remains, for the caller to use.
            deleteFile(tempPluginFile)
          }
          // The eTag taken from this result can be passed to the next call of this method.
          PluginDownloadResult.Success(tempPluginFileUnpacked, result.eTag)
        }
        is DownloadResult.Failed -> {
          val errorMessage = "Plugin download from $url failed: ${result.error}"
          Logger.error(errorMessage)
          PluginDownloadResult.Error(errorMessage)
        }
        is DownloadResult.NotConnected -> {
          val errorMessage = "Plugin download from $url failed, not connected: ${result.error}"
          Logger.error(errorMessage)
          PluginDownloadResult.Error(errorMessage)
        }
        // Nothing is unpacked here, and the temporary file was already deleted above.
        DownloadResult.NotModified -> {
          Logger.info("Plugin from $url is not modified")
          PluginDownloadResult.NotModified
        }
      }
    } catch (e: IOException) {
      Logger.error(e, "Failed to delete $tempPluginFile")
      return PluginDownloadResult.Error("Failed to delete $tempPluginFile ($e)")
    }
  }

  private suspend fun deleteFile(path: Path) {
    // The filesystem delete blocks, so it is moved off the caller's dispatcher.
    withContext(Dispatchers.IO) {
      fileSystem.delete(path)
    }
  }
}
