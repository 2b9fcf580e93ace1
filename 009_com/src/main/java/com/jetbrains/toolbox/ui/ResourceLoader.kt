/*
 * Loads external UI resources by downloading the URI in a new DownloadManager session and
 * returning its bytes, or an empty array when the download does not succeed.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.notr
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import org.jetbrains.crystal.ExternalResourceLoader

class ResourceLoader(
    private val downloadManager: DownloadManager
) : ExternalResourceLoader {

    override suspend fun load(uri: String): ByteArray {
        val (downloadResult, bytes) = downloadManager.createSession()
            .getAsync(uri, 5_000_000L, ActionProgress(0, notr("")))

        // Every result other than Downloaded yields an empty array instead of an error, so callers
        // must treat empty bytes as a failed load.
        return if (downloadResult is DownloadResult.Downloaded) {
            bytes
        } else {
            byteArrayOf()
        }
    }
}
