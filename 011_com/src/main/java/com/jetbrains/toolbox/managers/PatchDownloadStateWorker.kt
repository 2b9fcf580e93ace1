package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.filenameFromUrl
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.feed.getAuthorizationOrThrow
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolPatch
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Handles the patch-downloading channel state by downloading each patch into the download
 * manager's directory and turning the outcome into a single channel event.
 */
class PatchDownloadStateWorker(
    private val downloadManager: DownloadManager,
    private val accountManager: AccountManager,
    private val fileUtils: FileUtils,
) :
    ChannelStateWorker<ChannelState.PatchDownloading> {

    /**
     * This key ties the worker to ChannelState.PatchDownloading, the same type its handle method
     * accepts.
     */
    override val state: KClass<ChannelState.PatchDownloading> = ChannelState.PatchDownloading::class

    override suspend fun handle(state: ChannelState.PatchDownloading): ChannelEvent {

        // The patches must fit into the free space of the download directory
        val patchesDownloadSize = state.patches.patches.sumOf { it.downloadSize }
        // The check below is strict, so the patches fail when the free space equals the sum of
        // their download sizes. For example, a 500-byte requirement with 500 bytes free ends in
        // Failed.
        val freeSpace = fileUtils.getFreeSpace(downloadManager.downloadDirectory, true)

        // If there's sufficient free space
        if (freeSpace > patchesDownloadSize) {
            // This list holds only the files that finished as Downloaded, in patch order, and is
            // handed on through ChannelEvent.Downloaded once every patch succeeds.
            val downloadedItems = mutableListOf<Path>()
            try {
                // Overall progress is measured in bytes, so each patch later advances it by its
                // own downloadSize.
                state.progress.totalSteps(patchesDownloadSize)
                // Patches are downloaded one after another, and the first failed or cancelled
                // download ends the whole loop. With no checksum, the name prefix becomes "null".
                // A checksum shorter than nine characters makes substring throw, and the generic
                // catch turns that into Failed.
                for (patch: ToolPatch in state.patches.patches) {
                    // Target file name: first 9 characters of the checksum, then the file name from the URL
                    val downloadedFile = downloadManager.downloadDirectory.resolve(
                        "${patch.checksums.firstOrNull()?.value?.substring(0..8)}-${patch.downloadUrl.filenameFromUrl()}",
                    )
                    // Each patch gets a fresh session context, and the download and its progress
                    // job both run inside it.
                    val coroutineContext = downloadManager.createSession()

                    // Download the patch within the download session
                    val downloadResult: DownloadResult = withContext(coroutineContext) {
                        val actionProgress = ActionProgress(0, trl("Downloading\u2026"), downloadSize = patch.downloadSize)
                        actionProgress.use {
                            // This child job passes per-patch progress on to the channel state
                            // while getFile runs.
                            val progressUpdateJob = launch {
                                progressUpdateJob(actionProgress, state)
                            }

                            try {
                                // The actual downloading happens here
                                downloadManager.fileDownloader.getFile(
                                    url = patch.downloadUrl,
                                    targetPath = downloadedFile,
                                    fileSize = patch.downloadSize,
                                    downloadProgress = actionProgress,
                                    authorizationHeader = patch.auth?.getAuthorizationOrThrow(accountManager),
                                )
                            } finally {
                                // Adjust the overall progress
                                state.progress.update(patch.downloadSize)
                                // withContext returns only after its child coroutines finish, so
                                // the progress job is cancelled here to let the block complete.
                                // The overall progress is advanced even when getFile throws.
                                progressUpdateJob.cancel()
                            }
                        }
                    }

                    // Determine the next step based on the result of the downloading operation
                    when (downloadResult) {
                        is DownloadResult.Downloaded -> {
                            // Adding the downloaded patch to the list of downloaded files
                            downloadedItems.add(downloadedFile)
                        }

                        is DownloadResult.Failed -> {
                            Logger.error("Downloading from ${patch.downloadUrl} failed: ${downloadResult.error}")
                            return ChannelEvent.Failed(downloadResult.error.notr())
                        }

                        else -> {
                            // Any result other than Downloaded or Failed is reported as a cancel
                            // request.
                            return ChannelEvent.Request.Cancel
                        }
                    }
                }

                return ChannelEvent.Downloaded(downloadedItems)
            } catch (ce: CancellationException) {
                // This catch sits before the generic Exception catch because CancellationException
                // is itself an Exception. A cancelled download therefore ends as a cancel request
                // rather than a failure.
                return ChannelEvent.Request.Cancel
            } catch (e: Exception) {
                Logger.warn(e, "Download failed")
                // A null exception message becomes an empty failure text.
                return ChannelEvent.Failed(e.message.orEmpty().notr())
            } finally {
                // The overall progress is closed on every exit from the try block, including the
                // early returns inside the loop.
                state.progress.close()
            }
        } else {
            // The space shortfall is logged in raw bytes, while the user-facing message shows both
            // sizes as human-readable values with two decimals.
            Logger.error("Downloading failed: not enough space, required $patchesDownloadSize, available $freeSpace")
            return ChannelEvent.Failed(
                trl(
                    "Not enough space for patches download, required {{required}}, available {{available}}",
                    "required" to humanFileSize(patchesDownloadSize, numberOfDecimals = 2),
                    "available" to humanFileSize(freeSpace, numberOfDecimals = 2),
                ),
            )
        }
    }
}
