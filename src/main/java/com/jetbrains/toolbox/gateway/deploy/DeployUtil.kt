/*
 * Downloads a file to a local path and verifies it against an expected SHA-256 hex digest.
 * downloadFile skips the network when the file already matches, otherwise fetches it inside a
 * download session, checks the digest and throws IllegalStateException for failed, disconnected,
 * cancelled or mismatching downloads. A NotModified result deletes the file and calls downloadFile
 * again. checkSha256 hashes the whole file in memory and compares lowercase hex, treating any
 * error as a mismatch.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.io.isReadable
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.common.security.sha256
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

object DeployUtil {
    const val deployResultPrefix = "~RESULT: "

    suspend fun downloadFile(
        fileSystem: FileSystem,
        downloadManager: DownloadManager,
        url: String,
        sha256: String,
        targetFile: Path,
    ) {
        if (checkSha256(fileSystem, targetFile, sha256)) {
            Logger.info(
                "File '$targetFile' was already downloaded from '$url', sha256 '$sha256'"
            )
        } else {
            val downloadSession = downloadManager.createSession()
            // The download runs with the session as its coroutine context, and use closes the
            // ActionProgress whether getFile returns or throws.
            val downloadResult = withContext(downloadSession) {
                ActionProgress(0, notr(url)).use { downloadManager.fileDownloader.getFile(url, targetFile, -1L, it) }
            }
            when (downloadResult) {
                is DownloadResult.Downloaded -> {
                    if (checkSha256(fileSystem, targetFile, sha256)) {
                        return
                    } else {
                        error(
                            "File '$targetFile' was downloaded from '$url', but has an incorrect sha256 checksum",
                        )
                    }
                }

                // NotModified leaves the when and falls through to the delete-and-retry below,
                // since the existing file already failed the checksum.
                DownloadResult.NotModified -> {

                }

                is DownloadResult.Failed -> {
                    error("Download of '$url' failed: ${downloadResult.error}")
                }


                is DownloadResult.NotConnected -> {
                    error("Not connected to download '$url': ${downloadResult.error}")
                }

                DownloadResult.Cancelled -> {
                    error("Download was cancelled: $url")
                }
            }

            Logger.warn(
                "Re-downloading file from '$url' since previous download does not match sha256 checksum: $targetFile"
            )
            fileSystem.delete(targetFile)
            // The retry first rechecks the deleted file, which fails, so a fresh download follows.
            return downloadFile(fileSystem, downloadManager, url, sha256, targetFile)
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun checkSha256(fileSystem: FileSystem, file: Path, sha256: String): Boolean {
        return try {
            // The inner return yields the try's value; readByteArray loads the whole file into
            // memory, and the expected digest is lowercased to match toHexString's lowercase
            // output, so an expected "AB12" equals a computed "ab12".
            return fileSystem.isReadable(file) && fileSystem.read(file) { sha256(readByteArray()) }
                .toHexString() == sha256.lowercase()
        } catch (ex: Throwable) {
            // Any error while reading or hashing is logged and counted as a mismatch, which makes
            // downloadFile fetch the file again.
            Logger.warn(ex, "Error checking sha256 of $file: ${ex.message}")
            false
        }
    }

}
