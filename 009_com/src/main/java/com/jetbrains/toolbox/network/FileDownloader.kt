/*
 * Contract for downloading a URL to a file, given as an okio Path or a java File, with expected
 * size, progress reporting and an optional Authorization value.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.ActionProgress
import java.io.File
import okio.Path

interface FileDownloader {
  suspend fun getFile(url: String, path: Path, size: Long, progress: ActionProgress, authorization: String? = null): DownloadResult

  suspend fun getFile(url: String, file: File, size: Long, progress: ActionProgress, authorization: String? = null): DownloadResult
}
