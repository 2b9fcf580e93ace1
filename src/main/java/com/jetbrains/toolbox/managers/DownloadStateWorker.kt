/*
 * Downloads a tool build into the download manager's directory and turns the outcome into a
 * channel event. It names the target file from a checksum prefix and the URL's file name, then
 * returns Failed when free space does not exceed the download size. The download runs inside a
 * session from the DownloadManager. The result, a cancellation or any other exception then maps to
 * Downloaded, Failed or a cancel request, and the state's progress is closed afterwards.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.filenameFromUrl
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.feed.RemoteChecksum
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.Downloading
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * State worker responsible for validating and downloading the local instance of a tool.
 */
class DownloadStateWorker(
    private val downloadManager: DownloadManager,
    private val accountManager: AccountManager,
    private val fileUtils: FileUtils,
) : ChannelStateWorker<Downloading> {

    override val state: KClass<Downloading> = Downloading::class

    override suspend fun handle(state: Downloading): ChannelEvent {
        val build = state.build.build
        val cacheDir = downloadManager.downloadDirectory
        // The prefix is the first nine characters of the first checksum value, since the range
        // 0..8 is inclusive. With no checksum, Kotlin's nullable string concatenation puts the
        // text null in the prefix.
        val downloadedFile =
            cacheDir.resolve(build.checksums.firstOrNull()?.value?.substring(0..8) + "-" + filenameFromUrl(build.downloadUrl))

        // Check free space
        val freeSpace = fileUtils.getFreeSpace(downloadManager.downloadDirectory.toNioPath(), failOnError = true)
        // Equal sizes also fail: 100 bytes free for a 100-byte download returns Failed.
        if (freeSpace <= build.downloadSize) {
            Logger.error("Downloading from ${build.downloadUrl} failed: not enough space, required ${build.downloadSize}, available $freeSpace")
            return ChannelEvent.Failed(
                trl(
                    "Not enough space for tool download, required {{required}}, available {{available}}",
                    "required" to humanFileSize(build.downloadSize, 2),
                    "available" to humanFileSize(freeSpace, 2)
                )
            )
        }

        try {
            return withContext(downloadManager.createSession()) {
                // Any result other than Downloaded or Failed is reported as a cancel request. An
                // account's authorization is added to the request by the session's interceptors.
                when (val result = downloadManager
                    .fileDownloader
                    .getFile(
                        url = build.downloadUrl,
                        targetFile = downloadedFile,
                        exactSize = build.downloadSize,
                        progress = state.progress,
                    )) {
                    is DownloadResult.Downloaded -> ChannelEvent.Downloaded(downloadedFile)
                    is DownloadResult.Failed -> {
                        Logger.error("Downloading from ${build.downloadUrl} failed: ${result.error}")
                        ChannelEvent.Failed(result.error.notr())
                    }

                    else -> ChannelEvent.Request.Cancel
                }
            }
        } catch (ignore: CancellationException) {
            // This catch must come before the Exception one because CancellationException extends
            // Exception. Coroutine cancellation therefore ends as a cancel request instead of
            // being rethrown.
            return ChannelEvent.Request.Cancel
        } catch (e: Exception) {
            Logger.warn(e, "Download failed")
            // A null exception message becomes an empty failure text.
            return ChannelEvent.Failed((e.message ?: "").notr())
        } finally {
            // Closes the progress once the download attempt ends, whatever its result.
            state.progress.close()
        }
    }
}
