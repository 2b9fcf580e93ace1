/*
 * Handles the Downloading channel state by fetching the build's file into the download manager's
 * directory and turning the outcome into a channel event. The file transfer runs inside a fresh
 * download session context. It sends an authorization header only when the build declares auth.
 * Cancellation becomes a Cancel request, other exceptions become Failed, and the progress reporter
 * is closed on every path.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.filenameFromUrl
import com.jetbrains.toolbox.common.i18n.notr
import com.jetbrains.toolbox.download.getToken
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext

import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger

class DownloadStateWorker(private val downloadManager: DownloadManager, private val accountManager: AccountManager) :
    ChannelStateWorker<ChannelState.Downloading> {
    override val state = ChannelState.Downloading::class

    override suspend fun handle(state: ChannelState.Downloading): ChannelEvent {
        try {
            val build = state.build.build
            // The file name is the first nine characters of the first checksum, a dash, then the
            // URL's file name, e.g. "abcdef0123…" and ".../tool.zip" give "abcdef012-tool.zip".
            // With no checksums the template yields "null-tool.zip". A checksum shorter than nine
            // characters throws, which the generic catch reports as Failed.
            val downloadedFile = downloadManager.downloadDirectory.toPath()
                .resolve("${build.checksums.firstOrNull()?.value?.substring(0..8)}-${filenameFromUrl(build.downloadUrl)}")
            return when (val result = withContext(downloadManager.createSession()) {
                downloadManager.fileDownloader.getFile(
                    build.downloadUrl,
                    downloadedFile,
                    build.downloadSize,
                    state.progress,
                    build.getAuthHeaderIfRequired(accountManager)
                )
            }) {
                is DownloadResult.Downloaded -> ChannelEvent.Downloaded(downloadedFile)
                is DownloadResult.Failed -> ChannelEvent.Failed(result.error.notr())
                else -> ChannelEvent.Request.Cancel
            }
        } catch (e: CancellationException) {
            // This catch must precede the generic Exception one, since CancellationException is
            // itself an Exception and would otherwise be reported as a failure.
            return ChannelEvent.Request.Cancel
        } catch (e: Exception) {
            Logger.warn(e, "Download failed. ${e.message}")
            // An exception without a message yields an empty failure text.
            return ChannelEvent.Failed((e.message ?: "").notr())
        } finally {
            state.progress.close()
        }
    }

    /**
     * Returns null when the build needs no auth; otherwise returns the token's header, falling
     * back to errorResult when no token or header is obtained.
     */
    private suspend fun AvailableBuild.getAuthHeaderIfRequired(accountManager: AccountManager): String? {
        return this.auth?.let {
            getToken(it, accountManager)?.authorizationHeader
                ?: errorResult("Failed to get authentication token for request")
        }
    }
}
