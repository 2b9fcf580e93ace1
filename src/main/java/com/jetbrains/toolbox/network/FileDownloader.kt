package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.ActionProgress
import okio.Path

interface FileDownloader {
    /**
     * Downloads [url] into [targetFile], reporting to [progress]. A negative [exactSize] asks the
     * server for the size first. With [eTag], an unchanged resource is not downloaded again;
     * [noCache] bypasses the HTTP cache, and [useRanging] resumes from what [targetFile] already
     * holds.
     */
    suspend fun getFile(
        url: String,
        targetFile: Path,
        exactSize: Long,
        progress: ActionProgress,
        eTag: String? = null,
        noCache: Boolean = false,
        useRanging: Boolean = false,
    ): DownloadResult
}
