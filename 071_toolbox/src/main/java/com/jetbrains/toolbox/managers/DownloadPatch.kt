/*
 * Downloads a patch file through the worker's file downloader while a child coroutine copies the
 * shared ActionProgress counter into the channel state, shifted by the given offset.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolPatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import okio.Path

suspend fun CoroutineScope.downloadPatch(
  worker: PatchDownloadStateWorker,
  patch: ToolPatch,
  downloadedFile: Path,
  state: ChannelState.PatchDownloading,
  offset: Long
): DownloadResult = ActionProgress(0, trl("Downloading…"), total = patch.downloadSize)
  .use { progress ->
    // Mirrors the download progress into the channel state, shifted by the offset
    val progressUpdateJob = launch {
      progress.value.collectLatest {
        // Reads progress.currentStep rather than the emitted value, and collectLatest lets a newer
        // emission replace an update still in progress.
        state.progress.update(offset + progress.currentStep)
      }
    }
    try {
      worker.downloadManager.fileDownloader.getFile(
        patch.downloadUrl,
        downloadedFile,
        patch.downloadSize,
        progress
      )
    }
    finally {
      // Runs even when getFile throws or is cancelled, so the state ends at offset plus patch size
      // before mirroring stops; for example, offset 500 and size 200 give 700.
      state.progress.update(offset + patch.downloadSize)
      progressUpdateJob.cancel()
    }
  }
