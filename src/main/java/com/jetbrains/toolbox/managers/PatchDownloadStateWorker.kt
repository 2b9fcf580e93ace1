/*
 * Runs the download step of a tool channel's patch state: it fetches every patch of a
 * PatchDownloading state in list order and turns the outcome into the channel's next event. handle
 * sets up shared progress, names each target file, and downloads it in a fresh download-manager
 * session through downloadResult. It stops at the first failed or cancelled download and closes
 * the progress on every exit.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.filenameFromUrl
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolPatch
import kotlinx.coroutines.withContext
import okio.Path
import org.tinylog.kotlin.Logger
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass

class PatchDownloadStateWorker(
    private val downloadManager: DownloadManager,
    private val accountManager: AccountManager
) : ChannelStateWorker<ChannelState.PatchDownloading> {
    /**
     * Tells the channel machinery that this worker handles only PatchDownloading states.
     */
    override val state: KClass<ChannelState.PatchDownloading>
        get() = ChannelState.PatchDownloading::class

    override suspend fun handle(state: ChannelState.PatchDownloading): ChannelEvent {
        try {
            return with(state) {
                // The total is the sum of the patch sizes in bytes, so two patches of 100 and 50
                // bytes report 150 steps.
                progress.totalSteps(patches.patches.sumOf { it.downloadSize }, countsBytes = true)
                val files = mutableListOf<Path>()
                // Each target is named from the first nine characters of the first checksum and
                // the file name taken from the URL, so checksum "abcdef0123…" and "…/p.jar" give
                // "abcdef012-p.jar". With no checksum, the prefix becomes "null".
                patches.patches.forEach { patch ->
                    val target = downloadManager.downloadDirectory
                        .resolve(
                            "${patch.checksums.firstOrNull()?.value?.substring(0..8)}-${
                                filenameFromUrl(
                                    patch.downloadUrl
                                )
                            }"
                        )
                    // Each patch gets its own session.
                    val result = withContext(downloadManager.createSession()) {
                        downloadResult(patch, accountManager, target, state)
                    }
                    when (result) {
                        is DownloadResult.Downloaded -> {
                            files.add(target)
                        }

                        is DownloadResult.Failed -> {
                            Logger.error("Downloading from ${patch.downloadUrl} failed: ${result.error}")
                            // This returns from handle, so later patches are not fetched.
                            return ChannelEvent.Failed(result.error.notr())
                        }

                        else -> {
                            // Any result other than Downloaded or Failed ends the whole step as a
                            // cancel.
                            return ChannelEvent.Request.Cancel
                        }
                    }
                }
                // The files are listed in the same order as the patches.
                ChannelEvent.Downloaded(files)
            }
        } catch (c: CancellationException) {
            return ChannelEvent.Request.Cancel
        } catch (e: Exception) {
            Logger.warn(e, "Download failed")
            // A null message becomes an empty text.
            return ChannelEvent.Failed(e.message.orEmpty().notr())
        } finally {
            state.progress.close()
        }
    }

    /**
     * Downloads [patch] to [target] with the session of the calling context, whose interceptors add
     * the account's authorization.
     */
    private suspend fun downloadResult(
        patch: ToolPatch,
        accountManager: AccountManager,
        target: Path,
        state: ChannelState.PatchDownloading,
    ): DownloadResult = downloadManager.fileDownloader.getFile(
        url = patch.downloadUrl,
        targetFile = target,
        exactSize = patch.downloadSize,
        progress = state.progress,
    )

}
