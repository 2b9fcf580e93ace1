/*
 * Downloads a plugin zip from a URL into the download manager's directory, unpacks it beside the
 * archive, and returns the unpacked directory with the ETag from the download. The download runs
 * inside a session context from the download manager and reports to a one-step progress object.
 * Any result other than Downloaded deletes the target file and returns Error or NotModified. After
 * a download, the archive is extracted and then deleted whether extraction succeeds or fails. An
 * IOException from deleting the archive is turned into an Error result.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.interop.ProcessRunner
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

class EnterprisePluginDownloaderImpl(private val downloadManager: DownloadManager,
                                     private val shellEnvironment: ShellEnvironment,
                                     private val fileSystem: FileSystem,
                                     private val processRunner: ProcessRunner,
) : EnterprisePluginDownloader {

    override suspend fun downloadZippedPlugin(
        url: HttpUrl,
        authorizationToken: String,
        eTag: String?
    ): EnterprisePluginDownloadResult {
        // Each call gets a fresh UUID, so its zip and unpacked directory names do not clash with
        // other downloads in the shared download directory.
        val uuid = UUID.randomUUID()
        val downloadDir = downloadManager.downloadDirectory

        val tempPluginFile: Path = downloadDir / "$uuid.zip"
        val tempPluginFileUnpacked: Path = downloadDir / "$uuid-unpacked"

        Logger.debug("Downloading plugin from $url (ETag = $eTag) into $tempPluginFile")

        // The progress object is closed by use once getFile returns. The caller's ETag is passed
        // on so the download can come back as NotModified.
        val result = ActionProgress(1, notr("")).use { actionProgress: ActionProgress ->
            withContext(downloadManager.createSession()) {
                downloadManager.fileDownloader.getFile(
                    url = "$url",
                    targetFile = tempPluginFile,
                    exactSize = -1L,
                    progress = actionProgress,
                    eTag = eTag,
                )
            }
        }

        try {
            // The target file is removed for every outcome except Downloaded. If that delete
            // throws IOException, the outer catch returns Error even for a NotModified result.
            if (result !is DownloadResult.Downloaded) {
                withContext(Dispatchers.IO) {
                    fileSystem.delete(tempPluginFile)
                }
            }

            // Every branch except Downloaded returns, so only a completed download reaches
            // extraction.
            when (result) {
                is DownloadResult.Downloaded -> {
                    Logger.info("Toolbox Enterprise plugin from $url is downloaded")
                }

                DownloadResult.Cancelled -> {
                    val message = "Toolbox Enterprise plugin download from $url is cancelled"
                    Logger.warn(message)
                    return EnterprisePluginDownloadResult.Error(message)
                }

                is DownloadResult.Failed -> {
                    val message = "Toolbox Enterprise plugin download from $url is failed: ${result.error}"
                    Logger.error(message)
                    return EnterprisePluginDownloadResult.Error(message)
                }

                is DownloadResult.NotConnected -> {
                    val message = "Toolbox Enterprise plugin download from $url is failed, not connected: ${result.error}"
                    Logger.error(message)
                    return EnterprisePluginDownloadResult.Error(message)
                }

                DownloadResult.NotModified -> {
                    Logger.info("Toolbox Enterprise plugin from $url is not modified")
                    return EnterprisePluginDownloadResult.NotModified
                }
            }

            // The inner catch clears a partly unpacked directory and returns Error. The finally
            // block still deletes the zip on that path and on success.
            try {
                try {
                    extractZip(StandardPaths.applicationDir.toNioPath(), processRunner, shellEnvironment, tempPluginFile.toNioPath(), tempPluginFileUnpacked.toNioPath())
                    Logger.debug("Unpacked plugin file $tempPluginFile into $tempPluginFileUnpacked")
                } catch (t: Exception) {
                    Logger.warn("Failed to unpack plugin from $url to $tempPluginFileUnpacked ($t)")
                    try {
                        withContext(Dispatchers.IO) {
                            // A failure here is only logged, so the unpack Error below is still
                            // returned.
                            fileSystem.deleteRecursively(tempPluginFileUnpacked)
                        }
                    } catch (e: IOException) {
                        Logger.warn("Failed to delete $tempPluginFileUnpacked ($e)")
                    }
                    return EnterprisePluginDownloadResult.Error("Failed to unpack plugin from $url to $tempPluginFileUnpacked ($t)")
                }
            } finally {
                // The downloaded archive is no longer needed once it has been unpacked
                withContext(Dispatchers.IO) {
                    // An IOException from this delete reaches the outer catch, so the call returns
                    // Error even when unpacking succeeded.
                    fileSystem.delete(tempPluginFile)
                }
            }
        } catch (e: IOException) {
            // Only IOException is caught here. Exceptions from extractZip are already handled in
            // the inner catch.
            Logger.error("Failed to delete $tempPluginFile ($e)")
            return EnterprisePluginDownloadResult.Error("Failed to delete $tempPluginFile ($e)")
        }

        // Every non-Downloaded branch has returned above, so result is Downloaded here. The result
        // carries the unpacked directory and the ETag from this download.
        return EnterprisePluginDownloadResult.Success(tempPluginFileUnpacked, result.eTag)
    }
}
