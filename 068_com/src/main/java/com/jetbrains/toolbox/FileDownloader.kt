/*
 * Defines a suspendable download of a URL into a local file.
 */
package com.jetbrains.toolbox

import java.io.File

interface FileDownloader {
  suspend fun getFile(
    url: String,
    targetFile: File,
    exactSize: Long,
    progress: ActionProgress,
    authorization: String? = null,
  ): DownloadResult
}
