/*
 * Runs a channel's Downloading step by fetching the build's file and returning the next event.
 * handle derives a target file path, downloads inside the context from createSession, and maps
 * success to Downloaded with that path, failure to Failed, and other outcomes to Request.Cancel.
 * The state's progress is closed on every exit.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.filenameFromUrl
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent.Downloaded
import com.jetbrains.toolbox.tools.model.ChannelEvent.Failed
import com.jetbrains.toolbox.tools.model.ChannelEvent.Request
import com.jetbrains.toolbox.tools.model.ChannelState.Downloading

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext

import org.tinylog.kotlin.Logger

class DownloadStateWorker(
    private val downloadManager: DownloadManager,
    private val accountManager: AccountManager,
) : ChannelStateWorker<Downloading> {
    override val state = Downloading::class
    override suspend fun handle(state: Downloading): ChannelEvent {
        val build = state.build.build
        val directory = downloadManager.downloadDirectory

        // Keeps the first nine characters of the first checksum, since the range 0..8 is
        // inclusive. With no checksums the value is null, and the template below writes it as the
        // text null.
        val shortChecksum = build.checksums
            .firstOrNull()
            ?.value
            ?.substring(0..8)

        // This is a file path, not a directory: prefix abcdef012 and file tool.zip give
        // abcdef012-tool.zip.
        val directoryForDownloadedFile = directory.resolve("$shortChecksum-${build.downloadUrl.filenameFromUrl()}")

        try {
            val downloadResult = withContext(downloadManager.createSession()) {
                downloadManager.download(build, directoryForDownloadedFile, state.progress, accountManager)
            }

            // Any result other than Downloaded or Failed becomes a cancel request.
            return when (downloadResult) {
                is DownloadResult.Downloaded -> Downloaded(directoryForDownloadedFile)
                is DownloadResult.Failed -> {
                    Logger.error("Downloading from ${build.downloadUrl} failed: ${downloadResult.error}")
                    Failed(notr(downloadResult.error))
                }

                else -> Request.Cancel
            }
        } catch (e: CancellationException) {
            // This catch must stay above the Exception catch because it is a subclass, so
            // coroutine cancellation yields Request.Cancel, not Failed.
            return Request.Cancel
        } catch (e: Exception) {
            Logger.warn(e, "Download failed")
            return Failed(notr(e.message.orEmpty()))
        } finally {
            state.progress.close()
        }
    }
}
