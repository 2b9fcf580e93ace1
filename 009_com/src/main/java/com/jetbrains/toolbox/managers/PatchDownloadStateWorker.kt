/*
 * Downloads every patch of a channel in the PatchDownloading state one after another into the
 * download manager's directory and turns the outcome into a ChannelEvent. handle drives the loop
 * and reports the overall progress, while getAuthHeaderIfRequired supplies an authorization header
 * for patches that carry auth data. The first failed or cancelled download ends the loop.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.filenameFromUrl
import com.jetbrains.toolbox.common.i18n.notr
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.download.getToken
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.PatchDownloading
import com.jetbrains.toolbox.tools.model.ToolPatch
import java.util.ArrayList
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class PatchDownloadStateWorker(
  private val downloadManager: DownloadManager,
  private val accountManager: AccountManager
) : ChannelStateWorker<PatchDownloading> {

  override val state: KClass<PatchDownloading>
    get() = PatchDownloading::class

  override suspend fun handle(state: PatchDownloading): ChannelEvent {
    try {
      val progress = state.progress
      // The overall step count is the sum of all patch sizes, e.g. patches of 30 and 70 give 100
      // steps.
      val totalDownload = state.patches.patches.sumOf { it.downloadSize }
      progress.totalSteps(totalDownload)

      val result = ArrayList<Path>(10)
      try {
        for (patch in state.patches.patches) {
          // The file name is prefixed with the start of the patch checksum
          val file = downloadManager.downloadDirectory.toPath().resolve(
            "${patch.checksums.firstOrNull()?.value?.substring(0..8)}-${filenameFromUrl(patch.downloadUrl)}"
          )
          val fileSize = patch.downloadSize
          // Each file is fetched within the context of a new session from createSession.
          val downloadResult = withContext(downloadManager.createSession()) {
            ActionProgress(
              0,
              name = trl("Downloading…"),
              totalWork = fileSize
            ).use { progressState ->
              val progressUpdateJob = launch {
                // A child job forwards this file's progress while getFile runs.
                progressUpdateJob(progressState, state)
              }

              try {
                downloadManager.fileDownloader
                  .getFile(
                    patch.downloadUrl,
                    file,
                    fileSize,
                    progressState,
                    getAuthHeaderIfRequired(patch, accountManager)
                  )
              } finally {
                // Reports the file size to the overall progress whether or not getFile succeeded.
                // The job is cancelled because withContext waits for its child jobs and would not
                // finish otherwise.
                state.progress.update(fileSize)
                progressUpdateJob.cancel()
              }
            }
          }
          when (downloadResult) {
            is DownloadResult.Downloaded -> result.add(file)
            is DownloadResult.Failed -> {
              return ChannelEvent.Failed(downloadResult.error.notr())
            }

            else -> {
              // Any result other than Downloaded or Failed counts as a cancellation.
              return ChannelEvent.Request.Cancel
            }
          }

        }
        return ChannelEvent.Downloaded(result)
      } catch (ce: CancellationException) {
        return ChannelEvent.Request.Cancel
      } catch (ex: Exception) {
        Logger.warn(ex, "Download failed. ${ex.message}")
        val errorMessage = ex.message ?: ""
        return ChannelEvent.Failed(errorMessage.notr())
      }
    } finally {
      // Closes the progress on every return path, including failures and cancellation.
      state.progress.close()
    }
  }

  private suspend fun getAuthHeaderIfRequired(
    patch: ToolPatch,
    accountManager: AccountManager
  ): String? {
    // Without auth data, no header is sent.
    val azureFeedAuth = patch.auth ?: return null
    val token = azureFeedAuth.getToken(accountManager)?.authorizationHeader
    // A missing token is not ignored. It is handed to errorResult with a message.
    return token ?: errorResult("Failed to get authentication token for request")
  }
}
