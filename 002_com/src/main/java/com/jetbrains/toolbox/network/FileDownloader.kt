/*
 * Declares downloading a URL to a local path with progress reporting, an optional ETag check and
 * cache bypass, returning a DownloadResult.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.ActionProgress
import okio.Path

interface FileDownloader {
  suspend fun getFile(
    url: String,
    path: Path,
    contentLength: Long,
    progress: ActionProgress,
    authorization: String? = null,
    eTag: String? = null,
    noCache: Boolean = false,
  ): DownloadResult

  /**
   * Same call, but with an Authorizer instead of a raw string and no default values.
   */
  suspend fun getFile(
    url: String,
    path: Path,
    contentLength: Long,
    progress: ActionProgress,
    authorization: Authorizer,
    eTag: String?,
    noCache: Boolean,
  ): DownloadResult
}
