/*
 * Fetches a resource's bytes by URI through a new download session on each call, reporting
 * progress to a local ActionProgress.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import org.jetbrains.crystal.ExternalResourceLoader

class ResourceLoader(private val downloadManager: DownloadManager) : ExternalResourceLoader {
    override suspend fun load(uri: String): ByteArray {
        val downloadSession = downloadManager.createSession()
        val progress = ActionProgress(0, "".notr())
        val (result, bytes) = downloadSession.getAsync(uri, 5_000_000L, progress)
        // Downloaded and NotModified both return the bytes; any other result yields an empty
        // array.
        return when(result) {
            is DownloadResult.Downloaded -> bytes
            is DownloadResult.NotModified -> bytes
            else -> ByteArray(0)
        }
    }
}
