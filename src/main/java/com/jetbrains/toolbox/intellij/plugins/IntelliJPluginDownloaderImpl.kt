/*
 * Downloads a zipped IntelliJ plugin, optionally verifies it, and unpacks it into a fresh
 * temporary directory. The archive is saved in the download manager's directory under a name from
 * pluginUniqueName. The inherited downloader fetches it, the optional verifier may reject it, and
 * then extractZip unpacks it. If verification or unpacking fails, the files created so far are
 * deleted and an error result is returned. On success, the unpacked directory is returned together
 * with the ETag and the orphan cleaner.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.interop.extractZip
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.IntelliJBasedOrJBProduct
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.InstalledTool
import java.io.IOException
import java.security.MessageDigest
import kotlin.uuid.Uuid
import okhttp3.HttpUrl
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

class IntelliJPluginDownloaderImpl(
  private val downloadManager: DownloadManager,
  private val shellEnvironment: ShellEnvironment,
  private val fileSystem: FileSystem,
  private val intelliJPluginVerifier: IntelliJPluginVerifier?,
  private val toolPluginCleaner: ToolPluginOrphanedBinariesCleaner,
  private val fileUtils: FileUtils,
  private val applicationInfoService: ApplicationInfoService,
  private val processRunner: ProcessRunner,
  name: String? = null,
) : PluginDownloaderCommon(downloadManager, fileSystem), ToolPluginDownloader, IntelliJPluginDownloader {

  /**
   * This is the temp directory prefix: name "foo" gives "foo-intellij-plugin", and a null name
   * gives "intellij-plugin".
   */
  private val prefix = "${name?.let { "$it-" } ?: ""}intellij-plugin"

  override suspend fun downloadZippedPlugin(
    pluginDownloadData: PluginDownloadData,
    eTag: String?,
  ): PluginDownloadResult {
    val pluginFileDownloaded = downloadManager.downloadDirectory.resolve(pluginUniqueName(pluginDownloadData))
    val downloadResult = downloadZippedPlugin(pluginDownloadData.url, pluginDownloadData.pluginId, eTag, pluginFileDownloaded)
    // Any non-success download result is returned unchanged, so verification and unpacking never
    // run on it.
    if (downloadResult !is PluginDownloadResult.Success) return downloadResult

    when (intelliJPluginVerifier?.verifyZippedPlugin(pluginFileDownloaded, pluginDownloadData.pluginId)) {
      IntelliJPluginVerifier.Result.Success -> Logger.debug("Checksum verification successful for plugin downloaded from ${pluginDownloadData.url}")
      IntelliJPluginVerifier.Result.Failure -> {
        Logger.warn("Checksum verification failed for plugin downloaded from ${pluginDownloadData.url}")
        deleteFile(pluginFileDownloaded)
        return PluginDownloadResult.VerificationError
      }

      // With no verifier, or when verification is skipped, the archive is kept and unpacked
      // without a check.
      IntelliJPluginVerifier.Result.Skipped, null -> Logger.debug("Checksum verification skipped for plugin downloaded from ${pluginDownloadData.url}")
    }

    val pluginFileUnpacked = fileUtils.createTempDirectory(prefix).toOkioPath()
    try {
      extractZip(
        StandardPaths.applicationDir.toNioPath(),
        processRunner,
        shellEnvironment,
        pluginFileDownloaded.toNioPath(),
        pluginFileUnpacked.toNioPath()
      )
      Logger.debug("Unpacked plugin file $pluginFileDownloaded into $pluginFileUnpacked")
      return PluginDownloadResult.Success(pluginFileUnpacked, downloadResult.eTag, toolPluginCleaner)
    } catch (e: Exception) {
      Logger.warn("Failed to unpack plugin from ${pluginDownloadData.url} to $pluginFileUnpacked ($e)")
      // A failure to remove the temp directory is only logged. A failure to delete the archive
      // returns the failedToDelete result in place of the unpack error.
      try {
        fileSystem.deleteRecursively(pluginFileUnpacked)
      } catch (e: IOException) {
        Logger.warn("Failed to delete $pluginFileUnpacked ($e)")
      }
      try {
        deleteFile(pluginFileDownloaded)
      } catch (e: IOException) {
        return failedToDelete(e, pluginFileDownloaded)
      }
      return PluginDownloadResult.Error("Failed to unpack plugin from ${pluginDownloadData.url} to $pluginFileUnpacked ($e)")
    }
  }

  /**
   * The value named checksum here is passed on as the eTag.
   */
  override suspend fun downloadZippedPlugin(url: HttpUrl, pluginId: PluginId, checksum: String?) =
    downloadZippedPlugin(PluginDownloadData(pluginId, url), checksum)

  /**
   * The cast is reached only after the tag check succeeds, because && short-circuits.
   */
  override fun matches(tool: InstalledTool) =
    applicationInfoService.hasTags(tool.toolId, IntelliJBasedOrJBProduct) && (tool as EphemeralTool).intellijExtension != null

  /**
   * Name of the file the plugin archive is downloaded to: derived from the URL for redirects,
   * from plugin id and ETag when an ETag is known, random otherwise.
   */
  internal fun pluginUniqueName(pluginDownloadData: PluginDownloadData): String {
    // Redirects are checked first, so the ETag is ignored for them. The same plugin id and ETag
    // always hash to the same name, so a repeat download reuses the same file path. A null or
    // blank ETag gets a random name.
    val hashedName = when {
      pluginDownloadData.isRedirect -> pluginDownloadData.url.toString().toUuid()
      pluginDownloadData.eTag?.isNotBlank() == true -> (pluginDownloadData.pluginId.id + pluginDownloadData.eTag).toUuid()
      else -> Uuid.random()
    }
    return hashedName.toString()
  }
}

/**
 * Converts a String to a UUID using SHA-1 hashing.
 * This is used to create a deterministic UUID from the given String.
 * @return The UUID generated from the String.
 */
@VisibleForTesting
fun String.toUuid(): Uuid =
  MessageDigest.getInstance("SHA-1")
    .also { it.update(this.toByteArray()) }
    .digest()
    .let { bytes -> Uuid.fromByteArray(bytes.take(16).toByteArray()) }
