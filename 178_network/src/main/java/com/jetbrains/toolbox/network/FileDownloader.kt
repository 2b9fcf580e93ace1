package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.ActionProgress
import okio.Path

interface FileDownloader {
    /**
     * addPortToSha defaults to true here but to false in getAsync.
     */
    suspend fun getFile(url: String, path: Path, timeout: Long, parentProgress: ActionProgress, tag: String? = null, isJson: Boolean = false, addPortToSha: Boolean = true): DownloadResult
}
